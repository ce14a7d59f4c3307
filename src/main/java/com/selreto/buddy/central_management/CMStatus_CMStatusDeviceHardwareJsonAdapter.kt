/*
 * Converts CMStatus.CMStatusDeviceHardware to and from a JSON object with the string keys
 * Manufacturer and Model using Moshi. Keys may arrive in any order, and unknown keys are skipped.
 * After the closing brace both values must be present, or a missing-property error names the
 * absent key. Writing produces Manufacturer, then Model.
 */
package com.selreto.buddy.central_management

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CMStatus_CMStatusDeviceHardwareJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CMStatus.CMStatusDeviceHardware>() {
  /**
   * Positions 0 and 1 here must match the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("Manufacturer", "Model")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "Manufacturer")

  /**
   * 53 is 21 for the prefix, 31 for the type name and 1 for the parenthesis.
   */
  override fun toString(): String = buildString(53) {
      append("GeneratedJsonAdapter(").append("CMStatus.CMStatusDeviceHardware").append(')') }

  override fun fromJson(reader: JsonReader): CMStatus.CMStatusDeviceHardware {
    var Manufacturer: String? = null
    var Model: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // For example, {"Model":"X","Manufacturer":"Y","Extra":1} yields Manufacturer Y and Model
        // X, and Extra goes through the -1 branch.
        0 -> Manufacturer = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Manufacturer",
            "Manufacturer", reader)
        // A "Model": null entry throws unexpectedNull here rather than leaving Model unset.
        1 -> Model = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Model", "Model", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, {"Manufacturer":"Y"} reaches this point with Model still null and throws
    // missingProperty for Model.
    return CMStatus.CMStatusDeviceHardware(
        Manufacturer = Manufacturer ?: throw Util.missingProperty("Manufacturer", "Manufacturer",
            reader),
        Model = Model ?: throw Util.missingProperty("Model", "Model", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: CMStatus.CMStatusDeviceHardware?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Manufacturer")
    stringAdapter.toJson(writer, value_.Manufacturer)
    writer.name("Model")
    stringAdapter.toJson(writer, value_.Model)
    writer.endObject()
  }
}
