/*
 * Turns Compose navigation, drawer and sheet state into debounced screen-change reports for the
 * base screen manager. Change signals come from notifyScreenChanged, from the visible-entries flow
 * of an observed NavHostController, and from drawer and sheet state updates. The first two push
 * into a subject that only exists after onAttach. The subject's chain debounces, throttles and
 * filters events on the main thread before calling onScreenChanged. Drawer and sheet flags,
 * together with the current destination route, feed the screen id that getScreenName builds.
 */
package sdk.pendo.io.compose

import android.view.View
import androidx.compose.material.DrawerState
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material3.SheetState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import sdk.pendo.io.Pendo
import sdk.pendo.io.logging.PendoLogger
import sdk.pendo.io.observers.ObserverFactory
import sdk.pendo.io.screens.BaseScreenManager
import sdk.pendo.io.sdk.react.PlatformStateManager
import sdk.pendo.io.utilities.ClassUtils
import sdk.pendo.io.utilities.ComposeSupport
import sdk.pendo.io.utilities.RxVoidEvent

internal class ComposeScreenManager(pendoOptions: Pendo.PendoOptions) : BaseScreenManager(pendoOptions) {
    //region private variables
    private var screenChangeSubject: PublishSubject<RxVoidEvent>? = null
    /**
     * Collector of the observed controller's visibleEntries; the old one is cancelled each time
     * observeNavController is called.
     */
    private var visibleEntriesJob: Job? = null
    /**
     * Last known drawer and sheet visibility; both go into the screen id built in getScreenName.
     */
    @Volatile private var drawerOpen = false
    @Volatile private var sheetVisible = false
    /**
     * Each check runs once at construction, so the type tests in onComposableStateChanged skip
     * classes that are absent at runtime.
     */
    private val hasMaterialDrawer = ClassUtils.isClassAvailable("androidx.compose.material.DrawerState")
    private val hasMaterial3Drawer = ClassUtils.isClassAvailable("androidx.compose.material3.DrawerState")
    private val hasModalBottomSheet = ClassUtils.isClassAvailable("androidx.compose.material.ModalBottomSheetState")
    private val hasMaterial3Sheet = ClassUtils.isClassAvailable("androidx.compose.material3.SheetState")
    //endregion

    //region object/companion functions
    companion object {
        internal fun handleScreenChanged(screenManager: ComposeScreenManager, screenChange: RxVoidEvent) {
            screenManager.onScreenChanged()
        }

        // Emits on the base class's subject rather than on screenChangeSubject, so this class's
        // debounce chain is not involved.
        private fun emitScreenChangeIfNeeded(screenManager: ComposeScreenManager) {
            // Design partners with a NavController set rely on its visible entries instead
            if (!PlatformStateManager.isComposeDesignPartner() || screenManager.getNavControllerRef()?.get() == null) {
                screenManager.getBaseScreenChangeSubject()?.onNext(RxVoidEvent())
            }
        }
    }
    //endregion

    override fun start() {
        super.start()
        ComposeSupport.initialize()
        PendoLogger.d(
            "ComposeScreenManager",
            "Pendo session is using Compose, isComposeDesignPartner - ${PlatformStateManager.isComposeDesignPartner()}"
        )
    }

    //region internal functions
    override fun onAttach() {
        // Creating the subject first matters: until it exists, the onNext calls in
        // notifyScreenChanged and onVisibleEntriesChanged hit a null subject and are dropped.
        setupScreenChangeStream()
        super.onAttach()
    }

    private fun setupScreenChangeStream() {
        // The guard makes repeated attaches reuse one subject and one subscription.
        if (screenChangeSubject == null) {
            screenChangeSubject = PublishSubject.create()
            screenChangeSubject?.apply {
                // Debounce waits for 300 ms of quiet, then throttleFirst drops further emissions
                // for the next 300 ms, so a burst of changes yields one report; retry resubscribes
                // if the chain errors.
                observeOn(AndroidSchedulers.mainThread())
                    .debounce(
                        300L,
                        TimeUnit.MILLISECONDS
                    )
                    .throttleFirst(
                        300L,
                        TimeUnit.MILLISECONDS
                    )
                    .filter { shouldReportScreenChange() }
                    .retry()
                    .subscribe(
                        ObserverFactory.create(
                            { screenChange: RxVoidEvent ->
                                handleScreenChanged(this@ComposeScreenManager, screenChange)
                            },
                            "ScreenManager compose observer - screen or destination changed"
                        )
                    )
            }
        }
    }
    //endregion

    //region protected/open functions
    override fun onBind() {
        // Installs a listener only when none is set, so an existing listener is kept.
        getScreenChangeListener() ?: setScreenChangeListener {
            emitScreenChangeIfNeeded(this)
        }
    }

    override fun notifyScreenChanged(rootView: View) {
        screenChangeSubject?.onNext(RxVoidEvent())
    }

    /**
     * Updates the tracked drawer and bottom sheet visibility from a Compose state object
     * and refreshes the screen state when either of them changed.
     */
    fun onComposableStateChanged(state: Any) {
        // Only design partners track drawer and sheet state; for other apps this call does
        // nothing.
        if (PlatformStateManager.isComposeDesignPartner()) {
            val previousSheetState = sheetVisible
            val previousDrawerState = drawerOpen
            when {
                // The availability flag is evaluated first, so the type test is skipped when that
                // Material library is missing.
                hasMaterialDrawer && state is DrawerState -> drawerOpen = state.isOpen
                hasMaterial3Drawer && state is androidx.compose.material3.DrawerState -> drawerOpen =
                    state.isOpen

                hasModalBottomSheet && state is ModalBottomSheetState -> sheetVisible =
                    state.isVisible

                hasMaterial3Sheet && state is SheetState -> sheetVisible = state.isVisible

                else -> PendoLogger.i(
                    "ComposeScreenManager",
                    "handleComposableState - we don't yet support this Composable's state - $state"
                )
            }
            // Example: a drawer reported open while already open leaves both flags unchanged, so
            // no update is launched.
            if (previousSheetState != sheetVisible || previousDrawerState != drawerOpen) {
                CoroutineScope(Dispatchers.IO).launch {
                    updateScreenState()
                }
            }
        }
    }
    //endregion

    //region navController section
    /**
     * Weak reference to the app's NavHostController.
     */
    private var navControllerRef: WeakReference<NavHostController>? = null
    fun getNavControllerRef() = navControllerRef

    /**
     * Observes the visible entries of the Jetpack Compose NavHostController to
     * emit "screen changed" events to the Pendo SDK when visibility of screens changes.
     */
    fun observeNavController(navController: NavHostController) {
        // Held weakly so this manager does not keep the controller alive.
        navControllerRef = WeakReference<NavHostController>(navController)
        // Cancel any existing collection
        visibleEntriesJob?.cancel()

        // Start new collection flow
        if (navControllerRef?.get() != null) {
            visibleEntriesJob = CoroutineScope(Dispatchers.IO).launch {
                // collectLatest cancels handling of an older entry list when a newer one arrives.
                navControllerRef?.get()?.visibleEntries?.collectLatest { entries ->
                    onVisibleEntriesChanged(entries)
                }
            }
        }
    }

    /**
     * Handle visibility changes - called from flow collector
     */
    fun onVisibleEntriesChanged(entries: List<NavBackStackEntry>) {
        // Example: with last route "home", entries ["settings"] emit a change, while entries
        // ["home", "settings"] or an empty list do not.
        val topRouteVisible = entries.any { entry ->
            entry.destination.route == getLastScreenRoute()
        }
        if (!topRouteVisible && entries.isNotEmpty()) {
            screenChangeSubject?.onNext(RxVoidEvent())
        }
    }

    override fun getScreenName(): String =
        if (navControllerRef?.get() != null) {
            // Without a live controller, the base naming is used; getCurrentScreenInfo is passed
            // only for design partners.
            getScreenIdGenerator().generateComposeScreenId(
                navControllerRef?.get()?.currentDestination?.route,
                drawerOpen, sheetVisible, if(PlatformStateManager.isComposeDesignPartner()) getCurrentScreenInfo() else null
            )
        } else super.getScreenName()

    //endregion
}
