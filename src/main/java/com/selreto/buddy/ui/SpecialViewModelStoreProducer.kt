package com.selreto.buddy.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * [SpecialViewModelStoreProducer] will get the [ViewModelStore] from [thisViewModels]
 * @param thisViewModels will be used to get the default ViewModelStore
 * @return ViewModelStore
 *
 * @see [androidx.activity.ComponentActivity] for more info
 */
class SpecialViewModelStoreProducer<A: ComponentActivity>(private val thisViewModels: A): () -> ViewModelStore {
    /**
     * Returns the activity's own store, so view models kept there live as long as the activity's
     * store does.
     */
    override fun invoke(): ViewModelStore = thisViewModels.viewModelStore
}
