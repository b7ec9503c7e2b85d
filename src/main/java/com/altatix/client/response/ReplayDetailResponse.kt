package com.altatix.client.response

/** A replay's header: its recording, turns, stored file versions and last seq. */
data class ReplayDetailResponse(
    val recording: ReplayRecordingResponse,
    val turns: List<ReplayTurnResponse>,
    val files: List<ReplayFileVersionResponse>,
    val lastSeq: Long,
)
