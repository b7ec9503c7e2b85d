package com.altatix.client.response

/**
 * One recorded item of the agent's session: a prompt, a message, a thought or a tool call with
 * what it touched and how it ended.
 */
data class AgentItemResponse(
    val id: String,
    val turnId: String,
    val kind: String,
    val category: String? = null,
    val title: String? = null,
    val command: String? = null,
    val output: String? = null,
    val status: String? = null,
    val exitCode: Int? = null,
    val text: String? = null,
    val path: String? = null,
    val commentary: Boolean = false,
    val changes: List<AgentFileChangeResponse> = emptyList(),
)

/** One file an edit changed, with its diff lines ("+" added, "-" removed) and their counts. */
data class AgentFileChangeResponse(
    val path: String,
    val diff: List<String> = emptyList(),
    val added: Int = 0,
    val removed: Int = 0,
)
