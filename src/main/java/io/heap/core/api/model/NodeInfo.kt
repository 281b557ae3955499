/*
 * Describes a view for the recorder. Instances come only from the builder, and any field left
 * unset stays null.
 */
package io.heap.core.api.model

/**
 * A view as the recorder describes it.
 */
class NodeInfo private constructor(
    val nodeName: String?,
    val nodeText: String?,
    val accessibilityLabel: String?,
    val id: String?
) {
    override fun toString() =
        "NodeInfo(nodeName=$nodeName, nodeText=$nodeText, accessibilityLabel=$accessibilityLabel, id=$id)"

    /**
     * Each setter returns the builder for chaining, and build may be called at any point and
     * called again.
     */
    class Builder {
        private var nodeName: String? = null
        private var nodeText: String? = null
        private var accessibilityLabel: String? = null
        private var id: String? = null

        fun setNodeName(value: String) = apply { nodeName = value }
        fun setNodeText(value: String) = apply { nodeText = value }
        fun setAccessibilityLabel(value: String) = apply { accessibilityLabel = value }
        fun setId(value: String) = apply { id = value }
        fun build() = NodeInfo(nodeName, nodeText, accessibilityLabel, id)
    }
}
