package com.selreto.buddy.datasets

/**
 * Captures the same type as SaveDataTypeToken and LoadDataTypeToken2: ArrayList<SecurityProfile>.
 */
class DataTypeToken : JsonHelper.Companion.TypeToken<ArrayList<SecurityProfile>>()
{
}
