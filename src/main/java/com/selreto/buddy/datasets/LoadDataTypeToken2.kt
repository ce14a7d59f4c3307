package com.selreto.buddy.datasets

/**
 * Subclassing fixes ArrayList<SecurityProfile> in the supertype, where it stays readable at
 * runtime.
 */
class LoadDataTypeToken2 : JsonHelper.Companion.TypeToken<ArrayList<SecurityProfile>>()
{
}
