/*
 * Base for screen managers. It holds a weak root view, a subject that turns screen-change events
 * into notifyScreenChanged calls, and the last screen id reported. Subclasses supply onBind and
 * notifyScreenChanged. Setup runs setRootView, start, onAttach and then onBind. updateScreenState
 * reports a screen only when its name differs from the last one reported.
 */
package sdk.pendo.io.screens

import android.view.View
import io.reactivex.subjects.PublishSubject
import java.lang.ref.WeakReference
import sdk.pendo.io.Pendo
import sdk.pendo.io.logging.PendoLogger
import sdk.pendo.io.observers.ObserverFactory
import sdk.pendo.io.utilities.RxVoidEvent

/**
 * Tracks which screen shows in the root view and records each one reported.
 */
abstract class BaseScreenManager(protected val pendoOptions: Pendo.PendoOptions) {
    /**
     * Held weakly so the manager does not keep the view or its activity alive. Once the view is
     * collected, screen events are skipped.
     */
    private var rootView: WeakReference<View>? = null
    private var screenChangeListener: (() -> Unit)? = null
    private var baseScreenChangeSubject: PublishSubject<RxVoidEvent>? = null
    private val screenIdGenerator = ScreenIdGenerator()
    @Volatile private var lastScreenId: String? = null

    fun setRootView(view: View) {
        rootView = WeakReference(view)
    }

    open fun start() {
        PendoLogger.d(TAG, "Screen manager started")
    }

    /**
     * Joins the base subject to notifyScreenChanged, so a listener's call reaches the subclass.
     */
    open fun onAttach() {
        // Creates the subject only once, so a second onAttach keeps the first subject and its
        // subscription.
        if (baseScreenChangeSubject == null) {
            baseScreenChangeSubject = PublishSubject.create<RxVoidEvent>().apply {
                // Exceptions from notifyScreenChanged are logged by the observer instead of ending
                // the subject.
                subscribe(ObserverFactory.create({ _: RxVoidEvent ->
                    rootView?.get()?.let { notifyScreenChanged(it) }
                }, "ScreenManager base observer"))
            }
        }
    }

    abstract fun onBind()

    abstract fun notifyScreenChanged(rootView: View)

    fun getScreenChangeListener() = screenChangeListener

    fun setScreenChangeListener(listener: () -> Unit) {
        screenChangeListener = listener
    }

    fun getBaseScreenChangeSubject() = baseScreenChangeSubject

    fun getScreenIdGenerator() = screenIdGenerator

    /**
     * The name of the activity whose root view is tracked.
     */
    fun getCurrentScreenInfo(): String? = rootView?.get()?.context?.javaClass?.simpleName

    /**
     * Falls back to "unknown" when the view is gone or has no context.
     */
    open fun getScreenName(): String = getCurrentScreenInfo() ?: "unknown"

    fun onScreenChanged() {
        val screenId = getScreenName()
        lastScreenId = screenId
        PendoLogger.i(TAG, "Screen changed to $screenId")
    }

    /**
     * For example, a last id of MainActivity and a current name of MainActivity give false, so
     * nothing is reported.
     */
    fun shouldReportScreenChange() = getScreenName() != lastScreenId

    fun updateScreenState() {
        if (shouldReportScreenChange()) {
            onScreenChanged()
        }
    }

    /**
     * Null unless the last id came from the generator; an activity name from the default
     * getScreenName has no route.
     */
    fun getLastScreenRoute(): String? = lastScreenId?.let { screenIdGenerator.routeOf(it) }

    companion object {
        const val TAG = "BaseScreenManager"
    }
}
