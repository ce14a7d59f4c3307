/*
 * Converts IPGSystem to and from a JSON object with the keys id, name and certificates. fromJson
 * collects values into local variables and clears one mask bit for each defaulted property it
 * sees. When both name and certificates were read, it calls the primary constructor. Otherwise it
 * calls a cached reflective defaults constructor that fills in whichever were missing. id is
 * required on both paths.
 */
package com.selreto.buddy.datasets.systems

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class IPGSystemJsonAdapter(moshi: Moshi) :
    com.squareup.moshi.JsonAdapter<com.selreto.buddy.datasets.systems.IPGSystem>() {
  
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "certificates")
  
  private val stringAdapter: com.squareup.moshi.JsonAdapter<kotlin.String> =
      moshi.adapter(kotlin.String::class.java, emptySet(), "id")
  
  /**
   * Built from a parameterized MutableSet<String> type, so the certificates are read and written
   * as a JSON array of strings.
   */
  private val mutableSetOfStringAdapter:
      com.squareup.moshi.JsonAdapter<MutableSet<kotlin.String>> =
      moshi.adapter(Types.newParameterizedType(MutableSet::class.java, kotlin.String::class.java),
      emptySet(), "certificates")
  
  @Volatile
  private var constructorRef: Constructor<IPGSystem>? = null
  
  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("IPGSystem")
      append(')')
      }
  
  override fun fromJson(reader: JsonReader): IPGSystem {
    var id: kotlin.String? = null
    var name: kotlin.String? = null
    var certificates: MutableSet<kotlin.String>? = null
    // Bit 1 tracks name and bit 2 tracks certificates; a bit still set at construction means the
    // default is used.
    var mask: kotlin.Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id =
            stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> {
          name =
              stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
          mask = mask and 0xfffffffd.toInt()
        }
        2 -> {
          certificates =
              mutableSetOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("certificates",
              "certificates", reader)
          mask = mask and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: if only name is present, -1 and 0xfffffffd gives 0xfffffffd, which differs from
    // 0xfffffff9. The defaults constructor then runs with bit 2 set, and certificates becomes the
    // default empty set.
    if (mask == 0xfffffff9.toInt()) {
      return IPGSystem(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        name = name as kotlin.String,
        certificates = certificates as MutableSet<kotlin.String>
      )
    } else {
      // Missing defaulted properties go through the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      var localConstructor: Constructor<IPGSystem>? = this.constructorRef
      if (localConstructor == null) {
        localConstructor =
            IPGSystem::class.java.getDeclaredConstructor(kotlin.String::class.java,
            kotlin.String::class.java, MutableSet::class.java, kotlin.Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      // An absent name or certificates is passed as null and replaced by its default, because its
      // bit is still set in the mask.
      return localConstructor.newInstance(id ?: throw Util.missingProperty("id", "id", reader),
          name, certificates, mask, null)
    }
  }
  
  override fun toJson(writer: JsonWriter, value_: IPGSystem?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All three keys are written, so a defaulted name such as Local is stored explicitly and later
    // reads take the primary-constructor path.
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("certificates")
    mutableSetOfStringAdapter.toJson(writer, value_.certificates)
    writer.endObject()
  }
}
