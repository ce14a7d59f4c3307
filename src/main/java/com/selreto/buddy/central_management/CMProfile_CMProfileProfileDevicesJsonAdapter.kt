/*
 * Maps a JSON object with the keys name and connections to CMProfile.CMProfileProfileDevices and
 * back. The connections array is handed whole to a list adapter that Moshi supplies for
 * List<CMProfile.CMProfileProfileDevicesConnection>, and that adapter reads each element as a
 * connection object. Both keys are required, and neither may be JSON null.
 */
package com.selreto.buddy.central_management

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class CMProfile_CMProfileProfileDevicesJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CMProfile.CMProfileProfileDevices>() {
  private val options: JsonReader.Options = JsonReader.Options.of("name", "connections")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  /**
   * Building the type with Types.newParameterizedType lets Moshi pick an element adapter; an empty
   * array yields an empty list, which passes the null checks below.
   */
  private val listOfCMProfileProfileDevicesConnectionAdapter:
      JsonAdapter<List<CMProfile.CMProfileProfileDevicesConnection>> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      CMProfile.CMProfileProfileDevicesConnection::class.java),
      emptySet(), "connections")

  override fun toString(): String = buildString(55) {
      append("GeneratedJsonAdapter(").append("CMProfile.CMProfileProfileDevices").append(')')
  }

  override fun fromJson(reader: JsonReader): CMProfile.CMProfileProfileDevices {
    var name: String? = null
    var connections: List<CMProfile.CMProfileProfileDevicesConnection>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> name = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("name", "name", reader)
        // JSON null for connections throws here, whereas [] is accepted.
        1 -> connections = listOfCMProfileProfileDevicesConnectionAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("connections", "connections", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both values are checked only after endObject, so a missing name is still reported even when
    // connections was read successfully.
    return CMProfile.CMProfileProfileDevices(
        name = name ?: throw Util.missingProperty("name", "name", reader),
        connections = connections ?: throw Util.missingProperty("connections", "connections",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: CMProfile.CMProfileProfileDevices?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("connections")
    // The list adapter writes the JSON array and delegates each element to the element adapter.
    listOfCMProfileProfileDevicesConnectionAdapter.toJson(writer, value.connections)
    writer.endObject()
  }
}
