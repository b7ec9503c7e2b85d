/*
 * Checks FailureClassifier.classifyFailure against a table of tool, output and expected kind,
 * mapping the whole table so that one assertion reports every wrong row.
 */
package app.replay

import com.altatix.agentscore.facts.FailureKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FailureClassifierTest {
    @Test
    fun `an edit miss wins over a missing path, which only file tools have`() {
        // An edit whose output says both "not found" and "does not exist" is EDIT_MISS, a
        // missing-path text counts only for edit and read, and null output is OTHER.
        val cases = listOf(
            Triple("edit", "Old_string not found; the file does not exist", FailureKind.EDIT_MISS),
            Triple("edit", "ENOENT: open src/a.py", FailureKind.MISSING_PATH),
            Triple("read", "No such file or directory", FailureKind.MISSING_PATH),
            Triple("read", "File has not been read yet", FailureKind.OTHER),
            Triple("command", "no such file or directory", FailureKind.OTHER),
            Triple("read", null, FailureKind.OTHER),
        )
        assertEquals(cases, cases.map { (tool, output, _) -> Triple(tool, output, FailureClassifier.classifyFailure(tool, output)) })
    }
}
