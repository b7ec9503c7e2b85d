package com.altatix.agentscore

import com.altatix.client.response.ReplayFileVersionResponse
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplayStepResponse
import com.altatix.client.response.ReplayTurnResponse

/**
 * The recording with its turns, steps, file versions and test-file versions that scoring reads.
 */
data class ScoreInput(
    val recording: ReplayRecordingResponse,
    val turns: List<ReplayTurnResponse>,
    val steps: List<ReplayStepResponse>,
    val files: List<ReplayFileVersionResponse>,
    val testVersions: List<TestFileVersion>,
    val lastSeq: Long,
)
