/*
 * Exercises WebRTCClient directly: two clients in one process exchange offer and answer SDP, then
 * mute, noise suppression, stats collection and teardown are checked. The helpers read results
 * that enableMedia callbacks deliver before the calls return, so each `!!` also asserts that the
 * callback ran synchronously. The private activeConnections map is read by reflection to reach a
 * leg's Media and its peer connection's transceivers. Only the caller gets the delegate, so states
 * and the stats latch record the caller's side alone.
 */
package com.solvidor.voice.internal

import com.solvidor.clientcore.core.api.errors.MediaNotFound
import com.solvidor.clientcore.core.api.errors.NoiseSuppressionAlreadyDisabled
import com.solvidor.clientcore.core.api.errors.NoiseSuppressionAlreadyEnabled
import com.solvidor.clientcore.core.api.errors.ProcessAnswerError
import com.solvidor.clientcore.core.api.errors.ProcessOfferError
import com.solvidor.clientcore.core.api.errors.TrackNotFound
import com.solvidor.clientcore.core.logging.LoggerAdapter
import com.solvidor.clientcore.core.middlewares.media.MediaClientDelegate
import com.solvidor.clientcore.core.middlewares.media.MediaConnectionState
import com.solvidor.clientcore.core.reducers.call.RTCStats
import com.solvidor.voice.utils.MediaUtils
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebRTCClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private val logger = LoggerAdapter { _, _, _ -> }
    private val states = CopyOnWriteArrayList<String>()
    /**
     * The first stats report releases the latch; later countDown calls on a zero latch do nothing.
     */
    private val stats = CountDownLatch(1)
    private val delegate = object : MediaClientDelegate {
        override fun onRtcStats(id: String, stats: RTCStats) = this@WebRTCClientTest.stats.countDown()
        override fun onMediaConnectionStateChange(id: String, state: MediaConnectionState) {
            states.add("$id:$state")
        }
    }

    private fun offer(client: WebRTCClient, legId: String): String {
        var sdp: String? = null
        // Calling setLegId files the new connection under legId, so later calls by id can find it.
        client.enableMediaOutbound { error, offer, setLegId ->
            assertNull(error)
            sdp = offer
            setLegId(legId)
        }
        // If the callback has not run by this point, sdp is still null and `!!` throws.
        return sdp!!
    }

    private fun answer(client: WebRTCClient, legId: String, offer: String): Pair<Exception?, String?> {
        var result: Pair<Exception?, String?>? = null
        client.enableMediaInbound(legId, offer) { error, answer -> result = error to answer }
        return result!!
    }

    private fun result(call: ((Exception?) -> Unit) -> Unit): Exception? {
        // The sentinel stays in place if the closure is never called, which makes that case fail
        // where success would return null.
        var error: Exception? = Exception("closure not called")
        call { error = it }
        return error
    }

    /**
     * A leg id that is not in the map yields null, and the cast to Media then throws.
     */
    private fun media(client: WebRTCClient, legId: String) = (WebRTCClient::class.java.getDeclaredField("activeConnections")
        .apply { isAccessible = true }.get(client) as Map<*, *>)[legId] as Media

    private fun tracks(client: WebRTCClient, legId: String): List<Boolean?> =
        media(client, legId).pc.transceivers.map { it.sender.track()?.enabled() }

    @Test
    fun twoClientsOfferAnswerAndRunTheirMedia() {
        val caller = WebRTCClient(app, logger, delegate)
        val callee = WebRTCClient(app, logger)
        val offer = offer(caller, "leg")
        assertTrue(offer.startsWith("v=0") && "m=audio" in offer)
        val (error, answer) = answer(callee, "leg", offer)
        assertNull(error)
        assertTrue("a=mid:0" in answer!!)
        // The callee reports Connected as soon as it answers, while the caller stays New until it
        // processes the answer.
        assertEquals(MediaConnectionState.Connected, callee.getMediaConnectionState("leg"))
        assertEquals(MediaConnectionState.New, caller.getMediaConnectionState("leg"))

        assertNull(result { caller.processAnswer("leg", answer, it) })
        // Processing the answer moves the caller through Connecting to Connected, and the delegate
        // hears each state exactly once.
        assertEquals(listOf("leg:Connecting", "leg:Connected"), states)

        assertNull(result { caller.enableRtcStatsCollection("leg", 10, it) })
        // The wait is at most five seconds for the first stats report from the caller's delegate.
        assertTrue(stats.await(5, TimeUnit.SECONDS))

        assertNull(result { caller.mute("leg", it) })
        // Mute disables the only sender's track, and unmute enables it again.
        assertEquals(listOf(false), tracks(caller, "leg"))
        assertNull(result { caller.unmute("leg", it) })
        assertEquals(listOf(true), tracks(caller, "leg"))

        assertNull(result { caller.enableNoiseSuppression("leg", it) })
        // Enabling twice gives a typed error instead of null; disabling twice behaves the same
        // way.
        assertTrue(result { caller.enableNoiseSuppression("leg", it) } is NoiseSuppressionAlreadyEnabled)
        assertNull(result { caller.disableNoiseSuppression("leg", it) })
        assertTrue(result { caller.disableNoiseSuppression("leg", it) } is NoiseSuppressionAlreadyDisabled)

        // Media disabled with noise suppression on frees the processor, the connection and the source.
        assertNull(result { caller.enableNoiseSuppression("leg", it) })
        // The Media reference is taken before disableMedia so it can still be inspected after its
        // map entry is removed.
        val media = media(caller, "leg")
        assertNull(result { caller.disableMedia("leg", it) })
        assertTrue(media.pc.disposed && media.observer.audioSource!!.disposed)
        assertNull(media.internalAudioProcessor)
        assertEquals("leg:Closed", states.last())
        assertEquals(MediaConnectionState.Unknown, caller.getMediaConnectionState("leg"))
        // Disabling media for a leg that is already gone still succeeds, while mute and the other
        // id-based calls return MediaNotFound.
        assertNull(result { caller.disableMedia("leg", it) })
    }

    @Test
    fun unknownIdsAndRefusedDescriptionsFail() {
        val client = WebRTCClient(app, logger)
        // Each id-based operation on an unknown id reports MediaNotFound through its callback.
        listOf<((Exception?) -> Unit) -> Unit>(
            { client.mute("nope", it) },
            { client.unmute("nope", it) },
            { client.processAnswer("nope", "v=0", it) },
            { client.enableNoiseSuppression("nope", it) },
            { client.disableNoiseSuppression("nope", it) },
            { client.enableRtcStatsCollection("nope", 10, it) }
        ).forEach { assertTrue(result(it) is MediaNotFound) }

        assertTrue(answer(client, "in", "not a session description").first is ProcessOfferError)
        offer(client, "out")
        // A known leg id with an unparseable answer gives ProcessAnswerError rather than
        // MediaNotFound.
        assertTrue(result { client.processAnswer("out", "garbage", it) } is ProcessAnswerError)
    }

    @Test
    fun muteStopsAtATransceiverWithoutATrack() {
        val client = WebRTCClient(app, logger)
        // A second audio section with mid 1 is appended to a real offer, so the callee's answer
        // creates two transceivers and only the first has a local track.
        val twoStreams = offer(WebRTCClient(app, logger), "x") +
            "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:1\r\na=sendrecv\r\n"
        assertNull(answer(client, "leg", twoStreams).first)
        assertTrue(result { client.mute("leg", it) } is TrackNotFound)
        // The result [false, null] shows that mute disabled the first track before it failed on
        // the trackless second transceiver.
        assertEquals(listOf(false, null), tracks(client, "leg"))
    }

    @Test
    fun audioModelsAreCopiedAndSdpPassesThrough() {
        // The client's start loads the native library and copies the models.
        WebRTCClient(app, logger)
        // The two model files are expected in this order, and each copy must be non-empty.
        assertEquals(listOf("model_1.tflite", "model_2.tflite"), MediaUtils.audioMlModelFilePaths.map { File(it).name })
        assertTrue(MediaUtils.audioMlModelFilePaths.all { File(it).length() > 0 })
        // modifySdp returns this minimal SDP unchanged.
        assertEquals("v=0\r\n", MediaUtils.modifySdp("v=0\r\n"))
    }
}
