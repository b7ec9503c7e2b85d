package com.altatix.client.response

/** One marked moment of a replay, at a step or a file version. */
data class ReplayMoment(
    val id: String,
    val kind: String,
    val severity: String,
    val title: String,
    val detail: String,
    val seq: Long,
    val stepId: String?,
    val turnId: String?,
    val path: String?,
)
