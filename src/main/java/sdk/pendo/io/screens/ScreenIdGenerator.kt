package sdk.pendo.io.screens

/**
 * Makes screen ids from what shows, and remembers the route each id was made from.
 */
class ScreenIdGenerator {
    private val routes = mutableMapOf<String, String?>()

    @Synchronized
    fun generateComposeScreenId(
        route: String?,
        drawerOpen: Boolean,
        sheetVisible: Boolean,
        screenInfo: String?
    ): String {
        val screenId = listOfNotNull(
            screenInfo,
            route ?: "unknown",
            "drawer".takeIf { drawerOpen },
            "sheet".takeIf { sheetVisible }
        ).joinToString("/")
        routes[screenId] = route
        return screenId
    }

    @Synchronized
    fun routeOf(screenId: String): String? = routes[screenId]
}
