package com.selreto.buddy.datasets

import com.selreto.buddy.datasets.certificates.BasicCertificate

/**
 * Subclassing fixes ArrayList<BasicCertificate> in the supertype, where it stays readable at
 * runtime.
 */
class BasicCertificateListTypeToken : JsonHelper.Companion.TypeToken<ArrayList<BasicCertificate>>()
{
}
