/*
 * Calls the analytics core's internal entry points in the order an app would: it applies options
 * before start, then starts with opt-in, then pauses, resumes, opts out and opts in, printing
 * isRecording after each step. It then turns text masking off, installs an external network
 * client, and prints the node info built from a button. Every result is printed rather than
 * asserted.
 */
package io.heap.core

import android.widget.Button
import com.contentsquare.android.api.bridge.telemetry.TelemetryInterface
import io.heap.core.api.HeapApiImpl
import io.heap.core.api.HeapInternal
import io.heap.core.api.toNodeInfo
import io.heap.core.upload.contract.ExternalNetworkClient
import io.heap.core.upload.util.MessageUploader
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The analytics core's entry points, called the way an app calls them.
 */
@RunWith(RobolectricTestRunner::class)
class HeapExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Options are applied before start; the next line shows whether an API object exists yet.
        HeapInternal.applyOptions("env-example", Options(maskAllTextInputs = true))
        println("heap: options before start, api exists: ${Heap.getHeapApi() != null}")

        HeapInternal.start(app, optedIn = true)
        // The cast to HeapApiImpl exposes environmentId, options and isRecording for the prints
        // that follow.
        val api = Heap.getHeapApi() as HeapApiImpl
        println("heap: started, environment ${api.environmentId}, ${api.options}, recording ${api.isRecording}")
        println("heap: telemetry interface notified for ${TelemetryInterface.startedApplications}")

        HeapInternal.pause()
        println("heap: paused, recording ${api.isRecording}")
        HeapInternal.resume()
        println("heap: resumed, recording ${api.isRecording}")
        HeapInternal.optOut()
        println("heap: opted out, recording ${api.isRecording}")
        HeapInternal.optIn()
        println("heap: opted in, recording ${api.isRecording}")

        HeapInternal.maskTexts(false)
        println("heap: mask texts off, ${api.options}")

        HeapInternal.setExternalNetworkClient(object : ExternalNetworkClient {
            // toString is overridden so the print below shows whether the uploader holds this very
            // object.
            override fun toString() = "example network client"
        })
        println("heap: uploader network client is ${MessageUploader.externalNetworkClient}")

        // The button gets a framework id before toNodeInfo is called with explicit text and an
        // accessibility label.
        val button = Button(app).apply { id = android.R.id.button1 }
        println("heap: ${button.toNodeInfo(text = "Call", accessibilityLabel = "Place a call")}")
    }
}
