/*
 * Moshi adapter for a lone PrivateKey, using the same algorithm-then-key layout and separator as
 * the key pair adapter but with no public part.
 */
package com.selreto.buddy.utility

import com.selreto.buddy.datasets.certificates.exportKey
import com.selreto.buddy.datasets.certificates.importKey
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson
import java.security.PrivateKey
import java.text.ParseException

class JsonPrivateKeyAdapter {
    @ToJson
    fun toJson(input: PrivateKey): String {
        val algorithm = input.algorithm
        val privateKey = exportKey(input)
        return "$algorithm\n\n\n$privateKey"
    }

    @FromJson
    fun fromJson(input: String): PrivateKey {
        try {
            val keys = input.split("\n\n\n")
            val rsa = keys[0].equals("RSA", ignoreCase = true)
            // Only the first two parts are read, and importKey gets false as its second argument,
            // as for the private half of a pair.
            return importKey(keys[1], false, rsa) as PrivateKey
        } catch (e: ParseException) {
            throw JsonDataException()
        }
    }
}
