/*
 * Converts CMStatus.CMStatusDeviceOS to and from a JSON object with the string keys Name, Version
 * and Arch using Moshi. fromJson accepts any key order and skips unknown keys. It throws on a JSON
 * null or, once the object ends, on any absent key. toJson writes Name, Version and Arch in that
 * order through one shared string adapter.
 */
package com.selreto.buddy.central_management

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CMStatus_CMStatusDeviceOSJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CMStatus.CMStatusDeviceOS>() {
  /**
   * This order defines indices 0 to 2 in fromJson, so reordering it means changing the branches as
   * well.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("Name", "Version", "Arch")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "Name")

  /**
   * 47 is 21 for the prefix, 25 for the type name and 1 for the parenthesis.
   */
  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("CMStatus.CMStatusDeviceOS").append(')') }

  override fun fromJson(reader: JsonReader): CMStatus.CMStatusDeviceOS {
    var Name: String? = null
    var Version: String? = null
    var Arch: String? = null
    // For example, {"Arch":"a","Name":"n","Version":"v"} fills Arch first, then Name and Version,
    // and gives the same result as the listed order.
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> Name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Name", "Name",
            reader)
        1 -> Version = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Version",
            "Version", reader)
        2 -> Arch = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Arch", "Arch",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // The object is closed before validation, so the reader has consumed all of it even when a
    // missing key then throws.
    reader.endObject()
    return CMStatus.CMStatusDeviceOS(
        Name = Name ?: throw Util.missingProperty("Name", "Name", reader),
        Version = Version ?: throw Util.missingProperty("Version", "Version", reader),
        Arch = Arch ?: throw Util.missingProperty("Arch", "Arch", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: CMStatus.CMStatusDeviceOS?) {
    // A null value cannot be written by this adapter.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Name")
    stringAdapter.toJson(writer, value_.Name)
    writer.name("Version")
    stringAdapter.toJson(writer, value_.Version)
    writer.name("Arch")
    stringAdapter.toJson(writer, value_.Arch)
    writer.endObject()
  }
}
