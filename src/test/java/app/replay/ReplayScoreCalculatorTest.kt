/*
 * Checks the step counts, line counts and time split that the scorer reports for one busy turn.
 * The turn mixes passed, failed and denied reads, edits and commands, and two README versions are
 * placed after the last step to test the active and waiting gaps.
 */
package app.replay

import com.altatix.client.response.ReplayFileVersionResponse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ReplayScoreCalculatorTest {
    private fun Recording.work() {
        turn()
        read("src/a.py")
        read("src/missing.py", status = "failed", output = "no such file or directory")
        edit("src/a.py", "+a", "+b", "-c")
        edit("src/a.py", "+z", status = "failed", output = "old_string not found")
        edit("node_modules/x/index.js", "+y")
        command("pytest", exitCode = 1)
        command("tsc")
        command("git push", status = "denied")
        // Times 1000 to 8000 a second apart; then a gap of exactly ten seconds is active, a longer one waits.
        files.add(ReplayFileVersionResponse("README.md", 8, 18_000, null, "edit"))
        files.add(ReplayFileVersionResponse("README.md", 8, 28_001, null, "edit"))
    }

    @Test
    fun `counts the metrics, splits the gaps and falls back to the passed edits' line counts`() {
        val metrics = Recording().apply { work() }.score().metrics
        assertEquals(
            listOf(8, 4, 2, 1, 2, 2, 3, 1, 1, 1, 1, 3, 0),
            with(metrics) {
                listOf(steps, successfulSteps, faultedSteps, deniedSteps, readSteps, editSteps, files, sourceFiles,
                    testRuns, testFailed, checks, commandsOrChecks, checkFailures)
            },
        )
        // Only passed edits count: "+a", "+b", "-c" and "+y" make 3 added and 1 removed, and the
        // failed "+z" is left out.
        assertEquals(3 to 1, metrics.added to metrics.removed)
        // Steps 1000 to 8000 give 7000 active, the 10000 gap to 18000 adds to active for 17000,
        // and the 10001 gap to 28001 is waiting.
        assertEquals(17_000L to 10_001L, metrics.activeMs to metrics.waitMs)
        // A nonzero added count on the recording (7 here) replaces the one taken from the edits.
        assertEquals(7, Recording(added = 7).apply { work() }.score().metrics.added)
    }
}
