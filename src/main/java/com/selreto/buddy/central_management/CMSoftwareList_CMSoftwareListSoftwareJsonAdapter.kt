/*
 * Maps a JSON object with eleven keys onto a CMSoftwareList.CMSoftwareListSoftware and back. The
 * constructor resolves four delegate adapters from Moshi once: String for eight text fields, the
 * buddy adapter for the nested "Buddy" object, a Date adapter for "ReleaseDate", and a List
 * adapter for "URLList". fromJson fills one nullable local per key and builds the object after
 * endObject, so every key is required and non-null. toJson writes all eleven keys in the same
 * order as the options.
 */
package com.selreto.buddy.central_management

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.Date

public class CMSoftwareList_CMSoftwareListSoftwareJsonAdapter(moshi: Moshi) :
    JsonAdapter<CMSoftwareList.CMSoftwareListSoftware>() {
  /**
   * Positions here are the selectName results handled by the when branches, so inserting or
   * reordering a name means renumbering those branches. Matching is exact and case-sensitive, and
   * "sha256" is the only lowercase key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ProductFamily", "ProductFamilyID",
      "Product", "ProductID", "Buddy", "ReleaseDate", "MinimumCenter", "sha256", "Filename",
      "UpdateID", "URLList")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "ProductFamily")

  private val cMSoftwareListSoftwareBuddyAdapter: JsonAdapter<CMSoftwareList.CMSoftwareListSoftwareBuddy> =
      moshi.adapter(CMSoftwareList.CMSoftwareListSoftwareBuddy::class.java, emptySet(), "Buddy")

  /**
   * Date parsing and formatting are left entirely to whatever adapter this Moshi instance supplies
   * for java.util.Date.
   */
  private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
      "ReleaseDate")

  /**
   * Built from a parameterized List type, so Moshi returns a collection adapter that hands each
   * element to the adapter for CMSoftwareListSoftwareURLList.
   */
  private val listOfCMSoftwareListSoftwareURLListAdapter:
      JsonAdapter<List<CMSoftwareList.CMSoftwareListSoftwareURLList>> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      CMSoftwareList.CMSoftwareListSoftwareURLList::class.java), emptySet(), "URLList")

  /**
   * The capacity 59 is the exact label length: 21 prefix characters, 37 for the type name and the
   * closing parenthesis.
   */
  public override fun toString(): String = buildString(59) {
      append("GeneratedJsonAdapter(").append("CMSoftwareList.CMSoftwareListSoftware").append(')')
    }

  public override fun fromJson(reader: JsonReader): CMSoftwareList.CMSoftwareListSoftware {
    var productFamily: String? = null
    var productFamilyID: String? = null
    var product: String? = null
    var productID: String? = null
    var buddy: CMSoftwareList.CMSoftwareListSoftwareBuddy? = null
    var releaseDate: Date? = null
    var minimumCenter: String? = null
    var sha256: String? = null
    var filename: String? = null
    var updateID: String? = null
    var uRLList: List<CMSoftwareList.CMSoftwareListSoftwareURLList>? = null
    reader.beginObject()
    // A key that appears twice keeps its last value, because each branch simply reassigns its
    // local.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            productFamily = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ProductFamily",
                "ProductFamily", reader)
        }
        1 -> {
            productFamilyID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ProductFamilyID", "ProductFamilyID", reader)
        }
        2 -> {
            product = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Product", "Product",
                reader)
        }
        3 -> {
            productID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ProductID", "ProductID", reader)
        }
        4 -> {
            // The nested object is read by its own adapter, so a missing "Platform" or "Version"
            // inside it fails here, before the outer object is finished.
            buddy = cMSoftwareListSoftwareBuddyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Buddy", "Buddy", reader)
        }
        5 -> {
            releaseDate = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ReleaseDate", "ReleaseDate", reader)
        }
        6 -> {
            minimumCenter = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("MinimumCenter", "MinimumCenter", reader)
        }
        7 -> {
            sha256 = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sha256", "sha256",
                reader)
        }
        8 -> {
            filename = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Filename",
                "Filename", reader)
        }
        9 -> {
            updateID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("UpdateID",
                "UpdateID", reader)
        }
        10 -> {
            // An empty array is accepted and yields an empty list; only a JSON null or an absent
            // key is rejected.
            uRLList = listOfCMSoftwareListSoftwareURLListAdapter.fromJson(reader) ?: throw Util.unexpectedNull("URLList", "URLList", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The named arguments are checked in the order written, so when several keys are absent, the
    // error names the first of them, e.g. "ProductFamily" before "URLList".
    return CMSoftwareList.CMSoftwareListSoftware(
        ProductFamily = productFamily ?: throw Util.missingProperty("ProductFamily",
            "ProductFamily", reader),
        ProductFamilyID = productFamilyID ?: throw Util.missingProperty("ProductFamilyID",
            "ProductFamilyID", reader),
        Product = product ?: throw Util.missingProperty("Product", "Product", reader),
        ProductID = productID ?: throw Util.missingProperty("ProductID", "ProductID", reader),
        Buddy = buddy ?: throw Util.missingProperty("Buddy", "Buddy", reader),
        ReleaseDate = releaseDate ?: throw Util.missingProperty("ReleaseDate", "ReleaseDate",
            reader),
        MinimumCenter = minimumCenter ?: throw Util.missingProperty("MinimumCenter",
            "MinimumCenter", reader),
        sha256 = sha256 ?: throw Util.missingProperty("sha256", "sha256", reader),
        Filename = filename ?: throw Util.missingProperty("Filename", "Filename", reader),
        UpdateID = updateID ?: throw Util.missingProperty("UpdateID", "UpdateID", reader),
        URLList = uRLList ?: throw Util.missingProperty("URLList", "URLList", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: CMSoftwareList.CMSoftwareListSoftware?) {
    // The parameter type is nullable per the JsonAdapter signature, but a null value is refused
    // rather than written as JSON null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ProductFamily")
    stringAdapter.toJson(writer, value_.ProductFamily)
    writer.name("ProductFamilyID")
    stringAdapter.toJson(writer, value_.ProductFamilyID)
    writer.name("Product")
    stringAdapter.toJson(writer, value_.Product)
    writer.name("ProductID")
    stringAdapter.toJson(writer, value_.ProductID)
    writer.name("Buddy")
    // Delegating to the nested adapter writes Buddy as an embedded object with its own Platform
    // and Version keys.
    cMSoftwareListSoftwareBuddyAdapter.toJson(writer, value_.Buddy)
    writer.name("ReleaseDate")
    dateAdapter.toJson(writer, value_.ReleaseDate)
    writer.name("MinimumCenter")
    stringAdapter.toJson(writer, value_.MinimumCenter)
    writer.name("sha256")
    stringAdapter.toJson(writer, value_.sha256)
    writer.name("Filename")
    stringAdapter.toJson(writer, value_.Filename)
    writer.name("UpdateID")
    stringAdapter.toJson(writer, value_.UpdateID)
    writer.name("URLList")
    listOfCMSoftwareListSoftwareURLListAdapter.toJson(writer, value_.URLList)
    writer.endObject()
  }
}
