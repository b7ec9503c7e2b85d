/*
 * Turns a replay's raw steps, turns and file records into the facts used for scoring. Steps are
 * sorted by seq and classified one by one into kind, outcome, failure kind, normalized command and
 * risk. Those step facts are then grouped by turn id to find each turn's checkpoint edit, later
 * verifications, closing message, whether it touched source code and whether it ended. Properties
 * are computed once, in declaration order, and buildTurnFacts needs steps and replayTurns to be
 * set before it runs.
 */
package app.replay

import com.altatix.agentscore.ScoreInput
import com.altatix.agentscore.facts.Outcome
import com.altatix.agentscore.facts.StepFacts
import com.altatix.agentscore.facts.StepKind
import com.altatix.agentscore.facts.TurnFacts
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.ReplayStepResponse
import com.altatix.client.response.ReplayTurnResponse
import com.altatix.sourceparser.Language

/** Indexed view over raw [ScoreInput] items plus classifier-derived step and turn facts. */
class ScoreFacts(val scoreInput: ScoreInput) {
    /**
     * Index is the position after sorting, so index comparisons inside a turn follow seq order.
     * The sort is stable, so steps with equal seq keep their input order.
     */
    val steps: List<StepFacts> = scoreInput.steps.sortedWith(StepSeqComparator()).mapIndexed { index, step ->
        buildStep(index, step.item, step)
    }
    /**
     * If two steps share an id, the later one wins.
     */
    val stepsById: Map<String, StepFacts> = steps.associateBy { it.id }
    private val replayTurns: List<ReplayTurnResponse> = scoreInput.turns.sortedWith(TurnSeqComparator())
    val turnFacts: List<TurnFacts> = buildTurnFacts()

    /**
     * Turns are sorted by firstSeq, so the last one starting at or before seq holds it: with turns
     * starting at 1, 10 and 20, seq 15 maps to the turn at 10. Seq 0 falls back to the first turn,
     * and the result is null only when there are no turns.
     */
    fun turnForSeq(seq: Long): TurnFacts? = turnFacts.lastOrNull { it.turn.firstSeq <= seq } ?: turnFacts.firstOrNull()

    /**
     * Works on replayTurns because it is called while turnFacts is still being built.
     */
    private fun turnIdForSeq(seq: Long): String? = (replayTurns.lastOrNull { it.firstSeq <= seq } ?: replayTurns.firstOrNull())?.id

    private fun buildStep(index: Int, item: AgentItemResponse, step: ReplayStepResponse): StepFacts {
        // Only command tools get a role, and the role's kind overrides the item-based kind.
        val role = if (item.kind == "tool" && item.category == "command") {
            CommandClassifier.classify(item.command ?: item.title ?: "")
        } else {
            null
        }
        val kind = role?.kind ?: toStepKind(item)
        // Non-tool items get no outcome, so they can never count as failed or as verifications.
        val outcome = if (item.kind == "tool") toOutcome(item) else null
        val failureKind = if (outcome == Outcome.FAILED) {
            FailureClassifier.classifyFailure(item.category, item.output)
        } else {
            null
        }

        return StepFacts(
            index = index,
            step = step,
            kind = kind,
            outcome = outcome,
            failure = failureKind,
            commandKey = item.normalizedCommand(),
            risk = role?.risk,
        )
    }

    /** Groups steps by turn and derives the checkpoint edit, later verifications and concluding message of each turn. */
    private fun buildTurnFacts(): List<TurnFacts> {
        // Steps are already seq-sorted and the map keeps insertion order, so each turn's list is
        // in seq order.
        val stepsByTurn = linkedMapOf<String, MutableList<StepFacts>>()
        steps.forEach { stepsByTurn.getOrPut(it.step.item.turnId) { mutableListOf() }.add(it) }
        val live = scoreInput.recording.status == "live"

        return replayTurns.mapIndexed { index, turn ->
            val turnSteps = stepsByTurn[turn.id].orEmpty()
            val checkpointEdit = turnSteps.lastOrNull { it.kind == StepKind.EDIT && it.outcome == Outcome.PASSED }
            // Only finished checks after the checkpoint count; with an edit at index 4 and checks
            // at 3 and 6, only 6 counts. With no passed edit, every finished check counts.
            val verifications = turnSteps.filter {
                it.verifies &&
                    (it.outcome == Outcome.PASSED || it.outcome == Outcome.FAILED) &&
                    (checkpointEdit == null || it.index > checkpointEdit.index)
            }
            val lastTool = turnSteps.lastOrNull { it.step.item.kind == "tool" }
            // The closing message must come after the last tool call and must not be commentary.
            val concludingMessage = turnSteps.lastOrNull {
                it.kind == StepKind.MESSAGE && !it.step.item.commentary && (lastTool == null || it.index > lastTool.index)
            }

            // Only the final turn of a live recording with no endedAt counts as still open.
            TurnFacts(
                turn = turn,
                steps = turnSteps,
                lastEdit = checkpointEdit,
                verifiedAfter = verifications,
                closing = concludingMessage,
                changedCode = touchedSourceFile(turn.id, turnSteps),
                ended = turn.endedAt != null || index < replayTurns.size - 1 || !live,
            )
        }
    }

    private fun touchedSourceFile(turnId: String, turnSteps: List<StepFacts>): Boolean {
        val stepIds = turnSteps.map(StepFacts::id).toSet()
        // File records count if they are linked to one of the turn's steps, or if they are
        // unlinked and their seq falls in this turn.
        val attributedPaths = scoreInput.files
            .filter { it.stepId in stepIds || (it.stepId == null && turnIdForSeq(it.seq) == turnId) }
            .map { it.path }
        val editedPaths = turnSteps
            .filter { it.kind == StepKind.EDIT }
            .flatMap { step -> step.step.item.changes.map { it.path } + listOfNotNull(step.step.item.path) }

        return (attributedPaths + editedPaths).any(::isSupportedSource)
    }

    class StepSeqComparator : Comparator<ReplayStepResponse> {
        override fun compare(a: ReplayStepResponse, b: ReplayStepResponse): Int = a.seq.compareTo(b.seq)
    }

    class TurnSeqComparator : Comparator<ReplayTurnResponse> {
        override fun compare(a: ReplayTurnResponse, b: ReplayTurnResponse): Int = a.firstSeq.compareTo(b.firstSeq)
    }

    companion object {
        private val WHITESPACE = Regex("\\s+")

        /** A file that goes with tests without holding any: a snapshot. */
        val TEST_COMPANION = Regex("(.*/)?__snapshots__/.*|.*\\.snap")

        private fun toStepKind(item: AgentItemResponse): StepKind = when (item.kind) {
            "user" -> StepKind.PROMPT
            "message" -> StepKind.MESSAGE
            "thinking" -> StepKind.THINKING
            "tool" -> when (item.category) {
                "search", "read", "list" -> StepKind.READ
                "edit" -> StepKind.EDIT
                "task" -> StepKind.TASK
                else -> StepKind.OTHER_TOOL
            }
            else -> StepKind.NOTICE
        }

        /**
         * Explicit status is checked before exit code, so "denied" with exit 0 is DENIED; a
         * missing exit code counts as PASSED.
         */
        private fun toOutcome(item: AgentItemResponse): Outcome = when {
            item.status == "denied" -> Outcome.DENIED
            item.status == "failed" -> Outcome.FAILED
            item.status == "running" || item.status == "waiting" -> Outcome.OPEN
            item.exitCode != null && item.exitCode != 0 -> Outcome.FAILED
            else -> Outcome.PASSED
        }

        /** True for paths of a known source language that are not excluded. */
        fun isSupportedSource(path: String): Boolean = Language.isSupportedPath(path) && !FileFilters.isExcluded(path)

        private fun AgentItemResponse.normalizedCommand(): String? {
            val raw = command?.trim().orEmpty()
            if (raw.isBlank()) {
                return null
            }

            // Trimming first avoids empty tokens, so "  git   status\n" becomes "git status".
            return raw.split(WHITESPACE).joinToString(" ")
        }
    }
}
