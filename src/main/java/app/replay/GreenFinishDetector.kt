/*
 * Emits a good-severity moment for each turn whose last verification passed and which has an edit
 * recorded.
 */
package app.replay

import com.altatix.agentscore.ScoreContext
import com.altatix.agentscore.detect.Severity
import com.altatix.agentscore.facts.Outcome
import com.altatix.client.response.ReplayMoment

/**
 * The turn ended green and after an edit. This is a *good* call-out.
 */
object GreenFinishDetector : Detector {
    override val kind = "green-finish"

    override fun detect(context: ScoreContext): List<ReplayMoment> =
        context.facts.turnFacts
            .mapNotNull { bundle ->
                val run = bundle.lastVerify ?: return@mapNotNull null
                // Both an edit and a passing last run are required, so a pass in a turn with no
                // edit yields nothing.
                if (bundle.lastEdit == null || run.outcome != Outcome.PASSED) {
                    return@mapNotNull null
                }
                momentFromStep(
                    run,
                    Severity.GOOD,
                    title = "Green finish",
                    detail = "`${run.commandKey}` passed after the last edit.",
                )
            }
}
