package com.selreto.buddy.datasets

/**
 * Subclassing fixes ArrayList<Algorithm> in the supertype, where it stays readable at runtime.
 */
class LoadDataTypeToken1 : JsonHelper.Companion.TypeToken<ArrayList<Algorithm>>()
{
}
