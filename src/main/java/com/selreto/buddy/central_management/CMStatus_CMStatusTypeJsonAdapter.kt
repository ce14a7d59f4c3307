/*
 * Converts JSON objects to and from CMStatus.CMStatusType using Moshi's streaming API. The
 * constructor gets one delegate adapter per property type from the supplied Moshi instance.
 * fromJson matches each key against a fixed Options table, passes the value to the matching
 * delegate, and builds the result only after the whole object has been read. toJson writes the
 * four keys in a fixed order through the same delegates. All four properties are required and
 * non-null in both directions.
 */
package com.selreto.buddy.central_management

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class CMStatus_CMStatusTypeJsonAdapter(moshi: Moshi) : JsonAdapter<CMStatus.CMStatusType>() {
    /**
     * The position of each name here is the index selectName returns, so any reordering must be
     * matched in the when branches of fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("Certificate", "Buddy", "Device",
            "Algorithms")

    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
            "Certificate")


    private val cMStatusBuddyAdapter: JsonAdapter<CMStatus.CMStatusBuddy?> =
            moshi.adapter(CMStatus.CMStatusBuddy::class.java, emptySet(),
            "Buddy")


    private val cMStatusDeviceAdapter: JsonAdapter<CMStatus.CMStatusDevice?> =
            moshi.adapter(CMStatus.CMStatusDevice::class.java, emptySet(),
            "Device")


    /**
     * Built from a parameterized List type, so each element goes through whatever adapter Moshi
     * supplies for CMStatus.CMStatusAlgorithm.
     */
    private val mutableListOfCMStatusAlgorithmAdapter: JsonAdapter<MutableList<CMStatus.CMStatusAlgorithm>?>
            =
            moshi.adapter(Types.newParameterizedType(MutableList::class.java,
            CMStatus.CMStatusAlgorithm::class.java), emptySet(), "Algorithms")

    override fun toString(): String {
        return (StringBuilder(43)).append("GeneratedJsonAdapter(").append("CMStatus.CMStatusType")
                .append(')').toString()
    }

    /**
     * Values are collected into nullable locals first because JSON keys may arrive in any order; a
     * repeated key simply overwrites the earlier value.
     */
    override fun fromJson(reader: JsonReader): CMStatus.CMStatusType {
        var certificate: String? = null
        var buddy: CMStatus.CMStatusBuddy? = null
        var device: CMStatus.CMStatusDevice? = null
        var algorithms: MutableList<CMStatus.CMStatusAlgorithm>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit JSON null throws instead of being stored, so {"Certificate": null}
                // fails here even though the local is nullable.
                0 -> certificate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Certificate",
                        "Certificate", reader)
                1 -> buddy = cMStatusBuddyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Buddy",
                        "Buddy", reader)
                2 -> device = cMStatusDeviceAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Device",
                        "Device", reader)
                3 -> algorithms = mutableListOfCMStatusAlgorithmAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("Algorithms", "Algorithms", reader)
            }
        }
        reader.endObject()
        // A key absent from the object reaches this point as null and throws missingProperty; for
        // example {"Certificate":"a"} fails on Buddy.
        return CMStatus.CMStatusType(certificate ?: throw Util.missingProperty("Certificate",
                "Certificate", reader), buddy ?: throw Util.missingProperty("Buddy", "Buddy",
                reader), device ?: throw Util.missingProperty("Device", "Device", reader),
                algorithms ?: throw Util.missingProperty("Algorithms", "Algorithms", reader))
    }

    override fun toJson(writer: JsonWriter, value_: CMStatus.CMStatusType?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Certificate")
        stringAdapter.toJson(writer, value_.Certificate)
        writer.name("Buddy")
        cMStatusBuddyAdapter.toJson(writer, value_.Buddy)
        writer.name("Device")
        cMStatusDeviceAdapter.toJson(writer, value_.Device)
        writer.name("Algorithms")
        mutableListOfCMStatusAlgorithmAdapter.toJson(writer, value_.Algorithms)
        writer.endObject()
    }
}
