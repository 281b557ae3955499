/*
 * The hooks a recorder plug-in implements. Each hook is suspending, so a caller must run it from a
 * coroutine. The two pageview hooks may answer null.
 */
package io.heap.core.api.plugin.contract

import io.heap.core.Options
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.model.Pageview
import java.util.Date

/**
 * A plug-in that hears the recorder's life cycle.
 */
interface Source {
    val name: String
    val version: String

    suspend fun onStartRecording(options: Options)
    suspend fun onStopRecording()
    suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean)
    suspend fun onApplicationForegrounded(timestamp: Date)
    suspend fun onApplicationBackgrounded(timestamp: Date)
    suspend fun onActivityForegrounded(activity: ActivityInfo, timestamp: Date)
    suspend fun activePageview(sessionId: String, timestamp: Date): Pageview?
    suspend fun reissuePageview(pageview: Pageview, sessionId: String, timestamp: Date): Pageview?
}
