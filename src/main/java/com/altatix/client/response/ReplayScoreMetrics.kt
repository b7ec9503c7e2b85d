package com.altatix.client.response

/** The counts taken over a recording; times are in milliseconds. */
data class ReplayScoreMetrics(
    val turns: Int,
    val steps: Int,
    val successfulSteps: Int,
    val faultedSteps: Int,
    val deniedSteps: Int,
    val readSteps: Int,
    val editSteps: Int,
    val commandsOrChecks: Int,
    val files: Int,
    val added: Int,
    val removed: Int,
    val sourceFiles: Int,
    val tests: Int,
    val testDrops: Int,
    val testRuns: Int,
    val testPassed: Int,
    val testFailed: Int,
    val checks: Int,
    val checkFailures: Int,
    val inputTokens: Long,
    val outputTokens: Long,
    val activeMs: Long,
    val waitMs: Long,
)
