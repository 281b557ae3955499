/*
 * A recording Source that, on start, finds a telemetry bridge class by name through reflection and
 * calls its notifyPAisStarted method with the application. If the class, method or constructor is
 * absent or the call fails, the Throwable is only logged at trace level and recording proceeds.
 * Every other hook does nothing, and both pageview hooks return null, so this source never
 * supplies a pageview.
 */
package io.heap.core.telemetry

import android.app.Application
import io.heap.core.Options
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.logs.HeapLogger
import java.util.Date

internal class TelemetrySource(val application: Application) : Source {

    /**
     * The same name also serves as the logging topic in the catch below.
     */
    override val name: String
        get() = "telemetry"

    override val version: String
        get() = "0.8.4"

    override suspend fun onStartRecording(options: Options) {
        try {
            val telemetryInterfaceClass =
                Class.forName("com.contentsquare.android.api.bridge.telemetry.TelemetryInterface")
            val notifyPAIsStartedMethod =
                telemetryInterfaceClass.getDeclaredMethod(
                    "notifyPAisStarted",
                    Application::class.java
                )
            // A new instance is created on each start through the no-argument constructor.
            val telemetryInterfaceInstance = telemetryInterfaceClass.getDeclaredConstructor().newInstance()

            // An exception thrown inside notifyPAisStarted arrives wrapped in
            // InvocationTargetException and reaches the same catch.
            notifyPAIsStartedMethod.invoke(telemetryInterfaceInstance, application)
        } catch (throwable: Throwable) {
            HeapLogger.trace(
                "TelemetryInterface not present. Ignoring attempt to send telemetry data.",
                name,
                throwable
            )
        }
    }

    override suspend fun onStopRecording() = Unit

    override suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean) = Unit

    override suspend fun onApplicationForegrounded(timestamp: Date) = Unit

    override suspend fun onApplicationBackgrounded(timestamp: Date) = Unit

    override suspend fun onActivityForegrounded(activity: ActivityInfo, timestamp: Date) = Unit

    override suspend fun activePageview(sessionId: String, timestamp: Date): Pageview? = null

    override suspend fun reissuePageview(pageview: Pageview, sessionId: String, timestamp: Date): Pageview? = null

}
