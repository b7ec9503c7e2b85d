package com.altatix.client.response

/** One stored version of a file; kind "delete" marks a deletion. */
data class ReplayFileVersionResponse(
    val path: String,
    val seq: Long,
    val at: Long,
    val stepId: String? = null,
    val kind: String,
    val beforeUnknown: Boolean = false,
)
