package koin.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import org.koin.androidx.viewmodel.factory.KoinViewModelFactory
import org.koin.core.scope.Scope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import kotlin.reflect.KClass

/**
 * Returns null only for a root scope with no qualifier and no key, so the provider falls back to
 * its default per-class key. Otherwise the parts are joined, e.g. qualifier "q", no key, non-root
 * scope id "s1" gives "qs1".
 */
fun viewModelKey(qualifier: Qualifier?, scope: Scope, key: String?): String? {
    return if (qualifier == null && key == null && scope.isRoot) {
        null
    } else {
        (qualifier?.value ?: "") + (key ?: "") + (if (!scope.isRoot) scope.id else "")
    }
}

/**
 * Resolve a ViewModel through the given Koin Scope
 * @param vmClass - class of the ViewModel
 * @param viewModelStore - ViewModelStore holding the ViewModel
 * @param key - key for the VMStore
 * @param extras - creation extras
 * @param qualifier - VM qualifier
 * @param scope - Scope to resolve
 * @param parameters - VM constructor parameters injection
 * @return T : ViewModel
 */
fun <T : ViewModel> resolveViewModel(
    vmClass: KClass<T>,
    viewModelStore: ViewModelStore,
    key: String? = null,
    extras: CreationExtras,
    qualifier: Qualifier? = null,
    scope: Scope,
    parameters: (() -> ParametersHolder)? = null
): T {
    val javaClass = vmClass.java
    val factory = KoinViewModelFactory(vmClass, scope, qualifier, parameters)
    // The factory builds the ViewModel only when the store has no instance under the chosen key.
    val viewModel = ViewModelProvider(viewModelStore, factory, extras)

    return when (val modelKey = viewModelKey(qualifier, scope, key)) {
        null -> viewModel[javaClass]
        else -> viewModel[modelKey, javaClass]
    }
}
