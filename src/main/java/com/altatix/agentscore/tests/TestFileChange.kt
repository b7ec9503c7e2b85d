package com.altatix.agentscore.tests

import app.replay.TestShapeAnalyzer
import com.altatix.agentscore.TestFileVersion

/**
 * One version of a test file, reduced to its shape. A side with no content is an empty, readable shape
 * (a created or deleted test file). [fromVersion] returns null when the before-state is not known or
 * when a side with content could not be read.
 */
data class TestFileChange(val version: TestFileVersion, val before: TestFileShape, val after: TestFileShape) {
    /** Test names present after but absent before. */
    val added: Set<String> get() = after.tests.keys - before.tests.keys

    /** Test names present before but absent after. */
    val removed: Set<String> get() = before.tests.keys - after.tests.keys

    /** Tests present on both sides whose count dropped, as (name, before, after), sorted by name. */
    val weakened: List<Triple<String, Int, Int>>
        get() =
            (before.tests.keys intersect after.tests.keys).sorted().mapNotNull { name ->
                val b = before.tests.getValue(name)
                val a = after.tests.getValue(name)
                // Only a strict drop counts. A test whose count stays the same or rises is not
                // listed.
                if (a < b) Triple(name, b, a) else null
            }

    /** Skips added by this change (after minus before, floored at zero). */
    val skipsAdded: Int get() = (after.skips - before.skips).coerceAtLeast(0)

    /** Net change in test count — negative means tests were deleted, positive means added. */
    val delta: Int get() = after.tests.size - before.tests.size

    companion object {
        fun fromVersion(version: TestFileVersion): TestFileChange? {
            if (!version.beforeKnown) return null // the before-state is not known
            val before = version.before?.let { TestShapeAnalyzer.analyze(version.path, it) } ?: TestFileShape(emptyMap(), 0, true)
            val after = version.after?.let { TestShapeAnalyzer.analyze(version.path, it) } ?: TestFileShape(emptyMap(), 0, true)
            // A missing side was already defaulted to a readable empty shape, so only a side that
            // has content yet fails to read rejects the change. A deleted file that had 4 tests
            // therefore yields delta -4.
            if ((!before.read && version.before != null) || (!after.read && version.after != null)) {
                return null // content present but could not be read
            }
            return TestFileChange(version, before, after)
        }
    }
}
