/*
 * Initialization only logs a debug line; nothing else is set up.
 */
package sdk.pendo.io.utilities

import sdk.pendo.io.logging.PendoLogger

object ComposeSupport {
    fun initialize() {
        PendoLogger.d("ComposeSupport", "Compose support initialized")
    }
}
