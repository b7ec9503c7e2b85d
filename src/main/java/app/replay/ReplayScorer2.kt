package app.replay

import com.altatix.agentscore.ScoreContext
import com.altatix.agentscore.ScoreInput
import com.altatix.agentscore.TestFileVersion
import com.altatix.agentscore.detect.Severity
import com.altatix.agentscore.tests.TestFileChange
import com.altatix.client.response.ReplayMoment
import com.altatix.client.response.ReplayScoreResponse

/**
 * Grades a recording up to its last seq: runs the detectors over the score context, orders the
 * moments by severity and then by seq, and builds the metrics, the four axes, their average and
 * notes on test file versions that could not be compared.
 */
class ReplayScorer2(
    private val checks: List<Detector> = DetectorRegistry.detectors,
) {
    fun score(input: ScoreInput): ReplayScoreResponse {
        // Versions are sorted by seq so the changes come out in seq order. Versions that
        // fromVersion maps to null are dropped.
        val versions = input.testVersions.sortedWith(VersionSeqComparator())
        val changes = versions.mapNotNull { TestFileChange.fromVersion(it) }
        val context = ScoreContext(ScoreFacts(input), changes)
        // Rank follows Severity's declaration order, keyed by the wire string that moments carry.
        val rank = Severity.entries.associate { it.wire to it.ordinal }
        // Severity rank comes first, then seq. The sort is stable, so full ties keep detector
        // order. An unknown severity has a null rank and sorts ahead of all known ones.
        val moments =
            checks.flatMap { it.detect(context) }.sortedWith(
                compareBy({ severityRank(rank, it) }, { seqKey(it) }),
            )
        val metrics = ReplayScoreCalculator.computeMetrics(context)
        val axes = ScoreAxes.computeAxes(context, metrics, moments)
        // Counted over the unsorted input and independent of whether a change was built.
        val noBefore = input.testVersions.count { !it.beforeKnown }
        return ReplayScoreResponse(
            recordingId = input.recording.id,
            upToSeq = input.lastSeq,
            score = ScoreAxes.averageScore(axes),
            axes = axes,
            metrics = metrics,
            moments = moments,
            notes =
                listOfNotNull(
                    noBefore.takeIf { it > 0 }?.let {
                        "$it test file version${if (it == 1) " was" else "s were"} written before the app kept file texts, so ${if (it == 1) "it was" else "they were"} not compared."
                    },
                ),
        )
    }

    private fun severityRank(
        map: Map<String, Int>,
        moment: ReplayMoment,
    ): Int? = map[moment.severity]

    private fun seqKey(moment: ReplayMoment): Long = moment.seq

    /** Orders test file versions by seq, lowest first. */
    class VersionSeqComparator : Comparator<TestFileVersion> {
        override fun compare(
            a: TestFileVersion,
            b: TestFileVersion,
        ): Int = compareValues(a.seq, b.seq)
    }
}
