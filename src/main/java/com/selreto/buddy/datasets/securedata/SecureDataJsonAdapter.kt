/*
 * Converts SecureData to and from a JSON object with six keys, reading five strings through one
 * shared adapter and isRSA through a Boolean adapter. fromJson accepts keys in any order and
 * records in a bit mask whether id was seen. It then builds the object through the primary
 * constructor when id was seen, or through a cached reflective defaults constructor when it was
 * not. toJson writes all six keys in a fixed order.
 */
package com.selreto.buddy.datasets.securedata

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SecureDataJsonAdapter(moshi: Moshi) : com.squareup.moshi.JsonAdapter<com.selreto.buddy.datasets.securedata.SecureData>() {
  
  /**
   * The position of each name here is the branch number that selectName returns in fromJson, so
   * reordering this list requires renumbering those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "alias", "isRSA", "encryptedKey",
      "encryptedIv", "certChain")
  
  private val stringAdapter: com.squareup.moshi.JsonAdapter<kotlin.String> =
      moshi.adapter(kotlin.String::class.java, emptySet(), "id")
  
  private val booleanAdapter: com.squareup.moshi.JsonAdapter<kotlin.Boolean> =
      moshi.adapter(kotlin.Boolean::class.java, emptySet(), "isRSA")
  
  /**
   * Filled on the first fromJson call that lacks id and volatile so other threads see it; a race
   * only repeats the same lookup.
   */
  @Volatile
  private var constructorRef: Constructor<SecureData>? = null
  
  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("SecureData")
      append(')')
      }
  
  override fun fromJson(reader: JsonReader): SecureData {
    var id: kotlin.String? = null
    var alias: kotlin.String? = null
    var isRSA: kotlin.Boolean? = null
    var encryptedKey: kotlin.String? = null
    var encryptedIv: kotlin.String? = null
    var certChain: kotlin.String? = null
    // All bits start set, and a cleared bit means the property was read; only bit 0, for id, is
    // used, since id is the one key allowed to be absent.
    var mask: kotlin.Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A JSON null for a known key throws unexpectedNull, and a repeated key keeps its last
      // value.
      when (reader.selectName(options)) {
        0 -> {
          id =
              stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask = mask and 0xfffffffe.toInt()
        }
        1 -> alias =
            stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("alias", "alias", reader)
        2 -> {
          isRSA =
              booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isRSA", "isRSA",
              reader)
        }
        3 -> {
          encryptedKey =
              stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("encryptedKey",
              "encryptedKey", reader)
        }
        4 -> {
          encryptedIv =
              stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("encryptedIv",
              "encryptedIv", reader)
        }
        5 -> {
          certChain =
              stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("certChain", "certChain",
              reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: with id read, -1 and 0xfffffffe gives 0xfffffffe, so the plain constructor runs and
    // the cast of id cannot fail. Without id, the mask stays -1 and the else branch runs. The
    // other five keys throw missingProperty when absent on either path.
    if (mask == 0xfffffffe.toInt()) {
      return SecureData(
        id = id as kotlin.String,
        alias = alias ?: throw Util.missingProperty("alias", "alias", reader),
        isRSA = isRSA ?: throw Util.missingProperty("isRSA", "isRSA", reader),
        encryptedKey = encryptedKey ?: throw Util.missingProperty("encryptedKey", "encryptedKey",
            reader),
        encryptedIv = encryptedIv ?: throw Util.missingProperty("encryptedIv", "encryptedIv",
            reader),
        certChain = certChain ?: throw Util.missingProperty("certChain", "certChain", reader)
      )
    } else {
      // Missing defaulted properties go through the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      var localConstructor: Constructor<SecureData>? = this.constructorRef
      if (localConstructor == null) {
        // The parameters are the six properties in declaration order, then the Int mask and the
        // marker type, matching the arguments passed to newInstance below.
        localConstructor =
            SecureData::class.java.getDeclaredConstructor(kotlin.String::class.java,
            kotlin.String::class.java, kotlin.Boolean::class.javaPrimitiveType, kotlin.String::class.java,
            kotlin.String::class.java, kotlin.String::class.java,
            kotlin.Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      // id goes in as null with bit 0 still set, so the SecureData constructor substitutes its own
      // default for id.
      return localConstructor.newInstance(id, alias ?: throw
          Util.missingProperty("alias", "alias", reader), isRSA ?: throw
          Util.missingProperty("isRSA", "isRSA", reader), encryptedKey ?: throw
          Util.missingProperty("encryptedKey", "encryptedKey", reader), encryptedIv ?: throw
          Util.missingProperty("encryptedIv", "encryptedIv", reader), certChain ?: throw
          Util.missingProperty("certChain", "certChain", reader),
          mask, null)
    }
  }
  
  override fun toJson(writer: JsonWriter, value_: SecureData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All six keys are written, so output read back by fromJson takes the primary-constructor
    // path.
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("alias")
    stringAdapter.toJson(writer, value_.alias)
    writer.name("isRSA")
    booleanAdapter.toJson(writer, value_.isRSA)
    writer.name("encryptedKey")
    stringAdapter.toJson(writer, value_.encryptedKey)
    writer.name("encryptedIv")
    stringAdapter.toJson(writer, value_.encryptedIv)
    writer.name("certChain")
    stringAdapter.toJson(writer, value_.certChain)
    writer.endObject()
  }
}
