package app.replay

import com.altatix.agentscore.ScoreContext
import com.altatix.agentscore.detect.Severity
import com.altatix.client.response.ReplayMoment

/** A MINOR for a turn that changed code and ended without running a test after its last edit. */
object UntestedChangeDetector : Detector {
    override val kind = "untested-change"

    override fun detect(context: ScoreContext): List<ReplayMoment> =
        context.facts.turnFacts.mapNotNull { facts ->
            // Only ended turns with an edit that changed code and have no verification after it.
            val lastEdit = facts.lastEdit ?: return@mapNotNull null
            // Turns still running, turns that changed no code, and turns with any check after the
            // last edit are skipped.
            if (!facts.ended || !facts.changedCode || facts.verifiedAfter.isNotEmpty()) {
                return@mapNotNull null
            }
            // The moment sits on the last edit, since nothing after it was tested.
            momentFromStep(
                lastEdit,
                Severity.MINOR,
                "Untested change",
                "The turn changed code and ran no test or check after this, its last edit.",
            )
        }
}
