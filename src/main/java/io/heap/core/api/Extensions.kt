package io.heap.core.api

import android.content.res.Resources
import android.view.View
import io.heap.core.api.model.NodeInfo

/**
 * Converts a [View] to a [NodeInfo] object.
 * @param accessibilityLabel The accessibility label to be attached to the node.
 * @param text The text to be attached to the node.
 */
fun View.toNodeInfo(
    text: String? = null, accessibilityLabel: String? = null
): NodeInfo {
    val builder = NodeInfo.Builder()
    // Runtime class, so a subclass reports its own name.
    builder.setNodeName(this::class.java.name)
    if (text != null) {
        builder.setNodeText(text)
    }
    if (accessibilityLabel != null) {
        builder.setAccessibilityLabel(accessibilityLabel)
    }
    val viewId = getViewId(this)
    if (viewId != null) {
        builder.setId(viewId)
    }
    return builder.build()
}

private fun getViewId(view: View): String? {
    return try {
        // Views without a named resource id, such as View.NO_ID, throw NotFoundException; the node
        // then gets no id.
        view.resources?.getResourceName(view.id)
    }
    catch (exception: Resources.NotFoundException) {
        null
    }
}
