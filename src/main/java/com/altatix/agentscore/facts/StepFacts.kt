package com.altatix.agentscore.facts

import com.altatix.client.response.ReplayStepResponse

/** What one recorded tool call was, looked at once so every check agrees. */
data class StepFacts(
    val index: Int,
    val step: ReplayStepResponse,
    val kind: StepKind,
    val outcome: Outcome?,
    val failure: FailureKind?,
    val commandKey: String?,
    val risk: String?
) {
    /** The id of this step's call item. */
    val id: String get() = step.item.id

    /** The step's sequence number. */
    val seq: Long get() = step.seq

    /** Whether this step is a run the agent used to check dirty code: a test or a lint/build check. */
    val verifies: Boolean get() = kind == StepKind.TEST_RUN || kind == StepKind.CHECK

    /** A failure that was not a verifying run going red. */
    val faulted: Boolean get() = outcome == Outcome.FAILED && !verifies
}
