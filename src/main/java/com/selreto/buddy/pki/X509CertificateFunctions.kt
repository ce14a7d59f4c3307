/*
 * Helpers for reading and deleting Android KeyStore entries, loading a PKCS#12 store from bytes,
 * pulling the first octet string out of a certificate extension as hex, and describing RSA and EC
 * public keys. Each Android KeyStore helper takes an optional already-loaded store and otherwise
 * loads a fresh one on every call. Callers doing several lookups can therefore load one store and
 * pass it in.
 */
package com.selreto.buddy.pki

import org.spongycastle.asn1.ASN1Primitive
import org.spongycastle.asn1.ASN1Sequence
import org.spongycastle.asn1.DEROctetString
import org.spongycastle.asn1.DERTaggedObject
import org.spongycastle.cert.jcajce.JcaX509ExtensionUtils
import java.io.ByteArrayInputStream
import java.security.AlgorithmParameters
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Locale

/**
 * Functions for working with X509 certificates
 */

fun getAndroidKeyStore(): KeyStore {
    val openKs = KeyStore.getInstance("AndroidKeyStore")
    openKs.load(null) // the Android KeyStore is loaded without a stream or password
    return openKs
}

fun getTrustedCertificateFromAndroidKeyStore(id: String, open_ks: KeyStore? = null): X509Certificate? {
    // Returns null when the alias has no certificate, while a certificate of another type fails
    // the cast.
    return (open_ks ?: getAndroidKeyStore()).getCertificate(id) as X509Certificate?
}

fun getPrivateKeyFromAndroidKeyStore(id: String, open_ks: KeyStore? = null): PrivateKey? {
    // Returns null when the alias has no key.
    return (open_ks ?: getAndroidKeyStore()).getKey(id, null) as PrivateKey?
}

fun getChainFromAndroidKeyStore(id: String, open_ks: KeyStore? = null): List<X509Certificate>? {
    return (open_ks ?: getAndroidKeyStore()).getCertificateChain(id)?.toList()
        ?.map { it as X509Certificate }
}

fun removeFromAndroidKeyStore(id: String, open_ks: KeyStore? = null) {
    // remove the entry from the Android KeyStore
    try {
         (open_ks ?: getAndroidKeyStore()).deleteEntry(id)
    } catch (e: Exception) {
        // Failures are only printed, so the caller cannot tell whether the entry was removed.
        e.printStackTrace()
    }
}

fun getAPKCS12KeyStore(password: String, content: ByteArray): KeyStore {
    val ks = KeyStore.getInstance("PKCS12")
    // The same password unlocks the store; load throws if it does not match or the bytes are not
    // PKCS#12.
    ks.load(ByteArrayInputStream(content), password.toCharArray())
    return ks
}


fun getFirstDEROctet(
    cert: X509Certificate,
    oid: String
): String {

    val derPrimitive = getExtensionValue(cert, oid)

    // DEROctetString prints as "#" followed by hex, so the result is uppercase hex, or an empty
    // string when the extension or any octet string is missing.
    return derPrimitive?.let {
        getFirstDEROctet(
            it
        )
    }?.toString()?.removePrefix("#")?.uppercase(Locale.ROOT) ?: ""
}

/* find the first DEROctetString in the given node or its children
 */
private fun getFirstDEROctet(parentNode: ASN1Primitive): ASN1Primitive? {
    //check if the parentNode is a DEROctetString
    return when (parentNode) {
        is DEROctetString -> parentNode
        is ASN1Sequence -> {
            var derOctet: ASN1Primitive? = null
            // A direct octet string child, or one directly inside a tagged child, returns at once
            // even if an earlier nested sequence already gave a result, and tagged objects holding
            // sequences are not searched.
            for (child in parentNode.objects) {
                if (child is DEROctetString) {
                    return child
                }
                if (child is DERTaggedObject) {
                    val embeddedChild = child.getObject()
                    if (embeddedChild is DEROctetString) {
                        return embeddedChild
                    }
                } else if (child is ASN1Sequence) {
                    // go recursively into the tree, keeping the first octet string found there
                    derOctet = derOctet ?: getFirstDEROctet(child)
                }
            }
            derOctet
        }
        else -> null
    }
}

private fun getExtensionValue(cert: X509Certificate, oid: String): ASN1Primitive? {
    // getExtensionValue returns the value still wrapped in an outer OCTET STRING, and
    // parseExtensionValue strips that wrapper and parses the inner encoding.
    val bytes = cert.getExtensionValue(oid) ?: return null
    return JcaX509ExtensionUtils.parseExtensionValue(bytes)
}

fun getRSAPublicKeyLength(key: RSAPublicKey): String {
    // For example, a 2048-bit modulus gives "2048".
    return key.modulus.bitLength().toString()
}

fun getECCurveName(key: ECPublicKey): String {
    val params = AlgorithmParameters.getInstance("EC")
    params.init(key.getParams())
    val genParamSpec = params.getParameterSpec(ECGenParameterSpec::class.java)
    return genParamSpec.name
}
