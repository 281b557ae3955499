/*
 * Checks the HeapInternal entry points against Heap's process-wide state. Heap's api, the Bailer
 * flag, the injected faults, the option overrides and telemetry's list are reset by reflection and
 * direct assignment before and after each test. Options applied before start carry over into the
 * started api, and once any call bails, later calls have no effect. The last test maps an Android
 * view to NodeInfo.
 */
package io.heap.core

import android.app.Application
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.contentsquare.android.api.bridge.telemetry.TelemetryInterface
import io.heap.core.api.HeapApiImpl
import io.heap.core.api.HeapInternal
import io.heap.core.api.toNodeInfo
import io.heap.core.common.bail.Bailer
import io.heap.core.common.bail.FaultInjector
import io.heap.core.upload.contract.ExternalNetworkClient
import io.heap.core.upload.util.MessageUploader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HeapTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    // The SDK's objects live as long as the sandbox, so each test starts from a clean slate.
    @Before
    @After
    fun reset() {
        // heapApi is a static field, so set(null, null) clears it with no instance.
        Heap::class.java.getDeclaredField("heapApi").apply { isAccessible = true }.set(null, null)
        // Without this reset, one test's bail would make every call in the next test do nothing.
        Bailer::class.java.getDeclaredField("bailed").apply { isAccessible = true }.set(null, false)
        FaultInjector.enabledFaults.clear()
        HeapInternal.optionsOverrides = null
        TelemetryInterface.startedApplications.clear()
    }

    private fun api() = Heap.getHeapApi() as HeapApiImpl

    @Test
    fun startAppliesEarlierOptionsAndTheEntryPointsChangeRecording() {
        // The pause issued before start does not stop the recording that start begins, while the
        // options applied before start are kept.
        HeapInternal.pause()
        HeapInternal.applyOptions("env-1", Options(maskAllTextInputs = true))
        assertNull(Heap.getHeapApi())

        HeapInternal.start(app, optedIn = true)
        assertEquals("env-1", api().environmentId)
        assertTrue(api().options.maskAllTextInputs)
        assertTrue(api().isRecording)

        HeapInternal.pause()
        assertFalse(api().isRecording)
        HeapInternal.resume()
        // optOut stops recording even right after resume, and optIn restarts it.
        HeapInternal.optOut()
        assertFalse(api().isRecording)
        HeapInternal.optIn()
        assertTrue(api().isRecording)

        HeapInternal.maskTexts(false)
        // maskTexts(false) replaces the options with Options(false, false), so the earlier
        // maskAllTextInputs=true does not survive.
        assertEquals(Options(false, false), api().options)
        HeapInternal.applyOptions("env-2", Options(maskAllSensitiveInputs = true))
        assertEquals("env-2", api().environmentId)

        val client = object : ExternalNetworkClient {}
        HeapInternal.setExternalNetworkClient(client)
        // The network client is stored on MessageUploader itself.
        assertSame(client, MessageUploader.externalNetworkClient)
    }

    @Test
    fun aFailingCallBailsAndLaterCallsDoNothing() {
        HeapInternal.start(app, optedIn = true)
        FaultInjector.enabledFaults.add(FaultInjector.Type.HEAP_API_CALL_FAULT)
        // With the fault injected, pause fails and bails, and recording keeps running.
        HeapInternal.pause()
        assertTrue(Bailer.hasBailed())
        assertTrue(api().isRecording)

        FaultInjector.enabledFaults.clear()
        HeapInternal.pause()
        HeapInternal.optOut()
        HeapInternal.maskTexts(true)
        // After a bail, pause, optOut and maskTexts all leave the state untouched, so
        // optionsOverrides stays null.
        assertTrue(api().isRecording)
        assertNull(HeapInternal.optionsOverrides)
    }

    @Test
    fun recordingStartNotifiesTheTelemetryInterface() {
        HeapInternal.start(app, optedIn = false)
        // Telemetry is told about the application even when start runs with optedIn=false.
        assertEquals(listOf(app), TelemetryInterface.startedApplications)
    }

    @Test
    fun viewBecomesNodeInfo() {
        val view = TextView(app).apply { id = android.R.id.text1 }
        val node = view.toNodeInfo(text = "Call", accessibilityLabel = "Call button")
        assertEquals("android.widget.TextView", node.nodeName)
        assertEquals("Call", node.nodeText)
        assertEquals("Call button", node.accessibilityLabel)
        // The id is given as a resource name in the "package:type/name" form, and a view with no
        // id gives null.
        assertEquals("android:id/text1", node.id)
        assertNull(View(app).toNodeInfo().id)
    }
}
