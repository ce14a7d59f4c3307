/*
 * Describes an algorithm entry that Moshi serializes through a generated adapter and that refers
 * by id to a certificate in EECertificates and a system in IPGSystems. Fields marked @Transient
 * are not serialized and take their defaults when read. equals and hashCode cover identity,
 * version and date fields but leave out file, certificateID, includeGCM and saveAfterUpgrade. The
 * remaining members build display and cipher strings from the name.
 */
package com.selreto.buddy.datasets.algorithms

import com.selreto.buddy.datasets.BuddyObject
import com.selreto.buddy.datasets.EECertificates
import com.selreto.buddy.datasets.IPGSystems
import com.selreto.buddy.datasets.certificates.EECertificate
import com.selreto.buddy.datasets.systems.IPGSystem
import com.squareup.moshi.JsonClass
import java.io.File
import java.util.Date

@JsonClass(generateAdapter = true)
data class Algorithm(
    override val id: String,
    val name: String,
    val slot: Int                   = 0,
    val dsVersion: String,
    val sdk: String,
    val builtIn: Boolean            = true,
    val lastUpdate: Date            = Date(),
    var file: File?                 = null,
    @Transient internal var certificateID: String = "",
    internal val systemID: String = "",
    @Transient internal val includeGCM: Boolean = true
) : BuddyObject(id)
{
    /**
     * Declared in the body, so the generated copy and component functions leave it out, and it is
     * not serialized.
     */
    @Transient internal var saveAfterUpgrade = false

    fun getCertificate(): EECertificate?
    {
        return EECertificates.get(certificateID)
    }

    override fun equals(other: Any?): Boolean
    {
        // Equality compares the same fields as hashCode below.
        return other is Algorithm && id == other.id && name == other.name && slot == other.slot &&
                builtIn == other.builtIn && dsVersion == other.dsVersion && sdk == other.sdk &&
                lastUpdate == other.lastUpdate && systemID == other.systemID
    }

    override fun hashCode(): Int
    {
        // Multiplying by 31 before each field makes the order of fields matter; Int overflow just
        // wraps around.
        var result = id.hashCode()
        result = result * 31 + name.hashCode()
        result = result * 31 + slot
        result = result * 31 + builtIn.hashCode()
        result = result * 31 + dsVersion.hashCode()
        result = result * 31 + sdk.hashCode()
        result = result * 31 + lastUpdate.hashCode()
        result = result * 31 + systemID.hashCode()
        return result
    }

    override fun toString(): String
    {
        return name + " 256bit"
    }

    fun getAuthentication(gcm: Boolean): String
    {
        // Example: gcm = true gives "SHA-2 384bit", and false gives "SHA-2 256bit".
        return "SHA-2 " + (if (gcm) "384" else "256") + "bit"
    }

    val cipherString: String
    get()
    {
        // Example: name "AES" gives "AES-256-GCM:AES-256-CBC" with includeGCM and "AES-256-CBC"
        // without.
        return (if (includeGCM) "${name}-256-GCM:" else "") + "${name}-256-CBC"
    }

    val ipgSystem: IPGSystem?
    get()
    {
        return IPGSystems.get(systemID)
    }
}
