/*
 * Holds a connection profile and its settings for JSON mapping by Moshi. It resolves its
 * certificate and system on demand from the EECertificates and IPGSystems registries by stored ID.
 * Equality and hashing use only a subset of the fields, and the connection log is created on first
 * access.
 */
package com.selreto.buddy.datasets.profiles

import com.selreto.buddy.datasets.BuddyObject
import com.selreto.buddy.datasets.EECertificates
import com.selreto.buddy.datasets.IPGSystems
import com.selreto.buddy.datasets.certificates.EECertificate
import com.selreto.buddy.datasets.logs.Log
import com.selreto.buddy.datasets.systems.IPGSystem
import com.squareup.moshi.JsonClass
import java.util.Date
import java.util.Locale

@JsonClass(generateAdapter = true)
data class Profile(override val id: String = BuddyObject.newUUID(),
                   var name: String = "Unnamed",
                   val description: String = "",
                   val devices: List<Device> = mutableListOf(Device("")),
                   val remote: Boolean = false,
                   var lastUpdate: Date = Date(),
                   @Transient internal var certificateID: String = "",
                   internal val systemID: String = "",
                   val ocspPolicy: OCSPPolicyType = OCSPPolicyType.None) : BuddyObject(id) {

    @Transient private var connectionLog: Log? = null;
    @Transient internal var saveAfterUpgrade = false;
    /**
     * Resolved anew on every access rather than stored, so it follows the registry's current
     * state. The result is nullable.
     */
    val certificate: EECertificate? get() = EECertificates.get(certificateID)
    val ipgSystem: IPGSystem? get() = IPGSystems.get(systemID)

    /**
     * Only id, description, remote and systemID count, as in hashCode, so name, devices,
     * lastUpdate, certificateID and ocspPolicy never affect equality.
     */
    override fun equals(other: Any?): Boolean {
        return other is Profile && id == other.id && description == other.description &&
                remote == other.remote && systemID == other.systemID
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + remote.hashCode()
        result = 31 * result + systemID.hashCode()
        return result
    }

    /**
     * Created once from the certificateID and id in place at first access, then cached in the
     * transient connectionLog. Later changes to certificateID do not replace it.
     */
    val log : Log get() {
        if (connectionLog == null)
            connectionLog = Log(certificateID, id)

        return connectionLog!!
    }

    override fun toString(): String {
        return toString(false)
    }

    fun toString(name_only: Boolean = false): String {
        // Example: for the name "Home", name_only gives "Home". Otherwise the result is "Home ("
        // plus getSystemCertString's result plus ")".
        return if (name_only) this.name else this.name + " (" + getSystemCertString(this) + ")"
    }

    enum class OCSPPolicyType { None, Relaxed, Strict }

    companion object {
        fun getOCSPPolicyTypeFromString(ocsp_str: String): OCSPPolicyType {
            // Matching ignores case: "STRICT" becomes "strict", then "Strict", and maps to Strict.
            // A string that names no constant makes valueOf throw IllegalArgumentException.
            return OCSPPolicyType.valueOf(ocsp_str.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) })
        }
    }
}
