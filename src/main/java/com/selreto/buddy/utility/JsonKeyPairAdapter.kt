/*
 * Moshi adapter that turns a KeyPair into one string holding its algorithm name and the exported
 * private and public keys, and splits that string back into a KeyPair.
 */
package com.selreto.buddy.utility

import com.selreto.buddy.datasets.certificates.exportKey
import com.selreto.buddy.datasets.certificates.importKey
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson
import java.security.KeyPair
import java.security.PrivateKey
import java.security.PublicKey
import java.text.ParseException

class JsonKeyPairAdapter {
    // Serialized as algorithm, private key and public key separated by "\n\n\n"
    @ToJson
    fun toJson(input: KeyPair): String {
        val algorithm = input.public.algorithm
        val privateKey = exportKey(input.private)!!
        val publicKey = exportKey(input.public)!!
        return "$algorithm\n\n\n$privateKey\n\n\n$publicKey"
    }

    @FromJson
    fun fromJson(input: String): KeyPair {
        try {
            val keys = input.split("\n\n\n")
            // Only an algorithm name equal to RSA, ignoring case, sets the flag passed to
            // importKey; any other name passes false.
            val rsa = keys[0].equals("RSA", ignoreCase = true)
            val privateKey = importKey(keys[1], false, rsa)
            val publicKey = importKey(keys[2], true, rsa)
            // KeyPair takes the public key first, the reverse of the order in the stored string.
            return KeyPair(publicKey as PublicKey, privateKey as PrivateKey)
        } catch (e: ParseException) {
            throw JsonDataException()
        }
    }
}
