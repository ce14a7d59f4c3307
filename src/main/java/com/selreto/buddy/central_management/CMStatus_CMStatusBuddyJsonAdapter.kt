/*
 * Converts CMStatus.CMStatusBuddy to and from a JSON object holding the string keys Platform and
 * Version using Moshi. fromJson accepts the keys in any order and ignores unknown ones, then
 * requires both to have been seen. toJson writes Platform before Version.
 */
package com.selreto.buddy.central_management

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CMStatus_CMStatusBuddyJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CMStatus.CMStatusBuddy>() {
  /**
   * Positions 0 and 1 here match the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("Platform", "Version")

  /**
   * Both fields are strings, so one adapter serves both.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "Platform")

  /**
   * Capacity 44 is 21 for the prefix, 22 for the type name and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("CMStatus.CMStatusBuddy").append(')') }

  override fun fromJson(reader: JsonReader): CMStatus.CMStatusBuddy {
    var Platform: String? = null
    var Version: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null throws here, whereas an absent key is caught only when the object
        // is built below.
        0 -> Platform = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Platform",
            "Platform", reader)
        1 -> Version = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Version",
            "Version", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipName has already consumed the unmatched key; this call discards its value,
          // including any nested object or array.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return CMStatus.CMStatusBuddy(
        Platform = Platform ?: throw Util.missingProperty("Platform", "Platform", reader),
        Version = Version ?: throw Util.missingProperty("Version", "Version", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: CMStatus.CMStatusBuddy?) {
    // Callers that need to write nulls must wrap this adapter with nullSafe.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Platform")
    stringAdapter.toJson(writer, value_.Platform)
    writer.name("Version")
    stringAdapter.toJson(writer, value_.Version)
    writer.endObject()
  }
}
