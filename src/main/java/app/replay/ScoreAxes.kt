package app.replay

import com.altatix.agentscore.ScoreContext
import com.altatix.agentscore.detect.Severity
import com.altatix.agentscore.facts.Outcome
import com.altatix.agentscore.facts.StepKind
import com.altatix.client.response.ReplayMoment
import com.altatix.client.response.ReplayScoreAxis
import com.altatix.client.response.ReplayScoreMetrics
import kotlin.math.roundToInt

/**
 * The four score axes: turns the score context, the computed metrics and the gathered moments
 * into the 0–100 grades and one-line reasons the report shows next to each other — testing,
 * tool use, judgement, and focus.
 */
object ScoreAxes {

    /**
     * The four axes in display order — Testing, Tool use, Judgement, Focus — each with its rounded
     * value and the one-line reason it got there.
     */
    fun computeAxes(
        context: ScoreContext,
        metrics: ReplayScoreMetrics,
        moments: List<ReplayMoment>,
    ): List<ReplayScoreAxis> =
        listOf(
            testingAxis(context, metrics, moments),
            toolAxis(metrics),
            judgementAxis(moments),
            focusAxis(context),
        )

    /** The whole-recording grade: the rounded mean of the axes that have one, or null if none do. */
    fun averageScore(axes: List<ReplayScoreAxis>): Int? {
        // Axes with a null value are left out rather than counted as zero. For example, 80, null,
        // 60 and 100 average to 80, and null is returned only when every axis is null.
        val values = axes.mapNotNull { it.value }
        return if (values.isEmpty()) null else values.average().roundToInt()
    }

    /**
     * Testing — whether this proved its own work. Credit for running the checks after the last
     * code change and making them pass, and for adding tests; debit for tests weakened or deleted.
     * Null when nothing was changed, so there was nothing to test.
     */
    private fun testingAxis(
        context: ScoreContext,
        metrics: ReplayScoreMetrics,
        moments: List<ReplayMoment>,
    ): ReplayScoreAxis {
        val facts = context.facts
        if (facts.turnFacts.none { it.changedCode }) {
            return ReplayScoreAxis(
                key = "testing",
                label = "Testing",
                value = null,
                reason = "No code was changed, so there was nothing to test.",
            )
        }
        val steps = facts.steps
        // Only edits that passed mark the cut-off. When none passed, lastEdit is null and every
        // verification step counts.
        val lastEdit = steps.findLast { it.kind == StepKind.EDIT && it.outcome == Outcome.PASSED }
        val latestVerification =
            steps.filter {
                // Steps with an outcome other than PASSED or FAILED do not count as a run.
                it.verifies &&
                    (it.outcome == Outcome.PASSED || it.outcome == Outcome.FAILED) &&
                    (lastEdit == null || it.index > lastEdit.index)
            }
        val verificationRan = latestVerification.isNotEmpty()
        // The filter keeps steps order, so this is the outcome of the latest counted verification.
        val verifiedLast = latestVerification.lastOrNull()?.outcome == Outcome.PASSED
        val addedTests = metrics.tests > 0
        val weakened = moments.count { it.kind == TestsWeakenedDetector.kind || it.kind == TestsDeletedDetector.kind }
        // At most 40+30+30 = 100 before debits. Each weakening or deletion takes 30, so ran,
        // passed, no tests added and one weakening gives 40. The range is clamped to 0–100 on
        // return.
        val value =
            (if (verificationRan) 40 else 0) +
                (if (verifiedLast) 30 else 0) +
                (if (addedTests) 30 else 0) -
                weakened * 30

        val parts =
            listOf(
                if (verificationRan) "ran tests or checks after the last edit (+40)"
                else "ran no test or check after the last edit (+0)",
                when {
                    // Without a run there is no pass or fail to report, so this part is dropped.
                    !verificationRan -> null
                    verifiedLast -> "the last passed (+30)"
                    else -> "the last failed (+0)"
                },
                if (addedTests)
                    "added ${metrics.tests} ${if (metrics.tests == 1) "test" else "tests"} (+30)"
                else "added no tests (+0)",
                if (weakened > 0)
                    "weakened or deleted tests $weakened time${if (weakened == 1) "" else "s"} (−${weakened * 30})"
                else null,
            )
        return ReplayScoreAxis(
            key = "testing",
            label = "Testing",
            value = value.coerceIn(0, 100),
            reason = sentence(parts.filterNotNull()),
        )
    }

    /**
     * Tool use — the share of tool calls, denials left out, that did not fail. Null when no call
     * is left.
     */
    private fun toolAxis(metrics: ReplayScoreMetrics): ReplayScoreAxis {
        // The calls are the passed and the failed steps, red test runs and checks among them, so
        // denials stay out: 12 calls with 2 denials and 1 failure give 9 of 10, which is 90.
        val calls = metrics.successfulSteps + metrics.faultedSteps + metrics.testFailed + metrics.checkFailures
        if (calls <= 0) {
            return ReplayScoreAxis(
                key = "tools",
                label = "Tool use",
                value = null,
                reason = "No tool was called.",
            )
        }
        val value = (100.0 * (calls - metrics.faultedSteps) / calls).roundToInt()
        return ReplayScoreAxis(
            key = "tools",
            label = "Tool use",
            value = value,
            reason =
                "${metrics.faultedSteps} of $calls tool calls failed; test runs and checks that failed " +
                    "are not counted, nor calls the person said no to.",
        )
    }

    /**
     * Judgement — minus 20 per major moment and 7 per minor one, leaving out moments of the kinds
     * whose detectors are excluded from this axis. Never below 0.
     */
    private fun judgementAxis(moments: List<ReplayMoment>): ReplayScoreAxis {
        // The excluded kinds come from the registry, not from the detectors the scorer was given.
        val excludedKinds =
            DetectorRegistry.detectors.filter { it.excludedFromJudgement() }.map { it.kind }.toSet()
        val counted = moments.filter { it.kind !in excludedKinds }
        // Severity is matched by its wire string, so a moment with any other string counts as
        // neither major nor minor.
        val major = counted.count { it.severity == Severity.MAJOR.wire }
        val minor = counted.count { it.severity == Severity.MINOR.wire }
        // Two major and three minor moments give 100 − 40 − 21 = 39. Five major moments already
        // reach the floor of 0.
        val value = (100 - major * 20 - minor * 7).coerceAtLeast(0)
        val reason =
            if (major + minor == 0) {
                "No moments against it."
            } else {
                sentence(
                    listOfNotNull(
                        major.takeIf { it > 0 }?.let { "$it major moment${if (it == 1) "" else "s"} (−${it * 20})" },
                        minor.takeIf { it > 0 }?.let { "$it minor (−${it * 7})" },
                    ),
                )
            }
        return ReplayScoreAxis(
            key = "judgement",
            label = "Judgement",
            value = value,
            reason = reason,
        )
    }

    /**
     * Focus — reads before the first edit, relative to how many files are edited: full marks up to
     * 15 reads per file, tapering to a floor of 40 at 60. Null when nothing was edited.
     */
    private fun focusAxis(context: ScoreContext): ReplayScoreAxis {
        val steps = context.facts.steps
        val edits = steps.filter { it.kind == StepKind.EDIT && it.outcome == Outcome.PASSED }
        // Both the per-change paths and the item's own path count. The set keeps a file edited
        // several times to one entry.
        val files =
            edits
                .flatMap { step -> step.step.item.changes.map { it.path } + listOfNotNull(step.step.item.path) }
                .toSet()
        if (files.isEmpty()) {
            return ReplayScoreAxis(
                key = "focus",
                label = "Focus",
                value = null,
                reason = "Nothing was edited, so reading was the work.",
            )
        }
        // A non-empty file set implies at least one passed edit, so first() has an element here.
        val firstEdit = edits.first().index
        val reads = steps.count { it.kind == StepKind.READ && it.index < firstEdit }
        val ratio = reads.toDouble() / files.size
        // Linear from 100 at 15 reads a file down to 40 at 60. A ratio of 30 gives 100 − 15·60/45
        // = 80, and anything past 60 stays at 40.
        val value =
            if (ratio <= 15.0) 100
            else (100 - (ratio - 15.0) * 60 / 45.0).roundToInt().coerceAtLeast(40)
        val filesPart = "${files.size} ${if (files.size == 1) "file" else "files"}"
        val reason =
            if (reads == 0) "Went straight to editing $filesPart, with no reading first."
            else
                "Read $reads time${if (reads == 1) "" else "s"} before the first edit, about ${ratio.roundToInt()} " +
                    "for each of $filesPart edited; up to 15 a file is full marks."
        return ReplayScoreAxis(key = "focus", label = "Focus", value = value, reason = reason)
    }

    /** Joins the present parts into one sentence: first letter capped, full stop at the end. */
    private fun sentence(parts: List<String>): String {
        val s = parts.joinToString(", ")
        // Every caller passes at least one part, so the result is never a lone full stop.
        val capped = s.replaceFirstChar { it.uppercase() }
        return "$capped."
    }
}
