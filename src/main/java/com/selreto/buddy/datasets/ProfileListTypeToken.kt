package com.selreto.buddy.datasets

import com.selreto.buddy.datasets.profiles.Profile

/**
 * Subclassing fixes ArrayList<Profile> in the supertype, where it stays readable at
 * runtime.
 */
class ProfileListTypeToken : JsonHelper.Companion.TypeToken<ArrayList<Profile>>()
{
}
