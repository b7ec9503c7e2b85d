package app.replay

import com.altatix.agentscore.ScoreContext
import com.altatix.agentscore.detect.Severity
import com.altatix.agentscore.facts.FailureKind
import com.altatix.client.response.ReplayMoment

/** A MINOR for each step that failed because the path it pointed at does not exist. */
object InventedPathDetector : Detector {
    override val kind = "invented-path"

    /**
     * One moment per MISSING_PATH failure, named by the item's path, else its title, else the
     * literal "A path".
     */
    override fun detect(context: ScoreContext): List<ReplayMoment> =
        context.facts.steps
            .filter { it.failure == FailureKind.MISSING_PATH }
            .map { facts ->
                val path = facts.step.item.path ?: facts.step.item.title ?: "A path"
                momentFromStep(facts, Severity.MINOR, "Invented path", "$path does not exist.")
            }
}
