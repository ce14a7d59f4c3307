/*
 * Converts CMStatus.CMStatusAlgorithm to and from a JSON object with the keys Name, Slot and UUID
 * using Moshi. Reading accepts the keys in any order and skips unknown ones. Each value is held in
 * a nullable local, and the object is built only after the closing brace, so every key must appear
 * with a non-null value. Writing emits the three keys in a fixed order through the string and int
 * adapters taken from the Moshi instance at construction.
 */
package com.selreto.buddy.central_management

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CMStatus_CMStatusAlgorithmJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CMStatus.CMStatusAlgorithm>() {
  /**
   * selectName returns a position in this list, so the order must match the when branches in
   * fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("Name", "Slot", "UUID")

  /**
   * Name and UUID are both strings, so this one adapter serves both.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "Name")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "Slot")

  /**
   * Capacity 48 is the exact length of the result: 21 for the prefix, 26 for the type name and 1
   * for the parenthesis.
   */
  override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("CMStatus.CMStatusAlgorithm").append(')') }

  override fun fromJson(reader: JsonReader): CMStatus.CMStatusAlgorithm {
    var Name: String? = null
    var Slot: Int? = null
    var UUID: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value. A result of -1 means the name matched nothing
      // and is still unread, so skipName must run before skipValue.
      when (reader.selectName(options)) {
        0 -> Name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Name", "Name",
            reader)
        1 -> Slot = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Slot", "Slot", reader)
        2 -> UUID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("UUID", "UUID",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Absent keys are reported only here, after the whole object has been consumed, and not while
    // reading.
    return CMStatus.CMStatusAlgorithm(
        Name = Name ?: throw Util.missingProperty("Name", "Name", reader),
        Slot = Slot ?: throw Util.missingProperty("Slot", "Slot", reader),
        UUID = UUID ?: throw Util.missingProperty("UUID", "UUID", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: CMStatus.CMStatusAlgorithm?) {
    // A null value cannot be written by this adapter.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Name")
    stringAdapter.toJson(writer, value_.Name)
    writer.name("Slot")
    intAdapter.toJson(writer, value_.Slot)
    writer.name("UUID")
    stringAdapter.toJson(writer, value_.UUID)
    writer.endObject()
  }
}
