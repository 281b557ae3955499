/*
 * A single shared emitter that sends named events to React Native's JavaScript side through the
 * given context's device event emitter. Debug events are wrapped in one map and sent under a fixed
 * event name.
 */
package com.veltato.thryvcommandcenter

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Sends events to JS through the context's RCTDeviceEventEmitter.
 */
class ClientEventEmitter private constructor() {
    /**
     * params is passed on as given, so it may be null.
     */
    fun sendEvent(context: ReactContext, eventName: String, params: WritableMap?) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
    }

    /**
     * Sends one "onDebugEvent" that carries the category, the event and its data.
     */
    fun sendDebugEvent(context: ReactContext, category: String, event: String, data: WritableMap?) {
        val params = Arguments.createMap()
        params.putString("category", category)
        params.putString("event", event)
        params.putMap("data", data)
        sendEvent(context, "onDebugEvent", params)
    }

    companion object {
        /**
         * Created once when the companion loads, so getInstance always returns this same object.
         */
        private val instance = ClientEventEmitter()

        @JvmStatic
        fun getInstance() = instance
    }
}
