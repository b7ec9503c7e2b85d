package app.replay

import com.altatix.agentscore.facts.FailureKind

/** Classifies why a failed tool call failed. */
object FailureClassifier {
    // Tools whose failure can be a missing path.
    private val fsReadTools = setOf("read", "edit", "list", "search")

    // Lowercased message fragments that mark an edit that did not apply.
    private val editMissMarkers = listOf(
        "string to replace not found",
        "old_string not found",
        "has not been read yet",
        "file has not been read",
        "read it first",
        "failed to find expected lines",
        "failed to find context",
        "no match found for",
        "found multiple matches",
    )

    // Lowercased message fragments that mark a missing file or path.
    private val missingPathMarkers = listOf(
        "does not exist",
        "no such file or directory",
        "enoent",
        "file not found",
        "path not found",
        "cannot find the path",
    )

    fun classifyFailure(tool: String?, output: String?): FailureKind {
        // Null output is always OTHER. Lowercasing lets the lowercase markers match any case.
        val detail = output?.lowercase() ?: return FailureKind.OTHER
        // "edit" is also in fsReadTools, so checking edit misses first makes them win when both
        // lists match.
        if (tool == "edit" && editMissMarkers.any(detail::contains)) return FailureKind.EDIT_MISS
        if (tool in fsReadTools && missingPathMarkers.any(detail::contains)) return FailureKind.MISSING_PATH
        return FailureKind.OTHER
    }
}
