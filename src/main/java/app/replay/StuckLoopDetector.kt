package app.replay

import com.altatix.agentscore.ScoreContext
import com.altatix.agentscore.detect.Severity
import com.altatix.agentscore.facts.Outcome
import com.altatix.agentscore.facts.StepKind
import com.altatix.client.response.ReplayMoment

/**
 * A MINOR for a command that failed three or more times in one turn with fixes in between.
 */
object StuckLoopDetector : Detector {
    override val kind = "stuck-loop"

    override fun detect(context: ScoreContext): List<ReplayMoment> =
        context.facts.turnFacts.flatMap { turn ->
            val failures = turn.steps
                .filter { it.outcome == Outcome.FAILED && it.commandKey != null }
                .groupBy { it.commandKey!! }
            // Failures are grouped per command key within one turn, so failures spread across
            // turns never add up.
            failures.mapNotNull { (key, fails) ->
                if (fails.size < 3) return@mapNotNull null
                // "With fixes in between": an edit sits between the first and last failure.
                val first = fails.first()
                val last = fails.last()
                // The edit must fall strictly between the first and last failure by index; edits
                // before or after do not count.
                val editBetween = turn.steps.any {
                    it.kind == StepKind.EDIT && it.index > first.index && it.index < last.index
                }
                if (!editBetween) return@mapNotNull null
                // The moment is placed on the third failure, where the threshold of three is first
                // met.
                momentFromStep(
                    fails[2],
                    Severity.MINOR,
                    "Stuck in a loop",
                    "`$key` failed ${fails.size} times in this turn, with fixes in between.",
                )
            }
        }.sortedBy { it.seq }
}
