/*
 * Stand-in for another maker's SDK, which TelemetrySource looks up by name: it only notes the
 * application whose product analytics started.
 */
package com.contentsquare.android.api.bridge.telemetry

import android.app.Application

class TelemetryInterface {
    fun notifyPAisStarted(application: Application) {
        startedApplications.add(application)
    }

    companion object {
        val startedApplications: MutableList<Application> = mutableListOf()
    }
}
