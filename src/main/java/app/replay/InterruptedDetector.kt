/*
 * Marks each prompt step whose text begins with the interruption marker as a minor moment, keeping
 * step order.
 */
package app.replay

import com.altatix.agentscore.ScoreContext
import com.altatix.agentscore.detect.Severity
import com.altatix.agentscore.facts.StepKind
import com.altatix.client.response.ReplayMoment

/** The person stopped the agent. */
object InterruptedDetector : Detector {
    override val kind = "interrupted"

    /**
     * Leading whitespace is trimmed first. Null text compares to true as false, so a step with no
     * text is never flagged.
     */
    override fun detect(context: ScoreContext): List<ReplayMoment> =
        context.facts.steps
            .filter { facts ->
                facts.kind == StepKind.PROMPT &&
                    facts.step.item.text?.trimStart()?.startsWith("[Request interrupted by user") == true
            }
            .map { facts ->
                momentFromStep(
                    facts,
                    Severity.MINOR,
                    title = "Interrupted",
                    detail = "The person stopped the agent in the middle of its work.",
                )
            }
}
