package sdk.pendo.io.utilities

/**
 * An event that carries nothing but its arrival.
 */
class RxVoidEvent
