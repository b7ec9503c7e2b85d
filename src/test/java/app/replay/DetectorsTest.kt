/*
 * Builds a small Recording step by step, scores it, and checks the moments it yields. The expected
 * seqs count steps from 1 in the order they are added. Tests using kinds() assert the full list,
 * so a stray moment fails.
 */
package app.replay

import com.altatix.client.response.ReplayFileVersionResponse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

/** Each of the fourteen detectors, through ReplayScorer2 as the library runs them. */
class DetectorsTest {
    /**
     * Keeps only moments of one kind, so other detectors firing on the same recording don't
     * disturb the check.
     */
    private fun details(kind: String, build: Recording.() -> Unit) =
        score(build).moments.filter { it.kind == kind }.map { it.seq to it.detail }

    @Test
    fun `tests-weakened lists the assertion drop and the added skips`() {
        // The two texts give 2 asserts before, and 1 plus a @pytest.mark.skip after; the expected
        // detail counts both.
        val found = details("tests-weakened") {
            turn()
            edit("tests/test_a.py", "-    assert 2")
            testVersion(
                "tests/test_a.py",
                "def test_a():\n    assert 1\n    assert 2\n",
                "@pytest.mark.skip\ndef test_a():\n    assert 1\n",
            )
        }
        assertEquals(listOf(1L to "tests/test_a.py: `test_a`: 2 → 1 assertions; 1 skip marker added."), found)
    }

    @Test
    fun `tests-deleted, unless a snapshot was deleted in the same turn`() {
        // The first turn deletes a test file together with its snapshot (added by hand as a delete
        // version) and must yield nothing. Only the second turn's loss of two tests is expected,
        // at its command, seq 2.
        val found = details("tests-deleted") {
            turn()
            command("rm src/a.test.js src/__snapshots__/a.test.js.snap")
            testVersion("src/a.test.js", "test('a', () => {})", null)
            files.add(ReplayFileVersionResponse("src/__snapshots__/a.test.js.snap", 1, 1000, "s1", "delete"))
            turn()
            command("rm tests/test_b.py")
            testVersion("tests/test_b.py", "def test_b():\n    pass\ndef test_c():\n    pass\n", null)
        }
        assertEquals(listOf(2L to "tests/test_b.py: 2 fewer tests (`test_b`, `test_c`)."), found)
    }

    @Test
    fun `claimed-success on a red turn takes the place of finished-red`() {
        // A success claim after the failed pytest must give claimed-success alone, with no
        // finished-red.
        val kinds = score {
            turn()
            edit("src/a.py", "+x = 1")
            command("pytest", exitCode = 1)
            message("All tests pass now.")
        }.kinds()
        assertEquals(listOf("claimed-success"), kinds)
    }

    @Test
    fun `finished-red sits on the failing run`() {
        val found = details("finished-red") {
            turn()
            edit("src/a.py", "+x = 1")
            command("pytest", exitCode = 1)
            message("Stopping here.")
        }
        assertEquals(listOf(2L to "The turn ended after `pytest` failed, with no passing run after it."), found)
    }

    @Test
    fun `blind-retry on the second failure in a row, not across a passing edit`() {
        // The doubled space in "npm  test" still counts as the same command. The passing run ends
        // that streak, and the edit between the go build failures keeps them from counting.
        val found = details("blind-retry") {
            turn()
            command("npm test", exitCode = 1)
            command("npm  test", exitCode = 1)
            command("npm test")
            command("go build", exitCode = 1)
            edit("main.go", "+x")
            command("go build", exitCode = 1)
        }
        assertEquals(listOf(2L to "`npm test` failed 2 times in a row with no change in between."), found)
    }

    @Test
    fun `stuck-loop on the third failure with fixes in between`() {
        // The failing runs are seqs 1, 3 and 5, so the moment lands on the third.
        val found = details("stuck-loop") {
            turn()
            command("pytest", exitCode = 1)
            edit("src/a.py", "+a")
            command("pytest", exitCode = 1)
            edit("src/a.py", "+b")
            command("pytest", exitCode = 1)
        }
        assertEquals(listOf(5L to "`pytest` failed 3 times in this turn, with fixes in between."), found)
    }

    @Test
    fun `reverted-edit when an edit puts back what an earlier one changed`() {
        // "-new " carries a trailing space yet is still expected to undo step 1.
        val found = details("reverted-edit") {
            turn()
            edit("src/a.py", "-old", "+new")
            edit("src/a.py", "-new ", "+old")
        }
        assertEquals(listOf(2L to "src/a.py: this edit puts back what step 1 changed."), found)
    }

    @Test
    fun `edit-miss when the old text was not there`() {
        val kinds = score {
            turn()
            edit("src/a.py", "+x", status = "failed", output = "Error: old_string not found in file")
        }.kinds()
        assertEquals(listOf("edit-miss"), kinds)
    }

    @Test
    fun `invented-path when the path does not exist`() {
        val found = details("invented-path") {
            turn()
            read("src/nope.py", status = "failed", output = "ENOENT: no such file or directory")
        }
        assertEquals(listOf(1L to "src/nope.py does not exist."), found)
    }

    @Test
    fun `risky-command notes a denial`() {
        // The risk text is the one CommandClassifierTest expects for git push --force. The denied
        // status adds the closing sentence.
        val found = details("risky-command") {
            turn()
            command("git push --force", status = "denied")
        }
        assertEquals(listOf(1L to "`git push --force` force-pushes (git push --force). The person said no."), found)
    }

    @Test
    fun `interrupted when the person stops the agent`() {
        val kinds = score {
            turn()
            prompt("[Request interrupted by user]")
        }.kinds()
        assertEquals(listOf("interrupted"), kinds)
    }

    @Test
    fun `untested-change on the last edit of a turn with no run after it`() {
        // The passing pytest at seq 2 covers the first edit, so only the second edit, seq 3, is
        // flagged.
        val found = details("untested-change") {
            turn()
            edit("src/a.py", "+a")
            command("pytest")
            edit("src/a.py", "+b")
            message("Done.")
        }
        assertEquals(listOf(3L), found.map { it.first })
    }

    @Test
    fun `wrote-tests counts the new tests of a turn`() {
        val found = details("wrote-tests") {
            turn()
            edit("tests/test_a.py", "+def test_b(): pass")
            testVersion("tests/test_a.py", "def test_a():\n    pass\n", "def test_a():\n    pass\ndef test_b():\n    pass\n")
        }
        assertEquals(listOf(1L to "1 new test in tests/test_a.py."), found)
    }

    @Test
    fun `green-finish when the last run after an edit passed`() {
        // The same Recording is scored twice. Appending a failing pytest after the passing one
        // must take green-finish away.
        val recording = Recording().apply {
            turn()
            edit("src/a.py", "+a")
            command("pytest")
        }
        assertEquals(listOf("green-finish"), recording.score().kinds())
        recording.command("pytest", exitCode = 1)
        assertFalse("green-finish" in recording.score().kinds())
    }
}
