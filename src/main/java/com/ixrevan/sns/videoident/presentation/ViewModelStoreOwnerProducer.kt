/*
 * Wraps an owner-producing function, and each call delegates to it directly, so no result is
 * cached.
 */
package com.ixrevan.sns.videoident.presentation

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreOwnerProducer(
    private val ownerProducer: () -> ViewModelStoreOwner
) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner = ownerProducer()
}
