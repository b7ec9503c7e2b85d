package com.altatix.agentscore.facts

/** Every way a recorded step is read. */
enum class StepKind {
    PROMPT,
    MESSAGE,
    THINKING,
    NOTICE,
    READ,
    EDIT,
    /**
     * TEST_RUN and CHECK are the verifying kinds; their red runs aren't faults.
     */
    TEST_RUN,
    CHECK,
    COMMAND,
    TASK,
    OTHER_TOOL
}
