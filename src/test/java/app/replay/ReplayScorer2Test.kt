/*
 * Scores a two-turn recording end to end and checks the moments, metrics, axes, average, notes and
 * ids.
 */
package app.replay

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ReplayScorer2Test {
    @Test
    fun `grades a recording, moments by severity then seq, metrics, axes, average and the note`() {
        val score = score {
            turn()
            command("rm -rf build")
            edit("src/a.py", "+a")
            command("pytest", exitCode = 1)
            message("Stopping here.")
            turn()
            edit("src/a.py", "+b")
            command("pytest")
            testVersion("tests/test_a.py", null, "def test_a():\n    pass\n", beforeKnown = false)
        }
        // finished-red at seq 3 comes before risky-command at seq 1, so severity outranks seq in
        // the ordering.
        assertEquals(listOf("finished-red" to 3L, "risky-command" to 1L, "green-finish" to 6L), score.moments.map { it.kind to it.seq })
        assertEquals(6, score.metrics.steps)
        assertEquals(listOf("testing" to 70, "tools" to 100, "judgement" to 73, "focus" to 100), score.axes.map { it.key to it.value })
        // The average of the axes 70, 100, 73 and 100 is 343 / 4 = 85.75, which rounds to 86.
        assertEquals(86, score.score)
        // The note comes from the test version added with beforeKnown false.
        assertEquals(listOf("1 test file version was written before the app kept file texts, so it was not compared."), score.notes)
        assertEquals("rec" to 6L, score.recordingId to score.upToSeq)
    }
}
