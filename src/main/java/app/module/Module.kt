/*
 * Holds dependency factories in a map keyed by a string index built from each definition's type,
 * qualifier and scope qualifier. Alongside it are a set of single-instance definitions, scope
 * qualifiers and child modules. Equality rests only on an id generated per instance, so two
 * modules with identical contents are still unequal.
 */
package app.module

import org.koin.core.definition.indexKey
import org.koin.core.instance.InstanceFactory
import org.koin.core.instance.SingleInstanceFactory
import org.koin.core.qualifier.Qualifier
import org.koin.mp.KoinPlatformTools

class Module(
        val createdAtStart: Boolean = false
) {

    /**
     * Each new Module gets its own id, and equals and hashCode use nothing else.
     */
    private val moduleId = KoinPlatformTools.generateId()

    /**
     * Definitions attached
     */
    val definitions = HashSet<SingleInstanceFactory<*>>()

    /**
     * Instance factories in sub module
     */
    val factories = hashMapOf<String, InstanceFactory<*>>()

    /**
     * Scopes in sub module
     */
    val scopes: HashSet<Qualifier> = hashSetOf()

    /**
     * Children Modules to load
     */
    val includedModules: List<Module> = arrayListOf()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Module
        if (moduleId != other.moduleId) return false
        return true
    }

    override fun hashCode(): Int {
        return moduleId.hashCode()
    }

    fun saveFactory(instanceFactory: InstanceFactory<*>) {
        // save mapping
        instanceFactory.beanDefinition.run {
            // Two definitions with the same type, qualifier and scope produce the same key, and
            // the later factory replaces the earlier one in putFactory.
            val key = indexKey(primaryType, qualifier, scopeQualifier)
            putFactory(key, instanceFactory)
        }
    }

    fun addDefinition(instanceFactory: SingleInstanceFactory<*>) {
        this.definitions += instanceFactory
    }

    fun putFactory(mapping: String, factory: InstanceFactory<*>) {
        // The key is overwritten without any check for an existing entry.
        factories[mapping] = factory
    }
}
