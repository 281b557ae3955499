/*
 * Holds the compose design-partner flag in a volatile field, false until set.
 */
package sdk.pendo.io.sdk.react

object PlatformStateManager {
    @Volatile
    private var composeDesignPartner = false

    fun isComposeDesignPartner() = composeDesignPartner

    fun setComposeDesignPartner(value: Boolean) {
        composeDesignPartner = value
    }
}
