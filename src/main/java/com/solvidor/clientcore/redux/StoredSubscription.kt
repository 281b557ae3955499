/*
 * Wraps the no-argument callback that a store subscription holds.
 */
package com.solvidor.clientcore.redux

class StoredSubscription(val callback: () -> Unit)
