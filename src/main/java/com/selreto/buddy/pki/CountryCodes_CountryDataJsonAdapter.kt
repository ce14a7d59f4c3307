/*
 * Converts between JSON objects and CountryData with Moshi, reading five string keys and writing
 * them back in a fixed order. fromJson matches each key by its position in options and uses a
 * bitmask to track whether official_name arrived. It then builds the object either through the
 * primary constructor or through a reflected defaults constructor that it caches in
 * constructorRef. toJson always writes all five keys, so its output read back by fromJson takes
 * the primary-constructor path.
 */
package com.selreto.buddy.pki

import com.selreto.buddy.pki.CountryCodes.CountryData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * ```
 * class CountryData(
 *   @Json(name = "alpha_2")
 *   val alpha_2: String,
 *   @Json(name = "alpha_3")
 *   val alpha_3: String,
 *   @Json(name = "name")
 *   val name: String,
 *   @Json(name = "numeric")
 *   val numeric: String,
 *   @Json(name = "official_name")
 *   val official_name: String
 * )
 * ```
 */
class CountryCodes_CountryDataJsonAdapter(moshi: Moshi) : JsonAdapter<CountryData>() {
  /**
   * The order here sets the indices that selectName returns in fromJson: 0 is alpha_2, up to 4 for
   * official_name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("alpha_2", "alpha_3", "name",
      "numeric", "official_name")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "alpha_2")

  /**
   * Filled on the first read that lacks official_name and reused afterwards; volatile so other
   * threads see the stored reference.
   */
  @Volatile
  private var constructorRef: Constructor<CountryData>? = null

  public override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("CountryCodes.CountryData").append(')') }

  public override fun fromJson(reader: JsonReader): CountryData {
    var alpha_2: String? = null
    var alpha_3: String? = null
    var name: String? = null
    var numeric: String? = null
    var official_name: String? = null
    // Bit 4 stays set while official_name is absent, and no other bit is ever cleared, so -1
    // (0xffffffff) becomes 0xffffffef once that key is read.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null throws at once, while a repeated key simply overwrites the
          // earlier value.
          alpha_2 = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("alpha_2", "alpha_2", reader)
        }
        1 -> {
          alpha_3 = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("alpha_3",
              "alpha_3", reader)
        }
        2 -> {
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
        }
        3 -> {
          numeric = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("numeric",
              "numeric", reader)
        }
        4 -> {
          official_name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "official_name", "official_name", reader)
          mask = mask and 0x00000010.inv()
        }
        -1 -> {
          // Unknown name, skip.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All parameters with defaults were supplied, so the primary constructor can be used
    if (mask == 0xffffffef.toInt()) {
      // Each of the first four keys is required and throws missingProperty if absent; the cast on
      // official_name holds because the mask shows it was read.
      return CountryData(
        alpha_2 = alpha_2 ?: throw Util.missingProperty("alpha_2", "alpha_2", reader),
        alpha_3 = alpha_3 ?: throw Util.missingProperty("alpha_3", "alpha_3", reader),
        name = name ?: throw Util.missingProperty("name", "name", reader),
        numeric = numeric ?: throw Util.missingProperty("numeric", "numeric", reader),
        official_name = official_name as String
      )
    } else {
      // Here official_name was absent, so it is passed as null and the mask, still -1, tells the
      // synthetic defaults constructor to use its default for that parameter; the trailing null
      // fills the marker slot.
      @Suppress("DEPRECATION")
      val localConstructor: Constructor<CountryData> = this.constructorRef ?:
          CountryData::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          alpha_2 ?: throw Util.missingProperty("alpha_2", "alpha_2", reader),
          alpha_3 ?: throw Util.missingProperty("alpha_3", "alpha_3", reader),
          name ?: throw Util.missingProperty("name", "name", reader),
          numeric ?: throw Util.missingProperty("numeric", "numeric", reader),
          official_name,
          mask,
          null)
    }
  }

  public override fun toJson(writer: JsonWriter, value_: CountryData?) {
    // Null values are rejected here; callers that need them must wrap the adapter with nullSafe.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("alpha_2")
    stringAdapter.toJson(writer, value_.alpha_2)
    writer.name("alpha_3")
    stringAdapter.toJson(writer, value_.alpha_3)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("numeric")
    stringAdapter.toJson(writer, value_.numeric)
    writer.name("official_name")
    stringAdapter.toJson(writer, value_.official_name)
    writer.endObject()
  }
}
