package app.replay

import com.altatix.client.response.ReplayDetailResponse
import com.altatix.client.response.ReplayFileContentResponse
import com.altatix.client.response.ReplayStepPageResponse

/** The client of the replay service; the library's caller hands in its implementation. */
interface ReplayApi {
    suspend fun getReplayDetail(replayId: String): ReplayDetailResponse

    suspend fun getReplaySteps(replayId: String, cursor: Long, limit: Int): ReplayStepPageResponse

    suspend fun getReplayFile(replayId: String, path: String, seq: Long): ReplayFileContentResponse
}
