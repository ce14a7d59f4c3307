/*
 * Checks X.509 certificates before they are imported and describes how close a certificate is to
 * expiry. The expiry helpers share one whole-hour countdown and the 30-day threshold, so the
 * status and the message always agree. The check methods return nothing and signal rejection by
 * throwing CertificateImporter exceptions; the first failing test decides which one.
 * getReplacedCACertId compares a new CA against the stored CA with the same SKID.
 * checkIssuerChainForEECert verifies each signature link and then anchors the last certificate to
 * a stored CA.
 */
package com.selreto.buddy.pki

import com.selreto.buddy.R
import com.selreto.buddy.datasets.CACertificates
import com.selreto.buddy.datasets.EECertificates
import com.selreto.buddy.datasets.certificates.certificateDNsEqual
import com.selreto.buddy.datasets.certificates.getDnField
import com.selreto.buddy.pki.CertificateImporter.CACertificateConstraintsException
import com.selreto.buddy.pki.CertificateImporter.CACertificateExpiredException
import com.selreto.buddy.pki.CertificateImporter.CACertificateKeyUsagesException
import com.selreto.buddy.pki.CertificateImporter.CACertificateNotYetValidException
import com.selreto.buddy.pki.CertificateImporter.CACertificateOlderException
import com.selreto.buddy.pki.CertificateImporter.CACertificateSKIDCollision
import com.selreto.buddy.pki.CertificateImporter.CertificateDuplicateException
import com.selreto.buddy.pki.CertificateImporter.EECertificateExpiredException
import com.selreto.buddy.pki.CertificateImporter.EECertificateExtKeyUsagesException
import com.selreto.buddy.pki.CertificateImporter.EECertificateKeyUsagesException
import com.selreto.buddy.pki.CertificateImporter.EECertificateSubjectException
import com.selreto.buddy.utility.AKID
import com.selreto.buddy.utility.SKID
import com.selreto.buddy.utility.serialNumberString
import com.selreto.buddy.utility.shortDisplayDateFormat
import com.selreto.buddy.utility.thumbprint
import com.selreto.buddy.utility.isEECert
import com.selreto.roadwarrior.core.RoadWarriorApplication
import org.spongycastle.asn1.x509.KeyPurposeId
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.util.Date

class CertificateValidation {

    enum class ExpiryType {
        OK,
        Warn,
        Expired
    }

    companion object {
        /**
         * The same threshold is used by getExpiryStatus and getExpiryString, so the Warn status
         * and the day-count message always switch over together.
         */
        private const val cert_expiry_warning_days = 30  // Note: 1-29 will show number of days to expiry, 30+ will show date

        /**
         * Long division truncates toward zero, so a certificate that expired 59 minutes ago gives
         * -3540000 ms, then -3540 s, then -59 min, then 0 hours, and still counts as not expired
         * until a full hour has passed.
         */
        private fun getHoursToExpiry(expiry_date: Date): Int {
            val today = Date()
            val diff_millisecs = (expiry_date.time - today.time)
            val diff_secs = diff_millisecs / 1000
            val diff_mins = diff_secs / 60
            return (diff_mins / 60).toInt()
        }

        fun getExpiryStatus(expiry_date: Date): ExpiryType {
            var status = ExpiryType.OK
            val hoursToExpiry = getHoursToExpiry(expiry_date)
            if (hoursToExpiry < 0)
                status = ExpiryType.Expired
            else {
                // For example, 50 hours gives 2 days and Warn, while 720 hours gives 30 days and
                // stays OK.
                val days = hoursToExpiry / 24
                if (days < cert_expiry_warning_days)
                    status = ExpiryType.Warn
            }
            return status
        }

        fun getExpiryString(expiry_date: Date): String {
            val context = RoadWarriorApplication.GetApplicationContext()
            var message: String
            val hoursToExpiry: Int = getHoursToExpiry(expiry_date)
            if (hoursToExpiry < 0)
                message = context.getString(R.string.cert_expired)
            else if (hoursToExpiry < 24)
                message = context.getString(R.string.cert_warn_today)
            else {
                val days = hoursToExpiry / 24
                if (days < cert_expiry_warning_days)
                    // Between 24 and 47 hours the day count is 1 and no plural "s" is added; from
                    // 48 hours on the count is at least 2.
                    message =
                        String.format("%s %d day%s", context.getString(R.string.cert_warn), days, if (hoursToExpiry < 48) "" else "s")
                else {
                    val expiry_date_str = shortDisplayDateFormat.format(expiry_date)
                    message = String.format("%s %s", context.getString(R.string.cert_valid), expiry_date_str)
                }
            }
            return message
        }

        fun checkValidCACert(cert: X509Certificate) {
            if (cert.isEECert())
                throw CACertificateConstraintsException()
            // In Java's key-usage array, index 5 is keyCertSign and index 6 is cRLSign. A
            // certificate without the extension gives null, and the "!= true" test rejects it.
            if (cert.keyUsage?.let { it[5] && it[6] } != true)
                throw CACertificateKeyUsagesException()
            val today = Date()
            if (cert.notBefore > today)
                throw CACertificateNotYetValidException()
            if (cert.notAfter < today)
                throw CACertificateExpiredException()
        }

        /**
         * A CA counts as root when it has no AKID or when its AKID equals its SKID; no signature
         * is checked here.
         */
        fun isRootCACert(cert: X509Certificate): Boolean {
            if (cert.isEECert())
                return false
            val akid = cert.AKID
            val skid = cert.SKID
            return if (!akid.isNullOrBlank())
                akid == skid
            else true
        }

        fun checkValidEECert(cert: X509Certificate, mandatory_fields: List<String>) {
            val subject = cert.subjectDN.toString()
            for (field in mandatory_fields) {
                if (getDnField(subject, field).isEmpty())
                    throw EECertificateSubjectException()
            }
            // The null-safe call rejects a certificate that has no key-usage extension. This also
            // lets the two lines below index keyUsage directly.
            if (cert.keyUsage?.get(0) != true)
                throw EECertificateKeyUsagesException()  // DigitalSignature
            // xor passes only when exactly one of keyAgreement (4) and keyEncipherment (2) is set;
            // having both or neither is rejected.
            if (!(cert.keyUsage[4] xor cert.keyUsage[2]))
                throw EECertificateKeyUsagesException()  // One of KeyEncipherment and KeyAgreement
            // extendedKeyUsage is a list of OID strings; a missing extension gives null and is
            // rejected.
            if (cert.extendedKeyUsage?.contains(KeyPurposeId.id_kp_clientAuth.id) != true)
                throw EECertificateExtKeyUsagesException()  // TLS ClientAuth
            val today = Date()
            if (cert.notAfter < today)
                throw EECertificateExpiredException()
        }

        /**
         * A certificate is a duplicate if its SKID is already stored, or if a stored EE
         * certificate matches both its thumbprint and its serial number.
         */
        fun checkDuplicateEECert(cert: X509Certificate) {
            // Check for EE cert duplicates
            if (EECertificates.getSkids().contains(cert.SKID))
                throw CertificateDuplicateException()
            val thumbprint = cert.thumbprint
            val serial_number = cert.serialNumberString
            for (ee_cert in EECertificates) {
                if (ee_cert.thumbprint == thumbprint)
                    if (ee_cert.serialNumber == serial_number)
                        throw CertificateDuplicateException()
            }
        }

        /**
         * Returns null when no stored CA has this SKID. Otherwise it returns the alias of the
         * stored CA that the new one replaces, or throws if the new CA would not be a strictly
         * later copy of the same key and subject.
         */
        fun getReplacedCACertId(
            cert: X509Certificate
        ): String? {
            // If an existing CA cert exists with the same SKID, it must have the same subject and public key, otherwise an exception is thrown
            val existing_ca_cert = CACertificates.getFromSKID(cert.SKID)
            var replaced_cert_alias: String? = null
            if (existing_ca_cert != null) {
                // The stored CA must also be present in the Android key store; if the lookup
                // returns null, "!!" throws.
                val existing_keystore_cert = getTrustedCertificateFromAndroidKeyStore(
                        existing_ca_cert.id,
                        getAndroidKeyStore()
                )!!
                val existing_public_key = existing_keystore_cert.publicKey
                if (!certificateDNsEqual(cert.subjectDN.toString(), existing_ca_cert.subjectInfo) || cert.publicKey != existing_public_key)
                    throw CACertificateSKIDCollision()
                // If the existing CA cert shares the same SKID and has the same subject and public key but expires earlier than the new CA cert, it is replaced
                if (!(cert.notAfter > existing_ca_cert.expiryDate))
                    if (cert.notAfter == existing_ca_cert.expiryDate)
                        throw CertificateDuplicateException()
                    else
                        throw CACertificateOlderException()
                replaced_cert_alias = existing_ca_cert.id
            }
            return replaced_cert_alias
        }

        /**
         * Converts any exception from verify, such as a wrong key or a bad signature, into false,
         * so callers only branch on the result.
         */
        private fun verifyCert(
            cert: X509Certificate,
            public_key: PublicKey?
        ): Boolean {
            if (public_key == null)
                return false
            try {
                cert.verify(public_key)
            } catch (cause: Exception) {
                cause.printStackTrace()
                return false
            }
            return true
        }

        /**
         * Expects the chain leaf first, with each certificate signed by the next one. Returns the
         * alias of the stored CA that verifies the last certificate, or null. If the first entry
         * is not an EE certificate, it returns null; an empty list makes first() throw.
         */
        fun checkIssuerChainForEECert(cert_chain: List<X509Certificate>): String? {
            var issuer_chain_cert_alias: String? = null
            if (cert_chain.first().isEECert()) {
                val ee_cert = cert_chain.first()
                var prev_cert = ee_cert
                val iterator = cert_chain.iterator()
                while (iterator.hasNext()) {
                    var cert = iterator.next()
                    // Skip the EE cert itself and verify against the next one in the chain
                    if (ee_cert.SKID == cert.SKID) {
                        // A chain that holds only the EE leaves prev_cert as the EE, so the stored
                        // CA is looked up from the EE's own AKID.
                        if (!iterator.hasNext())
                            break
                        cert = iterator.next()
                    }
                    if (!verifyCert(prev_cert, cert.publicKey))
                        return null
                    prev_cert = cert
                }
                // The AKID lookup finds the stored issuer of the last certificate. The SKID
                // fallback handles a chain that ends with a stored CA itself, which then verifies
                // only if that certificate is self-signed.
                var cert = CACertificates.getFromSKID(prev_cert.AKID)
                if (cert == null)
                    cert = CACertificates.getFromSKID(prev_cert.SKID)
                if (cert != null) {
                    val keystore_cert = CACertificates.getX509Certificate(cert)
                    if (verifyCert(prev_cert, keystore_cert?.publicKey))
                        issuer_chain_cert_alias = cert.id
                }
            }
            return issuer_chain_cert_alias
        }
    }
}
