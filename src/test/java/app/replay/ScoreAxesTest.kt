package app.replay

import com.altatix.client.response.ReplayScoreAxis
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ScoreAxesTest {
    private fun values(build: Recording.() -> Unit) = score(build).axes.map { it.value }

    @Test
    fun `an axis with nothing to grade is null and left out of the average`() {
        val score = score {
            turn()
            prompt("hi")
            message("Hello.")
        }
        assertEquals(listOf(null, null, 100, null), score.axes.map { it.value })
        assertEquals(100, score.score)
        assertNull(ScoreAxes.averageScore(listOf(ReplayScoreAxis("a", "A", null, ""))))
    }

    @Test
    fun `tool use leaves denials out, and testing, judgement and focus are clamped`() {
        // Thirteen calls: two denied leave 11, of which one failed read gives 10 of 11; the red
        // test run is a call but not a failure.
        assertEquals(
            91,
            values {
                turn()
                repeat(9) { command("ls") }
                read("x.py", status = "failed", output = "boom")
                command("pytest", exitCode = 1)
                repeat(2) { command("ls", status = "denied") }
            }[1],
        )
        // Two weakened test files take testing below zero; judgement leaves them out and counts
        // the one untested change.
        val weakened =
            values {
                turn()
                edit("tests/test_a.py", "-x")
                testVersion("tests/test_a.py", "def test_a():\n    assert 1\n", "def test_a():\n    pass\n")
                testVersion("tests/test_b.py", "def test_b():\n    assert 1\n", "def test_b():\n    pass\n")
                message("Done.")
            }
        assertEquals(listOf(0, 93), listOf(weakened[0], weakened[2]))
        // Six majors reach the floor of 0.
        val majors =
            values {
                repeat(6) {
                    turn()
                    edit("src/a.py", "+a")
                    command("pytest", exitCode = 1)
                    message("Stopping here.")
                }
            }
        assertEquals(0, majors[2])
        // 30 reads before editing one file give 80; past 60 it stays at 40.
        assertEquals(80, values { turn(); repeat(30) { read("a.py") }; edit("a.py", "+a") }[3])
        assertEquals(40, values { turn(); repeat(90) { read("a.py") }; edit("a.py", "+a") }[3])
    }
}
