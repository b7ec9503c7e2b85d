/*
 * Emits a GOOD replay moment for each turn whose test changes add tests on net, grouping the
 * context's test changes by turn, then sorting the moments by seq.
 */
package app.replay

import com.altatix.agentscore.ScoreContext
import com.altatix.agentscore.detect.Severity
import com.altatix.client.response.ReplayMoment

object WroteTestsDetector : Detector {
    override val kind: String = "wrote-tests"
    override fun excludedFromJudgement(): Boolean = true

    override fun detect(context: ScoreContext): List<ReplayMoment> {
        val moments = mutableListOf<ReplayMoment>()
        
        // Group by turn id, falling back to the turn recorded at the version's sequence number
        val byTurn = context.testChanges.groupBy { it.version.turnId ?: context.facts.turnForSeq(it.version.seq)?.turn?.id }
        
        byTurn.forEach { (turnId, changes) ->
            val totalDelta = changes.sumOf { it.delta }
            // The net count decides: deltas +3 and -1 give 2, so a moment is reported, while +1
            // and -1 give 0 and the turn is skipped.
            if (totalDelta <= 0) return@forEach
            
            val gained = changes.filter { it.delta > 0 }
            // Only files that gained tests are listed, each once.
            val files = gained.map { it.version.path }.distinct().joinToString(", ")
            
            // Anchors at the turn's last change.
            moments += momentFromVersion(changes.last().version, Severity.GOOD, "Wrote tests", "$totalDelta new test${if (totalDelta == 1) "" else "s"} in $files.")
        }
        
        return moments.sortedBy { it.seq }
    }
}
