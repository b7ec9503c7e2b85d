package com.altatix.client.response

/** One graded axis: its value from 0 to 100, or null when there was nothing to grade, and why. */
data class ReplayScoreAxis(
    val key: String,
    val label: String,
    val value: Int?,
    val reason: String,
)
