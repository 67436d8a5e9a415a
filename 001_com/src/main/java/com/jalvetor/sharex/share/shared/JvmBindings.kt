/*
 * Supplies the desktop JVM versions of the shared platform functions: the client role and
 * controller, a WebRTC engine with a stub fallback, an OkHttp-backed Ktor client, and ids, time,
 * randomness and network facts. Network answers come from enumerating NetworkInterface entries.
 * Down, loopback, virtual and point-to-point interfaces are dropped, and the rest are ranked with
 * one name-based score. The Wi-Fi network name comes from running OS tools for the current
 * platform, parsing their text and passing every candidate through one sanitizer. That name is
 * cached for ten seconds in two volatile fields guarded by a lock, so getNetworkStatus usually
 * avoids spawning processes.
 */
package com.jalvetor.sharex.share.shared

import com.jalvetor.sharex.share.client.DefaultClientController
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.SecureRandom
import java.util.Collections
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import okhttp3.Interceptor

// ─── Application Role ────────────────────────────────────────
fun getAppRole(): AppRole = AppRole.Client

// ─── Client Controller ───────────────────────────────────────
fun createClientController(
    scope: CoroutineScope,
    discoveryService: DiscoveryService,
    webRtcEngine: WebRtcEngine,
    iceServers: List<IceServerConfig>,
): ClientController = DefaultClientController(
    scope = scope,
    discoveryService = discoveryService,
    webRtcEngine = webRtcEngine,
    iceServers = iceServers,
)

// ─── WebRTC (with graceful fallback for platforms without support) ───
fun createWebRtcEngine(): WebRtcEngine {
    // Catching Throwable rather than Exception also covers JVM Errors such as a failed native
    // library link, so a missing WebRTC native library yields the stub engine instead of ending
    // startup.
    return try {
        println("=== Attempting to initialize WebRTC ===")
        DesktopWebRtcEngine()
    } catch (e: Throwable) {
        println("❌ WebRTC initialization failed!")
        println("Error type: ${e::class.simpleName}")
        println("Error message: ${e.message}")
        e.printStackTrace()
        println("\n⚠️  Using stub WebRTC implementation - screen sharing will not work")
        println("To fix this:")
        println("1. Make sure webrtc-java native libraries are in java.library.path")
        println("2. Or use a platform that bundles native libraries (Android)")
        StubWebRtcEngine()
    }
}

/**
 * Each call builds a new client with its own OkHttp engine, and JSON bodies use the shared
 * shareXJson configuration.
 */
fun createHttpClient(): HttpClient = HttpClient(OkHttp) {
    install(WebSockets) {
        pingIntervalMillis = 15.toDuration(DurationUnit.SECONDS).inWholeMilliseconds
    }
    install(ContentNegotiation) {
        json(shareXJson)
    }
    engine {
        config {
            // Block cleartext requests unless the host is on the LAN or local.
            addInterceptor(Interceptor { chain ->
                val host = chain.request().url.host
                val encrypted = chain.request().url.scheme == "https"
                if (!encrypted && !isPrivateIpv4(host) && host != "localhost" && host != "127.0.0.1") {
                    throw IOException("Cleartext traffic blocked to non-LAN host: $host")
                }
                chain.proceed(chain.request())
            })
            connectTimeout(15, TimeUnit.SECONDS)
            // Read/write left unlimited for long-lived WebSocket connections.
            readTimeout(0, TimeUnit.MILLISECONDS)
            writeTimeout(0, TimeUnit.MILLISECONDS)
            retryOnConnectionFailure(true)
            // OkHttp's own ping interval is set separately from the Ktor WebSockets plugin's
            // 15-second value above.
            pingInterval(10, TimeUnit.SECONDS)
        }
    }
}

// ─── Platform Utilities ──────────────────────────────────────
fun generateClientId(): String = UUID.randomUUID().toString()

fun getPlatformName(): String {
    // Trimming turns an empty os.name into plain "Desktop".
    return "Desktop ${System.getProperty("os.name")}".trim()
}

fun getSavedDeviceName(): String? = DeviceNameResolver.current()

/**
 * A saved device name wins, and the OS label is the fallback.
 */
fun getHostDisplayName(): String =
    getSavedDeviceName() ?: getPlatformName()

/**
 * Returns null when enumeration fails or no usable interface has a non-loopback IPv4 address;
 * among ties maxByOrNull keeps the first address met.
 */
fun getLocalIpAddress(): String? =
    runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()) }
        .getOrNull()
        ?.asSequence()
        ?.flatMap { networkInterface ->
            val isUsable = runCatching {
                // Any of these property reads can throw SocketException, and runCatching turns
                // that into an unusable interface rather than ending the whole scan.
                networkInterface.isUp &&
                    !networkInterface.isLoopback &&
                    !networkInterface.isVirtual &&
                    !networkInterface.isPointToPoint
            }.getOrDefault(false)

            if (!isUsable) {
                return@flatMap emptySequence()
            }

            val interfaceName = networkInterface.name.orEmpty()
            val displayName = networkInterface.displayName.orEmpty()
            val interfaceScore = interfacePreferenceScore(interfaceName, displayName)

            // Link-local addresses are not filtered here, unlike in detectActiveTransportJvm, so a
            // 169.254.x.x address can be picked and gets the private bonus.
            Collections.list(networkInterface.inetAddresses)
                .asSequence()
                .mapNotNull { address ->
                    if (address.isLoopbackAddress || address !is Inet4Address) {
                        return@mapNotNull null
                    }
                    val hostAddress = address.hostAddress ?: return@mapNotNull null
                    hostAddress to (interfaceScore + if (isPrivateIpv4(hostAddress)) 50 else 10)
                }
        }
        ?.maxByOrNull { it.second }
        ?.first

/**
 * A cached Wi-Fi name is trusted first and reported with its name; otherwise the best interface is
 * classified by name, and a Wi-Fi result from that path carries no network name.
 */
fun getNetworkStatus(): NetworkStatus {
    val wifiName = getCachedConnectedWifiName()
    if (wifiName != null) {
        return NetworkStatus(
            kind = NetworkKind.WIFI,
            name = wifiName,
        )
    }

    val transport = detectActiveTransportJvm()
    return when (transport) {
        NetworkKind.WIFI -> NetworkStatus(kind = NetworkKind.WIFI)
        else -> NetworkStatus(kind = transport)
    }
}

/**
 * JVM-only transport detection: enumerate the active non-loopback IPv4 interface and classify it
 * by interface name. Returns Wi-Fi / Ethernet / Cellular / None — does not try to infer carrier.
 */
private fun detectActiveTransportJvm(): NetworkKind {
    // A failure to enumerate interfaces reports NONE.
    val ifaces = runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()) }
        .getOrNull() ?: return NetworkKind.NONE

    var bestKind: NetworkKind = NetworkKind.NONE
    // Starting at Int.MIN_VALUE lets the first qualifying interface win even with a score of -50;
    // later ones replace it only with a strictly higher score, so ties keep the earlier interface.
    var bestScore = Int.MIN_VALUE

    for (iface in ifaces) {
        val usable = runCatching {
            iface.isUp && !iface.isLoopback && !iface.isVirtual && !iface.isPointToPoint
        }.getOrDefault(false)
        if (!usable) continue

        // Only an IPv4 address that is not loopback, link-local, wildcard or multicast makes the
        // interface count.
        val hasReachableIpv4 = Collections.list(iface.inetAddresses).any { addr ->
            addr is Inet4Address &&
                !addr.isLoopbackAddress &&
                !addr.isLinkLocalAddress &&
                !addr.isAnyLocalAddress &&
                !addr.isMulticastAddress &&
                addr.hostAddress != null &&
                addr.hostAddress != "0.0.0.0"
        }
        if (!hasReachableIpv4) continue

        val name = iface.name.orEmpty()
        val displayName = iface.displayName.orEmpty()
        val score = interfacePreferenceScore(name, displayName)
        if (score <= bestScore) continue

        // The kind uses its own substring tests, which differ from the score: "wireless" counts as
        // Wi-Fi here but scores 0, and every label without Wi-Fi or cellular words becomes
        // ETHERNET, including a VPN or bridge interface that reaches this point.
        val label = (name + " " + displayName).lowercase()
        val kind = when {
            label.contains("wlan") || label.contains("wifi") || label.contains("wi-fi") || label.contains("wireless") -> NetworkKind.WIFI
            label.contains("rmnet") || label.contains("cell") || label.contains("pdp") || label.contains("wwan") -> NetworkKind.CELLULAR
            else -> NetworkKind.ETHERNET
        }
        bestScore = score
        bestKind = kind
    }
    return bestKind
}

/**
 * Returns true as soon as one usable, non-excluded interface holds a qualifying IPv4 address; it
 * drops interfaces by name rather than ranking them, so a host whose only link is a VPN or virtual
 * adapter reports no connection.
 */
fun isNetworkConnectionAvailable(): Boolean {
    val ifaces = runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()) }
        .getOrNull() ?: return false
    return ifaces.any { iface ->
        val usable = runCatching {
            iface.isUp && !iface.isLoopback && !iface.isVirtual && !iface.isPointToPoint
        }.getOrDefault(false)
        if (!usable) return@any false

        val name = iface.name.orEmpty()
        val displayName = iface.displayName.orEmpty()
        val label = "$name $displayName".lowercase()

        // Matching is by substring, so short entries such as "tun" or "tap" exclude any label that
        // contains them.
        val excluded = listOf(
            "vmware",
            "virtualbox",
            "vbox",
            "hyper-v",
            "docker",
            "bridge",
            "veth",
            "loopback",
            "tun",
            "tap",
            "vpn",
            "utun",
            "awdl",
            "zerotier",
            "tailscale",
            "hamachi",
        ).any { label.contains(it) }
        if (excluded) return@any false

        Collections.list(iface.inetAddresses).any { address ->
            address is Inet4Address &&
                !address.isLoopbackAddress &&
                !address.isLinkLocalAddress &&
                !address.isAnyLocalAddress &&
                !address.isMulticastAddress &&
                address.hostAddress != null &&
                address.hostAddress != "0.0.0.0"
        }
    }
}

/**
 * These are fixed answers for this desktop build, whichever engine createWebRtcEngine returned.
 */
fun isSecureOrigin(): Boolean = false

fun isScreenCaptureSupported(): Boolean = true

fun currentTimeMillis(): Long = System.currentTimeMillis()

/**
 * A new SecureRandom is created on every call; the result lies in 0 until bound, and nextInt
 * throws IllegalArgumentException when bound is zero or negative.
 */
fun secureRandomInt(bound: Int): Int = SecureRandom().nextInt(bound)

// ─── Helpers ─────────────────────────────────────────────────

private fun interfacePreferenceScore(name: String, displayName: String): Int {
    // The first matching branch wins, so order matters: "wlan0 wlan0" scores 40, "en0 en0" 30
    // through the "en" test, "rmnet0 rmnet0" -20, "docker0 docker0" -50, and an unmatched label 0.
    val label = "$name $displayName".lowercase()
    return when {
        label.contains("wlan") || label.contains("wifi") -> 40
        label.contains("eth") || label.contains("en") || label.contains("lan") -> 30
        label.contains("rmnet") || label.contains("cell") || label.contains("pdp") -> -20
        label.contains("tun") ||
            label.contains("utun") ||
            label.contains("tap") ||
            label.contains("vpn") ||
            label.contains("docker") ||
            label.contains("veth") ||
            label.contains("bridge") ||
            label.contains("awdl") -> -50
        else -> 0
    }
}

private fun isPrivateIpv4(ip: String): Boolean {
    val parts = ip.split(".")
    if (parts.size != 4) return false
    val octets = parts.map { it.toIntOrNull()?.takeIf { part -> part in 0..255 } ?: return false }
    return when {
        octets[0] == 10 -> true
        octets[0] == 172 && octets[1] in 16..31 -> true
        octets[0] == 192 && octets[1] == 168 -> true
        octets[0] == 169 && octets[1] == 254 -> true
        else -> false
    }
}

/**
 * A detected name, or the lack of one, is reused for 10 seconds before the OS tools run again.
 */
private const val WIFI_NAME_CACHE_TTL_MS = 10_000L

private val wifiNameLock = Any()

@Volatile
private var cachedWifiName: String? = null

@Volatile
private var cachedWifiNameTimestampMs: Long = 0L

/**
 * The lock-free read serves a fresh cache, and the age is checked again inside the lock so threads
 * queued behind a refresh reuse its result. The timestamp starts at 0, so the first call always
 * detects; detection runs while holding the lock and can take several seconds because each command
 * may wait up to 1.5 s.
 */
private fun getCachedConnectedWifiName(): String? {
    val now = System.currentTimeMillis()
    if (now - cachedWifiNameTimestampMs < WIFI_NAME_CACHE_TTL_MS) {
        return cachedWifiName
    }

    synchronized(wifiNameLock) {
        val refreshTime = System.currentTimeMillis()
        if (refreshTime - cachedWifiNameTimestampMs >= WIFI_NAME_CACHE_TTL_MS) {
            cachedWifiName = detectConnectedWifiNameJvm()
            cachedWifiNameTimestampMs = refreshTime
        }
        return cachedWifiName
    }
}

/**
 * The mac test comes first because "darwin" also contains "win"; unknown systems and blank results
 * give null.
 */
private fun detectConnectedWifiNameJvm(): String? {
    val osName = (System.getProperty("os.name") ?: "").lowercase()
    val rawValue = when {
        osName.contains("mac") || osName.contains("darwin") -> detectMacWifiName()
        osName.contains("win") -> detectWindowsWifiName()
        osName.contains("nux") || osName.contains("nix") || osName.contains("aix") -> detectLinuxWifiName()
        else -> null
    }
    return rawValue?.takeIf { it.isNotBlank() }
}

/**
 * Tries sources in a fixed order: the Wi-Fi device from the hardware port list, then networksetup
 * and ipconfig for each candidate device, then the airport tool, then preferred lists. The first
 * non-null name ends the search.
 */
private fun detectMacWifiName(): String? {
    val hardwarePortsOutput = runCommandCandidates(
        listOf(
            listOf("/usr/sbin/networksetup", "-listallhardwareports"),
            listOf("networksetup", "-listallhardwareports"),
        ),
    )
    val wifiDevice = parseMacWifiDevice(hardwarePortsOutput)
    val candidateDevices = buildList {
        // The detected device is tried first and en0 to en3 follow as guesses; distinct drops a
        // duplicate when the detected device is one of them.
        if (!wifiDevice.isNullOrBlank()) add(wifiDevice)
        addAll(listOf("en0", "en1", "en2", "en3"))
    }.distinct()

    candidateDevices.forEach { device ->
        val nameByNetworksetup = parseMacNetworksetupWifiName(
            runCommandCandidates(
                listOf(
                    listOf("/usr/sbin/networksetup", "-getairportnetwork", device),
                    listOf("networksetup", "-getairportnetwork", device),
                ),
            ),
        )
        if (nameByNetworksetup != null) return nameByNetworksetup

        val nameByIpconfig = parseMacIpconfigWifiName(
            runCommandCandidates(
                listOf(
                    listOf("/usr/sbin/ipconfig", "getsummary", device),
                    listOf("ipconfig", "getsummary", device),
                ),
            ),
        )
        if (nameByIpconfig != null) return nameByIpconfig
    }

    val nameByAirport = parseMacAirportWifiName(
        runCommand(
            listOf(
                "/System/Library/PrivateFrameworks/Apple80211.framework/Versions/Current/Resources/airport",
                "-I",
            ),
        ),
    )
    if (nameByAirport != null) return nameByAirport

    // As a last resort, this returns the top entry of the preferred network list of a device that
    // is active, that is, joined to a network.
    candidateDevices.forEach { device ->
        val active = runCommandCandidates(
            listOf(listOf("/sbin/ifconfig", device), listOf("ifconfig", device)),
        )?.contains("status: active") == true
        // A null ifconfig result counts as inactive through the == true comparison.
        if (!active) return@forEach
        val nameByPreferredList = parseMacPreferredWifiName(
            runCommandCandidates(
                listOf(
                    listOf("/usr/sbin/networksetup", "-listpreferredwirelessnetworks", device),
                    listOf("networksetup", "-listpreferredwirelessnetworks", device),
                ),
            ),
        )
        if (nameByPreferredList != null) return nameByPreferredList
    }
    return null
}

/**
 * Finds a "Hardware Port:" line naming Wi-Fi or AirPort and reads the device from a following
 * "Device:" line; for example "Hardware Port: Wi-Fi" then "Device: en0" gives en0.
 */
private fun parseMacWifiDevice(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    val lines = raw.lines()
    for (i in lines.indices) {
        val line = lines[i].trim()
        val lower = line.lowercase()
        if (!lower.startsWith("hardware port:")) continue
        val isWifi = lower.contains("wi-fi") || lower.contains("airport")
        if (!isWifi) continue

        // i + 6 is an exclusive bound, so lines i+1 through i+5 are searched, clipped to the end
        // of the output.
        val limit = minOf(lines.size, i + 6)
        for (j in i + 1 until limit) {
            val deviceLine = lines[j].trim()
            if (deviceLine.lowercase().startsWith("device:")) {
                val deviceName = deviceLine.substringAfter(":").trim()
                if (deviceName.isNotBlank()) return deviceName
            }
        }
    }
    return null
}

private fun parseMacNetworksetupWifiName(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    val line = raw.lines().firstOrNull {
        val l = it.trim().lowercase()
        l.startsWith("current wi-fi network:") || l.startsWith("current airport network:")
    } ?: return null
    // Only text after the first colon is removed, so a name that contains a colon stays whole.
    return sanitizeSsid(line.substringAfter(":", "").trim())
}

private fun parseMacAirportWifiName(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    val line = raw.lines().firstOrNull {
        it.trim().lowercase().startsWith("ssid:")
    } ?: return null
    return sanitizeSsid(line.substringAfter(":", "").trim())
}

private fun parseMacIpconfigWifiName(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    val ssidLine = raw.lines().firstOrNull {
        val line = it.trim().lowercase()
        // The space before the colon is part of the expected prefix, and bssid lines never start
        // with it.
        line.startsWith("ssid :")
    } ?: return null
    val value = ssidLine.substringAfter(":", "").trim()
    return sanitizeSsid(value)
}

/**
 * Treats the first line as a header and returns the first non-blank line after it, sanitized.
 */
private fun parseMacPreferredWifiName(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    val lines = raw.lines()
    return lines.drop(1)
        .map { it.trim() }
        .firstOrNull { it.isNotBlank() }
        ?.let { sanitizeSsid(it) }
}

private fun detectWindowsWifiName(): String? {
    val output = runCommand(listOf("netsh", "wlan", "show", "interfaces")) ?: return null
    return parseWindowsWifiName(output)
}

/**
 * The first line starting with "ssid" but not "bssid" decides the result, because the return
 * inside forEach leaves the function; if its value sanitizes to null, later lines are not checked.
 */
private fun parseWindowsWifiName(raw: String): String? {
    raw.lines().forEach { line ->
        val trimmed = line.trim()
        val lower = trimmed.lowercase()
        if (!lower.startsWith("ssid") || lower.startsWith("bssid")) return@forEach
        val value = trimmed.substringAfter(":", "").trim()
        return sanitizeSsid(value)
    }
    return null
}

private fun detectLinuxWifiName(): String? {
    val nmcliName = parseLinuxNmcliWifiName(
        runCommand(listOf("nmcli", "-t", "-f", "active,ssid", "dev", "wifi")),
    )
    if (nmcliName != null) return nmcliName

    // iwgetid -r prints only the name, so its whole output goes through sanitizeSsid.
    return sanitizeSsid(runCommand(listOf("iwgetid", "-r")))
}

/**
 * With -t, nmcli prints colon-separated fields, so an active network appears as "yes:Name"; a line
 * whose name sanitizes to null is skipped and the search goes on.
 */
private fun parseLinuxNmcliWifiName(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    raw.lines().forEach { line ->
        if (line.startsWith("yes:")) {
            val value = line.substringAfter("yes:", "").trim()
            sanitizeSsid(value)?.let { return it }
        }
    }
    return null
}

/**
 * Stderr is merged into stdout, so an error message can come back as output and only the callers'
 * prefix matching rejects it. The result is null on timeout, on blank output or when the command
 * cannot start.
 */
private fun runCommand(command: List<String>, timeoutMs: Long = 1500L): String? {
    return runCatching {
        val process = ProcessBuilder(command)
            .redirectErrorStream(true)
            .start()

        if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            // This return leaves runCommand itself, because runCatching is inline; the process is
            // force-killed first.
            return null
        }

        process.inputStream.bufferedReader().use { reader -> reader.readText().trim() }
            .takeIf { it.isNotBlank() }
    }.getOrNull()
}

/**
 * Commands are tried in order, such as the absolute /usr/sbin path before the bare name, and the
 * first non-blank output wins; each attempt gets its own timeout.
 */
private fun runCommandCandidates(commands: List<List<String>>, timeoutMs: Long = 1500L): String? {
    for (command in commands) {
        val output = runCommand(command, timeoutMs)
        if (!output.isNullOrBlank()) return output
    }
    return null
}

/**
 * Trims, strips one pair of surrounding double quotes and trims again; for example "\"Home Net\""
 * becomes Home Net.
 */
private fun sanitizeSsid(rawSsid: String?): String? {
    val cleaned = rawSsid
        ?.trim()
        ?.removeSurrounding("\"")
        ?.trim()
        ?: return null

    if (cleaned.isBlank()) return null
    // Placeholder values that tools print instead of a real name are mapped to null, ignoring
    // case.
    if (cleaned.equals("<unknown ssid>", ignoreCase = true)) return null
    if (cleaned.equals("<redacted>", ignoreCase = true)) return null
    if (cleaned.equals("n/a", ignoreCase = true)) return null
    if (cleaned.equals("(none)", ignoreCase = true)) return null
    if (cleaned.equals("none", ignoreCase = true)) return null
    return cleaned
}
