package app.replay

import com.altatix.agentscore.ScoreInput
import com.altatix.agentscore.TestFileVersion
import com.altatix.client.response.ReplayScoreResponse
import com.altatix.client.response.ReplayStepResponse
import com.altatix.sourceparser.Language
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Fetches one replay's recording and steps, loads the stored content of every
 * candidate test file version, and scores the result with [ReplayScorer2]. All
 * grading logic lives in [ReplayScorer2]; this decides which versions are
 * candidates and supplies their content.
 *
 * A version counts as "kept" only when its pre-image is known and the stored
 * content reports it as kept; a delete version carries no text.
 */
class ReplayScorer(
    private val client: ReplayApi,
    private val scorer: ReplayScorer2 = ReplayScorer2(),
) {
    suspend fun score(replayId: String): ReplayScoreResponse {
        val header = client.getReplayDetail(replayId)
        val allSteps = fetchAllSteps(replayId)
        // If step ids repeat, the last one wins. A version whose step id is missing here gets a
        // null turn id.
        val stepTurnId = allSteps.associate { it.item.id to it.item.turnId }

        // Candidate versions: test-code paths in a supported language.
        val candidates = header.files.filter {
            FileFilters.isTestFile(it.path) && Language.isSupportedPath(it.path)
        }

        val testVersions = candidates.map { v ->
            val c = client.getReplayFile(replayId, v.path, v.seq)
            TestFileVersion(
                v.seq,
                v.path,
                v.stepId,
                v.stepId?.let(stepTurnId::get),
                c.before,
                // A version with an unknown pre-image is never counted as kept.
                !v.beforeUnknown && c.kept,
                if (v.kind == "delete") null else c.text,
            )
        }

        val input = ScoreInput(
            header.recording,
            header.turns,
            allSteps,
            header.files,
            testVersions,
            header.lastSeq,
        )
        // Scoring runs on the Default pool so CPU-bound work stays off the caller's dispatcher;
        // cancelling the coroutine interrupts the scoring thread.
        return runInterruptible(Dispatchers.Default) { scorer.score(input) }
    }

    private suspend fun fetchAllSteps(replayId: String): List<ReplayStepResponse> {
        val out = mutableListOf<ReplayStepResponse>()
        var cursor = 0L
        // Page through the steps until the server reports no next cursor.
        while (true) {
            val page = client.getReplaySteps(replayId, cursor, 500)
            out.addAll(page.steps)
            // A null next cursor ends paging; otherwise it becomes the cursor for the next
            // request, so steps keep server page order.
            cursor = page.next ?: break
        }
        return out
    }
}
