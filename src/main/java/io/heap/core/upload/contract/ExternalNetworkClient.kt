package io.heap.core.upload.contract

/**
 * A network client that the host app hands in for uploads.
 */
interface ExternalNetworkClient
