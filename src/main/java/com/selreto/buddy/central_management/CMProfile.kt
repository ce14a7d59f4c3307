/*
 * Fetches a profile from the central management server and turns its versioned JSON into one
 * version-independent ProfileReturnType. requestProfile picks a Moshi instance from the API
 * version string, registering the date adapter and the matching v2 or v3 adapter, then hands
 * rwmsGet the profile URL and an adapter for ProfileReturnType. Moshi first decodes the response
 * into the generated wire classes, then the adapter's FromJson method maps that into Device and
 * Connection objects. The two versions differ only in the OCSP policy field.
 */
package com.selreto.buddy.central_management

import com.selreto.buddy.datasets.profiles.Connection
import com.selreto.buddy.datasets.profiles.Device
import com.selreto.buddy.datasets.profiles.Profile
import com.selreto.buddy.utility.HTTPCommsException
import com.selreto.buddy.utility.HTTPNotFoundException
import com.selreto.buddy.utility.JsonDateAdapter
import com.selreto.buddy.utility.managementDateTimeFormat
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson

import java.util.Date

class CMProfile : CMComponent() {
    /**
     * Property names are capitalized because Moshi codegen uses each Kotlin property name as its
     * JSON key unless it is renamed.
     */
    @JsonClass(generateAdapter = true)
    data class CMProfileV2Type(
            var Version: Int,
            var Profile: CMProfileV2Profile
    )

    /**
     * LastUpdateUTC is decoded by the JsonDateAdapter that requestProfile registers with
     * managementDateTimeFormat.
     */
    @JsonClass(generateAdapter = true)
    data class CMProfileV2Profile(
            var Name: String,
            var ProfileID: String,
            var Description: String,
            var LastUpdateUTC: Date,
            var Devices: List<CMProfileProfileDevices>
    )

    /**
     * Device and connection keys are lower-case, unlike the keys at the profile level.
     */
    @JsonClass(generateAdapter = true)
    data class CMProfileProfileDevices(
            var name: String,
            var connections: List<CMProfileProfileDevicesConnection>
    )

    /**
     * The port arrives as a string and is turned into a port type by
     * Connection.getPortTypeFromString, in the same way as the protocol.
     */
    @JsonClass(generateAdapter = true)
    data class CMProfileProfileDevicesConnection(
            var gatewayAddress: String,
            var protocol: String,
            var port: String,
            var priority: Int
    )

    /**
     * Same shape as the v2 wrapper, but it wraps a profile that also carries OCSPPolicy.
     */
    @JsonClass(generateAdapter = true)
    data class CMProfileV3Type(
            var Version: Int,
            var Profile: CMProfileV3Profile
    )

    @JsonClass(generateAdapter = true)
    data class CMProfileV3Profile(
            var Name: String,
            var ProfileID: String,
            var Description: String,
            var LastUpdateUTC: Date,
            var Devices: List<CMProfileProfileDevices>,
            var OCSPPolicy: String
    )

    /**
     * Because the FromJson parameter is a generated wire type, Moshi decodes CMProfileV2Type first
     * and then calls fromJson to produce ProfileReturnType.
     */
    private class CMProfileV2Adapter {
        @ToJson
        fun toJson(input: ProfileReturnType): CMProfileV2Type {
            TODO()
        }

        @FromJson
        fun fromJson(input: CMProfileV2Type): ProfileReturnType {
            // Any exception thrown while mapping, including one from the string-to-type
            // converters, is rethrown as JsonDataException, so callers see a single parsing
            // failure.
            try {
                return ProfileReturnType(
                        input.Profile.LastUpdateUTC,
                        input.Profile.Name,
                        input.Profile.ProfileID,
                        input.Profile.Description,
                        input.Profile.Devices.map {
                            // The inner it shadows the outer one and refers to a connection. For
                            // example, a device with two connections becomes one Device holding a
                            // mutable list of two Connections, in the same order.
                            Device(it.name,
                                    it.connections.map {
                                        Connection(it.gatewayAddress,
                                                Connection.getProtocolTypeFromString(it.protocol),
                                                Connection.getPortTypeFromString(it.port),
                                                it.priority)
                                    }.toMutableList())
                        },
                    // v2 profiles carry no OCSP policy
                    Profile.OCSPPolicyType.None)
            }
            catch (e : Exception) {
                throw JsonDataException()
            }
        }
    }

    private class CMProfileV3Adapter {
        @ToJson
        fun toJson(input: ProfileReturnType): CMProfileV3Type {
            TODO()
        }

        /**
         * Mapping is identical to v2, except that the OCSP policy string is converted by
         * Profile.getOCSPPolicyTypeFromString.
         */
        @FromJson
        fun fromJson(input: CMProfileV3Type): ProfileReturnType {
            try {
                return ProfileReturnType(
                        input.Profile.LastUpdateUTC,
                        input.Profile.Name,
                        input.Profile.ProfileID,
                        input.Profile.Description,
                        input.Profile.Devices.map {
                            Device(it.name,
                                    it.connections.map {
                                        Connection(it.gatewayAddress,
                                                Connection.getProtocolTypeFromString(it.protocol),
                                                Connection.getPortTypeFromString(it.port),
                                                it.priority)
                                    }.toMutableList())
                        },
                    Profile.getOCSPPolicyTypeFromString(input.Profile.OCSPPolicy)
                )
            }
            catch (e : Exception) {
                throw JsonDataException()
            }
        }
    }

    /**
     * Both adapters produce this type, so callers do not depend on the API version. Profiles
     * decoded from v2 carry OCSPPolicyType.None.
     */
    data class ProfileReturnType(
            var LastUpdate: Date,
            var Name: String,
            var ProfileID: String,
            var Description: String,
            var Devices: List<Device>,
            var OCSPPolicy: Profile.OCSPPolicyType
            )

    companion object {
        @Throws(HTTPNotFoundException::class, HTTPCommsException::class)
        suspend fun requestProfile(version: String, management_ip : String, prof_id : String) : ProfileReturnType? {
            // valueOf is case-sensitive and throws IllegalArgumentException for any name that is
            // not an enum constant, for example "V3" or "v4".
            val moshi = when(CentralManagementWorker.SupportedAPIsType.valueOf(version)) {
                CentralManagementWorker.SupportedAPIsType.v2 -> Moshi.Builder()
                        .add(JsonDateAdapter(managementDateTimeFormat))
                        .add(CMProfileV2Adapter())
                        .build()
                CentralManagementWorker.SupportedAPIsType.v3 -> Moshi.Builder()
                        .add(JsonDateAdapter(managementDateTimeFormat))
                        .add(CMProfileV3Adapter())
                        .build()
            }
            return rwmsGet("http://" + management_ip + "/rwms/" + version + "/profile/" + prof_id,
                    moshi.adapter(ProfileReturnType::class.java))
        }
    }
}
