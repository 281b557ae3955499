/*
 * Stand-in for androidx.navigation, which comes only as AARs: a controller whose visible entry
 * is the destination last navigated to.
 */
package androidx.navigation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class NavDestination(val route: String?)

class NavBackStackEntry(val destination: NavDestination)

class NavHostController {
    private val entries = MutableStateFlow<List<NavBackStackEntry>>(emptyList())

    val visibleEntries: StateFlow<List<NavBackStackEntry>> = entries

    val currentDestination: NavDestination?
        get() = entries.value.lastOrNull()?.destination

    fun navigate(route: String) {
        entries.value = listOf(NavBackStackEntry(NavDestination(route)))
    }
}
