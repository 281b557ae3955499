package com.solvidor.clientcore.core.api

import com.solvidor.clientcore.redux.Store

/** Conversations beyond calls; nothing here uses them yet. */
interface ConversationAPI

internal class ConversationAPIImpl(private val store: Store) : ConversationAPI
