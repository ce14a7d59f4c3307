/*
 * Converts CMSoftwareListType to and from a JSON object with the keys "Version" and "Software". It
 * hands the number to an Int adapter and the array to a list adapter, both obtained from the
 * supplied Moshi. Reading requires Version but accepts a missing Software, while writing always
 * emits both keys in a fixed order.
 */
package com.selreto.buddy.central_management

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class CMSoftwareList_CMSoftwareListTypeJsonAdapter(moshi: Moshi) : JsonAdapter<CMSoftwareList.CMSoftwareListType>() {
  /**
   * selectName returns the position of the key in this list, so 0 means Version and 1 means
   * Software; reordering the names would break the when branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("Version", "Software")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "Version")

  private val softwareListAdapter: JsonAdapter<List<CMSoftwareList.CMSoftwareListSoftware>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      CMSoftwareList.CMSoftwareListSoftware::class.java), emptySet(), "Software")

  override fun toString(): String = buildString(55) {
      append("GeneratedJsonAdapter(").append("CMSoftwareList.CMSoftwareListType").append(')')
  }

  override fun fromJson(reader: JsonReader): CMSoftwareList.CMSoftwareListType {
    var version: Int? = null
    var software: List<CMSoftwareList.CMSoftwareListSoftware>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for Version fails here, while an absent Version key fails later
        // when the object is built.
        0 -> version = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Version", "Version",
            reader)
        1 -> software = softwareListAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipName and skipValue together discard an unknown entry such as "Extra": [1,2], so
          // the loop continues at the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return CMSoftwareList.CMSoftwareListType(
        Version = version ?: throw Util.missingProperty("Version", "Version", reader),
        Software = software
    )
  }

  override fun toJson(writer: JsonWriter, value_: CMSoftwareList.CMSoftwareListType?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Version")
    intAdapter.toJson(writer, value_.Version)
    writer.name("Software")
    softwareListAdapter.toJson(writer, value_.Software)
    writer.endObject()
  }
}
