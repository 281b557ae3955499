package com.solvidor.android_core

import com.solvidor.clientcore.core.api.ClientConfigRegion

/**
 * A client's settings: the region's server, and whether invites come over the session's socket.
 */
class VGClientConfig(val region: ClientConfigRegion) {
    var enableWebsocketInvites = false
    var apiUrl = region.apiUrl
}
