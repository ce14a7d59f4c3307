/*
 * Converts AlgorithmStorage records to and from JSON objects with Moshi, using one key per
 * constructor property. The nested String, Int, Boolean and Date adapters are fetched once, at
 * construction, and are shared by every key of the same type. fromJson reads the keys in whatever
 * order they arrive, keeps each in a nullable local, and builds the record only after the whole
 * object is read. toJson writes all nine keys in a fixed order.
 */
package com.selreto.buddy.datasets

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Date

class JsonHelper_V2Storage_AlgorithmStorageJsonAdapter(moshi: Moshi) : JsonAdapter<JsonHelper.V2Storage.AlgorithmStorage>() {
    /**
     * selectName returns the position of a name in this list, and the when branches in fromJson
     * are keyed to those positions, so inserting a name here shifts every later branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "slot", "builtIn",
            "keyLength", "authentication", "lastUpdate", "file", "systemID")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "slot")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "builtIn")

    /**
     * This adapter comes from whatever Date adapter the given Moshi instance supplies, so the date
     * format that is written and accepted is set there, not in this class.
     */
    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(), "lastUpdate")

    /**
     * The capacity of 59 is the exact length of the result: 21 characters for
     * "GeneratedJsonAdapter(", 37 for the type name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(59) {
            append("GeneratedJsonAdapter(").append("JsonHelper.V2Storage.AlgorithmStorage").append(')')
        }

    override fun fromJson(reader: JsonReader): JsonHelper.V2Storage.AlgorithmStorage {
        // Each local stays null until its key is seen, which is how the constructor call below
        // tells a missing key from a present one; if a key repeats, the later value overwrites the
        // earlier one.
        var id: String? = null
        var name: String? = null
        var slot: Int? = null
        var builtIn: Boolean? = null
        var keyLength: Int? = null
        var authentication: Int? = null
        var lastUpdate: Date? = null
        var file_: String? = null
        var systemID: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The name has to be skipped before the value, or the reader would still be
                    // positioned on the name. For example, an "extra": true pair gets -1 and is
                    // dropped, so unknown keys do not cause an error.
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null is rejected at once rather than treated as absent,
                    // because every property of the record is non-null.
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                }
                1 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                }
                2 -> {
                    slot = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("slot", "slot", reader)
                }
                3 -> {
                    builtIn = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("builtIn", "builtIn", reader)
                }
                4 -> {
                    // keyLength reuses the same Int adapter as slot and authentication.
                    keyLength = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("keyLength", "keyLength",
                            reader)
                }
                5 -> {
                    authentication = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("authentication",
                            "authentication", reader)
                }
                6 -> {
                    lastUpdate = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastUpdate", "lastUpdate",
                            reader)
                }
                7 -> {
                    // The local is named file_ while the JSON key is "file", and both names are
                    // passed into the error.
                    file_ = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("file_", "file", reader)
                }
                8 -> {
                    systemID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("systemID", "systemID",
                            reader)
                }
            }
        }
        reader.endObject()
        // This runs after endObject, so an absent key is reported only here. For example, an
        // object without "systemID" fails after all its other keys have been parsed.
        return JsonHelper.V2Storage.AlgorithmStorage(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                name = name ?: throw Util.missingProperty("name", "name", reader),
                slot = slot ?: throw Util.missingProperty("slot", "slot", reader),
                builtIn = builtIn ?: throw Util.missingProperty("builtIn", "builtIn", reader),
                keyLength = keyLength ?: throw Util.missingProperty("keyLength", "keyLength", reader),
                authentication = authentication ?: throw Util.missingProperty("authentication", "authentication", reader),
                lastUpdate = lastUpdate ?: throw Util.missingProperty("lastUpdate", "lastUpdate", reader),
                file = file_ ?: throw Util.missingProperty("file_", "file", reader),
                systemID = systemID ?: throw Util.missingProperty("systemID", "systemID", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: JsonHelper.V2Storage.AlgorithmStorage?) {
        // This adapter never writes a JSON null; callers that need null output must use the
        // nullSafe wrapper.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All nine keys are emitted, in the same order as the options list, so the output can be
        // read back by fromJson.
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("slot")
        intAdapter.toJson(writer, value_.slot)
        writer.name("builtIn")
        booleanAdapter.toJson(writer, value_.builtIn)
        writer.name("keyLength")
        intAdapter.toJson(writer, value_.keyLength)
        writer.name("authentication")
        intAdapter.toJson(writer, value_.authentication)
        writer.name("lastUpdate")
        dateAdapter.toJson(writer, value_.lastUpdate)
        writer.name("file")
        stringAdapter.toJson(writer, value_.file)
        writer.name("systemID")
        stringAdapter.toJson(writer, value_.systemID)
        writer.endObject()
    }
}
