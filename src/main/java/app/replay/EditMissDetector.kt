/*
 * Emits a minor moment for each step whose recorded failure is an edit miss, keeping step order.
 */
package app.replay

import com.altatix.agentscore.ScoreContext
import com.altatix.agentscore.detect.Severity
import com.altatix.agentscore.facts.FailureKind
import com.altatix.client.response.ReplayMoment

/** An edit missed: the old text was not there, or the file had never been read. */
object EditMissDetector : Detector {
    override val kind = "edit-miss"

    override fun detect(context: ScoreContext): List<ReplayMoment> =
        context.facts.steps
            .filter { it.failure == FailureKind.EDIT_MISS }
            .map { facts ->
                val path = facts.step.item.path ?: "An edit"
                momentFromStep(
                    facts,
                    Severity.MINOR,
                    title = "Edit missed",
                    detail = "$path: the text it meant to replace was not there, or the file was not read first.",
                )
            }
}
