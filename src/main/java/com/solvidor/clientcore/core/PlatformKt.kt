/*
 * Supplies the Android platform label, random UUID strings and wall-clock millisecond timestamps.
 */
package com.solvidor.clientcore.core

import android.os.Build

import java.util.UUID

internal actual val platform = "Android " + Build.VERSION.SDK_INT

actual fun generateUUID(): String {
    return UUID.randomUUID().toString()
}

actual fun generateTimeStamp(): Number {
    return System.currentTimeMillis()
}
