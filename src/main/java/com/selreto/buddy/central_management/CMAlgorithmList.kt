/*
 * Fetches a list of algorithm IDs from a management host over HTTP. requestAlgorithmList builds
 * the URL and a Moshi instance. The JSON is first read in the shape of CMAlgorithmListType, then
 * the private adapter turns it into AlgorithmListReturnType. The management date-time format
 * parses dates, and the result is null when the response has no Algorithms list.
 */
package com.selreto.buddy.central_management

import com.selreto.buddy.utility.JsonDateAdapter
import com.selreto.buddy.utility.managementDateTimeFormat
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import java.util.Date

//Uses the RWMS API
class CMAlgorithmList: CMComponent() {
    data class AlgorithmListReturnType(
            var lastUpdate : Date,
            var algorithmIds: List<String>
    )

    @JsonClass(generateAdapter = true)
    data class CMAlgorithmListType(
            var Version: Int,
            var LastUpdateUTC : Date?,
            var Algorithms : List<String>?
    )

    private class CMAlgorithmListAdapter {
        @ToJson
        fun toJson(input: AlgorithmListReturnType) : CMAlgorithmListType {
            throw NotImplementedError()
        }

        @FromJson
        fun fromJson(input: CMAlgorithmListType) : AlgorithmListReturnType? {
            // A missing LastUpdateUTC falls back to the current time rather than failing.
            val lastUpdateTime = input.LastUpdateUTC ?: Date()
            val algorithmIds = mutableListOf<String>()
            // A null Algorithms list makes the whole result null instead of an empty list.
            // Otherwise the IDs are copied into a new mutable list.
            input.Algorithms?.let {
                algorithmIds.addAll(it)
            } ?: return null
            return AlgorithmListReturnType(lastUpdateTime, algorithmIds )
        }
    }

    companion object {

        suspend fun requestAlgorithmList(
            version: String,
            management_ip: String,
            token: String
        ): AlgorithmListReturnType? {
            // Dates are parsed with the management date-time format
            val moshi = Moshi.Builder().add(JsonDateAdapter(managementDateTimeFormat))
                    .add(CMAlgorithmListAdapter()).build()
            // The token travels as the userID query parameter.
            val url = "http://$management_ip/rwms/${version}/algorithms?userID=$token"
            // Moshi resolves this AlgorithmListReturnType adapter through CMAlgorithmListAdapter's
            // @FromJson method, so the body is read as CMAlgorithmListType first.
            return rwmsGet(url, moshi.adapter(AlgorithmListReturnType::class.java))
        }
    }
}
