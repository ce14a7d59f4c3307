/*
 * Subclassing fixes ArrayList<Algorithm> as the supertype argument, readable at runtime.
 */
package com.selreto.buddy.datasets

import com.selreto.buddy.datasets.algorithms.Algorithm

class AlgorithmListTypeToken : JsonHelper.Companion.TypeToken<ArrayList<Algorithm>>()
{
}
