/*
 * Converts CMProfile.CMProfileV3Profile to and from a JSON object with six keys: Name, ProfileID,
 * Description, LastUpdateUTC, Devices and OCSPPolicy. The constructor gets a string, a date and a
 * device-list adapter from Moshi once. fromJson and toJson then hand each field to whichever of
 * these matches its type. Reading fills a local variable per key in any order and skips unknown
 * keys. It builds the profile only when all six keys are present and non-null. Writing emits the
 * keys in the fixed order listed above.
 */
package com.selreto.buddy.central_management

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.ParameterizedType
import java.util.Date

class CMProfile_CMProfileV3ProfileJsonAdapter : JsonAdapter<CMProfile.CMProfileV3Profile> {
    private val options: JsonReader.Options

    private val stringAdapter: JsonAdapter<String>

    private val dateAdapter: JsonAdapter<Date>

    private val listOfCMProfileProfileDevicesAdapter: JsonAdapter<List<CMProfile.CMProfileProfileDevices>>

    public constructor(moshi: Moshi) : super() {
        // The order of the names sets the indices 0 to 5 used by the when branches in fromJson.
        // Reordering them without changing those branches would put values into the wrong fields.
        this.options = JsonReader.Options.of(
            "Name",
            "ProfileID",
            "Description",
            "LastUpdateUTC",
            "Devices",
            "OCSPPolicy"
        )


        // Name, ProfileID, Description and OCSPPolicy all share this single string adapter.
        this.stringAdapter =
            moshi.adapter<String>(String::class.java, emptySet<Annotation>(), "Name")

        this.dateAdapter =
            moshi.adapter<Date>(Date::class.java, emptySet<Annotation>(), "LastUpdateUTC")

        // Builds the runtime type List<CMProfile.CMProfileProfileDevices>, so Moshi can return an
        // adapter that reads and writes a JSON array of device objects.
        val cMProfileProfileDevicesList: ParameterizedType = Types.newParameterizedType(
            MutableList::class.java, CMProfile.CMProfileProfileDevices::class.java
        )
        this.listOfCMProfileProfileDevicesAdapter =
            moshi.adapter<List<CMProfile.CMProfileProfileDevices>>(
                cMProfileProfileDevicesList, emptySet<Annotation>(), "Devices"
            )
    }

    public override fun toString(): String {
        // The capacity of 50 equals the length of the label.
        return StringBuilder(50).append("GeneratedJsonAdapter(CMProfile.CMProfileV3Profile)").toString()
    }

    public override fun fromJson(reader: JsonReader): CMProfile.CMProfileV3Profile {
        var name: String? = null
        var profileID: String? = null
        var description: String? = null
        var lastUpdateUTC: Date? = null
        var devices: List<CMProfile.CMProfileProfileDevices>? = null
        var ocspPolicy: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for a name not in options, and that pair is skipped. A
            // repeated key overwrites its variable, so the last occurrence wins.
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    name = this.stringAdapter.fromJson(reader)
                    if (name == null) throw Util.unexpectedNull("Name", "Name", reader)
                }

                1 -> {
                    profileID = this.stringAdapter.fromJson(reader)
                    if (profileID == null) throw Util.unexpectedNull("ProfileID", "ProfileID", reader)
                }

                2 -> {
                    description = this.stringAdapter.fromJson(reader)
                    if (description == null) throw Util.unexpectedNull("Description", "Description", reader)
                }

                3 -> {
                    // The format of the date string is whatever the Date adapter registered on the
                    // Moshi instance accepts. This adapter adds no parsing of its own.
                    lastUpdateUTC = this.dateAdapter.fromJson(reader)
                    if (lastUpdateUTC == null) throw Util.unexpectedNull("LastUpdateUTC", "LastUpdateUTC", reader)
                }

                4 -> {
                    devices = this.listOfCMProfileProfileDevicesAdapter.fromJson(reader)
                    if (devices == null) throw Util.unexpectedNull("Devices", "Devices", reader)
                }

                5 -> {
                    ocspPolicy = this.stringAdapter.fromJson(reader)
                    if (ocspPolicy == null) throw Util.unexpectedNull("OCSPPolicy", "OCSPPolicy", reader)
                }
            }
        }
        reader.endObject()
        // The checks run in key order, so when several keys are missing, the error names the first
        // missing key in that order, starting with Name.
        if (name == null) throw Util.missingProperty("Name", "Name", reader)
        if (profileID == null) throw Util.missingProperty("ProfileID", "ProfileID", reader)
        if (description == null) throw Util.missingProperty("Description", "Description", reader)
        if (lastUpdateUTC == null) throw Util.missingProperty("LastUpdateUTC", "LastUpdateUTC", reader)
        if (devices == null) throw Util.missingProperty("Devices", "Devices", reader)
        if (ocspPolicy == null) throw Util.missingProperty("OCSPPolicy", "OCSPPolicy", reader)
        return CMProfile.CMProfileV3Profile(name, profileID, description, lastUpdateUTC, devices, ocspPolicy)
    }

    public override fun toJson(writer: JsonWriter, value: CMProfile.CMProfileV3Profile?) {
        // Writing null is refused. Use nullSafe() on this adapter when the value may be absent.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Name")
        this.stringAdapter.toJson(writer, value.Name)
        writer.name("ProfileID")
        this.stringAdapter.toJson(writer, value.ProfileID)
        writer.name("Description")
        this.stringAdapter.toJson(writer, value.Description)
        writer.name("LastUpdateUTC")
        this.dateAdapter.toJson(writer, value.LastUpdateUTC)
        writer.name("Devices")
        this.listOfCMProfileProfileDevicesAdapter.toJson(writer, value.Devices)
        writer.name("OCSPPolicy")
        this.stringAdapter.toJson(writer, value.OCSPPolicy)
        writer.endObject()
    }
}
