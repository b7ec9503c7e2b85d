package com.altatix.agentscore.facts

/** What sort of failure a failed step had. */
enum class FailureKind {
    /**
     * OTHER catches any failure not sorted as EDIT_MISS or MISSING_PATH.
     */
    EDIT_MISS,
    MISSING_PATH,
    OTHER
}
