package sdk.pendo.io

object Pendo {
    /**
     * The options a screen manager is created with.
     */
    class PendoOptions
}
