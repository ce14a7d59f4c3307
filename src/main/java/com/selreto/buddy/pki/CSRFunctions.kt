/*
 * Generates a key pair for a CSR record and builds a signed PKCS#10 certification request from it.
 * generateCSRKeyPair stores the pair through CSRs.setKeyPair under the CSR id. generateP10CSR
 * needs a CSR whose keyPair is set and returns null otherwise. It rewrites the subject DN into
 * X500Name attribute forms, requests a fixed set of extensions, and signs with SHA-256 using RSA
 * or ECDSA to match the key algorithm.
 */
package com.selreto.buddy.pki

import com.selreto.buddy.datasets.CSRs
import com.selreto.buddy.datasets.certificates.BasicCertificate
import com.selreto.buddy.datasets.certificates.CSR
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.spongycastle.asn1.x500.X500Name
import org.spongycastle.asn1.x509.AlgorithmIdentifier
import org.spongycastle.asn1.x509.BasicConstraints
import org.spongycastle.asn1.x509.ExtendedKeyUsage
import org.spongycastle.asn1.x509.Extension
import org.spongycastle.asn1.x509.ExtensionsGenerator
import org.spongycastle.asn1.x509.KeyPurposeId
import org.spongycastle.asn1.x509.KeyUsage
import org.spongycastle.crypto.util.PrivateKeyFactory
import org.spongycastle.operator.DefaultDigestAlgorithmIdentifierFinder
import org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder
import org.spongycastle.operator.OperatorCreationException
import org.spongycastle.operator.bc.BcECContentSignerBuilder
import org.spongycastle.operator.bc.BcRSAContentSignerBuilder
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder

suspend fun generateCSRKeyPair(csr: CSR) {

    val keyPairGenerator: KeyPairGenerator
    // Any algorithm name other than "RSA" takes the EC branch. The matching field, rsaKeyLength or
    // eccCurve, must be non-null or the !! throws NullPointerException.
    if (csr.keyAlgorithm.name == "RSA") {
        keyPairGenerator = KeyPairGenerator.getInstance("RSA")
        keyPairGenerator.initialize(csr.rsaKeyLength!!.toInt())
    } else {
        keyPairGenerator = KeyPairGenerator.getInstance("EC")
        val ecGenParameterSpec = ECGenParameterSpec(csr.eccCurve!!)
        keyPairGenerator.initialize(ecGenParameterSpec)
    }

    // Key generation runs on Dispatchers.Default because it is CPU-heavy, and the pair is stored
    // only after it completes.
    CSRs.setKeyPair(
        csr.id,
        withContext(Dispatchers.Default) { keyPairGenerator.generateKeyPair() })
}

/**
 * Renames DN attribute keys (case-insensitive) to the forms the X500Name parser accepts:
 * title -> t
 * dnQualifier -> dn
 * SN -> surname
 * GN -> givenName
 * generationQualifier -> generation
 * serialNumber -> sn
 */
private fun translateDNForJca(dn: String): String {
    var newString = dn
    // mapOf keeps insertion order, so SN is rewritten before serialNumber. Matching is
    // case-insensitive on the key plus "=". For example, "SN=Doe,serialNumber=42" becomes
    // "surname=Doe,sn=42", and the produced "sn=" is not rewritten again.
    mapOf(
        "title" to "t",
        "dnQualifier" to "dn",
        "SN" to "surname", "GN" to "givenName",
        "generationQualifier" to "generation",
        "serialNumber" to "sn"
    ).forEach { (t, u) -> newString = newString.replace("$t=", "$u=", true) }
    return newString
}

@Throws(IOException::class, OperatorCreationException::class)
fun generateP10CSR(csr: CSR?): org.spongycastle.pkcs.PKCS10CertificationRequest? {
    val keyPair = csr?.keyPair
    if (csr != null && keyPair != null) {

        // Converts the JCA private key encoding into a lightweight-API key parameter for the Bc
        // signer builders below.
        val privateKey = PrivateKeyFactory.createKey(keyPair.private.encoded)
        val fullDNString = translateDNForJca(csr.fullDNString)
        // Build PKCS10CertificationRequest
        val sigAlgId: AlgorithmIdentifier
        val digAlgId =
            DefaultDigestAlgorithmIdentifierFinder().find("SHA256")
        val csBuilder =
            JcaPKCS10CertificationRequestBuilder(
                X500Name(fullDNString),
                keyPair.public
            )

        val extBuilder = ExtensionsGenerator()
        // All three extensions are non-critical. They mark the certificate as not a CA, allow
        // digitalSignature and keyAgreement, and limit extended use to client authentication.
        extBuilder.addExtension(Extension.basicConstraints, false, BasicConstraints(false))
        extBuilder.addExtension(
            Extension.keyUsage, false, KeyUsage(
                KeyUsage.digitalSignature or KeyUsage.keyAgreement
            )
        )
        extBuilder.addExtension(
            Extension.extendedKeyUsage, false,
            ExtendedKeyUsage(
                arrayOf(
                    KeyPurposeId.id_kp_clientAuth
                )
            )
        )
        val extensions = extBuilder.generate()

        // A CSR carries requested extensions inside the pkcs-9 extensionRequest attribute.
        csBuilder.addAttribute(
            PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
            extensions
        )

        // Only RSA keys get an RSA signature; every other algorithm signs with ECDSA.
        sigAlgId =
            if (csr.keyAlgorithm == BasicCertificate.KeyAlgorithmType.RSA)
                DefaultSignatureAlgorithmIdentifierFinder().find("SHA256WITHRSA")
            else
                DefaultSignatureAlgorithmIdentifierFinder().find("SHA256WITHECDSA")

        return csBuilder.build(
            if (csr.keyAlgorithm == BasicCertificate.KeyAlgorithmType.RSA)
                BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(
                    privateKey
                )
            else
                BcECContentSignerBuilder(sigAlgId, digAlgId).build(
                    privateKey
                )
        )
    }
    // Reached when csr or its key pair is null.
    return null

}
