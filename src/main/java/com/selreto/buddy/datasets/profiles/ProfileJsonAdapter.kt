/*
 * Converts Profile objects to and from JSON with Moshi, handing each field's value to a per-type
 * adapter taken from the Moshi instance at construction. fromJson matches keys by their index in a
 * fixed option list and clears one bit per field read in an int mask. It then builds the Profile
 * through its primary constructor when every known key appeared, or otherwise through a cached
 * reflective defaults constructor that receives the mask. toJson writes all eight keys in a fixed
 * order and rejects a null Profile.
 */
package com.selreto.buddy.datasets.profiles

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Date

public class ProfileJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Profile>() {
  /**
   * selectName returns the position in this list, and the when branches in fromJson are keyed on
   * those positions, so adding or reordering names means updating those branches too.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "description",
      "devices", "remote", "lastUpdate", "systemID", "ocspPolicy")

  /**
   * One String adapter serves id, name, description and systemID; the trailing name is only used
   * by Moshi when reporting errors.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val listOfDeviceAdapter: JsonAdapter<List<Device>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Device::class.java), emptySet(),
      "devices")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "remote")

  private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
      "lastUpdate")

  private val oCSPPolicyTypeAdapter: JsonAdapter<Profile.OCSPPolicyType> =
      moshi.adapter(Profile.OCSPPolicyType::class.java, emptySet(), "ocspPolicy")

  @Volatile
  private var constructorRef: Constructor<Profile>? = null

  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("Profile").append(')')
  }

  override fun fromJson(reader: JsonReader): Profile {
    var id: String? = null
    var name: String? = null
    var description: String? = null
    var devices: List<Device>? = null
    var remote: Boolean? = false
    var lastUpdate: Date? = null
    var systemID: String? = null
    var ocspPolicy: Profile.OCSPPolicyType? = null
    // Starts with every bit set; each field read clears its own bit, so reading only id and name
    // leaves 0xfffffffc.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns -1 for a key that is not in options.
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null is an error here and in every other branch, not the same as an
          // absent key.
          id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          description = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("description", "description",
              reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          devices = listOfDeviceAdapter.fromJson(reader) ?: throw Util.unexpectedNull("devices", "devices",
              reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          remote = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("remote", "remote", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          lastUpdate = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastUpdate", "lastUpdate",
              reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          systemID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("systemID", "systemID",
              reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        7 -> {
          ocspPolicy = oCSPPolicyTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ocspPolicy",
              "ocspPolicy", reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Each of the eight keys clears a distinct bit, so this value means all of them were read; a
    // repeated key clears the same bit again and its later value wins.
    if (mask0 == 0xfffffe40.toInt()) {
      // All parameters with defaults are present.
      return Profile(
          id = id!!,
          name = name!!,
          description = description!!,
          devices = devices!!,
          remote = remote!!,
          lastUpdate = lastUpdate!!,
          systemID = systemID!!,
          ocspPolicy = ocspPolicy!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor.
      val localConstructor: Constructor<Profile> = this.constructorRef
          ?: Profile::class.java.getDeclaredConstructor(String::class.java, String::class.java,
              String::class.java, List::class.java, Boolean::class.javaPrimitiveType, Date::class.java,
              String::class.java, String::class.java, Profile.OCSPPolicyType::class.java,
              Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            // Cached so later calls skip the reflective constructor search.
            this.constructorRef = it
          }
      // The mask goes in as well, and each bit still set makes the defaults constructor use the
      // declared default instead of the argument passed here.
      @Suppress("UNCHECKED_CAST")
      return localConstructor.newInstance(
          /* 0 id */
          id,
          /* 1 name */
          name,
          /* 2 description */
          description,
          /* 3 devices */
          devices,
          /* 4 remote */
          remote,
          /* 5 lastUpdate */
          lastUpdate,
          /* 6 left to its default */
          null,
          /* 7 systemID */
          systemID,
          /* 8 ocspPolicy */
          ocspPolicy,
          /* constructor marker */
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: Profile?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every property is written even when it equals its default, so the output always holds all
    // eight keys in the options order.
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("description")
    stringAdapter.toJson(writer, value_.description)
    writer.name("devices")
    listOfDeviceAdapter.toJson(writer, value_.devices)
    writer.name("remote")
    booleanAdapter.toJson(writer, value_.remote)
    writer.name("lastUpdate")
    dateAdapter.toJson(writer, value_.lastUpdate)
    writer.name("systemID")
    stringAdapter.toJson(writer, value_.systemID)
    writer.name("ocspPolicy")
    oCSPPolicyTypeAdapter.toJson(writer, value_.ocspPolicy)
    writer.endObject()
  }
}
