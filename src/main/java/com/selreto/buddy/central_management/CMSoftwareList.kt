package com.selreto.buddy.central_management

import com.selreto.buddy.BuildConfig
import com.selreto.buddy.utility.managementDateFormat
import com.selreto.buddy.utility.HTTPCommsException
import com.selreto.buddy.utility.HTTPNotFoundException
import com.selreto.buddy.utility.JsonDateAdapter
import com.selreto.buddy.utility.versionCompare
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson

import java.util.Date

/**
 * Component for getting software list from central management.
 *
 * @see [CMComponent]
 */
class CMSoftwareList : CMComponent() {
    companion object {
        private const val PRODUCT_ID: String = "EA0426B7-0673-36E6-B57F-AEFF8D19C723"

        /**
         * Request the software list and pick the newest entry for this product that is newer than the installed version.
         * @param version Version segment of the RWMS path
         * @param management_ip Central management IP
         */
        @Throws(HTTPNotFoundException::class, HTTPCommsException::class)
        suspend fun requestSoftwareList(version: String, management_ip: String): SoftwareListReturnType? {

            val moshi = Moshi.Builder()
                .add(JsonDateAdapter(managementDateFormat))
                .add(CMSoftwareListAdapter())
                .build()

            return CMComponent.rwmsGet(
                "http://$management_ip/rwms/$version/software?platform=Android&version=${BuildConfig.VERSION_NAME}",
                moshi.adapter(SoftwareListReturnType::class.java))
        }

    }

    /**
     * Software return type.
     * @property version Software version
     * @property releaseDate Release date of the new software
     * @property sha256 Hash of the new software
     * @property filename File to be downloaded from the URL list
     * @property fullURLs List of pairs containing the url and if it needs to be on the VPN.
     */
    data class SoftwareListReturnType(
        var version: String,
        var releaseDate: Date,
        var sha256: String,
        var filename: String,
        var fullURLs: List<Pair<String, Boolean>>
    )


    /**
     * Software list classes.
     * @property Version Format version
     * @property Software List of all the software
     */
    @JsonClass(generateAdapter = true)
    data class CMSoftwareListType(
        var Version: Int,
        var Software: List<CMSoftwareListSoftware>?
    )

    /**
     * Software classes
     * @property ProductFamily Name of product family
     * @property ProductFamilyID Product family ID
     * @property Product Name of product
     * @property ProductID Product ID
     */
    @JsonClass(generateAdapter = true)
    data class CMSoftwareListSoftware(
        var ProductFamily: String,
        var ProductFamilyID: String,
        var Product: String,
        var ProductID: String,
        var Buddy: CMSoftwareListSoftwareBuddy,
        var ReleaseDate: Date,
        var MinimumCenter: String,
        var sha256: String,
        var Filename: String,
        var UpdateID: String,
        var URLList: List<CMSoftwareListSoftwareURLList>
    )

    /**
     * Software Buddy classes
     * @property Platform Platform of software
     * @property Version Version number of software
     */
    @JsonClass(generateAdapter = true)
    data class CMSoftwareListSoftwareBuddy(
        var Platform: String,
        var Version: String
    )

    /**
     * Software URL classes
     * @property VPN TRUE if link is on VPN, else it needs a connection to the Internet
     * @property URL URL path of software
     */
    @JsonClass(generateAdapter = true)
    data class CMSoftwareListSoftwareURLList(
        var VPN: Boolean,
        var URL: String
    )

    /**
     * Message adapter class
     */
    private class CMSoftwareListAdapter {

        @ToJson
        fun toJson(input: SoftwareListReturnType): CMSoftwareListType {
            throw NotImplementedError()
        }

        @FromJson
        fun fromJson(input: CMSoftwareListType): SoftwareListReturnType? {
            var returnVersion = ""
            var returnDate = Date()
            var returnHash = ""
            var returnFilename = ""

            val returnURLs = ArrayList<Pair<String, Boolean>>()

            input.Software?.let { list ->
                list.forEach { software ->
                    if (software.ProductID.equals(PRODUCT_ID, ignoreCase = true)) {
                        if (versionCompare(software.Buddy.Version, returnVersion.ifEmpty { BuildConfig.VERSION_NAME }) > 0) {
                            returnVersion = software.Buddy.Version
                            returnDate = software.ReleaseDate
                            returnHash = software.sha256
                            returnFilename = software.Filename
                            returnURLs.clear()

                            software.URLList.forEach { url ->
                                val slash = if (url.URL.endsWith("/")) "" else "/"
                                val scheme = if (!url.URL.contains("://")) "http://" else ""
                                returnURLs.add(Pair("$scheme${url.URL}$slash${software.Filename}", url.VPN))
                            }
                        }
                    }
                }
            } ?: return null
            return SoftwareListReturnType(returnVersion, returnDate, returnHash, returnFilename, returnURLs)
        }

    }
}
