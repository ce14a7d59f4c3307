/*
 * Converts CMProfile.CMProfileV3Type, a version number paired with a CMProfileV3Profile, to and
 * from a JSON object through Moshi. The constructor gets an int adapter and the adapter for the
 * nested profile. fromJson reads the two keys in any order, skips unknown keys and fails on a null
 * or absent value. toJson writes Version and then Profile.
 */
package com.selreto.buddy.central_management

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CMProfile_CMProfileV3TypeJsonAdapter : JsonAdapter<CMProfile.CMProfileV3Type> {
    /**
     * Index 0 of these options is Version and index 1 is Profile, matching the when branches in
     * fromJson.
     */
    private val options: JsonReader.Options

    private val intAdapter: JsonAdapter<Int>

    private val cMProfileV3ProfileAdapter: JsonAdapter<CMProfile.CMProfileV3Profile>

    public constructor(moshi: Moshi) : super() {
        this.options = JsonReader.Options.of("Version", "Profile")
        this.intAdapter =
            moshi.adapter<Int>(Int::class.javaPrimitiveType!!, emptySet<Annotation>(), "Version")
        this.cMProfileV3ProfileAdapter =
            moshi.adapter<CMProfile.CMProfileV3Profile>(
                CMProfile.CMProfileV3Profile::class.java,
                emptySet<Annotation>(),
                "Profile"
            )
    }

    public override fun toString(): String {
        // The capacity of 47 matches the 47-character label.
        return StringBuilder(47).append("GeneratedJsonAdapter(CMProfile.CMProfileV3Type)").toString()
    }

    public override fun fromJson(reader: JsonReader): CMProfile.CMProfileV3Type {
        var version: Int? = null
        var profile: CMProfile.CMProfileV3Profile? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Unmatched names give -1 and are skipped along with their values. A duplicated key
            // keeps its last value.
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
                    // The nested object is decoded entirely by the profile adapter, so any error
                    // inside it surfaces from this call.
                    profile = this.cMProfileV3ProfileAdapter.fromJson(reader)
                    if (profile == null) throw Util.unexpectedNull("Profile", "Profile", reader)
                }
            }
        }
        reader.endObject()
        // Both values must have been seen before the object can be built. Absence is reported as a
        // missing property, separate from the explicit-null error above.
        if (version == null) throw Util.missingProperty("Version", "Version", reader)
        if (profile == null) throw Util.missingProperty("Profile", "Profile", reader)
        return CMProfile.CMProfileV3Type(version, profile)
    }

    public override fun toJson(writer: JsonWriter, value: CMProfile.CMProfileV3Type?) {
        // A null value is rejected. Wrap the adapter with nullSafe() to allow writing null.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Version")
        this.intAdapter.toJson(writer, value.Version)
        writer.name("Profile")
        this.cMProfileV3ProfileAdapter.toJson(writer, value.Profile)
        writer.endObject()
    }
}
