/*
 * Stand-in for React Native's bridge, whose maps are native code that cannot load on the JVM:
 * Java maps behind WritableMap and WritableArray, and a context whose JS side (the event emitter
 * and the current activity) the host sets.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule

class WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    fun putString(key: String, value: String?) = values.set(key, value)
    fun putBoolean(key: String, value: Boolean) = values.set(key, value)
    fun putDouble(key: String, value: Double) = values.set(key, value)
    fun putInt(key: String, value: Int) = values.set(key, value)
    fun putMap(key: String, value: WritableMap?) = values.set(key, value)
    fun putArray(key: String, value: WritableArray?) = values.set(key, value)

    fun toHashMap(): HashMap<String, Any?> = HashMap(values)

    override fun toString() = values.toString()
}

class WritableArray {
    private val values = ArrayList<Any?>()

    fun pushString(value: String?) = values.add(value)
    fun pushBoolean(value: Boolean) = values.add(value)
    fun pushDouble(value: Double) = values.add(value)
    fun pushInt(value: Int) = values.add(value)
    fun pushMap(value: WritableMap?) = values.add(value)
    fun pushArray(value: WritableArray?) = values.add(value)

    fun toArrayList() = ArrayList(values)

    override fun toString() = values.toString()
}

object Arguments {
    @JvmStatic
    fun createMap() = WritableMap()

    @JvmStatic
    fun createArray() = WritableArray()
}

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?, throwable: Throwable?)
}

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod(val isBlockingSynchronousMethod: Boolean = false)

interface JavaScriptModule

interface NativeModule {
    fun getName(): String
}

open class ReactContext(base: Context) : ContextWrapper(base) {
    /** The JS side's event emitter, set by the host. */
    @Volatile
    var eventEmitter: DeviceEventManagerModule.RCTDeviceEventEmitter? = null

    @Volatile
    var currentActivity: Activity? = null
        private set

    /**
     * Only stores the activity; React Native's context also sets its lifecycle state to resumed
     * and calls its LifecycleEventListeners.
     */
    fun onHostResume(activity: Activity?) {
        currentActivity = activity
    }

    /**
     * Every module type gets the one emitter, and a type that the emitter does not implement
     * throws ClassCastException; React Native gives each JS module interface its own proxy.
     */
    fun <T : JavaScriptModule> getJSModule(type: Class<T>): T =
        type.cast(eventEmitter) ?: throw IllegalStateException("The JS side has no ${type.simpleName}")
}

class ReactApplicationContext(context: Context) : ReactContext(context)

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    val currentActivity: Activity?
        get() = reactApplicationContext.currentActivity
}
