/*
 * Converts CMProfile.CMProfileV2Type to and from a JSON object with the keys "Version" and
 * "Profile" through Moshi. The constructor gets an int adapter and a nested profile adapter from
 * the Moshi instance, and fromJson and toJson pass each field to one of them. Reading accepts the
 * keys in any order and skips unknown keys, but both keys must be present and non-null.
 */
package com.selreto.buddy.central_management

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CMProfile_CMProfileV2TypeJsonAdapter : JsonAdapter<CMProfile.CMProfileV2Type> {
    /**
     * The position of each name here is the index that selectName returns in fromJson: 0 is
     * Version and 1 is Profile.
     */
    private val options: JsonReader.Options

    private val intAdapter: JsonAdapter<Int>

    private val cMProfileV2ProfileAdapter: JsonAdapter<CMProfile.CMProfileV2Profile>

    public constructor(moshi: Moshi) : super() {
        this.options = JsonReader.Options.of("Version", "Profile")
        this.intAdapter =
            moshi.adapter<Int>(Int::class.javaPrimitiveType!!, emptySet<Annotation>(), "Version")
        this.cMProfileV2ProfileAdapter =
            moshi.adapter<CMProfile.CMProfileV2Profile>(
                CMProfile.CMProfileV2Profile::class.java,
                emptySet<Annotation>(),
                "Profile"
            )
    }

    public override fun toString(): String {
        // The capacity of 47 equals the length of the label, so the builder never has to grow.
        return StringBuilder(47).append("GeneratedJsonAdapter(CMProfile.CMProfileV2Type)").toString()
    }

    public override fun fromJson(reader: JsonReader): CMProfile.CMProfileV2Type {
        var version: Int? = null
        var profile: CMProfile.CMProfileV2Profile? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A key matching neither option gives -1, and both its name and value are skipped. If
            // a key appears twice, the later value replaces the earlier one.
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    version = this.intAdapter.fromJson(reader)
                    if (version == null) throw Util.unexpectedNull("Version", "Version", reader)
                }

                1 -> {
                    profile = this.cMProfileV2ProfileAdapter.fromJson(reader)
                    if (profile == null) throw Util.unexpectedNull("Profile", "Profile", reader)
                }
            }
        }
        reader.endObject()
        // These checks run after endObject, so a missing key is only reported once the whole
        // object has been read.
        if (version == null) throw Util.missingProperty("Version", "Version", reader)
        if (profile == null) throw Util.missingProperty("Profile", "Profile", reader)
        return CMProfile.CMProfileV2Type(version, profile)
    }

    public override fun toJson(writer: JsonWriter, value: CMProfile.CMProfileV2Type?) {
        // Null is refused here rather than written as JSON null. Callers that need null must wrap
        // the adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Version")
        this.intAdapter.toJson(writer, value.Version)
        writer.name("Profile")
        this.cMProfileV2ProfileAdapter.toJson(writer, value.Profile)
        writer.endObject()
    }
}
