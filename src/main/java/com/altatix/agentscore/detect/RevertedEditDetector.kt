/*
 * Scans the passed edit steps in order, keeping for each path the earlier changes not yet undone,
 * and reports a minor moment when a change's added and removed lines mirror one of them. A matched
 * earlier change leaves the pending list, so each one can be reported as undone only once.
 */
package com.altatix.agentscore.detect

import com.altatix.agentscore.ScoreContext
import com.altatix.agentscore.facts.Outcome
import com.altatix.agentscore.facts.StepFacts
import com.altatix.agentscore.facts.StepKind
import com.altatix.client.response.ReplayMoment
import app.replay.Detector

/** Flags a passed edit that puts back what an earlier passed edit on the same path changed: its added lines are the earlier removed ones and the other way round. */
internal object RevertedEditDetector : Detector {
    override val kind = "reverted-edit"

    override fun detect(context: ScoreContext): List<ReplayMoment> {
        val priorsByPath = HashMap<String, MutableList<Pair<StepFacts, Lines>>>()
        val moments = mutableListOf<ReplayMoment>()
        for (facts in context.facts.steps) {
            if (facts.kind != StepKind.EDIT) continue
            if (facts.outcome != Outcome.PASSED) continue
            for (change in facts.step.item.changes) {
                // Sorting and trimming trailing whitespace let an undo match even when its lines
                // come in another order or differ only in trailing spaces: adding "b","a" mirrors
                // removing "a","b".
                val added = change.diff.filter { it.startsWith("+") }.map { it.drop(1).trimEnd() }.sorted()
                val removed = change.diff.filter { it.startsWith("-") }.map { it.drop(1).trimEnd() }.sorted()
                val lines = Lines(added, removed)
                if (lines.added.isEmpty() && lines.removed.isEmpty()) continue
                val priors = priorsByPath.getOrPut(change.path) { mutableListOf() }
                // Priors are appended in step order, so the oldest mirroring change wins.
                val match = priors.indexOfFirst { (_, prior) -> prior.added == lines.removed && prior.removed == lines.added }
                if (match >= 0) {
                    val undone = priors.removeAt(match).first
                    moments += momentFromStep(
                        facts, Severity.MINOR,
                        "Undid its own edit",
                        "${change.path}: this edit puts back what step ${undone.index + 1} changed.",
                    )
                } else {
                    // Only unmatched changes become candidates, so the reverting change itself is
                    // never recorded as undoable.
                    priors += facts to lines
                }
            }
        }
        return moments
    }

    private data class Lines(val added: List<String>, val removed: List<String>)
}
