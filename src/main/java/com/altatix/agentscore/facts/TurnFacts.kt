package com.altatix.agentscore.facts

import com.altatix.client.response.ReplayTurnResponse

/**
 * One work turn with its steps, plus where its last edit and the verifying runs after it sit.
 */
data class TurnFacts(
    val turn: ReplayTurnResponse,
    val steps: List<StepFacts>,
    val lastEdit: StepFacts?,
    val verifiedAfter: List<StepFacts>,
    val closing: StepFacts?,
    val changedCode: Boolean,
    val ended: Boolean
) {
    /** The last verifying run after the last edit. */
    val lastVerify: StepFacts? get() = verifiedAfter.lastOrNull()

    /** A turn that ended with a closing step while its last verifying run was red. */
    val finishedRed: Boolean get() = ended && closing != null && lastVerify?.outcome == Outcome.FAILED
}
