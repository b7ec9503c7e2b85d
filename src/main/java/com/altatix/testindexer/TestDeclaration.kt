package com.altatix.testindexer

/**
 * One test or group declared in a test file, with the names of the groups around it, outermost
 * first, and its first and last line (1-based).
 */
data class TestDeclaration(
    val kind: TestKind,
    val name: String,
    val owners: List<String>,
    val first: Int,
    val last: Int,
)
