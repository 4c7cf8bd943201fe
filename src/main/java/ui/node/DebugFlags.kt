/*
 * Process-wide mutable switches exposed to Java as static fields, all on by default except
 * verbose.
 */
package ui.node

internal object DebugFlags {
    @JvmField
    var debugEnabled: kotlin.Boolean = true
    @JvmField
    var traceEnabled: kotlin.Boolean = true
    @JvmField
    var metricsEnabled: kotlin.Boolean = true
    @JvmField
    var strictMode: kotlin.Boolean = true
    @JvmField
    var verbose: kotlin.Boolean = false
}
