/*
 * Moshi adapter for the profile-list envelope, in which Version is required while LastUpdateUTC
 * and Profiles may be absent or null. fromJson reads keys by their index in options and skips
 * unknown names. It decodes Profiles through a List adapter that uses the adapter Moshi resolves
 * for the entry type, so one bad entry fails the whole envelope. The result feeds
 * CMProfileListAdapter.fromJson, which turns a null Profiles into a null return. toJson writes all
 * three keys in a fixed order.
 */
package com.selreto.buddy.central_management

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.Date

class CMProfileList_CMProfileListTypeJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CMProfileList.CMProfileListType>() {
  private val options: JsonReader.Options = JsonReader.Options.of("Version", "LastUpdateUTC",
      "Profiles")

  /**
   * The primitive int type is requested, so a JSON null for Version cannot become a default value
   * and is handled explicitly below.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "Version")

  private val nullableDateAdapter: JsonAdapter<Date?> = moshi.adapter(Date::class.java, emptySet(),
      "LastUpdateUTC")

  private val nullableListOfCMProfileListAssignmentUserProfileAdapter:
      JsonAdapter<List<CMProfileList.CMProfileListAssignmentUserProfile>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      CMProfileList.CMProfileListAssignmentUserProfile::class.java), emptySet(), "Profiles")

  public override fun toString(): String = buildString(53) {
      append("GeneratedJsonAdapter(").append("CMProfileList.CMProfileListType").append(")")
  }

  public override fun fromJson(reader: JsonReader): CMProfileList.CMProfileListType {
    var Version: Int? = null
    var LastUpdateUTC: Date? = null
    var Profiles: List<CMProfileList.CMProfileListAssignmentUserProfile>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> Version = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Version", "Version",
            reader)

        // Absent and explicit null both leave LastUpdateUTC null without any error; the caller
        // then substitutes the current time.
        1 -> LastUpdateUTC = nullableDateAdapter.fromJson(reader)
        // A null or absent Profiles is accepted here, unlike Version.
        2 -> Profiles = nullableListOfCMProfileListAssignmentUserProfileAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return CMProfileList.CMProfileListType(
        Version = Version ?: throw Util.missingProperty("Version", "Version", reader),
        LastUpdateUTC = LastUpdateUTC,
        Profiles = Profiles
    )
  }

  public override fun toJson(writer: JsonWriter, value_: CMProfileList.CMProfileListType?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Version")
    intAdapter.toJson(writer, value_.Version)
    writer.name("LastUpdateUTC")
    // When this value is null, whether the key is emitted depends on the writer's serializeNulls
    // setting.
    nullableDateAdapter.toJson(writer, value_.LastUpdateUTC)
    writer.name("Profiles")
    nullableListOfCMProfileListAssignmentUserProfileAdapter.toJson(writer, value_.Profiles)
    writer.endObject()
  }
}
