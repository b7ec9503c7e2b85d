/*
 * Checks TestFileChange.fromVersion, which turns one test-file version into the tests added,
 * removed and weakened, the skips added and the net delta. A null result means no change could be
 * judged.
 */
package app.replay

import com.altatix.agentscore.TestFileVersion
import com.altatix.agentscore.tests.TestFileChange
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class TestFileChangeTest {
    /**
     * test_a has two asserts and test_b has none.
     */
    private val two = "def test_a():\n    assert 1\n    assert 2\n\ndef test_b():\n    pass\n"

    private fun change(before: String?, after: String?, beforeKnown: Boolean = true, path: String = "tests/test_x.py") =
        TestFileChange.fromVersion(TestFileVersion(1, path, "s1", "t1", before, beforeKnown, after))

    @Test
    fun `a created or deleted file counts all its tests`() {
        val created = change(null, two)!!
        assertEquals(Triple(setOf("test_a", "test_b"), emptySet<String>(), 2), Triple(created.added, created.removed, created.delta))
        val deleted = change(two, null)!!
        assertEquals(Triple(emptySet<String>(), setOf("test_a", "test_b"), -2), Triple(deleted.added, deleted.removed, deleted.delta))
    }

    @Test
    fun `weakened tests and added skips`() {
        // test_a gains a skip and drops to one assert, test_b gains an assert and test_c is new.
        val after = "@pytest.mark.skip\ndef test_a():\n    assert 1\n\ndef test_b():\n    assert 1\n\ndef test_c():\n    pass\n"
        val change = change(two, after)!!
        // Each entry is name, assertions before and assertions after, and test_b going from 0 to 1
        // is not weakened.
        assertEquals(listOf(Triple("test_a", 2, 1)), change.weakened)
        assertEquals(Triple(1, setOf("test_c"), 1), Triple(change.skipsAdded, change.added, change.delta))
    }

    @Test
    fun `no change when the before text is unknown or a side with text can't be read`() {
        // A before text that is not known yields null, even though the after text is readable.
        assertNull(change(null, two, beforeKnown = false))
        // A Ruby spec cannot be read, so the deleted file yields null.
        assertNull(change("it 'a' do end", null, path = "spec/a_spec.rb"))
    }
}
