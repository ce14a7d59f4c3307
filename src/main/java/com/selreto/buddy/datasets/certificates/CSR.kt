/*
 * Models a certificate signing request: the key algorithm, with an RSA key length or an ECC curve,
 * a message digest, ordered subject name fields and an optional key pair. Equality and hashing
 * combine the inherited id with these settings and fields, but not the key pair. Display and sort
 * order both go through toString(cnOnly) and toUniqueDisplayString, which asks CSRs whether the CN
 * is shared. The nested field type prints as name=value, which is how fullDNString builds the DN
 * text.
 */
package com.selreto.buddy.datasets.certificates

import com.selreto.buddy.datasets.BuddyObject
import com.selreto.buddy.datasets.CSRs
import com.squareup.moshi.JsonClass
import io.ktor.util.toUpperCasePreservingASCIIRules
import java.security.KeyPair
import java.security.PublicKey
import kotlin.jvm.Transient

@JsonClass(generateAdapter = true)
data class CSR(
	var keyPair: KeyPair? = null,
	val keyAlgorithm: BasicCertificate.KeyAlgorithmType,
	val rsaKeyLength: String?,
	val eccCurve: String?,
	val messageDigest: BasicCertificate.MessageDigestType,
	val subjectNameFields: MutableList<SubjectNameFieldsType>
) :
	BuddyObject(BuddyObject.newUUID()), Comparable<CSR> {

	/**
	 * Defaults to false and is marked JVM-transient, so it is left out of the stored form.
	 */
	@Transient
	internal var saveAfterUpgrade = false

	companion object {
		/**
		 * String options that match the types of rsaKeyLength and eccCurve.
		 */
		val keyAlgorithmKeyLengths = listOf("2048", "3072", "4096")
		val keyAlgorithmCurves = listOf("secp256r1", "secp384r1", "secp521r1")
	}

	override fun toString(): String {
		return toString(false)
	}

	override fun compareTo(other: CSR): Int {
		// Compares display strings ignoring case, so order can change when another CSR's CN
		// changes uniqueness.
		return toUniqueDisplayString().compareTo(other.toUniqueDisplayString(), true)
	}

	override fun equals(other: Any?): Boolean {
		return if (other is CSR) {
			hashCode() == other.hashCode()
		} else {
			false
		}
	}

	/**
	 * With fields CN=web and O=Example, the full form is "web (CN=web, O=Example)". cnOnly gives
	 * "web", or "(O=Example)" when there is no CN field.
	 */
	fun toString(cnOnly: Boolean = false): String {
		val cn = subjectNameFields.find { it.name.equals("CN", true) }?.value
		val dn = fullDNString

		return if (cnOnly) {
			cn ?: "($dn)"
		} else {
			"$cn ($dn)"
		}
	}

	fun toUniqueDisplayString(): String {
		var result = toString(true)
		if (!CSRs.isCNUnique(result)) {
			// With an id starting "a1b2", a shared CN "web" becomes "web#A1B2". The id must have
			// at least four characters.
			result += "#" + id.substring(startIndex = 0, endIndex = 4).toUpperCasePreservingASCIIRules()
		}
		return result
	}

	/**
	 * The key pair is left out, so CSRs with the same id and settings hash alike whatever key they
	 * hold.
	 */
	override fun hashCode(): Int {
		var result = id.hashCode()
		result = 31 * result + messageDigest.hashCode()
		result = 31 * result + keyAlgorithm.hashCode()
		result = 31 * result + (rsaKeyLength?.hashCode() ?: 0)
		result = 31 * result + (eccCurve?.hashCode() ?: 0)
		result = 31 * result + subjectNameFields.hashCode()
		return result
	}

	fun isMatchingPublicKey(publicKey: PublicKey?): Boolean {
		// False when either side is null, otherwise compares against the public half of the stored
		// pair.
		return publicKey != null && publicKey == keyPair?.public
	}

	val fullDNString: String get() {
		// Fields with empty values are dropped, and each remaining field prints as name=value.
		return subjectNameFields.filter { it.value != "" }.joinToString(", ")
	}

	/**
	 * Appends the value of the first field whose name starts with "dnq", ignoring case. For
	 * example, CN "web" with dnq "7" gives "web_7.csr".
	 */
	val fileName: String get() = "${toString(true)}_" +
		subjectNameFields.find { it.name.startsWith("dnq", true) }?.value + ".csr"

	@JsonClass(generateAdapter = true)
	data class SubjectNameFieldsType(
		val name: String,
		val value: String
	) {
		override fun toString(): String {
			return "$name=${this.value}"
		}

		override fun equals(other: Any?): Boolean {
			if (this === other) return true
			if (other !is SubjectNameFieldsType) return false

			if (name != other.name) return false
			if (value != other.value) return false

			return true
		}

		override fun hashCode(): Int {
			return 31 * name.hashCode() + value.hashCode()
		}
	}
}
