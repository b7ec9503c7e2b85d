package com.altatix.client.response

/** One page of a replay's steps; [next] is the cursor of the next page, null on the last. */
data class ReplayStepPageResponse(
    val steps: List<ReplayStepResponse>,
    val next: Long?,
)
