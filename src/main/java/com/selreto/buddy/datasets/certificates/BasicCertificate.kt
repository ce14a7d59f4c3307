/*
 * Holds a stored certificate's identifying fields and derives display names from its subject DN.
 * toString builds a CN-based label. toUniqueDisplayString adds an SKID prefix when CACertificates
 * reports the CN as not unique, and compareTo orders certificates by that label.
 */
package com.selreto.buddy.datasets.certificates

import com.selreto.buddy.datasets.BuddyObject
import com.selreto.buddy.datasets.CACertificates
import com.squareup.moshi.JsonClass
import io.ktor.util.toUpperCasePreservingASCIIRules
import java.util.Date

@JsonClass(generateAdapter = true)
open class BasicCertificate(override val id: String,
                       open val subjectInfo: String,
                       open val issueDate: Date,
                       open val expiryDate: Date,
                       open val serialNumber: String,
                       open val thumbprint: String,
                       open val SKID: String,
                       open val AKID: String,
                       open val keyAlgorithm: BasicCertificate.KeyAlgorithmType,
                       open val keyLengthCurve: String?): BuddyObject(id), Comparable<BasicCertificate> {
    enum class KeyAlgorithmType {
        RSA, EC
    }

    enum class MessageDigestType {
        SHA256
    }

    /**
     * Marked transient so Moshi leaves this flag out of the JSON. It starts false on each new
     * instance.
     */
    @Transient
    internal var saveAfterUpgrade = false

    /**
     * The comparison ignores case, so "root ca" and "Root CA" compare equal when neither gets an
     * SKID suffix.
     */
    override fun compareTo(other: BasicCertificate): Int {
        return this.toUniqueDisplayString().compareTo(other.toUniqueDisplayString(), true)
    }

    override fun toString(): String {
        return this.toString(false)
    }

    /**
     * Every CN value found in the subject is joined with ", ", so a subject with two CN attributes
     * yields "A, B".
     */
    fun subjectToCN(subject: String): String = getDnField(subject, "CN").joinToString(", ")

    /**
     * With cn_only false, the full subject follows the CN in parentheses, e.g. "Root CA (CN=Root
     * CA,O=Example)".
     */
    open fun toString(cn_only: Boolean = false): String {
        val cn_str = subjectToCN(subjectInfo)

        return if (cn_only) {
            cn_str
        }
        else {
            "$cn_str ($subjectInfo)"
        }
    }

    open fun toUniqueDisplayString(): String {
        var unqStr = toString(true)
        // Needs an SKID of at least four characters. For example, a repeated CN "Root CA" with
        // SKID "ab12ef" becomes "Root CA#AB12".
        if (!CACertificates.isCNUnique(unqStr)) {
            // Append the first four characters of the SKID to make the name unique
            unqStr += "#${ SKID.substring(0,4).toUpperCasePreservingASCIIRules() }"
        }
        return unqStr
    }

    /**
     * Two certificates count as equal whenever their hashCode values match.
     */
    override fun equals(other: Any?): Boolean {
        return other is BasicCertificate && this.hashCode() == other.hashCode()
    }

    /**
     * Folds all ten constructor fields with the usual 31 multiplier. A null keyLengthCurve
     * contributes 0.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + subjectInfo.hashCode()
        result = 31 * result + issueDate.hashCode()
        result = 31 * result + expiryDate.hashCode()
        result = 31 * result + serialNumber.hashCode()
        result = 31 * result + thumbprint.hashCode()
        result = 31 * result + SKID.hashCode()
        result = 31 * result + AKID.hashCode()
        result = 31 * result + keyAlgorithm.hashCode()
        result = 31 * result +(keyLengthCurve?.hashCode() ?: 0)
        return result
    }


}
