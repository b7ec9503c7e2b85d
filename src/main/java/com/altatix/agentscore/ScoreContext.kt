package com.altatix.agentscore

import com.altatix.agentscore.tests.TestFileChange
import app.replay.ScoreFacts

/**
 * Everything a detector may read: the step facts and the test-file changes.
 */
data class ScoreContext(
    val facts: ScoreFacts,
    val testChanges: List<TestFileChange>,
)
