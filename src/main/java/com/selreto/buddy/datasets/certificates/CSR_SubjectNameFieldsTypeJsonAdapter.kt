/*
 * Moshi JSON adapter for a CSR subject name field, sharing one String adapter for both properties.
 * Reading matches each key against a fixed option list, and both "name" and "value" are required.
 * Unknown keys are skipped. Writing always emits "name" then "value".
 */
package com.selreto.buddy.datasets.certificates

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CSR_SubjectNameFieldsTypeJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CSR.SubjectNameFieldsType>() {
  /**
   * selectName returns 0 for "name" and 1 for "value", which the when branches rely on.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "value")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
      "name")

  public override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("CSR.SubjectNameFieldsType").append(')')
  }

  public override fun fromJson(reader: JsonReader): CSR.SubjectNameFieldsType {
    var name: String? = null
    var value: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A key outside options yields -1, so unknown properties fall to the skip branch.
      when (reader.selectName(options)) {
        // An explicit JSON null throws at once. A repeated key simply overwrites the earlier
        // value.
        0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        1 -> value = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value__",
            "value", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // Checks for required keys run only after the object is closed, so a missing key throws
    // missingProperty here.
    reader.endObject()
    return CSR.SubjectNameFieldsType(
        name = name ?: throw Util.missingProperty("name", "name", reader),
        value = value ?: throw Util.missingProperty("value__", "value", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: CSR.SubjectNameFieldsType?) {
    // Null input is rejected. Callers that need nulls must wrap this adapter with nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("value")
    stringAdapter.toJson(writer, value_.value)
    writer.endObject()
  }
}
