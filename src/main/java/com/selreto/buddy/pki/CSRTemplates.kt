/*
 * Loads a certificate signing request template from a bundled JSON resource and offers helpers
 * over it. The nested data classes mirror the JSON shape: a CSRTemplate holds a key algorithm
 * choice and subject name attributes, with Moshi matching JSON keys to the capitalised property
 * names as written. Each read of defaultTemplate opens and parses the resource again, and nothing
 * is cached between calls.
 */
package com.selreto.buddy.pki

import android.content.Context
import android.content.res.Resources
import com.selreto.buddy.R
import com.selreto.roadwarrior.core.RoadWarriorApplication
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import java.io.IOException

class CSRTemplates {

    companion object {

        /**
         * Keeps the template's field order; an empty SubjectNameFields list or one with no
         * required entries gives an empty list.
         */
        fun getMandatoryFields(template: CSRTemplate): List<String> {
            return template.Attributes.SubjectNameFields.filter { it.required }.map { it.name }
        }

        // Parsed from the bundled raw resource; throws IOException when the JSON yields no template
        val defaultTemplate: CSRTemplate
            get() {
                val context: Context = RoadWarriorApplication.GetApplicationContext()
                val moshi = Moshi.Builder().build()
                val jsonAdapter: JsonAdapter<CSRTemplate> = moshi.adapter(CSRTemplate::class.java)
                val resources: Resources = context.resources
                val inputStream = resources.openRawResource(R.raw.default_csr_template)
                // use closes the reader, and with it the raw stream, once the whole text has been
                // read.
                val fileAsString = inputStream.bufferedReader().use { it.readText() }
                // fromJson yields null only for a JSON literal null; malformed JSON or a missing
                // required property makes Moshi throw instead.
                return jsonAdapter.fromJson(fileAsString) ?: throw IOException()
            }
    }

    /**
     * Defaults apply only when a key is absent from the JSON; label falls back to name, so an
     * entry with just name and type shows its name.
     */
    @JsonClass(generateAdapter = true)
    data class SubjectNameFieldType(
        val name: String,
        val type: String,
        val label: String = name,
        val required: Boolean = false,
        val editable: Boolean = true,
        val tooltip: String = "",
        val defaultValue: String = ""
    )
    @JsonClass(generateAdapter = true)
    data class AttributesType(
        val SubjectNameFields: List<SubjectNameFieldType>
    )

    @JsonClass(generateAdapter = true)
    data class RSAType(
        val keyLengths: List<Int> = listOf(2048),
        val defaultValue: Int = 2048
    )

    @JsonClass(generateAdapter = true)
    data class ECCType(
        val curves: List<String> = listOf("secp521r1"),
        val defaultValue: String = "secp521r1"
    )

    /**
     * RSA and ECC have no defaults, so both objects must appear in the JSON; defaultAlgorithm is a
     * plain string that nothing here checks against them.
     */
    @JsonClass(generateAdapter = true)
    data class KeyAlgorithmType(
        val defaultAlgorithm: String = "RSA",
        val RSA: RSAType,
        val ECC: ECCType
    )

    /**
     * KeyAlgorithm and Attributes are required; TemplateVersion and MessageDigest fall back to 1
     * and SHA256 when omitted.
     */
    @JsonClass(generateAdapter = true)
    data class CSRTemplate(
        val TemplateVersion: Int = 1,
        val MessageDigest: String = "SHA256",
        val KeyAlgorithm: KeyAlgorithmType,
        val Attributes: AttributesType
    )

}
