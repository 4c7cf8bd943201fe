/*
 * Logging facade in which the companion RootTree is itself a LogTree that forwards each call to
 * every planted tree. plant copies the list into a volatile array under a lock, so log calls read
 * a snapshot without locking. withTag sets a thread-local tag on each planted tree and returns the
 * root for chaining.
 */
package app.logging

class AppLog {

    /**
     * Contract each planted backend implements; explicitTag holds a per-thread tag.
     */
    abstract class LogTree {
        /**
         * JvmName keeps the Java getter named getExplicitTag despite the name mangling applied to
         * internal members.
         */
        @get:JvmName("getExplicitTag") internal val explicitTag = ThreadLocal<String>()

        abstract fun wtf(message: String, vararg args: Any?)

        abstract fun verbose(message: String, vararg args: Any?)

        abstract fun warn(t: Throwable?, message: String, vararg args: Any?)

        abstract fun debug(message: String, vararg args: Any?)

        abstract fun error(t: Throwable?, message: String, vararg args: Any?)

        abstract fun info(message: String, vararg args: Any?)

        abstract fun wtfThrowable(t: Throwable?, message: String, vararg args: Any?)

        abstract fun logThrowable(t: Throwable)

        abstract fun fatal(message: String, vararg args: Any?)

        abstract fun log(priority: Int, t: Throwable?, message: String, vararg args: Any?)
    }

    companion object RootTree : LogTree() {
        private val trees = mutableListOf<LogTree>()

        /**
         * Replaced whole and never mutated, so a forEach that has already read it keeps going over
         * the old array while plant runs.
         */
        @Volatile private var treeArray = emptyArray<LogTree>()

        /** Adds a tree, which every later log call reaches. */
        @JvmStatic fun plant(tree: LogTree) = synchronized(trees) {
            trees.add(tree)
            treeArray = trees.toTypedArray()
        }

        /** Log a verbose message with the specified [args]. */
        @JvmStatic override fun verbose(message: String, vararg args: Any?) =
            treeArray.forEach { it.verbose(message, *args) }

        /**
         * With no trees planted, each forwarding call does nothing.
         */
        override fun warn(t: Throwable?, message: String, vararg args: Any?) =
            treeArray.forEach { it.warn(t, message, *args) }

        override fun debug(message: String, vararg args: Any?) =
            treeArray.forEach { it.debug(message, *args) }

        override fun error(t: Throwable?, message: String, vararg args: Any?) =
            treeArray.forEach { it.error(t, message, *args) }

        override fun info(message: String, vararg args: Any?) =
            treeArray.forEach { it.info(message, *args) }

        override fun fatal(message: String, vararg args: Any?) =
            treeArray.forEach { it.fatal(message, *args) }

        override fun log(priority: Int, t: Throwable?, message: String, vararg args: Any?) =
            treeArray.forEach { it.log(priority, t, message, *args) }

        @JvmStatic override fun wtfThrowable(t: Throwable?, message: String, vararg args: Any?) =
            treeArray.forEach { it.wtfThrowable(t, message, *args) }

        @JvmStatic override fun wtf(message: String, vararg args: Any?) =
            treeArray.forEach { it.wtf(message, *args) }

        override fun logThrowable(t: Throwable) = treeArray.forEach { it.logThrowable(t) }

        /**
         * The tag is stored only for the calling thread, and trees planted after this call do not
         * receive it.
         */
        fun withTag(tag: String): LogTree {
            for (temp in treeArray) {
                temp.explicitTag.set(tag)
            }
            return this
        }
    }
}
