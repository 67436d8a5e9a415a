/*
 * Stand-in for the outside machines the ShareX client talks to, which this machine lacks:
 * the receiving device ("host": LAN signaling, name, file upload, discovery announcements, and its
 * WebRTC side: it receives the client's screen, shows its own moving picture, takes remote input,
 * drives the client's screen and offers a camera, whose frames it reads back as the virtual camera
 * on 127.0.0.1:8899), the relay server that reaches a host by PIN, and the analytics service.
 * Everything listens on 127.0.0.1 only, logs each message it gets and takes commands on stdin
 * ("help" lists them). Start it with
 *   mvn -q -o test-compile exec:exec -Dexec.classpathScope=test -Dmain.class=standin.StandInKt
 * then point the client at it:
 *   host:  ws://127.0.0.1:9090/ws (listed by discovery, or typed in as 127.0.0.1)
 *   relay: SHAREX_REMOTE_SERVER_URL=ws://127.0.0.1:9091/relay in the client's environment (or
 *          -Dsharex.remoteServerUrl=... on its JVM), then connect with the printed PIN
 *   analytics: SHAREX_ANALYTICS_BASE_URL=http://127.0.0.1:9092 (or -Dsharex.analyticsBaseUrl=...)
 */
package standin

import com.jalvetor.sharex.share.shared.SignalingMessage
import kotlinx.coroutines.runBlocking

fun main() {
    val host = StandInHost().start()
    val relay = StandInRelay(host).start()
    val analytics = StandInAnalytics().start()
    host.startAnnouncing()
    println("STAND_IN: Point the client at the relay with SHAREX_REMOTE_SERVER_URL=${relay.url}; PIN ${relay.pin}")
    println("STAND_IN: Point the client's analytics at SHAREX_ANALYTICS_BASE_URL=${analytics.url}")
    println("STAND_IN: Type 'help' for commands")
    runCommands(generateSequence(::readLine), host, relay)
    analytics.stop()
    relay.stop()
    host.stop()
}

/** Reads commands, one a line, until "quit" or the end of input. */
fun runCommands(lines: Sequence<String>, host: StandInHost, relay: StandInRelay) {
    for (line in lines) {
        val command = line.trim().substringBefore(' ')
        val argument = line.trim().substringAfter(' ', "").trim()
        when (command) {
            "" -> Unit
            "help" -> println(
                """
                |STAND_IN: Commands:
                |  share           send StartShare (the client starts mirroring)
                |  stop            send StopShare to the connected clients
                |  bye             send ClientDisconnected (the host ends the session)
                |  error <text>    send Error(text)
                |  reject [text]   answer joins with ConnectionRejected(text); accept undoes it
                |  accept          approve joins again
                |  announce on|off start or stop the discovery announcements
                |  control         ask to control the sharing client's screen
                |  tap <x> <y>     while in control, tap there (fractions of its screen)
                |  denycontrol on|off  deny or approve the client's remote-control requests
                |  byom            offer this host's camera to the client (BYOM)
                |  stopbyom        end the camera (StopBYOM)
                |  stats           frames, camera frames and input received
                |  pin             print the relay URL and PIN
                |  quit            stop everything
                """.trimMargin()
            )
            "share" -> runBlocking { host.sendToClients(SignalingMessage.StartShare) }
            "stop" -> runBlocking { host.sendToClients(SignalingMessage.StopShare) }
            "bye" -> runBlocking { host.sendToClients(SignalingMessage.ClientDisconnected) }
            "error" -> runBlocking { host.sendToClients(SignalingMessage.Error(argument.ifEmpty { "Host error" })) }
            "reject" -> {
                host.rejectMessage = argument.ifEmpty { "can't connect" }
                println("STAND_IN: Joins are now rejected with \"${host.rejectMessage}\"")
            }
            "accept" -> {
                host.rejectMessage = null
                println("STAND_IN: Joins are approved")
            }
            "announce" -> if (argument == "off") host.stopAnnouncing() else host.startAnnouncing()
            "pin" -> println("STAND_IN: Relay ${relay.url}  PIN ${relay.pin}")
            "control" -> host.media.requestScreenControl()
            "tap" -> {
                val at = argument.split(' ').mapNotNull { it.toFloatOrNull() }
                host.media.sendScreenControlTap(at.getOrElse(0) { 0.5f }, at.getOrElse(1) { 0.5f })
            }
            "denycontrol" -> {
                host.media.denyRemoteControl = argument != "off"
                println("STAND_IN: Remote-control requests are now ${if (host.media.denyRemoteControl) "denied" else "approved"}")
            }
            "byom" -> runBlocking { host.media.startByom() }
            "stopbyom" -> runBlocking { host.media.stopByom() }
            "stats" -> with(host.media) {
                println("STAND_IN: ${framesReceived.get()} video frames, ${cameraFrames.get()} camera frames, ${inputEvents.size} input events received")
            }
            "quit" -> return
            else -> println("STAND_IN: Unknown command '$command'; type 'help'")
        }
    }
}
