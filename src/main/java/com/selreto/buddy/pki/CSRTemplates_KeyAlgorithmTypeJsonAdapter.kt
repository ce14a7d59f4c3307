/*
 * Converts KeyAlgorithmType objects to and from JSON objects with a "defaultAlgorithm" string and
 * nested "RSA" and "ECC" objects. The nested objects are read and written by adapters for RSAType
 * and ECCType obtained from Moshi. Only defaultAlgorithm has a default, so a single bit of mask0
 * decides between the plain constructor and the cached reflective one. RSA and ECC are required on
 * both paths.
 */
package com.selreto.buddy.pki

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

import kotlin.collections.emptySet

class CSRTemplates_KeyAlgorithmTypeJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CSRTemplates.KeyAlgorithmType>() {
  /**
   * selectName returns 0, 1 or 2 in this order, matching the branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("defaultAlgorithm", "RSA", "ECC")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "defaultAlgorithm")

  private val rSATypeAdapter: JsonAdapter<CSRTemplates.RSAType> =
      moshi.adapter(CSRTemplates.RSAType::class.java, emptySet(), "RSA")

  private val eCCTypeAdapter: JsonAdapter<CSRTemplates.ECCType> =
      moshi.adapter(CSRTemplates.ECCType::class.java, emptySet(), "ECC")

  @Volatile
  private var constructorRef: Constructor<CSRTemplates.KeyAlgorithmType>? = null

  override fun toString(): String = buildString(51) {
      append("GeneratedJsonAdapter(").append("CSRTemplates.KeyAlgorithmType").append(')')
  }

  override fun fromJson(reader: JsonReader): CSRTemplates.KeyAlgorithmType {
    var defaultAlgorithm: String? = null
    var rSA: CSRTemplates.RSAType? = null
    var eCC: CSRTemplates.ECCType? = null
    // Only bit 0 is used; it stays set while defaultAlgorithm is absent.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          defaultAlgorithm = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "defaultAlgorithm", "defaultAlgorithm", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        // Clears no mask bit: RSA and ECC have no default, so their absence is reported after the
        // loop instead.
        1 -> rSA = rSATypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("RSA", "RSA",
            reader)
        2 -> eCC = eCCTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ECC", "ECC",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Compared with 0xfffffffe rather than 0xfffffffc because only one parameter is defaultable.
    // Example: JSON with RSA and ECC but no defaultAlgorithm keeps mask0 at -1 and takes the
    // reflective branch.
    if (mask0 == 0xfffffffe.toInt()) {
      // All parameters with defaults are set, call the constructor directly
      return CSRTemplates.KeyAlgorithmType(
          defaultAlgorithm = defaultAlgorithm!!,
          RSA = rSA ?: throw Util.missingProperty("RSA", "RSA", reader),
          ECC = eCC ?: throw Util.missingProperty("ECC", "ECC", reader)
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor.
      @Suppress("RedundantNullableReturnType")
      var localConstructor: Constructor<CSRTemplates.KeyAlgorithmType>? = constructorRef
      if (localConstructor == null) {
        // The three property types are followed by the int mask and the marker type, and the list
        // must match the class's constructor exactly or getDeclaredConstructor throws
        // NoSuchMethodException.
        localConstructor =
            CSRTemplates.KeyAlgorithmType::class.java.getDeclaredConstructor(String::class.java,
                CSRTemplates.RSAType::class.java, CSRTemplates.ECCType::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      // Missing RSA or ECC is checked here too, before the reflective call, so the defaulted path
      // still rejects objects without them.
      return localConstructor.newInstance(
          defaultAlgorithm,
          rSA ?: throw Util.missingProperty("RSA", "RSA", reader),
          eCC ?: throw Util.missingProperty("ECC", "ECC", reader),
          mask0,
          null
      )
    }
  }

  /**
   * Throws on a null value rather than writing JSON null, and always writes defaultAlgorithm, RSA
   * and ECC in that order, whatever order they were read in.
   */
  override fun toJson(writer: JsonWriter, value_: CSRTemplates.KeyAlgorithmType?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("defaultAlgorithm")
    stringAdapter.toJson(writer, value_.defaultAlgorithm)
    writer.name("RSA")
    rSATypeAdapter.toJson(writer, value_.RSA)
    writer.name("ECC")
    eCCTypeAdapter.toJson(writer, value_.ECC)
    writer.endObject()
  }
}
