/*
 * Keeps the bytes of one imported file in a shared buffer, parses them as a PEM certificate list
 * or as a PKCS#12 store, and stores the chosen certificate in the Android keystore (or
 * SecureSdDataStore) and in the app's certificate lists. addTemp must fill the buffer before
 * checkImportPassword, importPEMTemp or importP12Temp can return anything. importCertChain then
 * takes the parsed chain. If the chain's first certificate is an end-entity certificate, it
 * validates that certificate, finds its issuer and stores it with its key. Otherwise it picks a
 * root CA from the chain and stores only that. A successful import clears the buffer.
 */
package com.selreto.buddy.pki

import android.net.Uri

import com.selreto.buddy.datasets.BuddyObject
import com.selreto.buddy.datasets.CACertificates
import com.selreto.buddy.datasets.EECertificates
import com.selreto.buddy.datasets.SecureSdDataStore
import com.selreto.buddy.datasets.certificates.BasicCertificate
import com.selreto.buddy.datasets.certificates.BasicCertificate.KeyAlgorithmType
import com.selreto.buddy.utility.AKID
import com.selreto.buddy.utility.SKID
import com.selreto.buddy.utility.serialNumberString
import com.selreto.buddy.utility.thumbprint
import com.selreto.buddy.utility.isCACert
import com.selreto.buddy.utility.isEECert
import com.selreto.roadwarrior.core.RoadWarriorApplication

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPublicKey

object CertificateImporter {

    class CACertificateConstraintsException : Exception() {
    }

    class CACertificateKeyUsagesException : Exception() {
    }

    class CACertificateNotYetValidException : Exception() {
    }

    class CACertificateExpiredException : Exception() {
    }

    class CACertificateNoRootException : Exception() {
    }

    class CACertificateSKIDCollision : Exception() {
    }

    class CACertificateOlderException : Exception(){
    }

    class EECertificateSubjectException : Exception() {
    }

    class EECertificateKeyUsagesException : Exception() {
    }

    class EECertificateExtKeyUsagesException : Exception () {
    }

    class EECertificateExpiredException : Exception() {
    }

    class EECertificateUnknownIssuerException : Exception() {
    }

    class EECertificateNoKeyException : Exception() {
    }

    class EECertificateNoAKIDException : Exception() {

    }

    class CertificateNoSKIDException : Exception() {
    }

    class CertificateDuplicateException : Exception() {
    }

    /**
     * Holds one file at a time. addTemp overwrites it, removeTemp clears it, and importCertChain
     * clears it only after a successful import. After a failed import it stays set, so the caller
     * can try again.
     */
    private var ImportCertificateContent : ByteArray? = null

    fun checkImportPassword(password : String) : Boolean {
        try {
            // Only whether the store opens matters. A wrong password, malformed content or an
            // empty buffer all throw inside the try, because of the null assertion. Each of these
            // yields false.
            getAPKCS12KeyStore(password, ImportCertificateContent!!)
        }
        catch(e : Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    fun addTemp(uri_in : Uri?) {
        if(uri_in == null) return

        // If openInputStream returns null, the previous buffer is left unchanged.
        val importInputStream = RoadWarriorApplication.GetApplicationContext().contentResolver.openInputStream(uri_in)

        if (importInputStream != null) importInputStream.use {
            val baos = ByteArrayOutputStream()
            val buf = ByteArray(1024)
            var n: Int
            // Copies the stream in 1024-byte chunks until read returns -1. For example, a
            // 2500-byte file is read as 1024, 1024 and 452 bytes.
            while (true) {
                n = importInputStream.read(buf, 0, buf.size)
                if (n <= -1) break
                baos.write(buf, 0, n)
            }
            ImportCertificateContent = baos.toByteArray()
        }
    }

    fun removeTemp() {
        ImportCertificateContent = null
    }

    /**
     * Returns an empty list when nothing is buffered. If a certificate is not X.509, the cast
     * throws, and the certificates already converted are still returned.
     */
    fun importPEMTemp() : List<X509Certificate> {
        val ret = mutableListOf<X509Certificate>()
        try {
            val certs: MutableList<Certificate> = mutableListOf()
            val fact = CertificateFactory.getInstance("X.509")
            val content = ImportCertificateContent
            if (content != null) {
                val bais = ByteArrayInputStream(content)
                // The range 0..10 is inclusive, so at most 11 certificates are read. The first
                // parse failure, normally the end of the stream, stops the loop and keeps those
                // read so far.
                for (i in 0..10) {
                    try {
                        val c = fact.generateCertificate(bais)
                        certs.add(c)
                    }
                    catch (e: Exception) {
                        break
                    }
                }
            }

            for(cert in certs) {
                ret +=  cert as X509Certificate
            }

        } catch (ce: Exception) {
            ce.printStackTrace()
        }

        return ret
    }

    /**
     * Returns a null key with an empty list when nothing is buffered, the password is wrong or any
     * chain entry is not X.509.
     */
    fun importP12Temp(password : String) : Pair<PrivateKey?,List<X509Certificate>> {
        val ret = mutableListOf<X509Certificate>()
        var key : PrivateKey? = null

        if(ImportCertificateContent != null) {
            try {
                val keyStore = getAPKCS12KeyStore(password, ImportCertificateContent!!)
                // Only the first alias in the store is used; any further entries are ignored.
                val alias = keyStore.aliases().nextElement()!!

                val chain = keyStore.getCertificateChain(alias).toList()

                for (c in chain) {
                    if (c.type != "X.509") {
                        return Pair (null, mutableListOf<X509Certificate>())
                    }
                }

                ret += chain.map { it as X509Certificate }

                // The chain is already in the result, so if reading the key throws, the
                // certificates are returned with a null key.
                key = keyStore.getKey(
                    alias,
                    password.toCharArray()
                ) as PrivateKey?
            }
            catch(e : Exception) {
                e.printStackTrace()
            }
        }

        return Pair(key, ret)
    }

    /**
     * Returns the id of the stored certificate. An empty chain, a failed check, a missing issuer
     * or key, or a failed store step all throw instead of returning.
     */
    fun importCertChain(cert_chain: List<X509Certificate>, cert_key: PrivateKey?, replace_cert_id : String?, csr_id : String?, skip_validation: Boolean = false): String {

        if(cert_chain.isEmpty()) throw Exception()

        var importedCertId : String? = null

        // Validate any CA certs in the chain except the last one
        if (!skip_validation) {
            // The last element is excluded. For a 3-certificate chain, only indices 0 and 1 are
            // checked, and only if they are CA certificates.
            val caList = cert_chain.subList(0,cert_chain.size-1)
            for (caCert in caList) {
                if (caCert.isCACert()) {
                    CertificateValidation.checkValidCACert(caCert)
                }
            }
        }

        // try to add EE if EE cert/key exists
        var eeCert : X509Certificate? = null

        try {
            // If isEECert throws, the first certificate is treated as not end-entity, and the root
            // CA path is taken.
            if(cert_chain.first().isEECert())
                eeCert = cert_chain.first()
        }
        catch(ex : Exception) {}

        if(eeCert != null) {

            //validate EE cert
            if (!skip_validation) {
                val csrtemplate = CSRTemplates.defaultTemplate
                CertificateValidation.checkValidEECert(eeCert, CSRTemplates.getMandatoryFields(csrtemplate))
            }
            // The id returned here is stored as the end-entity certificate's root id, and null
            // means no known issuer.
            val id = CertificateValidation.checkIssuerChainForEECert(cert_chain)

            if (id == null) throw EECertificateUnknownIssuerException()

            if (cert_key == null) throw EECertificateNoKeyException()

            //check that is not a duplicate thumbprint
            CertificateValidation.checkDuplicateEECert(eeCert)

            // The end-entity import returns null when the thumbprint is already stored or the
            // store step fails. Both cases are reported below as an unknown issuer.
            importEECert(cert_chain, cert_key, id, replace_cert_id, csr_id)?.let {
                importedCertId = it
            }

            if (importedCertId == null) {
                throw EECertificateUnknownIssuerException()
            }

        } else {
            // No EE cert in the chain, so try to add the root

            val lastCert = cert_chain.findLast { CertificateValidation.isRootCACert(it) } ?: (if (skip_validation) cert_chain.last() else null)

            // With skip_validation, the last element is used when no root is found, so this throw
            // is reached only during validation.
            if (lastCert == null) throw CACertificateNoRootException()

            // This check runs even when skip_validation is set.
            CertificateValidation.checkValidCACert(lastCert)

            // A non-null id here becomes the new record's id in certificateBuilder, so the new
            // certificate keeps the id of the one it replaces.
            val caReplaceId = CertificateValidation.getReplacedCACertId(lastCert)

            importCACert(lastCert, caReplaceId)?.let {
                importedCertId = it
            }
        }

        if (importedCertId != null) {
            removeTemp()
            return importedCertId!!
        }

        // Reached only from the CA path, when storing the root returned null.
        throw CACertificateNoRootException()
    }


    /**
     * certs[0] is the end-entity certificate. The whole chain is stored with the key, and the
     * subject names of the whole chain are recorded.
     */
    private fun importEECert(certs: List<X509Certificate>, key: PrivateKey, rootCertId : String, replaceCertId: String?, csrId : String?): String? {
        val basicEECertificate: BasicCertificate
        try {
            // csrId, when given, becomes the certificate's id. Otherwise a new UUID is used. A
            // duplicate thumbprint lands here and returns null.
            basicEECertificate = certificateBuilder(certs[0], EECertificates.iterator(), csrId)
        }
        catch(e : Exception) {
            return null
        }

        try {
            val isEC = (basicEECertificate.keyAlgorithm == KeyAlgorithmType.EC)

            val useSecureKS = SecureSdDataStore.useSecureSdDataStore()
            if(useSecureKS) {
                // The second argument is the inverse of isEC, so it is true for RSA keys.
                SecureSdDataStore.add(basicEECertificate.id, !isEC, key,certs )
            }
            else getAndroidKeyStore().setKeyEntry(
                basicEECertificate.id,
                key,
                null,
                certs.toTypedArray<Certificate>()
            )

            // The private key goes into EECertificates only for an EC key while the secure store
            // is off. In every other case null is passed.
            EECertificates.add(basicEECertificate, if(isEC && !useSecureKS) key else null, certs.map { it.subjectDN.toString() }, rootCertId, replaceCertId)

        }
        catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        return basicEECertificate.id
    }

    private fun importCACert(certificate: X509Certificate, replaceId: String?): String? {
        val basicCACertificate : BasicCertificate
        try {
            basicCACertificate = certificateBuilder(certificate, CACertificates.iterator(), replaceId)
        }
        catch(e : Exception) {
            return null
        }

        try {
            // The keystore alias and the CA record share the same id.
            getAndroidKeyStore().setCertificateEntry(basicCACertificate.id, certificate)
            CACertificates.add(basicCACertificate)
        }
        catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        return basicCACertificate.id
    }

    /**
     * Throws CertificateDuplicateException if the thumbprint matches any record yielded by
     * storeIterator. When id is null, the record gets a fresh UUID.
     */
    private fun certificateBuilder(localCert : X509Certificate, storeIterator : Iterator<BasicCertificate>, id : String?) : BasicCertificate {
        val thumbprint = localCert.thumbprint

        val certId = id ?: BuddyObject.newUUID()

        // Any algorithm name other than "EC" is recorded as RSA below. A non-RSA key then fails
        // the cast and leaves keyParam null.
        val isEC = (localCert.publicKey.algorithm == "EC")

        var keyParam : String? =null
        try {

            keyParam = if (isEC) getECCurveName(localCert.publicKey as ECPublicKey)
            else getRSAPublicKeyLength(localCert.publicKey as RSAPublicKey)
        }
        catch (ex: java.lang.Exception) {}

        val skid = localCert.SKID

        var akid = localCert.AKID

        // A root CA without an AKID uses its own SKID
        if (akid == "") {
            if (CertificateValidation.isRootCACert(localCert))
               akid = skid
        }

        //must not be duplicate thumbprint
        for(c in storeIterator) {
            if(thumbprint == c.thumbprint) {
                throw CertificateDuplicateException()
            }
        }

        return BasicCertificate(certId, localCert.subjectDN.toString(), localCert.notBefore, localCert.notAfter,
            localCert.serialNumberString, thumbprint, skid,akid,if(isEC) KeyAlgorithmType.EC else KeyAlgorithmType.RSA , keyParam)
    }




}
