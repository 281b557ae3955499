package com.solvidor.android_core

/**
 * Marks SDK parts that are public only so that the SDK's own modules can reach them.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
annotation class InternalSolvidorAPI
