package com.selreto.buddy.datasets

/**
 * Subclassing fixes ArrayList<CertificateEntity> in the supertype, where it stays readable at
 * runtime.
 */
class LoadDataTypeToken3 : JsonHelper.Companion.TypeToken<ArrayList<CertificateEntity>>()
{
}
