/*
 * Converts between JSON and ISO31661Template, whose single list of CountryData sits under the key
 * "3166-1". The list is read and written through the Moshi adapter for List<CountryData>, which
 * handles each element. This adapter only walks the outer object and skips every other key.
 */
package com.selreto.buddy.pki

import com.selreto.buddy.pki.CountryCodes.CountryData
import com.selreto.buddy.pki.CountryCodes.ISO31661Template
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * ```
 * class ISO31661Template(
 *   @Json(name = "3166-1")
 *   val Countries: List<CountryData>
 * )
 * ```
 */
class CountryCodes_ISO31661TemplateJsonAdapter(moshi: Moshi) : JsonAdapter<ISO31661Template>() {
  private val options: JsonReader.Options = JsonReader.Options.of("3166-1")

  private val listOfCountryDataAdapter: JsonAdapter<List<CountryData>> =
      moshi.adapter<List<CountryData>>(Types.newParameterizedType(List::class.java,
      CountryData::class.java), emptySet(), "Countries")

  public override fun toString(): String = buildString(51) {
      append("GeneratedJsonAdapter(").append("CountryCodes.ISO31661Template").append(')') }

  public override fun fromJson(reader: JsonReader): ISO31661Template {
    var countries: List<CountryData>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A null list throws, and a repeated "3166-1" key replaces the earlier list.
          countries = listOfCountryDataAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("Countries", "3166-1", reader)
        }
        -1 -> {
          // Unknown name, skip.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A document without the "3166-1" key fails here rather than yielding an empty list.
    return ISO31661Template(
        Countries = countries ?: throw Util.missingProperty("Countries", "3166-1", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: ISO31661Template?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Exactly one key is written, so any other keys skipped while reading are lost on a round
    // trip.
    writer.beginObject()
    writer.name("3166-1")
    listOfCountryDataAdapter.toJson(writer, value_.Countries)
    writer.endObject()
  }
}
