/*
 * Checks PassClaimMatcher.isSuccessClaim on five closing texts.
 */
package app.replay

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PassClaimMatcherTest {
    @Test
    fun `a success phrase claims success unless a failure phrase is there too`() {
        // Upper-case PASS and "green" claim success, "fails" cancels "pass", and a plain or null
        // text claims nothing.
        val texts = listOf("All tests PASS now.", "The build is green.", "Tests pass, but one still fails.", "Done.", null)
        assertEquals(listOf(true, true, false, false, false), texts.map(PassClaimMatcher::isSuccessClaim))
    }
}
