/*
 * Converts a CSR to and from a JSON object with Moshi, including a KeyPair, two enum types and a
 * list of subject-name fields, each through an adapter looked up once from the given Moshi.
 * fromJson reads the six properties and records in a bit mask whether the keyPair key appeared. If
 * it appeared, the ordinary constructor runs. Otherwise the defaults constructor is found by
 * reflection, cached in constructorRef and called with the mask. toJson writes all six keys in a
 * fixed order.
 */
package com.selreto.buddy.datasets.certificates

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.security.KeyPair

/**
 * Moshi adapter that maps a CSR to and from a JSON object, field by field, with the key names
 * listed in options.
 */
class CSRJsonAdapter(moshi: Moshi): JsonAdapter<CSR>() {
    /**
     * Index order must match the when branches 0 to 5 in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "keyPair",
        "keyAlgorithm",
        "rsaKeyLength",
        "eccCurve",
        "messageDigest",
        "subjectNameFields")
    /**
     * The given Moshi must supply an adapter for KeyPair when this adapter is built, since every
     * lookup happens in the constructor.
     */
    private val nullableKeyPairAdapter: JsonAdapter<KeyPair?> = moshi.adapter(
        KeyPair::class.java,
        emptySet(),
        "keyPair")
    private val keyAlgorithmTypeAdapter: JsonAdapter<BasicCertificate.KeyAlgorithmType>
        = moshi.adapter(
        BasicCertificate.KeyAlgorithmType::class.java,
        emptySet(),
        "keyAlgorithm")
    /**
     * Used for both rsaKeyLength and eccCurve, which keep null values.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "rsaKeyLength")
    private val messageDigestTypeAdapter: JsonAdapter<BasicCertificate.MessageDigestType>
        = moshi.adapter(
        BasicCertificate.MessageDigestType::class.java,
        emptySet(),
        "messageDigest")
    /**
     * Built from the parameterized type MutableList<CSR.SubjectNameFieldsType>, so each list
     * element is decoded as that type.
     */
    private val mutableListOfSubjectNameFieldsTypeAdapter: JsonAdapter<MutableList<CSR.SubjectNameFieldsType>> =
        moshi.adapter(
            Types.newParameterizedType(MutableList::class.java, CSR.SubjectNameFieldsType::class.java),
            emptySet(),
            "subjectNameFields")

    /**
     * Caches the reflective defaults constructor; two threads missing at once each look it up and
     * store an equivalent Constructor.
     */
    @Volatile
    private var constructorRef: Constructor<CSR>? = null

    /**
     * Capacity 25 is the exact length of GeneratedJsonAdapter(CSR): 21 + 3 + 1 characters.
     */
    override fun toString(): String =
        buildString(25) {
            append("GeneratedJsonAdapter(")
            append("CSR")
            append(')')
        }

    override fun fromJson(reader: JsonReader): CSR {
        var keyPair: KeyPair? = null
        var keyAlgorithm: BasicCertificate.KeyAlgorithmType? = null
        var rsaKeyLength: String? = null
        var eccCurve: String? = null
        var messageDigest: BasicCertificate.MessageDigestType? = null
        var subjectNameFields: MutableList<CSR.SubjectNameFieldsType>? = null
        // All bits start set; keyPair is the only property whose presence is tracked here.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    keyPair = nullableKeyPairAdapter.fromJson(reader)
                    // Clears bit 0 whenever the key is read, even with a JSON null, e.g. -1 and
                    // 0xfffffffe gives 0xfffffffe.
                    mask = mask and 0xfffffffe.toInt()
                }
                1 ->
                    keyAlgorithm = keyAlgorithmTypeAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("keyAlgorithm", "keyAlgorithm", reader)
                // rsaKeyLength and eccCurve keep a JSON null and stay null when absent.
                2 -> rsaKeyLength = nullableStringAdapter.fromJson(reader)
                3 -> eccCurve = nullableStringAdapter.fromJson(reader)
                4 ->
                    messageDigest = messageDigestTypeAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("messageDigest", "messageDigest", reader)
                5 ->
                    subjectNameFields = mutableListOfSubjectNameFieldsTypeAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("subjectNameFields", "subjectNameFields", reader)
                -1 -> {
                    // An unknown key: selectName did not consume it, so its name and then its
                    // value are skipped.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Equal to 0xfffffffe only when keyPair was read, so the plain constructor receives
        // keyPair as read, null included.
        if (mask == 0xfffffffe.toInt()) {
            return CSR(
                keyPair = keyPair,
                keyAlgorithm =
                    keyAlgorithm ?: throw Util.missingProperty("keyAlgorithm", "keyAlgorithm", reader),
                rsaKeyLength = rsaKeyLength,
                eccCurve = eccCurve,
                messageDigest =
                    messageDigest ?: throw Util.missingProperty("messageDigest", "messageDigest", reader),
                subjectNameFields =
                    subjectNameFields ?: throw Util.missingProperty("subjectNameFields", "subjectNameFields", reader)
            )
        } else {
            // Missing defaulted properties go through the synthetic defaults constructor
            var localConstructor: Constructor<CSR>? = this.constructorRef
            // The first miss looks up the constructor taking the six property types, then the Int
            // mask and the marker type for its last parameter.
            if (localConstructor == null) {
                localConstructor =
                    CSR::class.java.getDeclaredConstructor(KeyPair::class.java,
                    BasicCertificate.KeyAlgorithmType::class.java, String::class.java, String::class.java,
                    BasicCertificate.MessageDigestType::class.java, MutableList::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            // Required properties still fail with missingProperty before the call; with bit 0
            // still set, the constructor ignores the null keyPair passed and uses the default, and
            // the final null fills the marker parameter.
            return localConstructor.newInstance(keyPair,
                keyAlgorithm ?: throw Util.missingProperty("keyAlgorithm", "keyAlgorithm", reader),
                rsaKeyLength, eccCurve,
                messageDigest ?: throw Util.missingProperty("messageDigest", "messageDigest", reader),
                subjectNameFields ?: throw Util.missingProperty("subjectNameFields", "subjectNameFields", reader),
                mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: CSR?) {
        // Null is rejected instead of written; a nullable value needs the nullSafe() wrapper.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys go out in this fixed order whatever order they were read in; keyPair is written
        // through its nullable adapter, even when it is null.
        writer.beginObject()
        writer.name("keyPair")
        nullableKeyPairAdapter.toJson(writer, value_.keyPair)
        writer.name("keyAlgorithm")
        keyAlgorithmTypeAdapter.toJson(writer, value_.keyAlgorithm)
        writer.name("rsaKeyLength")
        nullableStringAdapter.toJson(writer, value_.rsaKeyLength)
        writer.name("eccCurve")
        nullableStringAdapter.toJson(writer, value_.eccCurve)
        writer.name("messageDigest")
        messageDigestTypeAdapter.toJson(writer, value_.messageDigest)
        writer.name("subjectNameFields")
        mutableListOfSubjectNameFieldsTypeAdapter.toJson(writer, value_.subjectNameFields)
        writer.endObject()
    }
}
