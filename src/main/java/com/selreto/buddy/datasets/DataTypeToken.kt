package com.selreto.buddy.datasets

import com.selreto.buddy.datasets.profiles.Profile

/**
 * Captures the same type as SaveDataTypeToken and LoadDataTypeToken2: ArrayList<Profile>.
 */
class DataTypeToken : JsonHelper.Companion.TypeToken<ArrayList<Profile>>()
{
}
