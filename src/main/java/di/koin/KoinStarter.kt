/*
 * Builds a KoinApp through the create factory and registers it in KoinHolder before loading any
 * modules. When the logger is at INFO it also reports the definition count and load time.
 * startKoin never creates eager instances, so callers run createEagerInstances separately.
 */
package di.koin

import logging.Level
import app.module.Module
import koin.KoinHolder
import time.Clock

class KoinStarter private constructor() {

    val koin = KoinApp()

    private var allowOverride: Boolean = true

    private fun loadModules(modules: List<Module>) {
        koin.loadModules(modules, allowOverride = allowOverride, createEagerInstances = false)
    }

    fun createEagerInstances() = koin.createEagerInstances()

    fun startKoin(modules: List<Module>): KoinStarter {
        KoinHolder.register(koin)
        val logger = koin.logger
        // Both branches load the same modules and return this for chaining; only the INFO branch
        // times the load and counts definitions.
        return when {
            logger.isAt(Level.INFO) -> {
                val start = Clock.nanoTime()
                loadModules(modules)
                val end = Clock.nanoTime()
                val ms = (end - start) / 1000000.0
                val definitions = koin.moduleRegistry.definitionCount()
                val message = "Started $definitions definitions in $ms ms"
                logger.display(Level.INFO, message)
                this
            }
            else -> {
                loadModules(modules)
                this
            }
        }
    }

    companion object {
        fun create(): KoinStarter = KoinStarter()
    }
}
