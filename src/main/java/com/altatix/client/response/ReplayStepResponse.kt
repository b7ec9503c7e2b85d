package com.altatix.client.response

/** One step of a replay: its sequence number, when it happened (epoch ms) and its item. */
data class ReplayStepResponse(
    val seq: Long,
    val at: Long,
    val item: AgentItemResponse,
)
