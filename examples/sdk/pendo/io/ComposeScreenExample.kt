/*
 * Sets up Compose screen tracking on an Activity's FrameLayout in design-partner mode. It then
 * feeds the manager repeated screen changes, navigation routes, and drawer and sheet states. After
 * each step, settle() runs the main looper and prints only the "Screen changed" log lines that are
 * new since the previous step, using printed as a running count of lines already shown.
 */
package sdk.pendo.io

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import androidx.compose.material.DrawerState
import androidx.compose.material3.SheetState
import androidx.navigation.NavHostController
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import sdk.pendo.io.compose.ComposeScreenManager
import sdk.pendo.io.compose.ComposeStateDispatcher
import sdk.pendo.io.screens.BaseScreenManager

/**
 * Compose screen tracking for a design partner's app: screen changes, a drawer, a sheet and
 * navigation.
 */
@RunWith(RobolectricTestRunner::class)
class ComposeScreenExample {
    /**
     * Holds how many "Screen changed" lines earlier steps have printed; settle() drops that many
     * before printing.
     */
    private var printed = 0

    /** Lets the main looper and the debounce run, then prints the screens reported since. */
    private fun settle(step: String) {
        // 50 rounds of idling plus a 20 ms sleep come to about 1000 ms of wall time, so both
        // posted main-looper work and time-based delays get to run.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val reports = ShadowLog.getLogsForTag(BaseScreenManager.TAG).map { it.msg }
            .filter { it.startsWith("Screen changed") }
        println("pendo: $step -> ${reports.drop(printed).ifEmpty { listOf("no report") }}")
        // The total, not the new lines alone, is stored so the next step's drop skips everything
        // printed so far.
        printed = reports.size
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(activity).also { activity.setContentView(it) }
        PendoInternal.setupCompose(root, Pendo.PendoOptions(), isComposeDesignPartner = true)
        // The cast assumes setupCompose installed a ComposeScreenManager.
        val manager = PendoInternal.getScreenManager() as ComposeScreenManager

        manager.notifyScreenChanged(root)
        // Two calls with no settle between them, so the step shows how many reports two quick
        // changes give.
        manager.notifyScreenChanged(root)
        settle("two screen changes in a row")
        manager.notifyScreenChanged(root)
        settle("the same screen again")

        val nav = NavHostController()
        // Observation starts before the first navigate, so every route after it reaches the
        // manager.
        manager.observeNavController(nav)
        nav.navigate("home")
        settle("navigated to home")
        ComposeStateDispatcher.dispatchState(DrawerState(isOpen = true))
        settle("drawer opened")
        ComposeStateDispatcher.dispatchState(SheetState(isVisible = true))
        settle("sheet shown")
        nav.navigate("details")
        settle("navigated to details")
        println("pendo: screen name ${manager.getScreenName()}, last route ${manager.getLastScreenRoute()}")
    }
}
