/*
 * Checks that Compose screen changes are reported once per screen, with names that nest when the
 * design-partner flag is on. Each test sets Compose tracking up on a Robolectric activity's view
 * through PendoInternal. It then drives the ComposeScreenManager with its base listener,
 * NavHostController navigation, view changes and drawer or sheet states sent through
 * ComposeStateDispatcher. Reports come back from the log tagged BaseScreenManager.TAG and are
 * compared as whole ordered lists.
 */
package sdk.pendo.io

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.compose.material.DrawerState
import androidx.compose.material3.SheetState
import androidx.navigation.NavHostController
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import sdk.pendo.io.compose.ComposeScreenManager
import sdk.pendo.io.compose.ComposeStateDispatcher
import sdk.pendo.io.screens.BaseScreenManager

@RunWith(RobolectricTestRunner::class)
class ComposeScreenTrackingTest {
    /**
     * The cast holds only if setupCompose installed a ComposeScreenManager; otherwise it throws
     * ClassCastException.
     */
    private fun start(designPartner: Boolean): ComposeScreenManager {
        val root = View(Robolectric.buildActivity(Activity::class.java).setup().get())
        PendoInternal.setupCompose(root, Pendo.PendoOptions(), designPartner)
        return PendoInternal.getScreenManager() as ComposeScreenManager
    }

    /**
     * ShadowLog keeps every log of the test, so reports build up and each expected list repeats
     * the earlier screens.
     */
    private fun reports() = ShadowLog.getLogsForTag(BaseScreenManager.TAG)
        .map { it.msg }.filter { it.startsWith("Screen changed to ") }
        .map { it.removePrefix("Screen changed to ") }

    /** Runs the main looper until the reports are as expected, then waits past the debounce. */
    private fun awaitReports(vararg expected: String) {
        // If the list does not match within 5000 ms, the loop gives up and the assertion below
        // fails showing both lists.
        val deadline = System.currentTimeMillis() + 5000
        while (reports() != expected.toList() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Forty rounds of at least 20 ms each, about 800 ms, let a late or repeated report appear
        // before the check.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(expected.toList(), reports())
    }

    @Test
    fun screenChangesAreReportedOncePerScreen() {
        val manager = start(designPartner = false)
        manager.getScreenChangeListener()!!.invoke()
        awaitReports("Activity")

        val nav = NavHostController()
        manager.observeNavController(nav)
        nav.navigate("home")
        awaitReports("Activity", "home")
        assertEquals("home", manager.getLastScreenRoute())

        // None of these three steps adds a report: the expected list stays at Activity and home.
        manager.getScreenChangeListener()!!.invoke()
        manager.notifyScreenChanged(View(RuntimeEnvironment.getApplication()))
        ComposeStateDispatcher.dispatchState(DrawerState(isOpen = true))
        awaitReports("Activity", "home")

        nav.navigate("details")
        awaitReports("Activity", "home", "details")
        assertEquals("details", manager.getScreenName())
    }

    @Test
    fun drawerAndSheetChangeADesignPartnersScreen() {
        val manager = start(designPartner = true)
        // Navigating before observing makes home the route from the start, so no bare Activity
        // report comes first.
        val nav = NavHostController().apply { navigate("home") }
        manager.observeNavController(nav)
        awaitReports("Activity/home")

        // With a NavController, a design partner's base listener leaves reporting to it.
        manager.getScreenChangeListener()!!.invoke()
        ComposeStateDispatcher.dispatchState(DrawerState(isOpen = true))
        awaitReports("Activity/home", "Activity/home/drawer")
        ComposeStateDispatcher.dispatchState(SheetState(isVisible = true))
        // An object that is not a Compose state must add no report.
        ComposeStateDispatcher.dispatchState("not a Compose state")
        awaitReports("Activity/home", "Activity/home/drawer", "Activity/home/drawer/sheet")
    }
}
