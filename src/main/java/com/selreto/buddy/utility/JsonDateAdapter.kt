/*
 * Moshi adapter that writes and reads Date values as strings in the supplied format; unparseable
 * text or a null parse result becomes a JsonDataException.
 */
package com.selreto.buddy.utility

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class JsonDateAdapter(val format: SimpleDateFormat) {
    @ToJson
    fun toJson(input: Date): String {
        return format.format(input)
    }

    @FromJson
    fun fromJson(input: String): Date {
        try {
            format.parse(input)?.let {
                return it
            }
        } catch (e: ParseException) {
            // Just fall through, will throw below
        }
        throw JsonDataException()
    }
}
