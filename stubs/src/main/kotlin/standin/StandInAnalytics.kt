package standin

import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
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
 * Stands in for the outside analytics service (the events hosts of JalvetorEnvironment), on
 * loopback only: takes each event as a JSON object at POST [EVENTS_PATH], logs it and keeps it in
 * [events]. Point the client at [url] with SHAREX_ANALYTICS_BASE_URL (or
 * -Dsharex.analyticsBaseUrl=...). [port] 0 picks a free port.
 */
class StandInAnalytics(
    private val port: Int = DEFAULT_ANALYTICS_PORT,
) {
    private var server: EmbeddedServer<*, *>? = null

    /** Every event received, in order. */
    val events: MutableList<JsonObject> = CopyOnWriteArrayList()

    var boundPort: Int = port
        private set

    /** The base URL the client's analytics setting takes. */
    val url: String
        get() = "http://127.0.0.1:$boundPort"

    fun start(): StandInAnalytics {
        val started = embeddedServer(CIO, host = "127.0.0.1", port = port) {
            routing {
                post(EVENTS_PATH) {
                    val event = runCatching { Json.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull()
                    if (event == null) {
                        println("EVENTS: <- not a JSON object")
                        call.respond(HttpStatusCode.BadRequest)
                        return@post
                    }
                    println("EVENTS: <- $event")
                    events += event
                    call.respond(HttpStatusCode.NoContent)
                }
            }
        }.start(wait = false)
        server = started
        boundPort = runBlocking { started.engine.resolvedConnectors().first().port }
        println("EVENTS: Listening at $url$EVENTS_PATH")
        return this
    }

    fun stop() {
        server?.stop(100, 500)
        server = null
    }

    companion object {
        const val DEFAULT_ANALYTICS_PORT = 9092
        const val EVENTS_PATH = "/events"
    }
}
