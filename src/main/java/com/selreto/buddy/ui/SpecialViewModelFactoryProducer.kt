package com.selreto.buddy.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * [SpecialViewModelFactoryProducer] get a default [ViewModelProvider.Factory] from [thisViewModels]
 * @param thisViewModels will be used to get the default viewmodel provider factory
 * @return [ViewModelProvider.Factory]
 *
 * @see [androidx.activity.ComponentActivity] for more info
 */
class SpecialViewModelFactoryProducer<A: ComponentActivity>(private val thisViewModels: A): () -> ViewModelProvider.Factory {
    /**
     * The activity's default factory is read on each call, so the factory used is the one current
     * when the view model is created.
     */
    override fun invoke(): ViewModelProvider.Factory = thisViewModels.defaultViewModelProviderFactory
}
