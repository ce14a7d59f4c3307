/*
 * Moshi adapter for one profile entry, a JSON object whose LastUpdateUTC and ID keys are both
 * required and non-null. fromJson matches each key against options, keeps the last value seen for
 * a repeated key and skips unknown keys. It builds the entry only after the object closes, so a
 * missing key or an explicit null fails with a Moshi error rather than yielding a partial object.
 * Dates are parsed by whatever Date adapter the Moshi instance has, which in requestProfileList is
 * JsonDateAdapter.
 */
package com.selreto.buddy.central_management

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Date

class CMProfileList_CMProfileListAssignmentUserProfileJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CMProfileList.CMProfileListAssignmentUserProfile>() {
  /**
   * selectName returns 0 for LastUpdateUTC, 1 for ID and -1 for any other key, so this order must
   * match the when branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("LastUpdateUTC", "ID")

  private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
      "LastUpdateUTC")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "ID")

  public override fun toString(): String = buildString(70) {
      append("GeneratedJsonAdapter(").append("CMProfileList.CMProfileListAssignmentUserProfile").append(")")
  }

  public override fun fromJson(reader: JsonReader): CMProfileList.CMProfileListAssignmentUserProfile {
    var LastUpdateUTC: Date? = null
    var ID: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null fails here with unexpectedNull, while an absent key fails later
        // with missingProperty.
        0 -> LastUpdateUTC = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("LastUpdateUTC",
            "LastUpdateUTC", reader)

        1 -> ID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ID", "ID", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return CMProfileList.CMProfileListAssignmentUserProfile(
        LastUpdateUTC = LastUpdateUTC ?: throw Util.missingProperty("LastUpdateUTC", "LastUpdateUTC",
            reader),
        ID = ID ?: throw Util.missingProperty("ID", "ID", reader)
    )
  }

  public override fun toJson(writer: JsonWriter,
      value_: CMProfileList.CMProfileListAssignmentUserProfile?) {
    if (value_ == null) {
      // A null top-level value is rejected; nullSafe() would be needed to write null.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("LastUpdateUTC")
    dateAdapter.toJson(writer, value_.LastUpdateUTC)
    writer.name("ID")
    stringAdapter.toJson(writer, value_.ID)
    writer.endObject()
  }
}
