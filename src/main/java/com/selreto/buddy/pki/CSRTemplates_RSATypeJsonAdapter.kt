/*
 * Converts CSRTemplates.RSAType to and from a JSON object with the keys keyLengths and
 * defaultValue. fromJson records in a bitmask which keys it read. If both were present, it calls
 * the normal constructor. Otherwise it calls a cached Kotlin defaults constructor, so the absent
 * ones take their declared defaults. toJson writes both keys and rejects a null value.
 */
package com.selreto.buddy.pki

import com.selreto.buddy.pki.CSRTemplates.RSAType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class CSRTemplates_RSATypeJsonAdapter(
  moshi: Moshi
) : JsonAdapter<RSAType>() {
  /**
   * Positions in this list must match the branch numbers in fromJson's when: 0 is keyLengths and 1
   * is defaultValue.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("keyLengths", "defaultValue")

  private val listOfIntAdapter: JsonAdapter<List<Int>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType),
      emptySet(), "keyLengths")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "defaultValue")

  /**
   * Looked up the first time it is needed; threads that race here only repeat the same lookup.
   */
  @Volatile
  private var constructorRef: Constructor<RSAType>? = null

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("CSRTemplates.RSAType").append(')') }

  override fun fromJson(reader: JsonReader): RSAType {
    var keyLengths: List<Int>? = null
    var defaultValue: Int = 0
    // All bits start set. Reading keyLengths clears bit 0 and reading defaultValue clears bit 1.
    // Any bit still set makes the defaults constructor use that parameter's declared default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          keyLengths = listOfIntAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("keyLengths", "keyLengths", reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          defaultValue = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("defaultValue", "defaultValue", reader)
          mask0 = mask0 and 2.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xFFFFFFFC is -1 with both bits cleared. Example: JSON with only keyLengths leaves -2, so
    // the reflective path runs and the placeholder 0 for defaultValue is ignored.
    if (mask0 == 0xFFFFFFFC.toInt()) {
      // All parameters with defaults are present, invoke the constructor directly
      return RSAType(
        keyLengths = keyLengths!!,
        defaultValue = defaultValue
      )
    }

    // Reflectively invoke the synthetic defaults constructor
    val localConstructor: Constructor<RSAType> = this.constructorRef ?:
        RSAType::class.java.getDeclaredConstructor(List::class.java, Int::class.javaPrimitiveType,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    // The arguments are the parameters in declaration order, then the mask, then null for the
    // marker parameter.
    return localConstructor.newInstance(
      keyLengths,
      defaultValue,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value_: RSAType?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("keyLengths")
    listOfIntAdapter.toJson(writer, value_.keyLengths)
    writer.name("defaultValue")
    intAdapter.toJson(writer, value_.defaultValue)
    writer.endObject()
  }
}
