/*
 * Moshi adapter that writes a File as its path string and reads it back by building a File from
 * that string, so no file contents are stored.
 */
package com.selreto.buddy.utility

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson
import java.io.File
import java.text.ParseException

class JsonFileAdapter {
    @ToJson
    fun toJson(input: File): String {
        return input.path
    }

    @FromJson
    fun fromJson(input: String): File {
        try {
            return File(input)
        } catch (e: ParseException) {
            throw JsonDataException()
        }
    }
}
