/*
 * The companion object is itself a Modifier. Node keeps tree links, kind bits and attachment state
 * that only it can change, while its owner and coordinator can be replaced from outside.
 */
package ui.node

interface Modifier {
    companion object Companion : Modifier {
        override fun toString(): String {
            return "Modifier"
        }
    }

    abstract class Node : DelegatableNode {
        var kindSet: Int = 0
            private set
        var child: Node? = null
            private set
        var parent: Node? = null
            private set
        var owner: Owner? = null
        private var coordinator: NodeCoordinator? = null
        var attached = false
            private set
        var sortOrder: Int = -1
        /**
         * A Node is its own delegate, so node always returns this instance.
         */
        final override val node: Node = this

        fun getCoordinator(): NodeCoordinator? = coordinator

        open fun setCoordinator(coordinator: NodeCoordinator?) {
            this.coordinator = coordinator
        }
    }
}
