/*
 * Builds the list of countries from the bundled ISO 3166-1 JSON resource. Moshi's generated
 * adapter parses the resource into the template classes. Each entry then becomes a Country holding
 * its name and alpha-2 code. Every call reads and parses the resource again.
 */
package com.selreto.buddy.pki

import com.selreto.buddy.R
import com.selreto.roadwarrior.core.RoadWarriorApplication
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import java.io.IOException

class CountryCodes {

    data class Country(
        val Name: String,
        val Code: String
    ) {
        override fun toString(): String {
            return "$Name ($Code)"
        }
    }

    @JsonClass(generateAdapter = true)
    data class ISO31661Template(
        @Json(name = "3166-1")
        val Countries: List<CountryData>
    )

    @JsonClass(generateAdapter = true)
    data class CountryData(
        val alpha_2: String,
        val alpha_3: String,
        val name: String,
        val numeric: String,
        val official_name: String = ""
    )

    companion object {
        fun getCountries(): List<Country> {
            val context = RoadWarriorApplication.GetApplicationContext()
            val moshi = Moshi.Builder().build()
            val jsonAdapter = moshi.adapter(ISO31661Template::class.java)
            val json = context.resources.openRawResource(R.raw.iso_3166_1).bufferedReader().use { it.readText() }
            // fromJson returns null only for a JSON null literal, which is turned into an
            // IOException; malformed JSON throws from Moshi itself.
            val countries = jsonAdapter.fromJson(json)?.Countries ?: throw IOException()
            // Only name and alpha_2 are kept; the alpha_3, numeric and official_name values are
            // dropped.
            return countries.map { Country(it.name, it.alpha_2) }
        }
    }
}
