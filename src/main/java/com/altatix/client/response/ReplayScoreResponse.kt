package com.altatix.client.response

/** The score of a recording up to a seq: the average of the axes, the metrics and the moments. */
data class ReplayScoreResponse(
    val recordingId: String,
    val upToSeq: Long,
    val score: Int?,
    val axes: List<ReplayScoreAxis>,
    val metrics: ReplayScoreMetrics,
    val moments: List<ReplayMoment>,
    val notes: List<String>,
)
