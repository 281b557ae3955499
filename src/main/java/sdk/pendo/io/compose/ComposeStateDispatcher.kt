package sdk.pendo.io.compose

import sdk.pendo.io.PendoInternal

/**
 * Forwards a Compose state object to the active [ComposeScreenManager], if there is one.
 */
object ComposeStateDispatcher {
    /**
     * Does nothing unless the active screen manager is a ComposeScreenManager.
     */
    fun dispatchState(state: Any) {
        (PendoInternal.getScreenManager() as? ComposeScreenManager)?.onComposableStateChanged(state)
    }
}
