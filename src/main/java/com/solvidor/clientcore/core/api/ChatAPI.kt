package com.solvidor.clientcore.core.api

import com.solvidor.clientcore.redux.Store

/** Chat messages; nothing here uses them yet. */
interface ChatAPI

internal class ChatAPIImpl(private val store: Store, private val eventAPI: EventAPI) : ChatAPI
