/*
 * Assembles the core client from one store and six API objects using Kotlin interface delegation:
 * each interface's calls go straight to the object passed in for it. The client adds only
 * dispatch, which forwards to that same store. CoreClientWithMedia widens the type with VoiceAPI
 * and exposes the store.
 */
package com.solvidor.clientcore.core

import com.solvidor.clientcore.core.api.ChatAPI
import com.solvidor.clientcore.core.api.ConversationAPI
import com.solvidor.clientcore.core.api.EventAPI
import com.solvidor.clientcore.core.api.PushAPI
import com.solvidor.clientcore.core.api.SessionAPI
import com.solvidor.clientcore.core.api.VoiceAPI
import com.solvidor.clientcore.redux.Action
import com.solvidor.clientcore.redux.Actionable
import com.solvidor.clientcore.redux.Store

/** A client with media also places and takes calls. */
internal interface CoreClientWithMedia : CoreClient, VoiceAPI {
    /**
     * This is the same store that dispatch forwards to.
     */
    val store: Store
}

internal class CoreClientImpl(
    override val store: Store,
    eventAPI: EventAPI,
    sessionAPI: SessionAPI,
    voiceAPI: VoiceAPI,
    pushAPI: PushAPI,
    conversationAPI: ConversationAPI,
    chatAPI: ChatAPI
) : CoreClientWithMedia,
    EventAPI by eventAPI,
    SessionAPI by sessionAPI,
    VoiceAPI by voiceAPI,
    PushAPI by pushAPI,
    ConversationAPI by conversationAPI,
    ChatAPI by chatAPI {
    /**
     * Actions that are already wrapped go to the store unchanged.
     */
    override fun dispatch(action: Action<*>) = store.dispatch(action)

    /**
     * A bare Actionable is wrapped in a new Action first, so both overloads hand the store an
     * Action.
     */
    override fun dispatch(actionable: Actionable) = store.dispatch(Action(actionable))
}
