/*
 * Converts CSRTemplate objects to and from JSON objects with the keys TemplateVersion,
 * MessageDigest, KeyAlgorithm and Attributes, handing each value to an adapter that the Moshi
 * instance supplies when this adapter is built. Reading gathers the values into locals and records
 * in a bit mask which defaultable keys appeared. It then builds the object through the plain
 * constructor, or, when a default is needed, through a reflective constructor cached in
 * constructorRef. Writing emits all four keys in a fixed order.
 */
package com.selreto.buddy.pki

import com.selreto.buddy.pki.CSRTemplates.AttributesType
import com.selreto.buddy.pki.CSRTemplates.CSRTemplate
import com.selreto.buddy.pki.CSRTemplates.KeyAlgorithmType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

import kotlin.collections.emptySet

class CSRTemplates_CSRTemplateJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CSRTemplates.CSRTemplate>() {
  /**
   * The position of each name here is the index selectName returns, so the when branches in
   * fromJson must keep this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("TemplateVersion",
      "MessageDigest", "KeyAlgorithm", "Attributes")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "TemplateVersion")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "MessageDigest")

  private val keyAlgorithmTypeAdapter: JsonAdapter<KeyAlgorithmType> =
      moshi.adapter(KeyAlgorithmType::class.java, emptySet(), "KeyAlgorithm")

  private val attributesTypeAdapter: JsonAdapter<AttributesType> =
      moshi.adapter(AttributesType::class.java, emptySet(), "Attributes")

  /**
   * Filled on the first read that lacks a defaultable key; two threads may both look it up, and
   * each stores the same constructor.
   */
  @Volatile
  private var constructorRef: Constructor<CSRTemplate>? = null

  override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("CSRTemplates.CSRTemplate").append(')')
  }

  override fun fromJson(reader: JsonReader): CSRTemplate {
    // Starts at 0 rather than null because the reflective constructor takes a primitive int, and
    // newInstance cannot unbox null; the value is ignored while bit 0 of mask0 stays set.
    var templateVersion: Int? = 0
    var messageDigest: String? = null
    var keyAlgorithm: KeyAlgorithmType? = null
    var attributes: AttributesType? = null
    // Each set bit means the parameter takes its default: bit 0 for TemplateVersion, bit 1 for
    // MessageDigest; reading a key clears its bit.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value, and its bit simply stays cleared.
      when (reader.selectName(options)) {
        0 -> {
          templateVersion = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "TemplateVersion", "TemplateVersion", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          messageDigest = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "MessageDigest", "MessageDigest", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        // KeyAlgorithm and Attributes clear no bit because they have no default; an explicit JSON
        // null throws here, while an absent key throws missingProperty after the loop.
        2 -> keyAlgorithm = keyAlgorithmTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "KeyAlgorithm", "KeyAlgorithm", reader)
        3 -> attributes = attributesTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "Attributes", "Attributes", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffc has bits 0 and 1 cleared, so both defaultable keys were read. Example: JSON with
    // only KeyAlgorithm and Attributes leaves mask0 at -1 and takes the reflective branch, so both
    // defaults apply.
    if (mask0 == 0xfffffffc.toInt()) {
      // All parameters with defaults are set, call the constructor directly
      return CSRTemplate(
          TemplateVersion = templateVersion!!,
          MessageDigest = messageDigest!!,
          KeyAlgorithm = keyAlgorithm ?: throw Util.missingProperty("KeyAlgorithm",
              "KeyAlgorithm", reader),
          Attributes = attributes ?: throw Util.missingProperty("Attributes", "Attributes",
              reader)
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor.
      @Suppress("RedundantNullableReturnType")
      var localConstructor: Constructor<CSRTemplate>? = constructorRef
      if (localConstructor == null) {
        // The parameter list must match the class's constructor exactly, or getDeclaredConstructor
        // throws NoSuchMethodException.
        localConstructor =
            CSRTemplate::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
                String::class.java, KeyAlgorithmType::class.java, AttributesType::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      // The trailing null fills the marker parameter, and mask0 tells the constructor which
      // arguments to replace with defaults.
      return localConstructor.newInstance(
          templateVersion,
          messageDigest,
          keyAlgorithm ?: throw Util.missingProperty("KeyAlgorithm", "KeyAlgorithm", reader),
          attributes ?: throw Util.missingProperty("Attributes", "Attributes", reader),
          mask0,
          null
      )
    }
  }

  /**
   * Throws on a null value rather than writing JSON null; every key is written even when it holds
   * its default, so reading the output back takes the direct constructor path.
   */
  override fun toJson(writer: JsonWriter, value_: CSRTemplate?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("TemplateVersion")
    intAdapter.toJson(writer, value_.TemplateVersion)
    writer.name("MessageDigest")
    stringAdapter.toJson(writer, value_.MessageDigest)
    writer.name("KeyAlgorithm")
    keyAlgorithmTypeAdapter.toJson(writer, value_.KeyAlgorithm)
    writer.name("Attributes")
    attributesTypeAdapter.toJson(writer, value_.Attributes)
    writer.endObject()
  }
}
