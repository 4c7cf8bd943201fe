/*
 * Flattens a module tree into one ordered set, and raises the override error for a definition key
 * that is already taken.
 */
package app.module

import org.koin.core.error.DefinitionOverrideException
import org.koin.core.instance.InstanceFactory

fun flattenModules(modules: List<Module>): Set<Module> {
    val allModules = linkedSetOf<Module>()
    modules.collectModules(allModules)
    return allModules
}

/**
 * Depth-first, each module before its children, so the linked set keeps that order. A module
 * reached twice keeps its first position.
 */
private fun List<Module>.collectModules(result: MutableSet<Module>) {
    for (module in this) {
        result.add(module)
        module.includedModules.collectModules(result)
    }
}

fun throwAlreadyExists(factory: InstanceFactory<*>, mapping: String) {
    throw DefinitionOverrideException("Already existing definition for ${factory.beanDefinition} at $mapping")
}
