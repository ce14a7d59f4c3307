/*
 * Converts ECCType objects to and from JSON objects holding a "curves" string list and a
 * "defaultValue" string. Both fields have defaults, so fromJson records in mask0 which of them
 * appeared and uses the plain constructor only when both did. Otherwise it passes the mask to a
 * reflectively found constructor cached in constructorRef. toJson always writes both keys.
 */
package com.selreto.buddy.pki

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

import kotlin.collections.emptySet

class CSRTemplates_ECCTypeJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CSRTemplates.ECCType>() {
  private val options: JsonReader.Options = JsonReader.Options.of("curves", "defaultValue")

  /**
   * Requested as the parameterized type List<String> so that Moshi supplies an adapter that reads
   * each element as a string.
   */
  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "curves")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "defaultValue")

  @Volatile
  private var constructorRef: Constructor<CSRTemplates.ECCType>? = null

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("CSRTemplates.ECCType").append(')')
  }

  override fun fromJson(reader: JsonReader): CSRTemplates.ECCType {
    var curves: List<String>? = null
    var defaultValue: String? = null
    // Bit 0 set means curves takes its default, and bit 1 set means defaultValue does.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          curves = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("curves",
              "curves", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // A JSON null throws instead of falling back to the default; only an absent key uses the
          // default.
          defaultValue = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("defaultValue",
              "defaultValue", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: JSON {"curves":["a"]} clears only bit 0, leaving 0xfffffffd, so the reflective
    // branch runs with defaultValue null and bit 1 set.
    if (mask0 == 0xfffffffc.toInt()) {
      // All parameters with defaults are set, call the constructor directly
      return CSRTemplates.ECCType(
          curves = curves!!,
          defaultValue = defaultValue!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor.
      @Suppress("RedundantNullableReturnType")
      var localConstructor: Constructor<CSRTemplates.ECCType>? = constructorRef
      if (localConstructor == null) {
        localConstructor = CSRTemplates.ECCType::class.java.getDeclaredConstructor(List::class.java,
            String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      // curves or defaultValue may be null here; the constructor replaces each one whose bit is
      // set in mask0.
      return localConstructor.newInstance(
          curves,
          defaultValue,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: CSRTemplates.ECCType?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("curves")
    listOfStringAdapter.toJson(writer, value_.curves)
    writer.name("defaultValue")
    stringAdapter.toJson(writer, value_.defaultValue)
    writer.endObject()
  }
}
