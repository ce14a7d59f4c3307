/*
 * Converts CMStatus.CMStatusDevice to and from a JSON object whose OS and Hardware keys hold
 * nested objects. Each nested value is handled by the adapter Moshi supplies for
 * CMStatus.CMStatusDeviceOS or CMStatus.CMStatusDeviceHardware, so that adapter's rules apply
 * inside the nested object. This adapter itself checks only that both keys appear and are not
 * null. Writing emits OS before Hardware.
 */
package com.selreto.buddy.central_management

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CMStatus_CMStatusDeviceJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CMStatus.CMStatusDevice>() {
  private val options: JsonReader.Options = JsonReader.Options.of("OS", "Hardware")

  /**
   * This is resolved once in the constructor, so the Moshi instance must already be able to supply
   * an adapter for the nested type.
   */
  private val cMStatusDeviceOSAdapter: JsonAdapter<CMStatus.CMStatusDeviceOS> =
      moshi.adapter(CMStatus.CMStatusDeviceOS::class.java, emptySet(), "OS")

  private val cMStatusDeviceHardwareAdapter: JsonAdapter<CMStatus.CMStatusDeviceHardware> =
      moshi.adapter(CMStatus.CMStatusDeviceHardware::class.java, emptySet(), "Hardware")

  /**
   * 45 is 21 for the prefix, 23 for the type name and 1 for the parenthesis.
   */
  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("CMStatus.CMStatusDevice").append(')') }

  override fun fromJson(reader: JsonReader): CMStatus.CMStatusDevice {
    var OS: CMStatus.CMStatusDeviceOS? = null
    var Hardware: CMStatus.CMStatusDeviceHardware? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // The delegate reads the whole nested object and leaves the reader on the next key of this
        // one.
        0 -> OS = cMStatusDeviceOSAdapter.fromJson(reader) ?: throw Util.unexpectedNull("OS", "OS",
            reader)
        1 -> Hardware = cMStatusDeviceHardwareAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("Hardware", "Hardware", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The value of an unknown key may be any nested structure, and skipValue discards all of
          // it.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both nested values are checked only here, so an error raised by a nested adapter surfaces
    // before a missing key does.
    return CMStatus.CMStatusDevice(
        OS = OS ?: throw Util.missingProperty("OS", "OS", reader),
        Hardware = Hardware ?: throw Util.missingProperty("Hardware", "Hardware", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: CMStatus.CMStatusDevice?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("OS")
    cMStatusDeviceOSAdapter.toJson(writer, value_.OS)
    writer.name("Hardware")
    cMStatusDeviceHardwareAdapter.toJson(writer, value_.Hardware)
    writer.endObject()
  }
}
