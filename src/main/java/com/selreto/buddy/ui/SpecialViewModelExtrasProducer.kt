package com.selreto.buddy.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * [SpecialViewModelExtrasProducer] will get [CreationExtras] from [extrasProducer] or through [defaultViewModelCreationExtras] from [thisViewModels]
 * @param extrasProducer will be used as reference to getting the [CreationExtras]
 * @param thisViewModels will be used as a secondary way of getting the [defaultViewModelCreationExtras]
 * @return [CreationExtras]
 *
 * @see [androidx.lifecycle.viewmodel.CreationExtras] for more info
 * @see [androidx.activity.ComponentActivity] for more info
 */
class SpecialViewModelExtrasProducer<A: ComponentActivity>(
    private val extrasProducer: (() -> CreationExtras)?,
    private val thisViewModels: A
): () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // The result is null only when no extrasProducer was given, because a supplied producer
        // always returns extras.
        val extras = extrasProducer?.invoke()
        // Without a producer, the activity's default creation extras are used instead.
        return extras ?: thisViewModels.defaultViewModelCreationExtras
    }
}
