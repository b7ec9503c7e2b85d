package com.altatix.client.response

/** The stored content of one file version: its text before and after, and whether it was kept. */
data class ReplayFileContentResponse(
    val before: String?,
    val text: String?,
    val kept: Boolean,
)
