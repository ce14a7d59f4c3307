/*
 * Reads and writes CSRTemplates.AttributesType as a JSON object with the single key
 * SubjectNameFields, handing the list itself to a Moshi adapter for List<SubjectNameFieldType>.
 * fromJson walks the object's names, keeps the last SubjectNameFields value seen and skips every
 * other key, then requires that the key appeared. toJson writes that one key back.
 */
package com.selreto.buddy.pki

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class CSRTemplates_AttributesTypeJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CSRTemplates.AttributesType>() {
    /**
     * selectName returns 0 for this name and -1 for any other.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("SubjectNameFields")

    private val listOfSubjectNameFieldTypeAdapter: JsonAdapter<List<CSRTemplates.SubjectNameFieldType>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, CSRTemplates.SubjectNameFieldType::class.java), emptySet(), "SubjectNameFields")

    override fun fromJson(reader: JsonReader): CSRTemplates.AttributesType {
        var subjectNameFields: List<CSRTemplates.SubjectNameFieldType>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A repeated key overwrites the earlier list; an explicit JSON null throws here
                // rather than leaving the field unset.
                0 -> subjectNameFields =
                    listOfSubjectNameFieldTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("SubjectNameFields", "SubjectNameFields", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An absent key leaves subjectNameFields null, which raises missingProperty here.
        return CSRTemplates.AttributesType(
            SubjectNameFields = subjectNameFields ?: throw Util.missingProperty("SubjectNameFields", "SubjectNameFields", reader),
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value_: CSRTemplates.AttributesType?,
    ) {
        // Null values are refused here; a nullSafe wrapper deals with null before this method
        // runs.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("SubjectNameFields")
        listOfSubjectNameFieldTypeAdapter.toJson(writer, value_.SubjectNameFields)
        writer.endObject()
    }

    override fun toString(): String = buildString(49) {
        append("GeneratedJsonAdapter(").append("CSRTemplates.AttributesType").append(')')
    }
}
