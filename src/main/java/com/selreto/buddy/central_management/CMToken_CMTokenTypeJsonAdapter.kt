/*
 * Reads and writes CMToken.CMTokenType as a JSON object with "Version" and "Token" keys, and hands
 * each value to Moshi's int and string adapters. Reading accepts the keys in any order and skips
 * unknown names. It rejects a JSON null or a missing key with an exception. Writing emits both
 * keys in a fixed order and refuses a null value.
 */
package com.selreto.buddy.central_management

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CMToken_CMTokenTypeJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CMToken.CMTokenType>() {

  /**
   * selectName returns the index in this list: 0 for "Version", 1 for "Token", and -1 for any
   * other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("Version",
      "Token")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java,
      emptySet(), "Version")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter<String>(String::class.java, emptySet(), "Token")

  override fun toString(): String = buildString(41) {
    append("GeneratedJsonAdapter(").append("CMToken.CMTokenType").append(')')
  }

  override fun fromJson(reader: JsonReader): CMToken.CMTokenType {
    var Version: Int? = null
    var Token: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // For {"Version":2,"Extra":true,"Token":"abc"} this sets Version to 2, skips Extra through
      // the -1 branch, and sets Token to "abc".
      when (reader.selectName(options)) {
        // An explicit JSON null throws here rather than leaving the field unset.
        0 -> Version = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "Version", "Version", reader)
        1 -> Token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "Token", "Token", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that appears twice keeps its last value, and a key that never appeared throws
    // missingProperty.
    return CMToken.CMTokenType(
        Version = Version ?: throw Util.missingProperty("Version", "Version",
            reader),
        Token = Token ?: throw Util.missingProperty("Token", "Token", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: CMToken.CMTokenType?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Version")
    intAdapter.toJson(writer, value_.Version)
    writer.name("Token")
    stringAdapter.toJson(writer, value_.Token)
    writer.endObject()
  }
}
