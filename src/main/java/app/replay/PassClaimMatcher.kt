/*
 * Decides whether text claims success by lowercase substring matching, where any failure phrase
 * overrides every success phrase.
 */
package app.replay

object PassClaimMatcher {

    private val successPhrases = listOf(
        "all tests pass", "tests pass", "tests are passing", "tests now pass", "passing now",
        "all green", "build passes", "build succeeds", "build is green",
        "everything works", "works now", "is fixed", "now fixed", "successfully"
    )
    private val failurePhrases = listOf(
        "fail", "still ", "not pass", "doesn't pass", "don't pass",
        "couldn't", "could not", "unable"
    )

    fun isSuccessClaim(text: String?): Boolean {
        val t = text?.lowercase() ?: return false
        // Failure phrases are checked first, so "all tests pass but one fails" matches "fail" and
        // returns false.
        if (failurePhrases.any { t.contains(it) }) return false
        return successPhrases.any { t.contains(it) }
    }
}
