/*
 * Converts EECertificate to and from JSON with Moshi. fromJson reads one JSON object, matches each
 * name against a fixed option table and hands each value to a per-type adapter taken from the
 * Moshi instance. It builds the certificate only after the object closes. toJson writes all
 * thirteen fields through the same delegate adapters. Only keyLengthCurve and ECCKey may be absent
 * or null; any other field that is missing or null makes reading fail with JsonDataException.
 * Unknown names are skipped, and a repeated name keeps the last value read.
 */
package com.selreto.buddy.datasets.certificates

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.security.PrivateKey
import java.util.Date

class EECertificateJsonAdapter(moshi: Moshi): JsonAdapter<EECertificate>() {
    /**
     * A name's position in this list is the index selectName returns, and the when branches in
     * fromJson match on those indices. For example, "SKID" is 6. Inserting a name in the middle
     * shifts every later branch onto the wrong field.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "subjectInfo",
        "issueDate",
        "expiryDate",
        "serialNumber",
        "thumbprint",
        "SKID",
        "AKID",
        "keyAlgorithm",
        "keyLengthCurve",
        "ECCKey",
        "certChain",
        "rootCAID")
    /**
     * One adapter is shared by id, subjectInfo, serialNumber, thumbprint, SKID, AKID and rootCAID.
     * A null result is rejected at each call site in fromJson, not by the adapter.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "id")
    /**
     * Shared by issueDate and expiryDate, so both dates use whatever Date adapter the given Moshi
     * instance supplies.
     */
    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(
        Date::class.java,
        emptySet(),
        "issueDate")
    private val keyAlgorithmTypeAdapter: JsonAdapter<BasicCertificate.KeyAlgorithmType>
        = moshi.adapter(
        BasicCertificate.KeyAlgorithmType::class.java,
        emptySet(),
        "keyAlgorithm")
    /**
     * Same String lookup as stringAdapter but typed nullable, so a JSON null for keyLengthCurve is
     * kept as null instead of raising an error.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "keyLengthCurve")
    /**
     * The PrivateKey adapter comes from the Moshi instance; ECCKey may be null.
     */
    private val nullablePrivateKeyAdapter: JsonAdapter<PrivateKey?> = moshi.adapter(
        PrivateKey::class.java,
        emptySet(),
        "ECCKey")
    /**
     * Generic type arguments are erased at runtime, so List<String> is rebuilt here as a
     * parameterized Type for the lookup.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(),
            "certChain")

    /**
     * The capacity of 35 matches the result exactly: "GeneratedJsonAdapter(" is 21 characters,
     * "EECertificate" is 13 and ")" is 1.
     */
    override fun toString(): String =
        buildString(35) {
            append("GeneratedJsonAdapter(")
            append("EECertificate")
            append(')')
        }

    /**
     * Every local starts as null. A required field that gets an explicit JSON null throws inside
     * the loop, so a null left after the loop means the name never appeared. For keyLengthCurve
     * and ECCKey, an absent name and an explicit null both end as null.
     */
    override fun fromJson(reader: JsonReader): EECertificate {
        var id: String? = null
        var subjectInfo: String? = null
        var issueDate: Date? = null
        var expiryDate: Date? = null
        var serialNumber: String? = null
        var thumbprint: String? = null
        var SKID: String? = null
        var AKID: String? = null
        var keyAlgorithm: BasicCertificate.KeyAlgorithmType? = null
        var keyLengthCurve: String? = null
        var ecDSAKey: PrivateKey? = null
        var certChain: List<String>? = null
        var rootCAID: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Returns the option index of the next name, or -1 when the name is not in options.
            when (reader.selectName(options)) {
                0 ->
                    id = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("id", "id", reader)
                1 ->
                    subjectInfo = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("subjectInfo", "subjectInfo", reader)
                2 ->
                    issueDate = dateAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("issueDate", "issueDate", reader)
                3 ->
                    expiryDate = dateAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("expiryDate", "expiryDate", reader)
                4 ->
                    serialNumber = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("serialNumber", "serialNumber", reader)
                5 ->
                    thumbprint = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("thumbprint", "thumbprint", reader)
                6 ->
                    SKID = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("SKID", "SKID", reader)
                7 ->
                    AKID = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("AKID", "AKID", reader)
                8 ->
                    keyAlgorithm = keyAlgorithmTypeAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("keyAlgorithm", "keyAlgorithm", reader)
                9 -> keyLengthCurve = nullableStringAdapter.fromJson(reader)
                10 -> ecDSAKey = nullablePrivateKeyAdapter.fromJson(reader)
                11 ->
                    certChain = listOfStringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("certChain", "certChain", reader)
                12 ->
                    rootCAID = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("rootCAID", "rootCAID", reader)
                -1 -> {
                    // Both the unknown name and its value must be consumed, so the reader is
                    // positioned on the next name.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace before the constructor checks run. Arguments are checked in
        // order, so {"id":"a"} alone fails on subjectInfo first.
        reader.endObject()
        return EECertificate(
            id =
                id ?: throw Util.missingProperty("id", "id", reader),
            subjectInfo =
                subjectInfo ?: throw Util.missingProperty("subjectInfo", "subjectInfo", reader),
            issueDate =
                issueDate ?: throw Util.missingProperty("issueDate", "issueDate", reader),
            expiryDate =
                expiryDate ?: throw Util.missingProperty("expiryDate", "expiryDate", reader),
            serialNumber =
                serialNumber ?: throw Util.missingProperty("serialNumber", "serialNumber", reader),
            thumbprint =
                thumbprint ?: throw Util.missingProperty("thumbprint", "thumbprint", reader),
            SKID =
                SKID ?: throw Util.missingProperty("SKID", "SKID", reader),
            AKID =
                AKID ?: throw Util.missingProperty("AKID", "AKID", reader),
            keyAlgorithm =
                keyAlgorithm ?: throw Util.missingProperty("keyAlgorithm", "keyAlgorithm", reader),
            keyLengthCurve = keyLengthCurve,
            ECCKey = ecDSAKey,
            certChain =
                certChain ?: throw Util.missingProperty("certChain", "certChain", reader),
            rootCAID =
                rootCAID ?: throw Util.missingProperty("rootCAID", "rootCAID", reader)
        )
    }

    /**
     * The parameter is nullable only because JsonAdapter declares it so; a null value is rejected
     * here.
     */
    override fun toJson(writer: JsonWriter, value_: EECertificate?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Fields are written in option-table order, though fromJson accepts them in any order.
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("subjectInfo")
        stringAdapter.toJson(writer, value_.subjectInfo)
        writer.name("issueDate")
        dateAdapter.toJson(writer, value_.issueDate)
        writer.name("expiryDate")
        dateAdapter.toJson(writer, value_.expiryDate)
        writer.name("serialNumber")
        stringAdapter.toJson(writer, value_.serialNumber)
        writer.name("thumbprint")
        stringAdapter.toJson(writer, value_.thumbprint)
        writer.name("SKID")
        stringAdapter.toJson(writer, value_.SKID)
        writer.name("AKID")
        stringAdapter.toJson(writer, value_.AKID)
        writer.name("keyAlgorithm")
        keyAlgorithmTypeAdapter.toJson(writer, value_.keyAlgorithm)
        writer.name("keyLengthCurve")
        // For a null keyLengthCurve or ECCKey, the writer's serializeNulls setting decides whether
        // a JSON null is written or the name is dropped along with it.
        nullableStringAdapter.toJson(writer, value_.keyLengthCurve)
        writer.name("ECCKey")
        nullablePrivateKeyAdapter.toJson(writer, value_.ECCKey)
        writer.name("certChain")
        listOfStringAdapter.toJson(writer, value_.certChain)
        writer.name("rootCAID")
        stringAdapter.toJson(writer, value_.rootCAID)
        writer.endObject()
    }
}
