/*
 * Scores a replay through ReplayScorer, which reads over the ReplayApi interface, here a
 * JsonReplayApi over a JSON file in a temporary folder. The store is written in the shape that API
 * reads: recording, turns, steps as maps, file entries and last seq. The test checks that every
 * step arrives when they come back in pages, and which file versions are loaded as test files.
 */
package app.replay

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import replaystub.JsonReplayApi
import java.io.File

class ReplayScorerTest {
    @Test
    fun `scores a stored replay over all pages of steps, and the test-file versions loaded`(@TempDir dir: File) {
        val recording = Recording().apply {
            turn()
            // The 600 reads and one edit make 601 steps, so counting them all shows the steps
            // across every page were gathered.
            repeat(600) { read("src/a.py") }
            edit("tests/cases.py", "+def test_b(): pass")
        }
        val step = recording.steps.last()
        // Steps are stored as plain maps of seq, at and item, as the store file keeps them.
        val stored = recording.steps.map { mapOf("seq" to it.seq, "at" to it.at, "item" to it.item) }
        // Each entry carries version fields and content fields (before, text) together, because
        // the API reads both kinds from one node.
        fun version(path: String, before: String, text: String) = mapOf(
            "path" to path, "seq" to step.seq, "at" to step.at, "stepId" to step.item.id, "kind" to "edit",
            "before" to before, "text" to text, "kept" to true,
        )
        // A test file by its folder and one by its name.
        val files = listOf(
            version("tests/cases.py", "def test_a():\n    pass\n", "def test_a():\n    pass\ndef test_b():\n    pass\n"),
            version("src/calc.test.js", "", "test('adds', () => {});"),
            // Neither is a test file in a supported language, so neither is loaded nor noted.
            mapOf("path" to "src/a.py", "seq" to 1, "at" to 1000, "kind" to "edit", "beforeUnknown" to true),
            mapOf("path" to "tests/data.json", "seq" to 1, "at" to 1000, "kind" to "edit", "beforeUnknown" to true),
        )
        val store = File(dir, "store.json")
        jacksonObjectMapper().writeValue(
            store,
            mapOf("r1" to mapOf("recording" to recording.input().recording, "turns" to recording.turns,
                "steps" to stored, "files" to files, "lastSeq" to step.seq)),
        )

        // runBlocking is needed because score suspends.
        val score = runBlocking { ReplayScorer(JsonReplayApi(store)).score("r1") }

        assertEquals(601, score.metrics.steps)
        val wrote = score.moments.single { it.kind == "wrote-tests" }
        // test_b is added in tests/cases.py, and 'adds' appears in the empty-before calc.test.js,
        // which makes 2 new tests.
        assertEquals(listOf("t1", "2 new tests in tests/cases.py, src/calc.test.js."), listOf(wrote.turnId, wrote.detail))
        // No notes, because the two entries with an unknown before text are not test files.
        assertEquals(emptyList<String>(), score.notes)
    }
}
