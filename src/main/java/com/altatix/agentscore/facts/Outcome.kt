package com.altatix.agentscore.facts

/** How a step ended, so a denied or pending call can be named apart from a test that ran red. */
enum class Outcome {
    PASSED,
    /**
     * Counts as a fault only for steps that are not verifying runs.
     */
    FAILED,
    DENIED,
    OPEN
}
