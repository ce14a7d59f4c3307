/*
 * Fetches system identity from the management host and reduces the server's ID, Name and
 * LastUpdateUTC object to a SystemReturnType holding only the ID and name.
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

class CMSystem : CMComponent(){

    companion object{
        @Throws(HTTPNotFoundException::class, HTTPCommsException::class)
        suspend fun requestSystem(version: String, management_ip: String): SystemReturnType? {
            // The @FromJson method takes a CMSystemType, so Moshi parses that generated type first
            // and then maps it to a SystemReturnType. JsonDateAdapter is registered alongside
            // because Moshi has no built-in Date adapter for LastUpdateUTC.
            val moshi = Moshi.Builder()
                    .add(JsonDateAdapter(managementDateTimeFormat))
                    .add(CMSystemAdapter())
                    .build()
            // The version goes between rwms and system in the path; for example, v1 gives
            // /rwms/v1/system.
            return rwmsGet("http://${management_ip}/rwms/${version}/system",
            moshi.adapter(SystemReturnType::class.java)
                )

        }
    }

    data class SystemReturnType (var SystemID: String, var SystemName: String)

    @JsonClass(generateAdapter = true)
    data class CMSystemType (
            var ID: String,
            var Name: String,
            var LastUpdateUTC: Date
    )

    private class CMSystemAdapter{
        @ToJson
        fun toJson(input: SystemReturnType): CMSystemType {
            throw NotImplementedError()
        }

        @FromJson
        fun fromJson(input: CMSystemType): SystemReturnType {
            return SystemReturnType(input.ID, input.Name)
        }
    }
}
