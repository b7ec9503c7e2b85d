// The example: scores one replay of a store file through the stand-in replay service and prints
// the score as JSON. Usage: <store.json> <replayId>
package example

import app.replay.ReplayScorer
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import kotlinx.coroutines.runBlocking
import replaystub.JsonReplayApi
import java.io.File

fun main(args: Array<String>) {
    require(args.size == 2) { "usage: <store.json> <replayId>" }
    val score = runBlocking { ReplayScorer(JsonReplayApi(File(args[0]))).score(args[1]) }
    println(jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(score))
}
