package com.altatix.client.response

/** The recording behind a replay: its status ("live" while it records), line counts and tokens. */
data class ReplayRecordingResponse(
    val id: String,
    val status: String,
    val added: Int = 0,
    val removed: Int = 0,
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
)
