/*
 * Holds the host app's network client for uploads in a volatile field. Setting it to null clears
 * it.
 */
package io.heap.core.upload.util

import io.heap.core.upload.contract.ExternalNetworkClient

object MessageUploader {
    @Volatile
    var externalNetworkClient: ExternalNetworkClient? = null
        private set

    fun setExternalNetworkClient(client: ExternalNetworkClient?) {
        externalNetworkClient = client
    }
}
