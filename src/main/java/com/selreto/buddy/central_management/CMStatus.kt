/*
 * Builds a status report for one certificate and one system and posts it as JSON to the management
 * server. sendStatus loads temporary certificate data, collects the certificate's algorithms tied
 * to the given system, combines them with app and device details in the nested data classes below,
 * sends the report, then clears the temporary data.
 */
package com.selreto.buddy.central_management

import android.os.Build
import com.selreto.buddy.BuildConfig
import com.selreto.buddy.datasets.EECertificates
import com.selreto.buddy.datasets.certificates.EECertificate
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

class CMStatus:CMComponent() {
    companion object {
        suspend fun sendStatus(version:String, management_ip:String, token:String, cert:EECertificate, system_id:String) {
            // Must run first, because the PEM read below from tempLocalCertPEM comes from this
            // temporary data, which the last step clears.
            EECertificates.generateTempCertData(cert.id, false)

            val algorithms = mutableListOf<CMStatusAlgorithm>()
            cert.algorithmsIterator.forEach {
                // An algorithm with no ipgSystem yields null, which never equals system_id, so it
                // is left out.
                if (it.ipgSystem?.id == system_id) algorithms.add(CMStatusAlgorithm(it.name, it.slot, it.id))
            }

            val status = CMStatusType(
                EECertificates.tempLocalCertPEM, CMStatusBuddy("Android", BuildConfig.VERSION_NAME),
                CMStatusDevice(
                    CMStatusDeviceOS("Android (API level ${Build.VERSION.SDK_INT})", Build.VERSION.RELEASE, Build.SUPPORTED_ABIS.joinToString(",")),
                    CMStatusDeviceHardware(Build.MANUFACTURER, Build.MODEL)
                ),
                algorithms
            )

            val moshi = Moshi.Builder().build()
            // The token travels as the userID query parameter, and the response type is Unit.
            rwmsPost<CMStatusType, Unit>(
                "http://$management_ip/rwms/$version/status?userID=$token", moshi.adapter(CMStatusType::class.java), status, null
            )

            ///!\ do not skip me!
            EECertificates.clearTempCertData()
        }
    }

    @JsonClass(generateAdapter = true)
    data class CMStatusType(
        var Certificate:String,
        var Buddy:CMStatusBuddy,
        var Device:CMStatusDevice,
        var Algorithms:MutableList<CMStatusAlgorithm>
    )

    @JsonClass(generateAdapter = true)
    data class CMStatusBuddy(
        var Platform:String,
        var Version:String
    )

    @JsonClass(generateAdapter = true)
    data class CMStatusDevice(
        var OS:CMStatusDeviceOS,
        var Hardware:CMStatusDeviceHardware
    )

    @JsonClass(generateAdapter = true)
    data class CMStatusDeviceOS(
        var Name:String,
        var Version:String,
        var Arch:String
    )

    @JsonClass(generateAdapter = true)
    data class CMStatusDeviceHardware(
        var Manufacturer:String,
        var Model:String
    )

    @JsonClass(generateAdapter = true)
    data class CMStatusAlgorithm(
        var Name:String,
        var Slot:Int,
        var UUID:String
    )
}
