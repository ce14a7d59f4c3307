/*
 * Converts a BasicCertificate to and from a JSON object with Moshi. The constructor looks up one
 * adapter per property type once from the given Moshi instance. fromJson walks the object's keys,
 * matches each against options by position, and builds the certificate only after the object is
 * closed. Every property except keyLengthCurve must be present and non-null, and toJson writes all
 * ten keys in one fixed order.
 */
package com.selreto.buddy.datasets.certificates

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Date

/**
 * Moshi adapter that maps a BasicCertificate to and from a JSON object, field by field, with the key
 * names listed in options.
 */
class BasicCertificateJsonAdapter(moshi: Moshi): JsonAdapter<BasicCertificate>() {
    /**
     * selectName returns a key's index in this list, so this order must match branches 0 to 9 in
     * fromJson.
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
        "keyLengthCurve")
    /**
     * Shared by id, subjectInfo, serialNumber, thumbprint, SKID and AKID; fromJson still checks
     * each result for null and throws on it.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "id")
    /**
     * Used for both issueDate and expiryDate.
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
     * The same String lookup as stringAdapter, but only keyLengthCurve uses it and its null result
     * is kept.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "keyLengthCurve")

    /**
     * Capacity 38 is the exact length of GeneratedJsonAdapter(BasicCertificate): 21 + 16 + 1
     * characters.
     */
    override fun toString(): String =
        buildString(38) {
            append("GeneratedJsonAdapter(")
            append("BasicCertificate")
            append(')')
        }

    override fun fromJson(reader: JsonReader): BasicCertificate {
        // Each local stays null until its key is read, so null after the loop means the key never
        // appeared.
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
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A key given a JSON null fails at once through unexpectedNull; if a key repeats,
                // the later value wins.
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
                // keyLengthCurve accepts a JSON null and stays null when the key is absent.
                9 -> keyLengthCurve = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // -1 means the key is not in options; selectName has not consumed it, so the
                    // name and then its value are skipped.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Keys that never appeared fail here through missingProperty, e.g. an object without
        // serialNumber; the reader is passed for the error's location.
        return BasicCertificate(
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
            keyLengthCurve = keyLengthCurve
        )
    }

    override fun toJson(writer: JsonWriter, value_: BasicCertificate?) {
        // Null is rejected instead of written; a nullable value needs the nullSafe() wrapper.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys go out in this fixed order whatever order they were read in, and keyLengthCurve is
        // written through the nullable adapter.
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
        nullableStringAdapter.toJson(writer, value_.keyLengthCurve)
        writer.endObject()
    }
}
