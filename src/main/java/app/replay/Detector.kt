/*
 * Sets the contract every replay rule implements: a kind label, a detect pass over a score
 * context, and a judgement opt-out that defaults to false. Two helpers build a ReplayMoment from
 * either step facts or a test file version, so all emitted moments share one layout.
 */
package app.replay

import com.altatix.agentscore.ScoreContext
import com.altatix.agentscore.TestFileVersion
import com.altatix.agentscore.detect.Severity
import com.altatix.agentscore.facts.StepFacts
import com.altatix.client.response.ReplayMoment

/**
 * One rule for one failure kind.
 *
 * A detector reads a [facts bundle][com.altatix.agentscore.ScoreContext] and returns
 * zero or more replay moments.
 */
interface Detector {
    val kind: String

    fun excludedFromJudgement(): Boolean = false

    fun detect(context: ScoreContext): List<ReplayMoment>

    /**
     * The moment id joins kind and sequence, for example "edit-miss:12". Two moments from one
     * detector on the same step would therefore share an id.
     */
    fun momentFromStep(facts: StepFacts, severity: Severity, title: String, detail: String): ReplayMoment =
        ReplayMoment(
            "$kind:${facts.seq}",
            kind,
            severity.wire,
            title,
            detail,
            facts.seq,
            facts.id,
            facts.step.item.turnId,
            facts.step.item.path,
        )

    /**
     * This builds the same layout, but the step id, turn and path come from the version record.
     */
    fun momentFromVersion(version: TestFileVersion, severity: Severity, title: String, detail: String): ReplayMoment =
        ReplayMoment(
            "$kind:${version.seq}",
            kind,
            severity.wire,
            title,
            detail,
            version.seq,
            version.stepId,
            version.turnId,
            version.path,
        )
}
