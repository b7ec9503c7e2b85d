package com.altatix.agentscore

/**
 * One version of a test file in the recording, with its content before and after the change.
 */
data class TestFileVersion(
    val seq: Long,
    val path: String,
    val stepId: String?,
    val turnId: String?,
    val before: String?,
    val beforeKnown: Boolean,
    val after: String?,
)
