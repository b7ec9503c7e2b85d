package com.altatix.agentscore.facts

/** How a command step is classified, and at what risk, once known. */
data class CommandRole(val kind: StepKind, val risk: String?)
