/*
 * Turns a JSON object with the keys gatewayAddress, protocol, port and priority into a
 * CMProfile.CMProfileProfileDevicesConnection, and writes one back out. Reading walks the object
 * once and stores each known key in a nullable local. The object is built only after endObject, so
 * a missing key is reported once the whole object has been consumed. Writing emits the four keys
 * in a fixed order, whatever order they were read in.
 */
package com.selreto.buddy.central_management

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class CMProfile_CMProfileProfileDevicesConnectionJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CMProfile.CMProfileProfileDevicesConnection>() {
  /**
   * selectName returns a key's position in this list, so the indices 0 to 3 in fromJson depend on
   * this order; matching is exact and case-sensitive.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("gatewayAddress", "protocol",
      "port", "priority")

  /**
   * One String adapter serves gatewayAddress, protocol and port; port is typed as String, so it
   * goes through this adapter rather than the Int one.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "gatewayAddress")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "priority")

  override fun toString(): String = buildString(65) {
      append("GeneratedJsonAdapter(").append("CMProfile.CMProfileProfileDevicesConnection").append(')')
  }

  override fun fromJson(reader: JsonReader):
      CMProfile.CMProfileProfileDevicesConnection {
    var gatewayAddress: String? = null
    var protocol: String? = null
    var port: String? = null
    var priority: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A key present with JSON null fails here at once with unexpectedNull; a repeated key
        // simply overwrites the earlier value.
        0 -> gatewayAddress = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("gatewayAddress", "gatewayAddress", reader)
        1 -> protocol = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("protocol", "protocol", reader)
        2 -> port = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("port", "port", reader)
        3 -> priority = intAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("priority", "priority", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes the whole value, including nested objects or arrays, so the loop
          // resumes at the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that never appeared leaves its local null and throws missingProperty; e.g.
    // {"gatewayAddress":"a","protocol":"b","port":"1"} fails on priority.
    return CMProfile.CMProfileProfileDevicesConnection(
        gatewayAddress = gatewayAddress ?:
            throw Util.missingProperty("gatewayAddress", "gatewayAddress", reader),
        protocol = protocol ?: throw Util.missingProperty("protocol", "protocol", reader),
        port = port ?: throw Util.missingProperty("port", "port", reader),
        priority = priority ?: throw Util.missingProperty("priority", "priority", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: CMProfile.CMProfileProfileDevicesConnection?) {
    if (value == null) {
      // Only a non-null value can be written; wrapping this adapter with nullSafe() makes a null
      // value come out as JSON null instead.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("gatewayAddress")
    stringAdapter.toJson(writer, value.gatewayAddress)
    writer.name("protocol")
    stringAdapter.toJson(writer, value.protocol)
    writer.name("port")
    stringAdapter.toJson(writer, value.port)
    writer.name("priority")
    intAdapter.toJson(writer, value.priority)
    writer.endObject()
  }
}
