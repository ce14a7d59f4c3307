/*
 * Converts a JSON object with a boolean "VPN" and a string "URL" into a
 * CMSoftwareList.CMSoftwareListSoftwareURLList and back. Boolean and String delegate adapters are
 * resolved once at construction and reused on every call. When reading, both keys are required and
 * non-null and unknown keys are skipped. Writing emits VPN, then URL.
 */
package com.selreto.buddy.central_management

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class CMSoftwareList_CMSoftwareListSoftwareURLListJsonAdapter(moshi: Moshi) :
    JsonAdapter<CMSoftwareList.CMSoftwareListSoftwareURLList>() {
  private val options: JsonReader.Options = JsonReader.Options.of("VPN", "URL")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "VPN")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "URL")

  /**
   * The capacity 66 matches the label length: 21 prefix characters, 44 for the type name and the
   * closing parenthesis.
   */
  public override fun toString(): String = buildString(66) {
      append("GeneratedJsonAdapter(").append("CMSoftwareList.CMSoftwareListSoftwareURLList").append(')')
    }

  public override fun fromJson(reader: JsonReader): CMSoftwareList.CMSoftwareListSoftwareURLList {
    var VPN: Boolean? = null
    var uRL: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // A JSON null throws here rather than defaulting to false; the local is nullable only
            // so that an absent key can be detected after the loop.
            VPN = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("VPN", "VPN", reader)
        }
        1 -> {
            uRL = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("URL", "URL", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An absent "VPN" key throws as well, so no default value is applied.
    return CMSoftwareList.CMSoftwareListSoftwareURLList(
        VPN = VPN ?: throw Util.missingProperty("VPN", "VPN", reader),
        URL = uRL ?: throw Util.missingProperty("URL", "URL", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: CMSoftwareList.CMSoftwareListSoftwareURLList?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("VPN")
    booleanAdapter.toJson(writer, value_.VPN)
    writer.name("URL")
    stringAdapter.toJson(writer, value_.URL)
    writer.endObject()
  }
}
