/*
 * peekValue unwraps the value held in a Slot inside an AtomicReference, returning null when the
 * reference is empty.
 */
package ui.node

import java.util.concurrent.atomic.AtomicReference

internal class ReferenceHolder<T> {
    private class Slot<T>(val value: T)

    companion object {
        fun <T> peekValue(reference: AtomicReference<*>): T? {
            @Suppress("UNCHECKED_CAST")
            return (reference.get() as Slot<T>?)?.value
        }
    }
}
