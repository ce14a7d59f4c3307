/*
 * Converts one JSON object with the string keys "Platform" and "Version" into a
 * CMSoftwareList.CMSoftwareListSoftwareBuddy and back, using one String adapter resolved from
 * Moshi at construction. Reading collects each key into a nullable local and skips unknown keys.
 * It builds the object only after the whole JSON object is consumed, so both keys are required and
 * neither may be null. Writing emits both keys in that fixed order.
 */
package com.selreto.buddy.central_management

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class CMSoftwareList_CMSoftwareListSoftwareBuddyJsonAdapter(moshi: Moshi) :
    JsonAdapter<CMSoftwareList.CMSoftwareListSoftwareBuddy>() {
  /**
   * Index order matters: selectName returns 0 for "Platform" and 1 for "Version", matching the
   * when branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("Platform", "Version")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "Platform")

  /**
   * The capacity 64 is the exact label length: 21 characters of prefix, 42 of type name and one
   * closing parenthesis.
   */
  public override fun toString(): String = buildString(64) {
      append("GeneratedJsonAdapter(").append("CMSoftwareList.CMSoftwareListSoftwareBuddy").append(')')
    }

  public override fun fromJson(reader: JsonReader): CMSoftwareList.CMSoftwareListSoftwareBuddy {
    var platform: String? = null
    var version: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            platform = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Platform", "Platform",
                reader)
        }
        1 -> {
            version = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Version", "Version",
                reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return CMSoftwareList.CMSoftwareListSoftwareBuddy(
        Platform = platform ?: throw Util.missingProperty("Platform", "Platform", reader),
        Version = version ?: throw Util.missingProperty("Version", "Version", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: CMSoftwareList.CMSoftwareListSoftwareBuddy?) {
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
