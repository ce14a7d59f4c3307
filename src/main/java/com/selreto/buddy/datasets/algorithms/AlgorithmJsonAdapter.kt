/*
 * Converts Algorithm values to and from JSON objects with Moshi, using the nine keys listed in
 * options. fromJson accepts keys in any order and skips unknown ones. It rejects an explicit null
 * for every key except file. It records in a bitmask which defaultable arguments were read. From
 * that mask it either calls the Algorithm constructor directly or calls the defaults constructor
 * by reflection, which is cached in constructorRef. toJson writes the same nine keys in a fixed
 * order.
 */
package com.selreto.buddy.datasets.algorithms

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.io.File
import java.lang.reflect.Constructor
import java.util.Date

class AlgorithmJsonAdapter(moshi: Moshi) : JsonAdapter<Algorithm>() {
  /**
   * The position of each name is the index that selectName returns, and fromJson's when branches
   * depend on it, so reordering this list means renumbering those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "slot", "dsVersion",
      "sdk", "builtIn", "lastUpdate", "file", "systemID")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "slot")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "builtIn")

  private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
      "lastUpdate")

  private val nullableFileAdapter: JsonAdapter<File?> = moshi.adapter(File::class.java, emptySet(),
      "file")

  @Volatile
  private var constructorRef: Constructor<Algorithm>? = null

  override fun toString(): String = buildString(31) {
    append("GeneratedJsonAdapter").append('(').append("Algorithm").append(')')
  }

  override fun fromJson(reader: JsonReader): Algorithm {
    var id: String? = null
    var name: String? = null
    // slot and builtIn start as placeholders; when their keys are absent, the mask bit stays set
    // and the defaults constructor supplies the real default instead.
    var slot: Int? = 0
    var dsVersion: String? = null
    var sdk: String? = null
    var builtIn: Boolean? = false
    var lastUpdate: Date? = null
    var file: File? = null
    var systemID: String? = null
    // Each set bit marks a constructor argument that should take its default: reading slot,
    // builtIn, lastUpdate, file or systemID clears bits 2, 5, 6, 7 or 9, while bits 8 and 10 are
    // never cleared.
    var mask1: Int = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          id = stringAdapter.fromJson(reader)
          if (id == null) {
            throw Util.unexpectedNull("id", "id", reader)
          }
        }
        1 -> {
          name = stringAdapter.fromJson(reader)
          if (name == null) {
            throw Util.unexpectedNull("name", "name", reader)
          }
        }
        2 -> {
          slot = intAdapter.fromJson(reader)
          if (slot == null) {
            throw Util.unexpectedNull("slot", "slot", reader)
          }
          mask1 = mask1 and 0xfffffffb.toInt()
        }
        3 -> {
          dsVersion = stringAdapter.fromJson(reader)
          if (dsVersion == null) {
            throw Util.unexpectedNull("dsVersion", "dsVersion", reader)
          }
        }
        4 -> {
          sdk = stringAdapter.fromJson(reader)
          if (sdk == null) {
            throw Util.unexpectedNull("sdk", "sdk", reader)
          }
        }
        5 -> {
          builtIn = booleanAdapter.fromJson(reader)
          if (builtIn == null) {
            throw Util.unexpectedNull("builtIn", "builtIn", reader)
          }
          mask1 = mask1 and 0xffffffdf.toInt()
        }
        6 -> {
          lastUpdate = dateAdapter.fromJson(reader)
          if (lastUpdate == null) {
            throw Util.unexpectedNull("lastUpdate", "lastUpdate", reader)
          }
          mask1 = mask1 and 0xffffffbf.toInt()
        }
        7 -> {
          // file is the only property that may be JSON null, so no null check follows.
          file = nullableFileAdapter.fromJson(reader)
          mask1 = mask1 and 0xffffff7f.toInt()
        }
        8 -> {
          systemID = stringAdapter.fromJson(reader)
          if (systemID == null) {
            throw Util.unexpectedNull("systemID", "systemID", reader)
          }
          mask1 = mask1 and 0xfffffdff.toInt()
        }
      }
    }
    reader.endObject()
    // With all five defaultable keys present, -1 minus bits 2, 5, 6, 7 and 9 (0x2e4) gives
    // 0xfffffd1b; a missing file leaves bit 7 set (0xfffffd9b) and takes the reflective branch.
    if (mask1 == 0xfffffd1b.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return Algorithm(
          id = id ?: throw Util.missingProperty("id", "id", reader),
          name = name ?: throw Util.missingProperty("name", "name", reader),
          slot = slot!!,
          dsVersion = dsVersion ?: throw Util.missingProperty("dsVersion", "dsVersion", reader),
          sdk = sdk ?: throw Util.missingProperty("sdk", "sdk", reader),
          builtIn = builtIn!!,
          lastUpdate = lastUpdate as Date,
          file = file,
          systemID = systemID as String
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      var localConstructor: Constructor<Algorithm>? = constructorRef
      if (localConstructor == null) {
        // The signature lists eleven declared parameters followed by the int mask and the marker
        // parameter; it must match Algorithm's constructor exactly, or the lookup fails at
        // runtime.
        localConstructor = Algorithm::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, Int::class.javaPrimitiveType, String::class.java, String::class.java,
            Boolean::class.javaPrimitiveType, Date::class.java, File::class.java, String::class.java,
            String::class.java, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER)
        constructorRef = localConstructor
      }
      // Positions 8 and 10 receive null and false as placeholders, because their mask bits stay
      // set and the constructor replaces them with defaults.
      return localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          name ?: throw Util.missingProperty("name", "name", reader),
          slot,
          dsVersion ?: throw Util.missingProperty("dsVersion", "dsVersion", reader),
          sdk ?: throw Util.missingProperty("sdk", "sdk", reader),
          builtIn,
          lastUpdate,
          file,
          null,
          systemID,
          false,
          mask1,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: Algorithm?) {
    if (value_ == null) {
      // Only the nine keys are written, so constructor arguments outside them are not saved and
      // return to their defaults when the value is read back.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("slot")
    intAdapter.toJson(writer, value_.slot)
    writer.name("dsVersion")
    stringAdapter.toJson(writer, value_.dsVersion)
    writer.name("sdk")
    stringAdapter.toJson(writer, value_.sdk)
    writer.name("builtIn")
    booleanAdapter.toJson(writer, value_.builtIn)
    writer.name("lastUpdate")
    dateAdapter.toJson(writer, value_.lastUpdate)
    writer.name("file")
    nullableFileAdapter.toJson(writer, value_.file)
    writer.name("systemID")
    stringAdapter.toJson(writer, value_.systemID)
    writer.endObject()
  }
}
