/*
 * Acts as a container that loads modules into its module and scope registries and resolves
 * instances through the root scope. loadModules flattens the given modules first, then hands the
 * same flat list to the module registry and to scope registration. It creates eager instances
 * afterwards only when asked.
 */
package di.koin

import extension.InstanceRegistry
import logging.EmptyLogger
import logging.Logger
import app.module.Module
import module.flattenModules
import parameter.ParametersHolder
import qualifier.Qualifier
import registry.ModuleRegistry
import registry.PropertyRegistry
import registry.ScopeRegistry
import time.Clock
import kotlin.reflect.KClass

class KoinApp {

    val scopeRegistry = ScopeRegistry(this)
    val moduleRegistry = ModuleRegistry(this)
    private val propertyRegistry = PropertyRegistry(this)

    private val instanceRegistry = InstanceRegistry(this)
    var logger: Logger = EmptyLogger()
        private set

    fun createEagerInstances() {
        logger.debug("Create eager instances ...")
        val start = Clock.nanoTime()
        moduleRegistry.createEagerInstances()
        val end = Clock.nanoTime()
        // Clock.nanoTime differences are in nanoseconds, so dividing by 1,000,000.0 gives
        // fractional milliseconds; for example, 2,500,000 ns becomes 2.5 ms.
        val ms = (end - start) / 1000000.0
        logger.debug("Created eager instances in $ms ms")
    }

    fun <T> resolve(
        clazz: KClass<*>,
        qualifier: Qualifier?,
        parameters: (() -> ParametersHolder)?
    ): T = scopeRegistry.rootScope.get(clazz, qualifier, parameters)

    fun loadModules(modules: List<Module>, allowOverride: Boolean = true, createEagerInstances: Boolean = false) {
        val allModules = flattenModules(modules)
        moduleRegistry.loadModules(allModules, allowOverride)
        scopeRegistry.registerScopes(allModules)
        if (createEagerInstances) createEagerInstances()
    }
}
