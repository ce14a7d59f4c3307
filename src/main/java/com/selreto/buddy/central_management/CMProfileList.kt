/*
 * Fetches a profile list from a management server and reduces the JSON reply to the list's update
 * time plus profile ID and update-time pairs. requestProfileList builds a Moshi instance holding a
 * date adapter and the private CMProfileListAdapter, then passes the URL and a
 * ProfileListReturnType adapter to rwmsGet. Moshi first decodes the body into CMProfileListType
 * through that type's adapter, and CMProfileListAdapter.fromJson then flattens it into
 * ProfileListReturnType.
 */
package com.selreto.buddy.central_management

import com.selreto.buddy.utility.HTTPCommsException
import com.selreto.buddy.utility.HTTPNotFoundException
import com.selreto.buddy.utility.JsonDateAdapter
import com.selreto.buddy.utility.managementDateTimeFormat
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import java.util.Date

class CMProfileList : CMComponent() {
    companion object {
        @Throws(HTTPNotFoundException::class, HTTPCommsException::class)
        suspend fun requestProfileList(version : String, management_ip: String, token: String): ProfileListReturnType? {
            // The date adapter serves every Date field in the nested types, and
            // CMProfileListAdapter makes ProfileListReturnType resolvable by routing it through
            // the CMProfileListType adapter.
            val moshi = Moshi.Builder()
                .add(JsonDateAdapter(managementDateTimeFormat))
                .add(CMProfileListAdapter())
                .build()
            // The version and token are concatenated without URL encoding, with the token sent as
            // the userID query parameter.
            val uri = "http://" + management_ip + "/rwms/" + version + "/profiles?userID=" + token

            return rwmsGet(uri, moshi.adapter(ProfileListReturnType::class.java))
        }
    }

    @JsonClass(generateAdapter = true)
    data class CMProfileListType(   var Version : Int,
                                    var LastUpdateUTC : Date?,
                                    var Profiles : List<CMProfileListAssignmentUserProfile>?
    )

    @JsonClass(generateAdapter = true)
    data class CMProfileListAssignmentUserProfile(
        var LastUpdateUTC : Date,
        var ID : String
    )

    private class CMProfileListAdapter {
        @ToJson
        fun toJson(input: ProfileListReturnType): CMProfileListType {
            throw NotImplementedError()
        }

        @FromJson
        fun fromJson(input: CMProfileListType): ProfileListReturnType? {
            val profileIdDatePairs = ArrayList<Pair<String, Date>>()

            input.Profiles?.let {
                for (userProfile in it) {
                    profileIdDatePairs.add(Pair(userProfile.ID, userProfile.LastUpdateUTC))
                }

                // A missing LastUpdateUTC falls back to the current time, so lastUpdate is never
                // null.
                return ProfileListReturnType(input.LastUpdateUTC ?: Date(), profileIdDatePairs)
            }
            return null
        }
    }

    data class ProfileListReturnType(
        var lastUpdate: Date,
        var profileIdDatePairs: List<Pair<String, Date>>
    )
}
