/*
 * Reads and writes the top-level profile object, CMProfile.CMProfileV2Profile, whose JSON keys are
 * capitalized: Name, ProfileID, Description, LastUpdateUTC and Devices. fromJson fills one
 * nullable local per key and requires all five once the object closes. Devices descends through a
 * list adapter into device objects, and from there into their connection lists. toJson writes the
 * same five keys in that order, and every field is mandatory and non-null in both directions.
 */
package com.selreto.buddy.central_management

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.Date

internal class CMProfile_CMProfileV2ProfileJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CMProfile.CMProfileV2Profile>() {
  /**
   * Keys match exactly, so a lowercase "name" selects -1 and is skipped as unknown; the object
   * then fails with missingProperty for Name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("Name", "ProfileID", "Description",
      "LastUpdateUTC", "Devices")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "Name")

  /**
   * The Moshi instance must supply an adapter for java.util.Date, or this constructor throws; the
   * text form of LastUpdateUTC is whatever that adapter reads and writes.
   */
  private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
      "LastUpdateUTC")

  private val listOfCMProfileProfileDevicesAdapter:
      JsonAdapter<List<CMProfile.CMProfileProfileDevices>> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      CMProfile.CMProfileProfileDevices::class.java), emptySet(), "Devices")

  override fun toString(): String = buildString(50) {
      append("GeneratedJsonAdapter(").append("CMProfile.CMProfileV2Profile").append(')')
  }

  override fun fromJson(reader: JsonReader): CMProfile.CMProfileV2Profile {
    var name: String? = null
    var profileID: String? = null
    var description: String? = null
    var lastUpdateUTC: Date? = null
    var devices: List<CMProfile.CMProfileProfileDevices>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> name = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("Name", "Name", reader)
        1 -> profileID = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("ProfileID", "ProfileID", reader)
        2 -> description = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("Description", "Description", reader)
        // A null result from the Date adapter, for example for a JSON null, is rejected here
        // rather than stored.
        3 -> lastUpdateUTC = dateAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("LastUpdateUTC", "LastUpdateUTC", reader)
        4 -> devices = listOfCMProfileProfileDevicesAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("Devices", "Devices", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The arguments are named to match the constructor parameters, which use the same capitalized
    // spelling as the JSON keys.
    return CMProfile.CMProfileV2Profile(
        Name = name ?: throw Util.missingProperty("Name", "Name", reader),
        ProfileID = profileID ?: throw Util.missingProperty("ProfileID", "ProfileID", reader),
        Description = description ?: throw Util.missingProperty("Description", "Description",
            reader),
        LastUpdateUTC = lastUpdateUTC ?: throw Util.missingProperty("LastUpdateUTC",
            "LastUpdateUTC", reader),
        Devices = devices ?: throw Util.missingProperty("Devices", "Devices", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: CMProfile.CMProfileV2Profile?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Name")
    stringAdapter.toJson(writer, value.Name)
    writer.name("ProfileID")
    stringAdapter.toJson(writer, value.ProfileID)
    writer.name("Description")
    stringAdapter.toJson(writer, value.Description)
    writer.name("LastUpdateUTC")
    // Writing the date is left entirely to dateAdapter, so the output text follows that adapter's
    // format.
    dateAdapter.toJson(writer, value.LastUpdateUTC)
    writer.name("Devices")
    listOfCMProfileProfileDevicesAdapter.toJson(writer, value.Devices)
    writer.endObject()
  }
}
