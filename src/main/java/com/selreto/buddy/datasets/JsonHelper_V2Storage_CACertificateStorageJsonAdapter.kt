/*
 * Converts CACertificateStorage records to and from JSON objects through Moshi, with eight keys
 * that are each either a string or a date. One String adapter serves the six string keys, and one
 * Date adapter serves the two date keys. fromJson gathers keys in any order into nullable locals
 * and constructs the record only after the object closes. It fails at once on an explicit null and
 * at the end on an absent key. toJson emits every key in a fixed order.
 */
package com.selreto.buddy.datasets

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Date

class JsonHelper_V2Storage_CACertificateStorageJsonAdapter(moshi: Moshi) : JsonAdapter<JsonHelper.V2Storage.CACertificateStorage>() {
    /**
     * selectName returns the index of a name in this list, and the when branches below are keyed
     * to those indices, so the list and the branches must keep the same order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "subjectInfo", "issueDate", "expiryDate",
            "serialNumber", "thumbprint", "SKID", "AKID")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    /**
     * This adapter is shared by issueDate and expiryDate; the date format depends on the Date
     * adapter that the Moshi instance provides.
     */
    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(), "issueDate")

    /**
     * 63 is the exact length of the result: 21 characters of prefix, 41 of type name and 1 closing
     * parenthesis.
     */
    override fun toString(): String = buildString(63) {
            append("GeneratedJsonAdapter(").append("JsonHelper.V2Storage.CACertificateStorage").append(')')
        }

    override fun fromJson(reader: JsonReader): JsonHelper.V2Storage.CACertificateStorage {
        // A null local means its key has not been seen yet; a later duplicate of a key replaces
        // the earlier value.
        var id: String? = null
        var subjectInfo: String? = null
        var issueDate: Date? = null
        var expiryDate: Date? = null
        var serialNumber: String? = null
        var thumbprint: String? = null
        var SKID: String? = null
        var AKID: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both the name and the value lets unknown keys pass without error.
                    // For example, a "notes" entry gets -1 and is discarded.
                    reader.skipValue()
                }
                0 -> {
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                }
                1 -> {
                    subjectInfo = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subjectInfo",
                            "subjectInfo", reader)
                }
                2 -> {
                    issueDate = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("issueDate", "issueDate",
                            reader)
                }
                3 -> {
                    // A null expiryDate in the JSON fails immediately here, rather than later as a
                    // missing property.
                    expiryDate = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("expiryDate", "expiryDate",
                            reader)
                }
                4 -> {
                    serialNumber = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("serialNumber",
                            "serialNumber", reader)
                }
                5 -> {
                    thumbprint = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("thumbprint", "thumbprint",
                            reader)
                }
                6 -> {
                    // Names are matched exactly, so a key written as "skid" falls into the unknown
                    // branch, and SKID is then reported as missing.
                    SKID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("SKID", "SKID", reader)
                }
                7 -> {
                    AKID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("AKID", "AKID", reader)
                }
            }
        }
        reader.endObject()
        // Absent keys are detected only here, after the whole object has been consumed, and each
        // one throws missingProperty.
        return JsonHelper.V2Storage.CACertificateStorage(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                subjectInfo = subjectInfo ?: throw Util.missingProperty("subjectInfo", "subjectInfo", reader),
                issueDate = issueDate ?: throw Util.missingProperty("issueDate", "issueDate", reader),
                expiryDate = expiryDate ?: throw Util.missingProperty("expiryDate", "expiryDate", reader),
                serialNumber = serialNumber ?: throw Util.missingProperty("serialNumber", "serialNumber", reader),
                thumbprint = thumbprint ?: throw Util.missingProperty("thumbprint", "thumbprint", reader),
                SKID = SKID ?: throw Util.missingProperty("SKID", "SKID", reader),
                AKID = AKID ?: throw Util.missingProperty("AKID", "AKID", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: JsonHelper.V2Storage.CACertificateStorage?) {
        // A null value cannot be written directly; wrap the adapter with nullSafe when the value
        // may be null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All eight keys are written every time, in the order of the options list, so fromJson
        // accepts the output.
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
        writer.endObject()
    }
}
