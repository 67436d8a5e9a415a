package com.jalvetor.sharex.share.shared

import com.jalvetor.sharex.share.analytics.resolveOrCreatePersistedDeviceId
import com.jalvetor.sharex.share.analytics.resolveOrCreatePersistedSerialNumber
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class SignalingMessageTest {
    /**
     * Short SDP and candidate strings: only the round trip is checked, not whether they are valid.
     */
    private val sdp = SessionDescriptionData(SdpType.Answer, "v=0")
    private val ice = IceCandidateData("0", 0, "candidate:1 1 udp 1 127.0.0.1 5000 typ host")

    @Test
    fun everyWireShapeCarriesItsTypeTagAndDecodesBack() {
        val messages = listOf(
            SignalingMessage.Hello("client-1", "Laptop", "linux", resume = true),
            SignalingMessage.JoinHostByPin("123456", "client-1", "Laptop", "linux", false),
            SignalingMessage.Relay("client-1", "host-1", SignalingMessage.Offer(sdp)),
            SignalingMessage.Ice(ice),
            SignalingMessage.BYOMAnswer(sdp),
            SignalingMessage.ClientCapabilities(listOf("video_quality_request"), 1920, null),
            SignalingMessage.FileUploadChunk("upload-1", 0, "AAE="),
            SignalingMessage.ConnectionApproved,
            SignalingMessage.StopShare,
        )
        val tags = mutableListOf<String>()
        for (message in messages) {
            val text = encodeSignalingMessage(message)
            // Reads the tag from the raw JSON, since decoding alone would not show which string
            // goes on the wire.
            tags += shareXJson.parseToJsonElement(text).jsonObject.getValue("type").jsonPrimitive.content
            // Each message must decode back equal to the original, objects included.
            assertEquals(message, decodeSignalingMessage(text))
        }
        assertEquals(
            listOf(
                "hello", "join_host_by_pin", "relay", "ice", "byom_answer", "client_capabilities",
                "file_upload_chunk", "connection_approved", "stop_share",
            ),
            tags,
        )
        // The relay nests a whole message, tag included, and the description type goes as "answer".
        val relayed = encodeSignalingMessage(SignalingMessage.Relay("a", "b", SignalingMessage.Answer(sdp)))
        assertTrue("\"payload\":{\"type\":\"answer\",\"sdp\":{\"type\":\"answer\"" in relayed, relayed)
    }

    @Test
    fun optionalFieldsMayBeMissingOnTheWire() {
        assertEquals(
            SignalingMessage.Hello("host-1", "Room 4"),
            decodeSignalingMessage("""{"type":"hello","clientId":"host-1","clientName":"Room 4","extra":1}"""),
        )
    }

    @Test
    fun remotePinIsExactlySixDigits() {
        // The check exists both as an extension and as a top-level function.
        assertTrue("123456".isValidRemotePin())
        assertFalse(isValidRemotePin("12345"))
        assertFalse(isValidRemotePin("1234567"))
        assertFalse(isValidRemotePin("12a456"))
        // Non-digits are stripped and at most six digits kept: " 12-34 567 " has digits 1234567
        // and becomes 123456.
        assertEquals("123456", " 12-34 567 ".sanitizeRemotePin())
        // Input with no digits sanitizes to an empty string.
        assertEquals("", "abc".sanitizeRemotePin())
    }

    @Test
    fun persistedDeviceIdSurvivesASecondCall() {
        val first = resolveOrCreatePersistedDeviceId()
        assertEquals(first, resolveOrCreatePersistedDeviceId())
        // The serial is persisted too, so a later call with null returns the same serial.
        val serial = resolveOrCreatePersistedSerialNumber(first)
        assertEquals(serial, resolveOrCreatePersistedSerialNumber(null))
    }
}
