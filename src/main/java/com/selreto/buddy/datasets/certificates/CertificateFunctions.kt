/*
 * Turns certificate data into readable text or HTML, and converts certificates and keys to and
 * from PEM-style strings. Distinguished-name strings are split into key/value pairs by
 * decomposeDN. Comparison, field lookup and the labelled DN rows in reports all build on that
 * split. getInfo reads a certificate from CACertificates or EECertificates and lays out its
 * sections, and the three public wrappers only choose its flags. The import, export and key-info
 * functions work alone on JCA keys, the Android key store and the CF Base64 helpers.
 */
package com.selreto.buddy.datasets.certificates

import android.content.Context
import androidx.core.content.ContextCompat
import com.selreto.buddy.R
import com.selreto.buddy.datasets.CACertificates
import com.selreto.buddy.datasets.CSRs
import com.selreto.buddy.datasets.EECertificates
import com.selreto.buddy.pki.CertificateValidation
import com.selreto.buddy.pki.getAndroidKeyStore
import com.selreto.buddy.pki.getECCurveName
import com.selreto.buddy.pki.getRSAPublicKeyLength
import com.selreto.buddy.pki.getTrustedCertificateFromAndroidKeyStore
import com.selreto.buddy.utility.decodeCFBase64String
import com.selreto.buddy.utility.encodeToCFBase64String
import com.selreto.buddy.utility.tableRow
import com.selreto.roadwarrior.core.RoadWarriorApplication
import java.io.File
import java.security.Key
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Locale

/**
 * Maps DN attribute names, including short, long and "OID." aliases, to the string resource used
 * as that row's label. Aliases share one resource, so "T" and "title" get the same label.
 * getDnInfo drops any attribute not listed here.
 */
val SupportedDNFields = mapOf(
        "C" to R.string.cert_dn_C,
        "ST" to R.string.cert_dn_ST,
        "L" to R.string.cert_dn_L,
        "O" to R.string.cert_dn_O,
        "OU" to R.string.cert_dn_OU,
        "CN" to R.string.cert_dn_CN,
        "emailAddress" to R.string.cert_dn_emailAddress,
        "street" to R.string.cert_dn_street,
        "postalAddress" to R.string.cert_dn_postalAddress,
        "OID.2.5.4.16" to R.string.cert_dn_postalAddress,
        "postalCode" to R.string.cert_dn_postalCode,
        "OID.2.5.4.17" to R.string.cert_dn_postalCode,
        "title" to R.string.cert_dn_title,
        "T" to R.string.cert_dn_title,
        "SN" to R.string.cert_dn_SN,
        "surname" to R.string.cert_dn_SN,
        "GN" to R.string.cert_dn_GN,
        "givenName" to R.string.cert_dn_GN,
        "initials" to R.string.cert_dn_initials,
        "businessCategory" to R.string.cert_dn_businessCategory,
        "OID.2.5.4.15" to R.string.cert_dn_businessCategory,
        "generationQualifier" to R.string.cert_dn_generationQualifier,
        "generation" to R.string.cert_dn_generationQualifier,
        "x500UniqueIdentifier" to R.string.cert_dn_x500UniqueIdentifier,
        "OID.2.5.4.45" to R.string.cert_dn_x500UniqueIdentifier,
        "dnQualifier" to R.string.cert_dn_dnQualifier,
        "DNQ" to R.string.cert_dn_dnQualifier,
        "pseudonym" to R.string.cert_dn_pseudonym,
        "OID.2.5.4.65" to R.string.cert_dn_pseudonym,
        "serialNumber" to R.string.cert_dn_serialNumber )

fun decomposeDN(dn: String): List<Pair<String, String>> {

    // Each pair is (attribute name, value) in the order they appear in the DN; names keep their
    // original case.
    val dn_list = mutableListOf<Pair<String, String>>()

    // At one position Kotlin's split tries the delimiters in this order, so ", " wins over "," and
    // "CN=a, O=b" gives "CN=a" and "O=b" with no leading space. Splitting is purely textual, so a
    // separator inside a value also splits it.
    val separators = arrayOf(", ", ",", "/")
    dn.split(*separators).forEach {
        // A piece with no "=" is dropped, such as the empty piece before the first "/" in
        // "/C=US/O=x". For a value containing "=", only the text up to the next "=" is kept.
        val element: List<String> = it.split("=")
        if (element.size > 1) {
            dn_list.add(Pair(element[0], element[1]))
        }
    }

    return dn_list

}

/**
 * Order and repeats do not matter because each side must contain every entry of the other. For
 * example, "CN=a, O=b" equals "o=b/CN=a". Values are still compared case-sensitively.
 */
fun certificateDNsEqual(dn1: String, dn2: String): Boolean {
    // Compares only lower-case strings for the first element in a DN field pair
    val dn1_list = decomposeDN(dn1).map { "${it.first.lowercase(Locale.ROOT)}=${it.second}"}
    val dn2_list = decomposeDN(dn2).map { "${it.first.lowercase(Locale.ROOT)}=${it.second}"}
    return dn1_list.containsAll(dn2_list) && dn2_list.containsAll(dn1_list)
}

/**
 * Returns every value whose attribute name matches field_id ignoring case, in DN order. The list
 * is empty if none match.
 */
fun getDnField(dn_string: String, field_id: String): List<String> {
    val result = mutableListOf<String>()
    decomposeDN(dn_string).forEach {
        if (it.first.equals(field_id, true)) result.add(it.second)
    }
    return result
}

private fun getDnInfo(dn: String, html_format: Boolean): String {
    val context = RoadWarriorApplication.GetApplicationContext()
    val ret_str = StringBuilder()
    // Keys are copied to a list so each DN attribute can be matched ignoring case. The first key
    // in map order that matches is used to fetch the label resource.
    val supported_dn_field_keys = SupportedDNFields.keys.toList()

    decomposeDN(dn).forEach { dn_field ->
        val supported_field = supported_dn_field_keys.firstOrNull { field ->
            field.equals(dn_field.first, true)
        }
        if (supported_field != null) {
            SupportedDNFields[supported_field]?.run {
                ret_str.append(tableRow(context, this, dn_field.second, html_format))
            }
        }
    }
    return ret_str.toString()
}

/**
 * Uses the end-entity store with profile wording. Only this wrapper lets callers ask for plain
 * text or skip the extra sections.
 */
fun getInfoForProfile(cert_id: String, extra_info: Boolean, html_format: Boolean): String {
    return getInfo(cert_id, true, false, extra_info, html_format)
}

fun getCertificateViewInfo(cert_id: String): String {
    return getInfo(cert_id, false, false, true, true)
}

fun getCAViewInfo(cert_id: String): String {
    return getInfo(cert_id, false, true, true, true)
}

/**
 * Returns "" when cert_id is not in the chosen store. The public wrappers pass html_format false
 * only together with profile_info true.
 */
private fun getInfo(cert_id: String, profile_info: Boolean, ca_view: Boolean, extra_info: Boolean, html_format: Boolean): String {
    val context = RoadWarriorApplication.GetApplicationContext()
    val certificate = (if (ca_view) CACertificates[cert_id] else EECertificates[cert_id]) ?: return ""
    val ret_list = StringBuilder()

    // getColor yields an ARGB int, and dropping the first two hex digits removes the alpha byte.
    // For example, 0xFF333333 formats as "FF333333" and becomes "333333".
    val text_color = String.format("%X", ContextCompat.getColor(context, R.color.colorWebViewText)).substring(2)

    // The format strings take two arguments, the heading text and a suffix. The suffix is either
    // "" or next_line, depending on whether a line break should follow the heading.
    val h1_format: String
    val h2_format: String
    val next_line: String
    val cert_prefix: String
    val subject_pref: String

    if (html_format) {
        h1_format = "<font color=\"#$text_color\"><b>%s</b></font>%s"
        h2_format = "<font color=\"#$text_color\">%s</font>%s"
        subject_pref = "&nbsp;"
        next_line = "<br>\r\n"
        cert_prefix = "&rarr;"
    }
    else {
        h1_format = "%s%s"
        h2_format = "%s%s"
        subject_pref = " "
        next_line = "\r\n"
        cert_prefix = ">"
    }

    // Subjects

    when {
        profile_info -> ret_list.append(String.format(h1_format, context.getString(R.string.cert_issue_to_long), ""))
        else -> {
            // Only reached in non-profile mode, which the wrappers always call with html_format
            // true. The document opening therefore only appears in HTML output.
            ret_list.append("<html><body><small>")    // Add full HTML heading for non-profile info
            ret_list.append(String.format(h1_format, context.getString(R.string.cert_issue_to), ""))
        }
    }
    // In plain text the heading needs an explicit line break, while in HTML the following table
    // starts on its own line.
    if (!html_format) ret_list.append(next_line)
    if (html_format) ret_list.append("<table width=\"100%%\">").append(next_line)
    ret_list.append(getDnInfo(certificate.subjectInfo, html_format))
    if (html_format) ret_list.append("</table>")
    ret_list.append(next_line)

    // Validities

    ret_list.append(String.format(h1_format, context.getString(R.string.cert_validity), next_line))
    if (html_format) ret_list.append("<table width=\"100%%\">")
    ret_list.append(tableRow(context, R.string.cert_issued, certificate.issueDate, CertificateValidation.ExpiryType.OK, html_format))
    // The issue date row is always marked OK. Only the expiry row carries a status, computed from
    // the expiry date by CertificateValidation.
    ret_list.append(tableRow(context, R.string.cert_expires, certificate.expiryDate, CertificateValidation.getExpiryStatus(certificate.expiryDate), html_format))
    if (html_format) ret_list.append("</table>")


    if (extra_info) {

        // Data for public key

        ret_list.append(next_line)
        ret_list.append(String.format(h1_format, context.getString(R.string.cert_pub_key), next_line))
        if (html_format) ret_list.append("<table width=\"100%%\">")
        ret_list.append(tableRow(context, R.string.cert_info_algorithm, certificate.keyAlgorithm.name, html_format))

        // The row is left out when keyLengthCurve is null. An RSA value is labelled as a key
        // length, and any other algorithm's value as a curve.
        certificate.keyLengthCurve?.run {
            if (certificate.keyAlgorithm == BasicCertificate.KeyAlgorithmType.RSA) ret_list.append(tableRow(context, R.string.cert_info_key_len, this, html_format))
            else ret_list.append(tableRow(context, R.string.cert_info_curve, this, html_format))
        }
        if (html_format) ret_list.append("</table>")

        // Serial

        ret_list.append(next_line)
        ret_list.append(String.format(h1_format, context.getString(R.string.cert_serial_num), next_line))
        if (html_format) ret_list.append("<table width=\"100%%\">")
        ret_list.append(tableRow(context, certificate.serialNumber, html_format))
        if (html_format) ret_list.append("</table>")

        // SKID

        ret_list.append(next_line)
        ret_list.append(String.format(h1_format, context.getString(R.string.cert_skid), next_line))
        if (html_format) ret_list.append("<table width=\"100%%\">")
        ret_list.append(tableRow(context, certificate.SKID, html_format))
        if (html_format) ret_list.append("</table>")

        // Thumbprint

        ret_list.append(next_line)
        ret_list.append(String.format(h1_format, context.getString(R.string.cert_thumbprint), next_line))
        if (html_format) ret_list.append("<table width=\"100%%\">")
        ret_list.append(tableRow(context, certificate.thumbprint, html_format))
        if (html_format) ret_list.append("</table>")

        // Certificate hierarchy

        if (certificate is EECertificate) {
            ret_list.append(next_line)
            ret_list.append(String.format(h1_format, context.getString(R.string.cert_hierarchy), next_line))
            if (html_format) ret_list.append("<table width=\"100%%\">")
            var current_prefix = ""
            // The chain is walked from its last element to its first, and each step adds one more
            // cert_prefix. For a chain [a, b, c] in HTML, this gives " c", "→ b" and "→→ a" (with
            // non-breaking spaces). In plain text the prefixes are ">" and ">>".
            for (cert in certificate.certChain.asReversed()) {
                ret_list.append(tableRow(context, "$current_prefix$subject_pref${certificate.subjectToCN(cert)}", html_format))
                current_prefix += cert_prefix
            }
            if (html_format) ret_list.append("</table>")

            // Profile info

            ret_list.append(next_line)
            if (certificate.profilesIsNotEmpty) {
                ret_list.append(String.format(h1_format, context.getString(R.string.cert_used_by), next_line))
                if (html_format) ret_list.append("<table width=\"100%%\">")
                for (profile in certificate.profilesIterator) {
                    // The system name is wrapped in parentheses when present. Otherwise the row
                    // ends with a trailing space after the profile text.
                    val system_str = profile.ipgSystem?.name?.let { "($it)" } ?: ""
                    ret_list.append(tableRow(context, "${profile.toString(true)} ${system_str}", html_format))
                }
                if (html_format) ret_list.append("</table>")
            }
            else ret_list.append(String.format(h2_format, context.getString(R.string.cert_not_used), ""))
            ret_list.append(next_line)

            // Algorithms info

            if (certificate.algorithmsIsNotEmpty) {
                ret_list.append(String.format(h1_format, context.getString(R.string.cert_assoc_with), next_line))
                if (html_format) ret_list.append("<table width=\"100%%\">")
                for (algorithm in certificate.algorithmsIterator) {
                    val system_str = algorithm.ipgSystem?.name?.let { "($it)" } ?: ""

                    ret_list.append(tableRow(context, "${algorithm.toString()} ${system_str}", html_format))
                }
                if (html_format) ret_list.append("</table>")
            }
            else ret_list.append(String.format(h2_format, context.getString(R.string.cert_not_assoc), ""))
        }
    }

    if (html_format) ret_list.append("</small></body></html>")
    return ret_list.toString()
}

/**
 * Always produces HTML and returns "" when csr_id is not in CSRs. The subject comes from the CSR's
 * full DN string through the same filtered DN rows as certificates.
 */
fun getCSRInfo(csr_id: String): String {
    val context = RoadWarriorApplication.GetApplicationContext()
    val csr = CSRs[csr_id] ?: return ""
    val ret_str = StringBuilder()

    val text_color = String.format("%X", ContextCompat.getColor(context, R.color.colorWebViewText)).substring(2)

    val h1_format = "<font color=\"#$text_color\"><b>%s</b></font>%s"

    ret_str.append("<html><body><small>")

    ret_str.append(String.format(h1_format, context.getString(R.string.cert_csr_subject), ""))
    ret_str.append("<table width=\"100%%\"><br>\r\n")

    ret_str.append(getDnInfo(csr.fullDNString, true))

    ret_str.append("</table><br>\r\n")

    ret_str.append(String.format(h1_format, context.getString(R.string.cert_pub_key), ""))
    ret_str.append("<table width=\"100%%\"><br>\r\n")
    ret_str.append(tableRow(context, R.string.cert_info_algorithm, csr.keyAlgorithm.name, true))

    // A missing RSA key length or ECC curve still gets its row, with an empty value.
    if (csr.keyAlgorithm == BasicCertificate.KeyAlgorithmType.RSA) ret_str.append(tableRow(context, R.string.cert_info_key_len, csr.rsaKeyLength ?: "", true))
    else ret_str.append(tableRow(context, R.string.cert_info_curve, csr.eccCurve ?: "", true))

    ret_str.append("</table>")

    ret_str.append("</small></body></html>")
    return ret_str.toString()
}

/**
 * Only builds the path of a "csrs" folder inside the app's internal files directory. It does not
 * check or create that folder.
 */
fun getCSRsPath(): String {
    val context = RoadWarriorApplication.GetApplicationContext()
    return "${context.filesDir.absolutePath}${File.separator}csrs"
}

// Function for PEM formatted export

fun exportCertificate(cert: X509Certificate?): String? {
    // Returns null for a null certificate. The END marker follows the encoded text directly, so
    // any line break before it comes from encodeToCFBase64String.
    cert?.run {
        return "-----BEGIN CERTIFICATE-----\n${this.encoded.encodeToCFBase64String()}-----END CERTIFICATE-----"
    }
    return null
}

/**
 * Certificates are written in list order, each followed by "\n". An empty list gives "" and a null
 * list gives null.
 */
fun exportCertificateChain(cert_chain: List<X509Certificate>?): String? {
    cert_chain?.run {
        val ret_str = StringBuilder()
        this.forEach {
            ret_str.append(exportCertificate(it)).append("\n")
        }
        return ret_str.toString()
    }
    return null
}

fun exportKey(key: Key?): String? {
    // Any key that is not a PublicKey is labelled PRIVATE. The header always ends in "\n", which
    // is the exact form importKey strips.
    val key_type = if (key is PublicKey) "PUBLIC" else "PRIVATE"
    key?.run {
        return "-----BEGIN ${key_type} KEY-----\n${this.encoded.encodeToCFBase64String()}-----END ${key_type} KEY-----"
    }
    return null
}

/**
 * Expects the framing written by exportKey: the BEGIN line with its "\n" and the END line for the
 * requested key type. Null or blank input returns null.
 */
fun importKey(key: String?, is_public: Boolean, is_rsa: Boolean): Key? {
    val key_type = if (is_public) "PUBLIC" else "PRIVATE"
    val algo_type = if (is_rsa) "RSA" else "EC"

    key?.run {
        if (this.isBlank()) return null
        val key_base64 = this.replace("-----BEGIN ${key_type} KEY-----\n", "").replace("-----END ${key_type} KEY-----", "")
        // Decoding errors from KeyFactory and failed casts are not caught here and reach the
        // caller. A failed cast occurs, for example, when an EC key is passed with is_rsa true.
        val key_factory = KeyFactory.getInstance(algo_type)

        // Public keys are read as X.509 SubjectPublicKeyInfo and private keys as PKCS#8. The casts
        // make sure the result matches the requested algorithm.
        return when (is_public) {
            true -> {
                val key_spec = X509EncodedKeySpec(key_base64.decodeCFBase64String())
                when (is_rsa) {
                    true -> key_factory.generatePublic(key_spec) as RSAPublicKey
                    false -> key_factory.generatePublic(key_spec) as ECPublicKey
                }

            }

            false -> {
                val key_spec = PKCS8EncodedKeySpec(key_base64.decodeCFBase64String())
                when (is_rsa) {
                    true -> key_factory.generatePrivate(key_spec) as RSAPrivateKey
                    false -> key_factory.generatePrivate(key_spec) as ECPrivateKey
                }
            }
        }

    }
    return null
}

// Function to get key info from a given certificate ID

fun getKeyInfo(cert_id: String): Pair<BasicCertificate.KeyAlgorithmType, String?> {
    // These defaults are returned whenever the key store or certificate is unavailable or any step
    // throws. In that case the result is RSA with a null length or curve.
    var key_algo_type = BasicCertificate.KeyAlgorithmType.RSA
    var key_lengthcurve: String? = null
    // A failure to open the key store leaves store null, which is still passed on to the lookup.
    val store: KeyStore? = try { getAndroidKeyStore() } catch (e: Exception) { null }

    try {
        val trusted_cert = getTrustedCertificateFromAndroidKeyStore(cert_id, store)
        trusted_cert?.run {
            when (this.publicKey.algorithm) {
                "EC" -> {
                    key_lengthcurve = getECCurveName(this.publicKey as ECPublicKey)
                    key_algo_type = BasicCertificate.KeyAlgorithmType.EC
                }
                else -> {
                    key_algo_type = BasicCertificate.KeyAlgorithmType.RSA
                    key_lengthcurve = getRSAPublicKeyLength(this.publicKey as RSAPublicKey)
                }
            }
        }
    }
    catch (e: Exception) {
        // Ignore Exceptions
    }

    return Pair(key_algo_type, key_lengthcurve)

}
