/*
 * Converts ProfileStorage records to and from JSON objects with Moshi, following the same pattern
 * as the certificate adapter. Delegates for String, List<Device>, Boolean and Date are looked up
 * once in the constructor and are reused by fromJson and toJson. Reading takes keys in any order,
 * skips unknown keys and builds the record only after the object closes. Writing emits all seven
 * keys in a fixed order, and every property is required and non-null.
 */
package com.selreto.buddy.datasets

import com.selreto.buddy.datasets.JsonHelper.V2Storage.ProfileStorage
import com.selreto.buddy.datasets.profiles.Device
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.Date

class JsonHelper_V2Storage_ProfileStorageJsonAdapter(moshi: Moshi) : JsonAdapter<ProfileStorage>() {
  /**
   * Indices 0 to 6 here select the when branches in fromJson; for example "remote" is 4 and
   * "systemID" is 6.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "description",
      "devices", "remote", "lastUpdate", "systemID")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

  /**
   * Each Device element is read and written by whatever adapter this Moshi resolves for Device, so
   * the element format is defined there.
   */
  private val listOfDeviceAdapter: JsonAdapter<List<Device>> = moshi.adapter(
      Types.newParameterizedType(List::class.java, Device::class.java), emptySet(), "devices")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "remote")

  private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
      "lastUpdate")

  /**
   * The capacity of 57 is the exact length: 21 characters for the prefix, 35 for the type name and
   * 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(57) {
      append("GeneratedJsonAdapter(").append("JsonHelper.V2Storage.ProfileStorage").append(')')
    }

  override fun fromJson(reader: JsonReader): ProfileStorage {
    var id: String? = null
    var name: String? = null
    var description: String? = null
    var devices: List<Device>? = null
    // Held as a nullable Boolean so that an unread key can still be told apart from false until
    // the missing-property check.
    var remote: Boolean? = null
    var lastUpdate: Date? = null
    var systemID: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value, so the last occurrence in the object wins.
      when (reader.selectName(options)) {
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        2 -> description = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("description",
            "description", reader)
        3 -> devices = listOfDeviceAdapter.fromJson(reader) ?: throw Util.unexpectedNull("devices",
            "devices", reader)
        4 -> remote = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("remote",
            "remote", reader)
        5 -> lastUpdate = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastUpdate",
            "lastUpdate", reader)
        6 -> systemID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("systemID",
            "systemID", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys are discarded here, so they do not survive a read-then-write round trip.
          reader.skipValue()
        }
      }
    }
    // The closing brace is consumed before the requirements are checked, so an absent key throws
    // only after the full object has been read.
    reader.endObject()
    // The required checks run in argument order; for example, JSON lacking both description and
    // systemID reports description.
    return ProfileStorage(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        name = name ?: throw Util.missingProperty("name", "name", reader),
        description = description ?: throw Util.missingProperty("description", "description",
            reader),
        devices = devices ?: throw Util.missingProperty("devices", "devices", reader),
        remote = remote ?: throw Util.missingProperty("remote", "remote", reader),
        lastUpdate = lastUpdate ?: throw Util.missingProperty("lastUpdate", "lastUpdate", reader),
        systemID = systemID ?: throw Util.missingProperty("systemID", "systemID", reader)
    )
  }

  /**
   * Keys are emitted in the same order as the options list, whatever order they had when read.
   */
  override fun toJson(writer: JsonWriter, value_: ProfileStorage?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("name")
    stringAdapter.toJson(writer, value_.`name`)
    writer.name("description")
    stringAdapter.toJson(writer, value_.description)
    writer.name("devices")
    listOfDeviceAdapter.toJson(writer, value_.devices)
    writer.name("remote")
    booleanAdapter.toJson(writer, value_.remote)
    writer.name("lastUpdate")
    dateAdapter.toJson(writer, value_.lastUpdate)
    writer.name("systemID")
    stringAdapter.toJson(writer, value_.systemID)
    writer.endObject()
  }
}
