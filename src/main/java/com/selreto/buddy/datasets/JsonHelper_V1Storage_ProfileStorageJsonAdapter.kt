/*
 * Converts ProfileStorage records, with eight required fields, to and from JSON objects. Strings,
 * a boolean, a list of nested connection records and a date are each read through an adapter
 * fetched from Moshi once, at construction. fromJson stores each value in a nullable local while
 * scanning the keys in any order. It then requires all eight values once the object closes,
 * rejecting both explicit nulls and absent keys. toJson writes the same eight keys back in the
 * order of the options list. How a date or a connection looks in JSON is decided by whatever
 * adapters the Moshi instance resolves for Date and ConnectionStorage, not by this class.
 */
package com.selreto.buddy.datasets

import com.selreto.buddy.datasets.JsonHelper.V1Storage.ConnectionStorage
import com.selreto.buddy.datasets.JsonHelper.V1Storage.ProfileStorage
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.Date

class JsonHelper_V1Storage_ProfileStorageJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ProfileStorage>() {
    /**
     * A name's index here must match its branch in fromJson. For example, "remote" is 3 and
     * "last_update" is 7, so inserting a name shifts every branch after it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "description", "connection",
            "remote", "system_id", "system_name", "profile_id", "last_update")
    /**
     * Five fields share this single string adapter: name, description, system_id, system_name and
     * profile_id.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "name")
    private val listOfConnectionStorageAdapter: JsonAdapter<List<ConnectionStorage>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, ConnectionStorage::class.java),
        emptySet(), "connection")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "remote")
    /**
     * This class imposes no date format. Reading and writing last_update depends entirely on the
     * Date adapter that the given Moshi instance provides.
     */
    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
        "last_update")

    override fun toString(): String = buildString(57) {
        append("GeneratedJsonAdapter(").append("JsonHelper.V1Storage.ProfileStorage").append(')')
    }

    /**
     * Each local stays null until its key is seen, which is how the checks after endObject tell an
     * absent key apart.
     */
    override fun fromJson(reader: JsonReader): ProfileStorage {
        var name: String? = null
        var description: String? = null
        var connection: List<ConnectionStorage>? = null
        var remote: Boolean? = null
        var system_id: String? = null
        var system_name: String? = null
        var profile_id: String? = null
        var last_update: Date? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                1 -> description = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("description",
                        "description", reader)
                // An empty array is accepted and gives an empty list. Only a JSON null for the
                // whole list is rejected here; each element is decoded by the element adapter
                // inside the list adapter.
                2 -> connection = listOfConnectionStorageAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("connection", "connection", reader)
                3 -> remote = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("remote", "remote",
                        reader)
                4 -> system_id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("system_id",
                        "system_id", reader)
                5 -> system_name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("system_name",
                        "system_name", reader)
                6 -> profile_id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("profile_id",
                        "profile_id", reader)
                // last_update is the final required field, and it is rejected on null just like
                // the others.
                7 -> last_update = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("last_update",
                        "last_update", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both the name and its value keeps the reader aligned, so extra keys
                    // from newer data do not break parsing.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The checks run from name to last_update, so the first absent field in this order is the
        // one named in the exception.
        return ProfileStorage(
            name = name ?: throw Util.missingProperty("name", "name", reader),
            description = description ?: throw Util.missingProperty("description", "description", reader),
            connection = connection ?: throw Util.missingProperty("connection", "connection", reader),
            remote = remote ?: throw Util.missingProperty("remote", "remote", reader),
            system_id = system_id ?: throw Util.missingProperty("system_id", "system_id", reader),
            system_name = system_name ?: throw Util.missingProperty("system_name", "system_name", reader),
            profile_id = profile_id ?: throw Util.missingProperty("profile_id", "profile_id", reader),
            last_update = last_update ?: throw Util.missingProperty("last_update", "last_update", reader)
        )
    }

    /**
     * A null value fails here instead of producing JSON null. Every field of a non-null value is
     * written, so the output always has all eight keys.
     */
    override fun toJson(writer: JsonWriter, value_: ProfileStorage?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("description")
        stringAdapter.toJson(writer, value_.description)
        writer.name("connection")
        // The same list adapter used for reading writes the connections, and an empty list becomes
        // [].
        listOfConnectionStorageAdapter.toJson(writer, value_.connection)
        writer.name("remote")
        booleanAdapter.toJson(writer, value_.remote)
        writer.name("system_id")
        stringAdapter.toJson(writer, value_.system_id)
        writer.name("system_name")
        stringAdapter.toJson(writer, value_.system_name)
        writer.name("profile_id")
        stringAdapter.toJson(writer, value_.profile_id)
        writer.name("last_update")
        dateAdapter.toJson(writer, value_.last_update)
        writer.endObject()
    }
}
