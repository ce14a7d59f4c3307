/*
 * Adds X.509 certificate helpers (key identifier extensions, a CA versus end-entity test, a SHA-1
 * thumbprint and a hex serial), Android Base64 conversions, and regex checks that must match the
 * whole string for email addresses, IPv4 addresses and host names.
 */
package com.selreto.buddy.utility

import android.util.Base64
import com.selreto.buddy.pki.getFirstDEROctet
import java.security.MessageDigest
import java.security.cert.X509Certificate

val X509Certificate.SKID get() = getFirstDEROctet(this, "2.5.29.14")
val X509Certificate.AKID get() = getFirstDEROctet(this, "2.5.29.35")

/**
 * basicConstraints returns the path length for a CA and -1 otherwise, so exactly one of these two
 * checks holds for any certificate.
 */
fun X509Certificate.isCACert(): Boolean = this.basicConstraints != -1
fun X509Certificate.isEECert(): Boolean = this.basicConstraints == -1

/**
 * The SHA-1 hash of an x509 certificate
 */
val X509Certificate.thumbprint: String
    get() {
        // encoded is the DER form, so the hash covers the whole signed certificate.
        val msg = this.encoded
        val md = MessageDigest.getInstance("SHA-1")
        val digest = md.digest(msg)
        return digest.toHexString()
    }

/**
 * The certificate's serial number as a hex string
 */
val X509Certificate.serialNumberString: String
    get() {
        // BigInteger.toByteArray is two's complement, so a serial whose top bit is set gains a
        // leading 00 byte, e.g. 0x80 becomes the two bytes 00 80.
        return this.serialNumber.toByteArray().toHexString()
    }

fun String.decodeCFBase64String(): ByteArray {
    // DEFAULT decoding skips whitespace, so input with line breaks decodes.
    return Base64.decode(this, Base64.DEFAULT)
}

fun ByteArray.encodeToCFBase64String(): String {
    // DEFAULT wraps output at 76 characters and ends it with a newline.
    return Base64.encodeToString(this, Base64.DEFAULT)
}


fun String.isValidEmailAddress(): Boolean = EMAIL_REGEX.matches(this)
/**
 * The character classes are lowercase only, so an address with capital letters fails.
 */
private val EMAIL_REGEX = Regex("[a-z0-9!#\$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#\$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?")

fun String.isValidIPAddress(): Boolean = IP_REGEX.matches(this)
private val IP_REGEX = Regex("\\b(?:(?:2(?:[0-4][0-9]|5[0-5])|[0-1]?[0-9]?[0-9])\\.){3}(?:(?:2([0-4][0-9]|5[0-5])|[0-1]?[0-9]?[0-9]))\\b")

fun String.isValidFQDN(): Boolean = FQDN_REGEX.matches(this)
/**
 * Case-insensitive, at least two labels, and a single trailing dot is allowed.
 */
private val FQDN_REGEX = Regex("^((?:([a-z0-9]\\.|[a-z0-9][a-z0-9\\-]{0,61}[a-z0-9])\\.)+)([a-z0-9]{2,63}|(?:[a-z0-9][a-z0-9\\-]{0,61}[a-z0-9]))\\.?\$", setOf(RegexOption.IGNORE_CASE))
