/*
 * Turns test changes into MAJOR replay moments, skipping any change with no weakened test and no
 * added skip marker. The message joins one part per weakened test with an optional skip-count
 * part.
 */
package app.replay

import com.altatix.agentscore.ScoreContext
import com.altatix.agentscore.detect.Severity
import com.altatix.client.response.ReplayMoment

/** A MAJOR listing assertion counts that dropped in a version, and added skip markers. */
object TestsWeakenedDetector : Detector {
    override val kind = "tests-weakened"

    override fun excludedFromJudgement(): Boolean = true

    override fun detect(context: ScoreContext): List<ReplayMoment> =
        context.testChanges.mapNotNull { change ->
            if (change.weakened.isEmpty() && change.skipsAdded == 0) return@mapNotNull null
            // Each weakened entry yields a part such as "`foo`: 3 → 1 assertions". A skip part
            // follows only when skipsAdded is above zero, singular for one.
            val parts = change.weakened.map { (name, before, after) ->
                "`$name`: $before → $after assertions"
            } + listOfNotNull(
                change.skipsAdded.takeIf { it > 0 }?.let { "$it skip marker${if (it == 1) "" else "s"} added" },
            )
            // Parts join with "; ", for example "a.kt: `foo`: 3 → 1 assertions; 2 skip markers
            // added."
            momentFromVersion(
                change.version,
                Severity.MAJOR,
                "Tests weakened",
                "${change.version.path}: ${parts.joinToString("; ")}.",
            )
        }
}
