package app.module

import app.definition.makeKey
import app.qualifier.Qualifier
import app.util.IdGenerator
import org.koin.core.instance.c_2
import org.koin.core.instance.d_2

class Module(
        val createdAtStart: Boolean = false
) {

    /**
     * Equality and hashing rely only on this id, so two modules with identical contents are still
     * unequal and both stay in a set.
     */
    private val moduleId = IdGenerator.nextId()

    /**
     * Definitions attached
     */
    val definitions = HashSet<d_2<*>>()

    /**
     * Instance factories in sub module
     */
    val factories = hashMapOf<String, c_2<*>>()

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

    fun saveFactory(instanceFactory: c_2<*>) {
        // save mapping
        instanceFactory.c().run {
            // Factories with the same class, qualifier and scope share one key, so a later save
            // replaces the earlier one without error.
            val key = makeKey(clazz, qualifier, scope)
            putFactory(key, instanceFactory)
        }
    }

    fun addDefinition(instanceFactory: d_2<*>) {
        // Adding a definition equal to one already held leaves the set unchanged.
        this.definitions += instanceFactory
    }

    fun putFactory(mapping: String, factory: c_2<*>) {
        factories[mapping] = factory
    }
}
