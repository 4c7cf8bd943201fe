package ui.node

import androidx.compose.ui.node.E_2
import androidx.compose.ui.node.K_2
import androidx.compose.ui.node.e_2

interface Modifier {
    /**
     * The companion doubles as the empty Modifier, so bare Modifier is usable as a value.
     */
    companion object Companion : Modifier {
        override fun toString(): String {
            return "Modifier"
        }
    }

    abstract class Node : e_2 {
        var kindSet: Int = 0
            private set
        var child: Node? = null
            private set
        var parent: Node? = null
            private set
        var owner: K_2? = null
        private var coordinator: E_2? = null
        var attached = false
            private set
        /**
         * Starts at -1 until an order is assigned.
         */
        var sortOrder: Int = -1
        /**
         * Each node reports itself as its own node.
         */
        final override val node: Node = this

        fun getCoordinator(): E_2? = coordinator

        /**
         * Open so subclasses can react when the coordinator changes.
         */
        open fun setCoordinator(coordinator: E_2?) {
            this.coordinator = coordinator
        }
    }
}
