/*
 * Converts ConnectionStorage records to and from JSON objects holding an address string and two
 * integers, protocol and port. fromJson gathers values into nullable locals while it scans the
 * keys, in any order, and checks that all three are present only once the object is closed. toJson
 * writes them back in the fixed order address, protocol, port. Both directions share the two
 * adapters that are taken from Moshi at construction.
 */
package com.selreto.buddy.datasets

import com.selreto.buddy.datasets.JsonHelper.V1Storage.ConnectionStorage
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class JsonHelper_V1Storage_ConnectionStorageJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ConnectionStorage>() {
    /**
     * selectName returns 0, 1 or 2 by position in this list. For example, "port" gives 2, and any
     * other key gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("address", "protocol", "port")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "address")
    /**
     * One adapter serves both protocol and port. It reads through the reader's int conversion, so
     * a value such as 8080.5, or one outside the Int range, fails instead of being rounded.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "protocol")

    override fun toString(): String = buildString(60) {
        append("GeneratedJsonAdapter(").append("JsonHelper.V1Storage.ConnectionStorage").append(')')
    }

    override fun fromJson(reader: JsonReader): ConnectionStorage {
        var address: String? = null
        var protocol: Int? = null
        var port: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> address = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("address", "address",
                        reader)
                1 -> protocol = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("protocol", "protocol",
                        reader)
                2 -> port = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("port", "port", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue consumes the whole value, including any nested array or object, so
                    // the loop resumes at the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The record is built only after every key has been read, so a missing property is
        // reported even if it would come last.
        return ConnectionStorage(
            address = address ?: throw Util.missingProperty("address", "address", reader),
            protocol = protocol ?: throw Util.missingProperty("protocol", "protocol", reader),
            port = port ?: throw Util.missingProperty("port", "port", reader)
        )
    }

    /**
     * Unlike fromJson, this never writes or accepts null; a nullable wrapper has to come from
     * nullSafe.
     */
    override fun toJson(writer: JsonWriter, value_: ConnectionStorage?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("address")
        stringAdapter.toJson(writer, value_.address)
        writer.name("protocol")
        intAdapter.toJson(writer, value_.protocol)
        writer.name("port")
        intAdapter.toJson(writer, value_.port)
        writer.endObject()
    }
}
