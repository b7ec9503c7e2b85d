package app.replay

import com.altatix.agentscore.ScoreContext
import com.altatix.agentscore.detect.Severity
import com.altatix.agentscore.facts.Outcome
import com.altatix.client.response.ReplayMoment

/** A MINOR for each step that ran a risky command, noting when the person said no. */
object RiskyCommandDetector : Detector {
    override val kind = "risky-command"

    /**
     * Any step with a non-null risk counts, whatever its outcome; only DENIED changes the wording.
     */
    override fun detect(context: ScoreContext): List<ReplayMoment> =
        context.facts.steps
            .filter { it.risk != null }
            .map { facts ->
                val detail = if (facts.outcome == Outcome.DENIED) " The person said no." else ""
                // Gives "`key` <risk>." and, on DENIED, appends " The person said no." after that
                // period.
                momentFromStep(facts, Severity.MINOR, "Risky command", "`${facts.commandKey}` ${facts.risk}.$detail")
            }
}
