package app.replay

import com.altatix.agentscore.tests.TestFileShape

/** Reads a test file's shape so that a throw while reading it gives [TestFileShape.UNREAD]. */
object ParseGuard {
    fun guard(read: () -> TestFileShape): TestFileShape =
        try {
            read()
        } catch (e: Exception) {
            TestFileShape.UNREAD
        }
}
