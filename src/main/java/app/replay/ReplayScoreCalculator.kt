/*
 * Turns a scored replay context into a ReplayScoreMetrics snapshot through filters and counts over
 * the context's step facts. Steps are grouped by kind and outcome. File and line totals merge the
 * input files with passed edits. Step and file timestamps feed splitGaps, which splits elapsed
 * time into active and waiting spans. The object holds no state, so each call stands alone.
 */
package app.replay

import com.altatix.agentscore.ScoreContext
import com.altatix.agentscore.facts.Outcome
import com.altatix.agentscore.facts.StepKind
import com.altatix.client.response.ReplayScoreMetrics

object ReplayScoreCalculator {
    fun computeMetrics(context: ScoreContext): ReplayScoreMetrics {
        val facts = context.facts
        val steps = facts.steps
        val recording = facts.scoreInput.recording

        val editsPassed = steps.filter { step ->
            step.kind == StepKind.EDIT && step.outcome == Outcome.PASSED
        }
        // Paths from the input files and from passed edits are merged into a set, so a file that
        // is both listed and edited counts once.
        val files =
            (facts.scoreInput.files.map { file -> file.path } + editsPassed.flatMap { step ->
                step.step.item.changes.map { change ->
                    change.path
                }
            }).toSet()

        // Only PASSED or FAILED test runs and checks are counted below, so denied or other
        // outcomes drop out of the run and check counts.
        val testRuns = steps.filter { step -> step.kind == StepKind.TEST_RUN }
        val checks = steps.filter { step -> step.kind == StepKind.CHECK }
        val (active, wait) = splitGaps(steps.map { it.step.at } + facts.scoreInput.files.map { it.at })
        // Recording totals win when positive; otherwise the lines are summed from passed edits,
        // e.g. recording added 0 with edits of 3 and 5 added lines gives 8.
        val added = recording.added.takeIf { value -> value > 0 }
            ?: editsPassed.sumOf { step ->
                step.step.item.changes.sumOf { region -> region.added }
            }
        val removed = recording.removed.takeIf { value -> value > 0 }
            ?: editsPassed.sumOf { step ->
                step.step.item.changes.sumOf { region -> region.removed }
            }

        return ReplayScoreMetrics(
            turns = facts.turnFacts.size,
            steps = steps.size,
            successfulSteps = steps.count { step ->
                step.outcome == Outcome.PASSED
            },
            faultedSteps = steps.count { step -> step.faulted },
            deniedSteps = steps.count { step -> step.outcome == Outcome.DENIED },
            readSteps = steps.count { step -> step.kind == StepKind.READ },
            editSteps = editsPassed.size,
            commandsOrChecks = steps.count { step -> step.kind == StepKind.COMMAND || step.verifies },
            files = files.size,
            added = added,
            removed = removed,
            sourceFiles = files.count { path -> ScoreFacts.isSupportedSource(path) },
            tests = context.testChanges.sumOf { change -> change.delta.coerceAtLeast(0) },
            testDrops = context.testChanges.sumOf { change -> (-change.delta).coerceAtLeast(0) },
            testRuns = testRuns.count { step ->
                step.outcome == Outcome.PASSED || step.outcome == Outcome.FAILED
            },
            testPassed = testRuns.count { step -> step.outcome == Outcome.PASSED },
            testFailed = testRuns.count { step -> step.outcome == Outcome.FAILED },
            checks = checks.count { step ->
                step.outcome == Outcome.PASSED || step.outcome == Outcome.FAILED
            },
            checkFailures = checks.count { step -> step.outcome == Outcome.FAILED },
            inputTokens = recording.inputTokens,
            outputTokens = recording.outputTokens,
            activeMs = active,
            waitMs = wait,
        )
    }

    // Gaps between consecutive timestamps longer than 10 seconds count as waiting, the rest as active time.
    private fun splitGaps(times: List<Long>): Pair<Long, Long> {
        // Sorting keeps every gap non-negative whatever the input order. With fewer than two times
        // the loop never runs and both totals are 0. For example, 0, 4000, 20000 gives active 4000
        // and wait 16000.
        val sorted = times.sorted()
        var active = 0L
        var wait = 0L
        for (index in 1 until sorted.size) {
            val gap = sorted[index] - sorted[index - 1]
            if (gap > 10_000L) wait += gap else active += gap
        }
        return active to wait
    }
}
