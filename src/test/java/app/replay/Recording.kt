/*
 * Builds recordings for the scorer tests through a small DSL. Turns, steps, file versions and
 * test-file versions collect in four lists, and input() wraps them in a ScoreInput. Every step
 * helper goes through step, which takes the next seq, stamps it at seq × 1000 ms and ties it to
 * the latest turn, so turn() must come before any step. testVersion attaches to the last step, so
 * it needs one.
 */
package app.replay

import com.altatix.agentscore.ScoreInput
import com.altatix.agentscore.TestFileVersion
import com.altatix.client.response.AgentFileChangeResponse
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.ReplayFileVersionResponse
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplayScoreResponse
import com.altatix.client.response.ReplayStepResponse
import com.altatix.client.response.ReplayTurnResponse

/** Builds a small recording step by step for the tests: each step gets the next seq, a second apart. */
class Recording(private val status: String = "done", private val added: Int = 0) {
    val steps = mutableListOf<ReplayStepResponse>()
    val turns = mutableListOf<ReplayTurnResponse>()
    val files = mutableListOf<ReplayFileVersionResponse>()
    val versions = mutableListOf<TestFileVersion>()
    private var seq = 0L

    /**
     * The turn starts at the seq its first step will take, and a null endedAt leaves it open.
     */
    fun turn(endedAt: Long? = 1) = turns.add(ReplayTurnResponse("t${turns.size + 1}", seq + 1, endedAt))

    private fun step(item: AgentItemResponse.() -> AgentItemResponse) {
        seq++
        val base = AgentItemResponse(id = "s$seq", turnId = turns.last().id, kind = "tool")
        // The time is seq × 1000 ms, so the third step is at 3000 and steps sit exactly a second
        // apart.
        steps.add(ReplayStepResponse(seq, seq * 1000, base.item()))
    }

    fun prompt(text: String) = step { copy(kind = "user", text = text) }
    fun message(text: String, commentary: Boolean = false) = step { copy(kind = "message", text = text, commentary = commentary) }
    fun read(path: String, status: String = "done", output: String? = null) =
        step { copy(category = "read", path = path, status = status, output = output) }
    fun command(command: String, exitCode: Int = 0, status: String? = null) =
        step { copy(category = "command", command = command, exitCode = exitCode, status = status) }

    fun edit(path: String, vararg diff: String, status: String = "done", output: String? = null) = step {
        // Lines starting with "+" count as added and "-" as removed, so "+a", "+b", "-c" gives 2
        // and 1.
        val change = AgentFileChangeResponse(path, diff.toList(), diff.count { it.startsWith("+") }, diff.count { it.startsWith("-") })
        copy(category = "edit", path = path, status = status, output = output, changes = listOf(change))
    }

    /** A test-file version at the last step, with the file's file-version entry. */
    fun testVersion(path: String, before: String?, after: String?, beforeKnown: Boolean = true) {
        val last = steps.last()
        // A null after text makes the version a delete, and the last flag is the inverse of
        // beforeKnown.
        files.add(ReplayFileVersionResponse(path, last.seq, last.at, last.item.id, if (after == null) "delete" else "edit", !beforeKnown))
        versions.add(TestFileVersion(last.seq, path, last.item.id, last.item.turnId, before, beforeKnown, after))
    }

    /**
     * The seq reached so far is passed as the last seq, and added is carried on the recording
     * itself.
     */
    fun input() = ScoreInput(ReplayRecordingResponse("rec", status, added = added), turns, steps, files, versions, seq)

    fun score(): ReplayScoreResponse = ReplayScorer2().score(input())
}

/**
 * Scores a default recording (status done, added 0) built by the given block.
 */
fun score(build: Recording.() -> Unit): ReplayScoreResponse = Recording().apply(build).score()

fun ReplayScoreResponse.kinds(): List<String> = moments.map { it.kind }
