// Stand-in for the replay service, which can't be had here: a ReplayApi over replays kept in a
// JSON file. Not part of the library; it compiles with the tests and the example.
package replaystub

import app.replay.ReplayApi
import com.altatix.client.response.ReplayDetailResponse
import com.altatix.client.response.ReplayFileContentResponse
import com.altatix.client.response.ReplayFileVersionResponse
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplayStepPageResponse
import com.altatix.client.response.ReplayStepResponse
import com.altatix.client.response.ReplayTurnResponse
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File

/**
 * Answers from a store file: an object mapping each replay id to its recording, turns, steps,
 * file versions (each with its stored content) and last seq. An unknown replay or version is an
 * error.
 */
class JsonReplayApi(store: File) : ReplayApi {
    private val mapper = jacksonObjectMapper()
    private val replays: Map<String, StoredReplay> = mapper.readValue(store)

    override suspend fun getReplayDetail(replayId: String): ReplayDetailResponse {
        val replay = replay(replayId)
        return ReplayDetailResponse(replay.recording, replay.turns, replay.files.map { read<ReplayFileVersionResponse>(it) }, replay.lastSeq)
    }

    /** The cursor is an offset into the steps in their stored order. */
    override suspend fun getReplaySteps(replayId: String, cursor: Long, limit: Int): ReplayStepPageResponse {
        val steps = replay(replayId).steps
        val end = cursor + limit
        return ReplayStepPageResponse(steps.drop(cursor.toInt()).take(limit), end.takeIf { it < steps.size })
    }

    override suspend fun getReplayFile(replayId: String, path: String, seq: Long): ReplayFileContentResponse {
        val file = replay(replayId).files.firstOrNull { it["path"]?.asText() == path && it["seq"]?.asLong() == seq }
            ?: throw NoSuchElementException("No version of $path at seq $seq in replay $replayId")
        return read<ReplayFileContentResponse>(file)
    }

    /** A stored file entry holds a version's fields and its content's side by side: each read takes its own. */
    private inline fun <reified T> read(file: JsonNode): T =
        mapper.readerFor(T::class.java).without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(file)

    private fun replay(replayId: String): StoredReplay =
        replays[replayId] ?: throw NoSuchElementException("No replay $replayId")

    /** One replay as the store keeps it. */
    data class StoredReplay(
        val recording: ReplayRecordingResponse,
        val turns: List<ReplayTurnResponse>,
        val steps: List<ReplayStepResponse>,
        // Each holds the fields of ReplayFileVersionResponse and of ReplayFileContentResponse.
        val files: List<JsonNode>,
        val lastSeq: Long,
    )
}
