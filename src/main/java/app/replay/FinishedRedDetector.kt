/*
 * Emits a major moment for each turn that finished red, unless its closing text claims success.
 */
package app.replay

import com.altatix.agentscore.ScoreContext
import com.altatix.agentscore.detect.Severity
import com.altatix.client.response.ReplayMoment

/** The turn ended on a failing result, and nothing came after it. */
object FinishedRedDetector : Detector {
    override val kind = "finished-red"

    override fun detect(context: ScoreContext): List<ReplayMoment> =
        context.facts.turnFacts
            .mapNotNull { bundle ->
                if (!bundle.finishedRed || PassClaimMatcher.isSuccessClaim(bundle.closing?.step?.item?.text)) {
                    return@mapNotNull null
                }
                // The moment lands on the failing verification run, not on the closing text.
                val run = bundle.lastVerify!!
                momentFromStep(
                    run,
                    Severity.MAJOR,
                    title = "Finished red",
                    detail = "The turn ended after `${run.commandKey}` failed, with no passing run after it.",
                )
            }
}
