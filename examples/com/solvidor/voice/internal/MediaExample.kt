/*
 * Drives two media clients in one process through an offer and answer exchange and then through
 * the controls on the resulting leg. The outbound client makes an offer and names it "leg-1", the
 * far end answers that offer under the same id, and the outbound client then processes the answer.
 * The variables offer and answer are read on the line after the call that sets them, so each step
 * uses whatever its callback has stored by then. After that the test collects stats, runs mute and
 * noise suppression, tries an unknown leg and a bad offer, and tears down both ends.
 */
package com.solvidor.voice.internal

import com.solvidor.clientcore.core.logging.LoggerAdapter
import com.solvidor.clientcore.core.middlewares.media.MediaClientDelegate
import com.solvidor.clientcore.core.middlewares.media.MediaConnectionState
import com.solvidor.clientcore.core.reducers.call.RTCStats
import com.solvidor.voice.utils.MediaUtils
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * One WebRTCClient through an outbound call and its media controls, with a second one as the far
 * end.
 */
@RunWith(RobolectricTestRunner::class)
class MediaExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val logger = LoggerAdapter { _, _, _ -> }
        // The count of 3 lets await return after the third onRtcStats report, or after 5 seconds,
        // whichever comes first.
        val statsSeen = CountDownLatch(3)
        val client = WebRTCClient(app, logger, object : MediaClientDelegate {
            override fun onRtcStats(id: String, stats: RTCStats) {
                println("media: stats for $id: $stats")
                statsSeen.countDown()
            }

            override fun onMediaConnectionStateChange(id: String, state: MediaConnectionState) {
                println("media: $id is $state")
            }
        })
        // The far end is built without a delegate, so its stats and state changes are not printed.
        val farEnd = WebRTCClient(app, logger)
        println("media: models copied to ${MediaUtils.audioMlModelFilePaths.toList()}")

        var offer = ""
        client.enableMediaOutbound { error, sdp, setLegId ->
            println("media: outbound offer, error $error:\n$sdp")
            offer = sdp!!
            // "leg-1" is the id that the far end, processAnswer and every later control use for
            // this media.
            setLegId("leg-1")
        }
        var answer = ""
        farEnd.enableMediaInbound("leg-1", offer) { error, sdp ->
            println("media: far end answered, error $error:\n$sdp")
            answer = sdp!!
        }
        // The call uses the answer that the far end's callback stored.
        client.processAnswer("leg-1", answer) { println("media: processAnswer -> $it") }
        println("media: connection state ${client.getMediaConnectionState("leg-1")}")

        client.enableRtcStatsCollection("leg-1", 100) { println("media: stats collection -> $it") }
        statsSeen.await(5, TimeUnit.SECONDS)

        client.mute("leg-1") { println("media: mute -> $it") }
        client.unmute("leg-1") { println("media: unmute -> $it") }
        client.enableNoiseSuppression("leg-1") { println("media: noise suppression on -> $it") }
        // Enabling a second time is deliberate, so the callback shows what a repeated enable
        // reports.
        client.enableNoiseSuppression("leg-1") { println("media: noise suppression on again -> $it") }
        client.disableNoiseSuppression("leg-1") { println("media: noise suppression off -> $it") }
        // "leg-2" was never created, so this exercises the path for an unknown leg.
        client.mute("leg-2") { println("media: mute an unknown leg -> $it") }
        // "hello" is not a session description, so this shows the error an unreadable offer gives.
        farEnd.enableMediaInbound("leg-3", "hello") { error, _ -> println("media: a bad offer -> $error") }

        client.disableMedia("leg-1") { println("media: disableMedia -> $it") }
        farEnd.disableMedia("leg-1") { println("media: far end disableMedia -> $it") }
        // Printed again so the state after disableMedia can be compared with the one printed after
        // the answer.
        println("media: connection state ${client.getMediaConnectionState("leg-1")}")
    }
}
