/*
 * Requests an access token from the management server by posting with a temporary PEM built from
 * an end-entity certificate. The JSON reply is decoded through a private Moshi adapter that reads
 * the versioned body and keeps only the token. Temporary certificate data must exist before the
 * post and is cleared afterwards.
 */
package com.selreto.buddy.central_management

import com.selreto.buddy.datasets.EECertificates
import com.selreto.buddy.datasets.certificates.EECertificate
import com.selreto.buddy.utility.HTTPCommsException
import com.selreto.buddy.utility.HTTPNotFoundException
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson

class CMToken : CMComponent()
{
    data class TokenReturnType(var Token: String)

    companion object
    {
        @Throws(HTTPNotFoundException::class, HTTPCommsException::class)
        suspend fun requestToken(version:String,management_ip: String, cert:EECertificate): TokenReturnType?
        {

            // This must run before rwmsPost because the post reads
            // EECertificates.tempLocalCertPEM, which this call fills in.
            EECertificates.generateTempCertData(cert.id,false)
            // Registering CMTokenAdapter makes a request for TokenReturnType parse the body as
            // CMTokenType first, then convert it.
            val moshi = Moshi.Builder().add(CMTokenAdapter()).build()
            val result = rwmsPost("http://$management_ip/rwms/$version/token", null, EECertificates.tempLocalCertPEM,moshi.adapter(TokenReturnType::class.java))
            // Clearing happens only after the post has returned, so the PEM is no longer in use.
            EECertificates.clearTempCertData()
            return result
        }

    }

    @JsonClass(generateAdapter = true)
    data class CMTokenType(var Version: Int, var Token: String)

    // Maps the server's token response onto TokenReturnType; writing is not supported
    private
    class CMTokenAdapter {

        @FromJson
        fun fromJson(input: CMTokenType): TokenReturnType
        {
            // The Version value is dropped; callers only ever see the token string.
            return TokenReturnType(input.Token)
        }

        @ToJson
        fun toJson(input: TokenReturnType): CMTokenType
        {
            throw NotImplementedError()
        }
    }


}
