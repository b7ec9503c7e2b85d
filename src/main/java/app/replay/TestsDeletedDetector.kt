package app.replay

import com.altatix.agentscore.ScoreContext
import com.altatix.agentscore.detect.Severity
import com.altatix.client.response.ReplayMoment

/**
 * A MAJOR listing the test functions a version removed on balance. A version that deleted
 * its file is skipped when a matching file was deleted in the same turn.
 */
object TestsDeletedDetector : Detector {
    override val kind = "tests-deleted"

    override fun excludedFromJudgement(): Boolean = true

    /**
     * Only net losses produce a moment; a delta of zero or more is skipped.
     */
    override fun detect(context: ScoreContext): List<ReplayMoment> =
        context.testChanges.mapNotNull { change ->
            if (change.delta >= 0) return@mapNotNull null
            val version = change.version
            // A version whose after is null deleted its file; it is dropped when a test-companion
            // file was deleted in that turn.
            if (version.after == null && hasDeletedTestFile(context, version.seq, version.turnId)) return@mapNotNull null
            val named = change.removed.sorted()
            val sample = named.joinToString(", ") { "`$it`" }
            // Example: a delta of -2 and removed [b, a] gives "path: 2 fewer tests (`a`, `b`).";
            // -1 drops the plural s.
            momentFromVersion(
                version,
                Severity.MAJOR,
                "Tests deleted",
                "${version.path}: ${-change.delta} fewer test${if (change.delta == -1) "" else "s"}" +
                    (if (named.isEmpty()) "" else " ($sample)") + ".",
            )
        }

    // Whether a file matching TEST_COMPANION was deleted in the same turn as the version.
    private fun hasDeletedTestFile(context: ScoreContext, seq: Long, turnId: String?): Boolean {
        // Falls back to the turn found by seq; if both are null, only deleted files whose turn
        // also resolves to null match.
        val turn = turnId ?: context.facts.turnForSeq(seq)?.turn?.id
        return context.facts.scoreInput.files.any {
            it.kind == "delete" && ScoreFacts.TEST_COMPANION.matches(it.path) &&
                context.facts.turnForSeq(it.seq)?.turn?.id == turn
        }
    }
}
