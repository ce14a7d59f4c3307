/*
 * Converts EECertificateStorage records to and from JSON objects with Moshi. The constructor
 * fetches one delegate adapter per value type from the supplied Moshi, once, and fromJson and
 * toJson reuse those delegates; a single String adapter serves all seven string properties.
 * Reading accepts keys in any order, collects each value into a local, and builds the record only
 * after the whole object is consumed. Writing emits all eleven keys in one fixed order. ECCKey is
 * the only property that may be null or absent.
 */
package com.selreto.buddy.datasets

import com.selreto.buddy.datasets.JsonHelper.V2Storage.EECertificateStorage
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.security.PrivateKey
import java.util.Date

class JsonHelper_V2Storage_EECertificateStorageJsonAdapter(moshi: Moshi) : JsonAdapter<EECertificateStorage>() {
  /**
   * The position of each key here fixes the index that selectName returns in fromJson, so
   * inserting or reordering a name must be matched in the when branches; for example "SKID" is
   * index 6.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "subjectInfo", "issueDate",
      "expiryDate", "serialNumber", "thumbprint", "SKID", "AKID", "ECCKey", "certChain", "rootCAID")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

  /**
   * issueDate and expiryDate share this adapter, so both dates use whatever format the Date
   * adapter resolved from this Moshi produces.
   */
  private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(), "issueDate")

  /**
   * Typed as nullable so that a JSON null for ECCKey is kept instead of rejected, unlike every
   * other property.
   */
  private val nullablePrivateKeyAdapter: JsonAdapter<PrivateKey?> =
      moshi.adapter(PrivateKey::class.java, emptySet(), "ECCKey")

  private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter(
      Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "certChain")

  /**
   * The capacity of 63 is the exact length: 21 characters for the prefix, 41 for the type name and
   * 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(63) {
      append("GeneratedJsonAdapter(").append("JsonHelper.V2Storage.EECertificateStorage").append(')')
    }

  /**
   * Each local stays null until its key is read, and a repeated key overwrites the earlier value,
   * so the last occurrence wins.
   */
  override fun fromJson(reader: JsonReader): EECertificateStorage {
    var id: String? = null
    var subjectInfo: String? = null
    var issueDate: Date? = null
    var expiryDate: Date? = null
    var serialNumber: String? = null
    var thumbprint: String? = null
    var SKID: String? = null
    var AKID: String? = null
    var ECCKey: PrivateKey? = null
    var certChain: List<String>? = null
    var rootCAID: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A key that is present with a JSON null fails here at once, naming the property and the
        // reader path, rather than later as a missing property.
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
            reader)
        1 -> subjectInfo = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subjectInfo",
            "subjectInfo", reader)
        2 -> issueDate = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("issueDate",
            "issueDate", reader)
        3 -> expiryDate = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("expiryDate",
            "expiryDate", reader)
        4 -> serialNumber = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "serialNumber", "serialNumber", reader)
        5 -> thumbprint = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("thumbprint",
            "thumbprint", reader)
        6 -> SKID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("SKID", "SKID",
            reader)
        7 -> AKID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("AKID", "AKID",
            reader)
        // There is no null check here, so an explicit null and an absent key both leave ECCKey
        // null.
        8 -> ECCKey = nullablePrivateKeyAdapter.fromJson(reader)
        9 -> certChain = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "certChain", "certChain", reader)
        10 -> rootCAID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rootCAID",
            "rootCAID", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the name and its value must be skipped, otherwise the reader would be left on a
          // value where selectName expects a name.
          reader.skipValue()
        }
      }
    }
    // The object is closed before the required-property checks, so a missing property is reported
    // only after the whole object, unknown keys included, has been consumed.
    reader.endObject()
    // When several required properties are absent, the first one in this argument order is the one
    // reported; for example, input lacking both SKID and rootCAID reports SKID.
    return EECertificateStorage(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        subjectInfo = subjectInfo ?: throw Util.missingProperty("subjectInfo", "subjectInfo",
            reader),
        issueDate = issueDate ?: throw Util.missingProperty("issueDate", "issueDate", reader),
        expiryDate = expiryDate ?: throw Util.missingProperty("expiryDate", "expiryDate", reader),
        serialNumber = serialNumber ?: throw Util.missingProperty("serialNumber", "serialNumber",
            reader),
        thumbprint = thumbprint ?: throw Util.missingProperty("thumbprint", "thumbprint", reader),
        SKID = SKID ?: throw Util.missingProperty("SKID", "SKID", reader),
        AKID = AKID ?: throw Util.missingProperty("AKID", "AKID", reader),
        ECCKey = ECCKey,
        certChain = certChain ?: throw Util.missingProperty("certChain", "certChain", reader),
        rootCAID = rootCAID ?: throw Util.missingProperty("rootCAID", "rootCAID", reader)
    )
  }

  /**
   * Keys are written in the fixed order below whatever order they were read in, so a
   * read-then-write round trip can reorder keys and drops the unknown keys that fromJson skipped.
   */
  override fun toJson(writer: JsonWriter, value_: EECertificateStorage?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("subjectInfo")
    stringAdapter.toJson(writer, value_.subjectInfo)
    writer.name("issueDate")
    dateAdapter.toJson(writer, value_.issueDate)
    writer.name("expiryDate")
    dateAdapter.toJson(writer, value_.expiryDate)
    writer.name("serialNumber")
    stringAdapter.toJson(writer, value_.serialNumber)
    writer.name("thumbprint")
    stringAdapter.toJson(writer, value_.thumbprint)
    writer.name("SKID")
    stringAdapter.toJson(writer, value_.SKID)
    writer.name("AKID")
    stringAdapter.toJson(writer, value_.AKID)
    writer.name("ECCKey")
    // This is the only place where a null value can reach a delegate adapter, because ECCKey is
    // the only nullable property.
    nullablePrivateKeyAdapter.toJson(writer, value_.ECCKey)
    writer.name("certChain")
    listOfStringAdapter.toJson(writer, value_.certChain)
    writer.name("rootCAID")
    stringAdapter.toJson(writer, value_.rootCAID)
    writer.endObject()
  }
}
