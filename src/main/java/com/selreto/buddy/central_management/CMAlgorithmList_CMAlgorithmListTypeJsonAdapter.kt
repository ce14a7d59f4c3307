/*
 * Reads and writes CMAlgorithmListType as a JSON object with the keys Version, LastUpdateUTC and
 * Algorithms. Each value goes to a per-type adapter taken from the Moshi instance at construction.
 * Reading matches key names by index against a prebuilt options table and skips unknown keys.
 * Version is required, while the other two may be absent or null. Writing always emits all three
 * keys in that fixed order.
 */
package com.selreto.buddy.central_management

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.Date

class CMAlgorithmList_CMAlgorithmListTypeJsonAdapter(moshi: Moshi) :
        JsonAdapter<CMAlgorithmList.CMAlgorithmListType>() {
    /**
     * The position of each name here fixes the indices 0, 1 and 2 used in fromJson, so reordering
     * would swap fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("Version",
        "LastUpdateUTC", "Algorithms")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "Version")
    private val nullableDateAdapter: JsonAdapter<Date?> = moshi.adapter(Date::class.java,
        emptySet(), "LastUpdateUTC")
    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
                    "Algorithms")

    override fun toString(): String = StringBuilder(57)
            .append("GeneratedJsonAdapter(").append("CMAlgorithmList.CMAlgorithmListType").append(')')
            .toString()

    override fun fromJson(reader: JsonReader): CMAlgorithmList.CMAlgorithmListType? = reader.run {
        // Locals start as null so that, after the loop, a key that never appeared can be told
        // apart from one that was read.
        var Version_: Int? = null
        var LastUpdateUTC_: Date? = null
        var Algorithms_: List<String>? = null
        beginObject()
        while (hasNext()) {
            when (selectName(options)) {
                // An explicit JSON null for Version throws here. A key that appears twice keeps
                // its last value.
                0 -> Version_ = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Version",
                        "Version", reader)
                1 -> LastUpdateUTC_ = nullableDateAdapter.fromJson(reader)
                2 -> Algorithms_ = nullableListOfStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    skipName()
                    skipValue()
                }
            }
        }
        endObject()
        // For example, {"Algorithms":["a"]} throws here for the missing Version, while
        // {"Version":1} yields null LastUpdateUTC and Algorithms.
        return CMAlgorithmList.CMAlgorithmListType(
                Version = Version_ ?: throw Util.missingProperty("Version", "Version", reader),
                LastUpdateUTC = LastUpdateUTC_,
                Algorithms = Algorithms_
        )
    }

    override fun toJson(writer: JsonWriter, value_: CMAlgorithmList.CMAlgorithmListType?): Unit =
            writer.run {
        // A null object is refused outright, so callers that may pass null must wrap the adapter
        // with nullSafe().
        if (value_ == null) {
            throw NullPointerException(
                    "value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        beginObject()
        name("Version")
        intAdapter.toJson(writer, value_.Version)
        name("LastUpdateUTC")
        nullableDateAdapter.toJson(writer, value_.LastUpdateUTC)
        name("Algorithms")
        nullableListOfStringAdapter.toJson(writer, value_.Algorithms)
        endObject()
    }
}
