package com.altatix.agentscore.tests

/**
 * The observable shape of one test file. [tests] maps a test key to its count. [skips] counts skips.
 * [read] is false when the file could not be read, so it is not mistaken for a clean zero.
 */
data class TestFileShape(
    val tests: Map<String, Int>,
    val skips: Int,
    val read: Boolean,
) {
    companion object {
        /**
         * This differs from the empty side of a created or deleted file only in that read is
         * false.
         */
        val UNREAD = TestFileShape(emptyMap(), 0, false)
    }
}
