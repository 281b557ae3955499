package io.heap.core.api.contract

/**
 * An activity as the sources see it when it comes to the foreground.
 */
interface ActivityInfo
