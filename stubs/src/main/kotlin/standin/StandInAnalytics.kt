package standin

import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Stand-in for the outside analytics service (the events hosts of JalvetorEnvironment).
 * Listens on loopback, takes each event as JSON at POST /events, logs it and keeps it in
 * [events]. Point the client at [baseUrl] with -Dsharex.analyticsBaseUrl=... or
 * SHAREX_ANALYTICS_BASE_URL.
 */
class StandInAnalytics internal constructor(port: Int) {
    /** Every event received, in order. */
    val events: MutableList<JsonObject> = CopyOnWriteArrayList()

    private val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        routing {
            post("/events") {
                val event = runCatching { Json.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull()
                if (event == null) {
                    call.respond(HttpStatusCode.BadRequest)
                    return@post
                }
                println("STANDIN-ANALYTICS: $event")
                events += event
                call.respond(HttpStatusCode.NoContent)
            }
        }
    }.start(wait = false)

    /** The bound port (the chosen one, or the free one given for port 0). */
    val port: Int = runBlocking { server.engine.resolvedConnectors().first().port }

    /** The base URL the client's analytics setting takes. */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun stop() = server.stop(gracePeriodMillis = 0, timeoutMillis = 1_000)
}

/** Starts the analytics stand-in on 127.0.0.1:[port] (0 picks a free port) and returns it running. */
fun startStandInAnalytics(port: Int = 0): StandInAnalytics =
    StandInAnalytics(port).also { println("STANDIN-ANALYTICS: listening on ${it.baseUrl}/events") }
