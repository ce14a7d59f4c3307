/*
 * Converts CertificateStorage records to and from JSON objects with the keys thumbprint, profiles
 * and cert_id, using Moshi. Reading walks the object once and keeps each recognised value in a
 * nullable local. It skips unknown keys and builds the record only after the closing brace, so key
 * order in the input does not matter. Writing emits the three keys in a fixed order. The string
 * and list-of-string adapters are fetched from the Moshi instance once, at construction, and are
 * reused in both directions.
 */
package com.selreto.buddy.datasets

import com.selreto.buddy.datasets.JsonHelper.V1Storage.CertificateStorage
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class JsonHelper_V1Storage_CertificateStorageJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CertificateStorage>() {
    /**
     * The position of each name here is the number selectName returns in fromJson, so reordering
     * these strings means renumbering the when branches to match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("thumbprint", "profiles", "cert_id")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "thumbprint")
    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
        "profiles")

    override fun toString(): String = buildString(61) {
        append("GeneratedJsonAdapter(").append("JsonHelper.V1Storage.CertificateStorage").append(')')
    }

    override fun fromJson(reader: JsonReader): CertificateStorage {
        var thumbprint: String? = null
        var profiles: List<String>? = null
        var cert_id: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null is rejected here as soon as it is read. A key that is
                // absent is caught only after endObject, with a different error.
                0 -> thumbprint = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("thumbprint",
                        "thumbprint", reader)
                1 -> profiles = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("profiles",
                        "profiles", reader)
                // If a key appears twice, the later value overwrites the earlier one, so the last
                // occurrence wins.
                2 -> cert_id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cert_id", "cert_id",
                        reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The missing-key checks run in argument order, so an object lacking both thumbprint and
        // cert_id reports thumbprint.
        return CertificateStorage(
            thumbprint = thumbprint ?: throw Util.missingProperty("thumbprint", "thumbprint", reader),
            profiles = profiles ?: throw Util.missingProperty("profiles", "profiles", reader),
            cert_id = cert_id ?: throw Util.missingProperty("cert_id", "cert_id", reader)
        )
    }

    /**
     * A null value fails immediately instead of being written as JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: CertificateStorage?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("thumbprint")
        stringAdapter.toJson(writer, value_.thumbprint)
        writer.name("profiles")
        listOfStringAdapter.toJson(writer, value_.profiles)
        writer.name("cert_id")
        stringAdapter.toJson(writer, value_.cert_id)
        writer.endObject()
    }
}
