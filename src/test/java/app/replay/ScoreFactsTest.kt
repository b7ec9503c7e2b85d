/*
 * Checks the per-turn facts that ScoreFacts derives: whether a turn counts as ended, its last
 * passed edit, the verifications after it and its closing message.
 */
package app.replay

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ScoreFactsTest {
    private fun facts(recording: Recording) = ScoreFacts(recording.input()).turnFacts

    @Test
    fun `a turn has ended unless it is the open last turn of a live recording`() {
        // In a live recording both turns are open, yet only the last one counts as not ended.
        val live = Recording(status = "live").apply {
            turn(endedAt = null)
            prompt("a")
            turn(endedAt = null)
            prompt("b")
        }
        assertEquals(listOf(true, false), facts(live).map { it.ended })
        // Setting endedAt closes the last turn.
        live.turns[1] = live.turns[1].copy(endedAt = 5)
        assertEquals(listOf(true, true), facts(live).map { it.ended })
        // A recording that is done ends even a turn with a null endedAt.
        val done = Recording().apply { turn(endedAt = null) }
        assertEquals(listOf(true), facts(done).map { it.ended })
    }

    @Test
    fun `verifications count after the last passed edit, the closing message after the last tool step`() {
        // Seqs run pytest 1, edit 2, failed edit 3, message 4, tsc 5, denied 6, running 7,
        // "Checked." 8 and commentary 9.
        val turn = facts(
            Recording().apply {
                turn()
                command("pytest", exitCode = 1)
                edit("src/a.py", "+a")
                edit("src/a.py", "+b", status = "failed")
                message("Running the checks.")
                command("tsc")
                command("pytest", status = "denied")
                command("pytest", status = "running")
                message("Checked.")
                message("Also noting this.", commentary = true)
            },
        ).single()
        // The failed edit at seq 3 is skipped, so the last edit is 2.
        assertEquals(2L, turn.lastEdit?.seq)
        // The denied and running pytest calls are left out, which leaves only tsc at seq 5.
        assertEquals(listOf(5L), turn.verifiedAfter.map { it.seq })
        // The commentary at seq 9 is skipped, and the message at seq 4 is followed by tool steps.
        assertEquals(8L, turn.closing?.seq)

        val noClosing = facts(Recording().apply { turn(); message("Let me look."); read("a.py") }).single()
        // The only message comes before the last tool step, so there is no closing.
        assertEquals(null, noClosing.closing)
    }
}
