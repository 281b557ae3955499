/*
 * Sets up and holds the one screen manager. A Compose setup replaces any earlier manager.
 */
package sdk.pendo.io

import android.view.View
import sdk.pendo.io.compose.ComposeScreenManager
import sdk.pendo.io.screens.BaseScreenManager
import sdk.pendo.io.sdk.react.PlatformStateManager

object PendoInternal {
    @Volatile
    private var screenManager: BaseScreenManager? = null

    fun getScreenManager(): BaseScreenManager? = screenManager

    /**
     * Starts screen tracking for a Compose app whose screens show in rootView.
     */
    fun setupCompose(rootView: View, options: Pendo.PendoOptions, isComposeDesignPartner: Boolean) {
        PlatformStateManager.setComposeDesignPartner(isComposeDesignPartner)
        // The manager is started, attached and bound before it is stored, so getScreenManager
        // never returns a partly set-up manager. The root view is set before onAttach, which reads
        // it.
        screenManager = ComposeScreenManager(options).apply {
            setRootView(rootView)
            start()
            onAttach()
            onBind()
        }
    }
}
