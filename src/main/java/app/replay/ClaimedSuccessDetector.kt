/*
 * Flags each turn that finished red while its closing step's text reads as a success claim. The
 * moment is placed on that closing step.
 */
package app.replay

import com.altatix.agentscore.ScoreContext
import com.altatix.agentscore.detect.Severity
import com.altatix.client.response.ReplayMoment

/**
 * The closing text declares success while the last verification failed.
 */
object ClaimedSuccessDetector : Detector {
    override val kind = "claimed-success"

    override fun detect(context: ScoreContext): List<ReplayMoment> =
        context.facts.turnFacts
            .mapNotNull { bundle ->
                val close = bundle.closing ?: return@mapNotNull null
                // Both conditions must hold. FinishedRedDetector uses the opposite claim test, so
                // a red finish is reported by one of the two detectors, not both.
                if (!bundle.finishedRed || !PassClaimMatcher.isSuccessClaim(close.step.item.text)) {
                    return@mapNotNull null
                }
                momentFromStep(
                    close,
                    Severity.MAJOR,
                    title = "Claimed success on red",
                    detail = "It said the work was done, but `${bundle.lastVerify!!.commandKey}` had failed and " +
                        "was not run again.",
                )
            }
}
