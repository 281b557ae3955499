package io.heap.core.api.plugin.model

/**
 * A page view that a source supplies or reissues.
 */
class Pageview
