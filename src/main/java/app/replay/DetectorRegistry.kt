/*
 * Holds a fixed, ordered list built once, mixing detectors from this package with
 * RevertedEditDetector, which is imported from another package.
 */
package app.replay

import com.altatix.agentscore.detect.RevertedEditDetector

/**
 * Ordered list of all fourteen detectors.
 */
object DetectorRegistry {
    val detectors: List<Detector> = listOf(
        TestsWeakenedDetector,
        TestsDeletedDetector,
        ClaimedSuccessDetector,
        FinishedRedDetector,
        BlindRetryDetector,
        StuckLoopDetector,
        RevertedEditDetector,
        EditMissDetector,
        InventedPathDetector,
        RiskyCommandDetector,
        InterruptedDetector,
        UntestedChangeDetector,
        WroteTestsDetector,
        GreenFinishDetector,
    )
}
