package ui.node

/** A node that hands out the Modifier.Node it stands for; Modifier.Node is its own. */
interface DelegatableNode {
    val node: Modifier.Node
}

/** What a Modifier.Node is attached to. */
interface Owner

/** What lays out and draws a Modifier.Node. */
abstract class NodeCoordinator
