package com.selreto.buddy.datasets

import com.selreto.buddy.datasets.certificates.BasicCertificate

/**
 * Subclassing fixes ArrayList<BasicCertificate> in the supertype, where it stays readable at
 * runtime.
 */
class LoadDataTypeToken3 : JsonHelper.Companion.TypeToken<ArrayList<BasicCertificate>>()
{
}
