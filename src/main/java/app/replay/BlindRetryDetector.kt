package app.replay

import com.altatix.agentscore.ScoreContext
import com.altatix.agentscore.detect.Severity
import com.altatix.agentscore.facts.Outcome
import com.altatix.agentscore.facts.StepFacts
import com.altatix.agentscore.facts.StepKind
import com.altatix.client.response.ReplayMoment

/**
 * A failing command run again, two or more failures in a row, without a passing edit in between.
 *
 * A pass of the same command closes the run, and so does a passing edit.
 */
object BlindRetryDetector : Detector {
    override val kind = "blind-retry"

    override fun detect(context: ScoreContext): List<ReplayMoment> {
        val open = HashMap<String, MutableList<StepFacts>>()
        val flagged = ArrayList<List<StepFacts>>()

        fun close(run: List<StepFacts>?) {
            if (run != null && run.size >= 2) flagged.add(run)
        }

        for (facts in context.facts.steps) {
            val commandKey = facts.commandKey
            when {
                facts.kind == StepKind.EDIT && facts.outcome == Outcome.PASSED -> {
                    // A passing edit ends every open run at once, whatever command it was for.
                    open.values.forEach { close(it.toList()) }
                    open.clear()
                }
                // Steps with no command key neither open nor end a run.
                commandKey == null -> Unit
                facts.outcome == Outcome.FAILED -> open.getOrPut(commandKey) { ArrayList() }.add(facts)
                // A pass with no open run does nothing, because remove returns null and close
                // skips null.
                facts.outcome == Outcome.PASSED -> close(open.remove(commandKey))
            }
        }
        // Runs still open at the end are flagged as well.
        open.values.forEach { close(it) }

        // Every flagged run has at least two steps, so index 1 exists. The moment sits on the
        // first retry: for fail, fail, pass it lands on the second failure.
        return flagged.sortedBy { it[1].index }.map { run ->
            momentFromStep(
                run[1],
                Severity.MAJOR,
                title = "Blind retry",
                detail = "`${run[0].commandKey}` failed ${run.size} times in a row with no change in between.",
            )
        }
    }
}
