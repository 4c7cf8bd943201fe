/*
 * Returns the runtime Java class of any non-null object.
 */
package ui.node

fun classOf(obj: Any): Class<*> {
    return obj.javaClass
}
