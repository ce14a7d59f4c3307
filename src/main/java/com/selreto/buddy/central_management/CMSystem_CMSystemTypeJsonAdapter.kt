/*
 * Converts JSON objects to and from CMSystem.CMSystemType with Moshi's streaming API. The String
 * and Date delegates are resolved once from the supplied Moshi, so the date format follows
 * whichever Date adapter that instance carries. ID and Name share the single string delegate.
 * fromJson reads keys in any order into locals and builds the value after the object closes, while
 * toJson writes ID, Name and LastUpdateUTC in that order. Each property is required and non-null.
 */
package com.selreto.buddy.central_management

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Date

class CMSystem_CMSystemTypeJsonAdapter(moshi: Moshi) : JsonAdapter<CMSystem.CMSystemType>() {
    /**
     * The order of these names must match the when branches in fromJson: ID is 0, Name is 1 and
     * LastUpdateUTC is 2.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ID", "Name",
            "LastUpdateUTC")

    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
            "ID")


    private val dateAdapter: JsonAdapter<Date?> = moshi.adapter(Date::class.java,
            emptySet(), "LastUpdateUTC")

    override fun toString(): String {
        return (StringBuilder(43)).append("GeneratedJsonAdapter(").append("CMSystem.CMSystemType")
                .append(')').toString()
    }

    override fun fromJson(reader: JsonReader): CMSystem.CMSystemType {
        var iD: String? = null
        var name: String? = null
        var lastUpdateUTC: Date? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Extra server fields return -1 and are skipped, so they do not fail parsing; a
            // duplicated known key keeps its last value.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> iD = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ID", "ID", reader)
                1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Name",
                        "Name", reader)
                2 -> lastUpdateUTC = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("LastUpdateUTC",
                        "LastUpdateUTC", reader)
            }
        }
        reader.endObject()
        // Missing keys throw here, after endObject; for example {"ID":"7","Name":"n"} throws
        // missingProperty for LastUpdateUTC.
        return CMSystem.CMSystemType(iD ?: throw Util.missingProperty("ID", "ID", reader),
                name ?: throw Util.missingProperty("Name", "Name", reader),
                lastUpdateUTC ?: throw Util.missingProperty("LastUpdateUTC", "LastUpdateUTC",
                        reader))
    }

    override fun toJson(writer: JsonWriter, value_: CMSystem.CMSystemType?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ID")
        stringAdapter.toJson(writer, value_.ID)
        writer.name("Name")
        stringAdapter.toJson(writer, value_.Name)
        writer.name("LastUpdateUTC")
        dateAdapter.toJson(writer, value_.LastUpdateUTC)
        writer.endObject()
    }
}
