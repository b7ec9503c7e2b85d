package com.altatix.client.response

/** One turn of a replay: the seq it starts at and, once over, when it ended (epoch ms). */
data class ReplayTurnResponse(
    val id: String,
    val firstSeq: Long,
    val endedAt: Long? = null,
)
