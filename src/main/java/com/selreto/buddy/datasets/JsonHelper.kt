/*
 * Stores the app's data sets as JSON files in the app's private files directory through Moshi, and
 * converts older layouts when they are read. A small record in "buddy.json" keeps, for each data
 * set, the format version last written. loadData compares that record with current_versions to
 * choose the current, V2 or V1 adapter set. saveData always writes the current format, then
 * updates the record, which saveUpgradeInfo writes on a background thread. The nested V1Storage
 * and V2Storage classes describe the old JSON shapes and hold read-only adapters that rebuild the
 * current model objects from them.
 */
package com.selreto.buddy.datasets

import com.selreto.buddy.datasets.algorithms.Algorithm
import com.selreto.buddy.datasets.certificates.BasicCertificate
import com.selreto.buddy.datasets.certificates.EECertificate
import com.selreto.buddy.datasets.certificates.getKeyInfo
import com.selreto.buddy.datasets.profiles.Connection
import com.selreto.buddy.datasets.profiles.Device
import com.selreto.buddy.datasets.profiles.Profile
import com.selreto.buddy.utility.JsonDateAdapter
import com.selreto.buddy.utility.JsonFileAdapter
import com.selreto.buddy.utility.JsonKeyPairAdapter
import com.selreto.buddy.utility.JsonPrivateKeyAdapter
import com.selreto.buddy.utility.currentSaveDateFormat
import com.selreto.buddy.utility.v1SaveDateFormat
import com.selreto.roadwarrior.core.RoadWarriorApplication
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import java.io.File
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.security.PrivateKey
import java.util.Date
import kotlin.concurrent.thread

/**
 * Holds no instance state. All behaviour lives in the companion object and the nested types, so
 * callers never need an instance.
 */
@Suppress("MemberVisibilityCanBePrivate")
class JsonHelper {
    enum class Formats {                    // Storage formats that the data can be read in
        CurrentStorage,                     // Indicates that the current format is used
        V2Storage,                          // Indicates that the V2 format is used
        V1Storage                           // Indicates that the original format is used
    }

    /**
     * In loadData and saveData, each value selects exactly one file name and one version field of
     * UpgradeInfo.
     */
    enum class StorageElement{              // This is an interface between the load/save file functions and the data set
        Algorithm,
        CACertificate,
        EECertificate,
        CSR,
        Profile,
        IPGSystem,
        SecureData
    }

    /**
     * Every default is 1, so a data set missing from the saved record, or a missing record, counts
     * as version 1. For example, a Profile with no entry is read with the V1 adapters because 1
     * matches neither the current 3 nor 2. SecureData, whose current version is 1, is read in the
     * current format instead.
     */
    @JsonClass(generateAdapter = true)
    data class UpgradeInfo(                 // This class contain the data version for each data set
        var AlgorithmVer                : Int = 1,
        var CACertificateVer            : Int = 1,
        var EECertificateVer            : Int = 1,
        var CSRVer                      : Int = 1,
        var ProfileVer                  : Int = 1,
        var IPGSystemVer                : Int = 1,
        var SecureDataVer               : Int = 1
    )

    companion object {
        abstract class TypeToken<T>()           // Use this class to implement a magic hack to gain access to the type of the generic function

        /*
        This function is used to build a Moshi adapter for the given storage format
        */
        inline fun <reified T> newMoshiAdapter(format: Formats) : JsonAdapter<T> {
            /**
             * V2 files share the current date format. Only V1 files use v1SaveDateFormat.
             */
            val dateFormat = when (format) {
                Formats.CurrentStorage -> currentSaveDateFormat
                Formats.V2Storage -> currentSaveDateFormat
                Formats.V1Storage -> v1SaveDateFormat
            }

            val moshi = when (format) {
                Formats.CurrentStorage -> Moshi.Builder()
                    .add(JsonDateAdapter(dateFormat))
                    .add(JsonFileAdapter())
                    .add(JsonKeyPairAdapter())
                    .add(JsonPrivateKeyAdapter()).build()
                Formats.V2Storage -> Moshi.Builder()
                    .add(JsonDateAdapter(dateFormat))
                    .add(JsonFileAdapter())
                    .add(JsonKeyPairAdapter())
                    .add(JsonPrivateKeyAdapter())
                    .add(V2Storage.AlgorithmStorageAdapter())
                    .add(V2Storage.CACertificateStorageAdapter())
                    .add(V2Storage.EECertificateStorageAdapter())
                    .add(V2Storage.ProfileStorageAdapter()).build()
                Formats.V1Storage -> Moshi.Builder()
                    .add(JsonDateAdapter(dateFormat))
                    .add(JsonFileAdapter())
                    .add(V1Storage.AlgorithmStorageAdapter())
                    .add(V1Storage.CertificateStorageAdapter())
                    .add(V1Storage.ProfileStorageAdapter()).build()
            }

            /**
             * T is reified at each inlined call site, so this anonymous subclass's generic
             * superclass is, for example, TypeToken<List<Profile>>. Reading its first type
             * argument keeps the element type, which T::class.java would lose for a generic list.
             */
            val typeToken = object : TypeToken<T>() {}
            val dataType: Type = (typeToken::class.java.genericSuperclass as ParameterizedType).actualTypeArguments.first()

            return moshi.adapter(dataType)
        }

        /**
         * The Algorithm and Profile data sets also have per-certificate files named with a
         * "_<cert_id>" suffix, for example "profiles_abc.json".
         */
        const val algorithms_filename   = "algorithms"                  // File names for each data set, without extension
        const val ca_certificates_filename = "ca_certificates"
        const val ee_certificates_filename = "ee_certificates"
        const val csr_filename          = "csrs"
        const val profiles_filename     = "profiles"
        const val ipg_system_filename   = "ipg_system"
        const val secure_data_filename  = "secure_data"
        /**
         * Used only to read and write the version record in saved_versions and saveUpgradeInfo.
         */
        private const val upgrade_info_filename = "buddy"

        /**
         * These are the versions saveData writes and records. A data set whose saved version
         * equals its entry here is read with the current adapters.
         */
        val current_versions : UpgradeInfo = UpgradeInfo(
            AlgorithmVer        = 3,
            CACertificateVer    = 3,
            EECertificateVer    = 3,
            CSRVer              = 2,
            ProfileVer          = 3,
            IPGSystemVer        = 2,
            SecureDataVer       = 1
        )

        /**
         * Evaluated once, when the companion is first used, so the application context must
         * already be available. The reference stays fixed, but its var fields are changed by
         * saveData. A file holding JSON null yields the defaults.
         */
        val saved_versions = let {                                              // Load file versions
            val context = RoadWarriorApplication.GetApplicationContext()
            // A plain Moshi instance is enough, because UpgradeInfo has only Int fields and a
            // generated adapter.
            val moshi = Moshi.Builder().build()
            val adapter = moshi.adapter(UpgradeInfo::class.java)
            val buddyFile = File(context.filesDir.toString(), "$upgrade_info_filename.json")

            if (buddyFile.exists()) {
                val saved_upgrade_info_text = buddyFile.bufferedReader().use { it.readText() }
                adapter.fromJson(saved_upgrade_info_text) ?: UpgradeInfo()
            }
            else
                UpgradeInfo()                                                   // Return default data
        }

        private var upgrade_info_text = ""                     // saved_versions as the last saveUpgradeInfo serialised it

        /**
         * This returns as soon as the thread starts. saved_versions is serialised when it is
         * called, and each thread writes the newest text under the lock, so writes never overlap
         * and an older one never lands last.
         */
        @Synchronized
        internal fun saveUpgradeInfo() {                        // Start a back ground thread to save the upgrade info
            val moshi = Moshi.Builder().build()
            val adapter = moshi.adapter(UpgradeInfo::class.java)
            upgrade_info_text = adapter.indent("  ").toJson(saved_versions)
            // Inside the lambda, this is the companion object, which is the same monitor that
            // @Synchronized takes. The writer therefore waits while a caller is still serialising,
            // and then writes whatever text is newest at that moment.
            thread { synchronized(this) {
                val context = RoadWarriorApplication.GetApplicationContext()
                val buddyFile = File(context.filesDir.toString(), "$upgrade_info_filename.json")
                buddyFile.writeText(upgrade_info_text)
            }}
        }

        /**
         * Returns null when the file cannot be read. Errors raised by the adapter while parsing
         * are not caught here and reach the caller.
         */
        @Throws(IOException::class)
        internal inline fun <reified T> loadData(element: StorageElement, cert_id: String?) : T? {    // Load data from file
            val context = RoadWarriorApplication.GetApplicationContext()

            // Produces the current version, the file name, and a bound property reference to the
            // matching saved_versions field. This lets the same code read that field here, and
            // write it in saveData, without branching again.
            val (version, filename, saved_version) = when (element) {                           // Determine file path and data versions
                StorageElement.Algorithm -> {
                    // A null cert_id reads the shared file. Otherwise cert_id "abc" gives
                    // "algorithms_abc.json".
                    val filename = when (cert_id) {
                        null -> algorithms_filename
                        else -> "${algorithms_filename}_$cert_id"
                    }
                    Triple(current_versions.AlgorithmVer, "$filename.json", saved_versions::AlgorithmVer)
                }
                StorageElement.CACertificate -> {
                    Triple(current_versions.CACertificateVer, "${ca_certificates_filename}.json", saved_versions::CACertificateVer)
                }
                StorageElement.EECertificate -> {
                    // Falls back to "certificates.json" while "ee_certificates.json" does not
                    // exist. saveData only ever writes the new name, so after the first save the
                    // fallback no longer applies.
                    val filename = when (File(context.filesDir.toString(), "${ee_certificates_filename}.json").exists()) {
                        true -> ee_certificates_filename
                        else -> "certificates"
                    }
                    Triple(current_versions.EECertificateVer, "${filename}.json", saved_versions::EECertificateVer)
                }
                StorageElement.CSR -> {
                    Triple(current_versions.CSRVer, "${csr_filename}.json", saved_versions::CSRVer)
                }
                StorageElement.Profile -> {
                    val filename = when (cert_id) {
                        null -> profiles_filename
                        else -> "${profiles_filename}_$cert_id"
                    }
                    Triple(current_versions.ProfileVer, "$filename.json", saved_versions::ProfileVer)
                }
                StorageElement.IPGSystem -> {
                    Triple(current_versions.IPGSystemVer, "${ipg_system_filename}.json", saved_versions::IPGSystemVer)
                }
                StorageElement.SecureData -> {
                    Triple(current_versions.SecureDataVer, "${secure_data_filename}.json", saved_versions::SecureDataVer)
                }
            }

            // Any failure to open or read the file, including a missing file, is treated as "no
            // data".
            val fileData = try {                                                                // Try to open the file
                File(context.filesDir.toString(), filename).bufferedReader().use { it.readText() }
            }
            catch (e: Exception) {                                                              // If it cannot be read then default return value
                // Because the function is inline, this return exits loadData itself with null.
                return null
            }

            // With Profile as an example: a saved 3 uses the current adapters, a saved 2 uses V2,
            // and 1 or any other value uses V1. For CSR, whose current version is 2, a saved 2
            // matches the first branch, so V2 adapters are never chosen for it.
            return if (saved_version.get() == version) {                                           // If it is the current version then load it as such
                val adapter = newMoshiAdapter<T>(Formats.CurrentStorage)
                // A file containing only JSON null makes !! throw NullPointerException instead of
                // returning null.
                adapter.fromJson(fileData)!!
            }
            else if (saved_version.get() == 2) {
                val adapter = newMoshiAdapter<T>(Formats.V2Storage)
                adapter.fromJson(fileData)!!
            }
            else {                                                      // else it is in the original format
                val adapter = newMoshiAdapter<T>(Formats.V1Storage)
                adapter.fromJson(fileData)!!
            }
        }

        /**
         * Always writes the current format and replaces the whole file. The write happens on the
         * calling thread.
         */
        internal inline fun <reified T> saveData(element: StorageElement, data: T, cert_id: String?) {     // Save data to file
            val context = RoadWarriorApplication.GetApplicationContext()

            val (version, filename, saved_version) = when (element) {                           // Determine file path and data versions
                StorageElement.Algorithm -> {
                    val filename = when (cert_id) {
                        // Algorithm and Profile writes require a cert_id and throw
                        // IllegalArgumentException without one. So the shared algorithms.json and
                        // profiles.json are read by loadData but never written by saveData.
                        null -> throw IllegalArgumentException()
                        else -> "${algorithms_filename}_$cert_id"
                    }
                    Triple(current_versions.AlgorithmVer, "$filename.json", saved_versions::AlgorithmVer)
                }
                StorageElement.CACertificate -> {
                    Triple(current_versions.CACertificateVer, "${ca_certificates_filename}.json", saved_versions::CACertificateVer)
                }
                StorageElement.EECertificate -> {
                    // Always uses the new file name, never the "certificates.json" fallback that
                    // loadData may read.
                    Triple(current_versions.EECertificateVer, "${ee_certificates_filename}.json", saved_versions::EECertificateVer)
                }
                StorageElement.CSR -> {
                    Triple(current_versions.CSRVer, "${csr_filename}.json", saved_versions::CSRVer)
                }
                StorageElement.Profile -> {
                    val filename = when (cert_id) {
                        null -> throw IllegalArgumentException()
                        else -> "${profiles_filename}_$cert_id"
                    }
                    Triple(current_versions.ProfileVer, "$filename.json", saved_versions::ProfileVer)
                }
                StorageElement.IPGSystem -> {
                    Triple(current_versions.IPGSystemVer, "${ipg_system_filename}.json", saved_versions::IPGSystemVer)
                }
                StorageElement.SecureData -> {
                    Triple(current_versions.SecureDataVer, "${secure_data_filename}.json", saved_versions::SecureDataVer)
                }
            }

            val adapter       = newMoshiAdapter<T>(Formats.CurrentStorage)
            // The output is indented with two spaces. If writeText throws, the version check below
            // is skipped, and the record keeps describing the old file.
            File(context.filesDir.toString(), filename).writeText(adapter.indent("  ").toJson(data))

            // One version field covers every file of a data set, including all per-certificate
            // files. For example, a saved ProfileVer of 2 becomes 3 after this write, and from
            // then on profile files are read with the current adapters.
            if (saved_version.get() != version) {                              // If the version of the data that we want to save does not match what is written
                saved_version.set(version)                                                // then update it so we know next time to do an upgrade
                saveUpgradeInfo()
            }
        }

        /**
         * Fire-and-forget: the caller does not wait for the deletions. File.delete on a missing
         * file just returns false, so a certificate with no per-certificate files causes no error.
         */
        internal fun deleteCertData(cert_id: String) {
            thread {              // Start a background thread to clean up the file system
                val context = RoadWarriorApplication.GetApplicationContext()
                File(context.filesDir.toString(), "${algorithms_filename}_$cert_id.json").delete()
                File(context.filesDir.toString(), "${profiles_filename}_$cert_id.json").delete()
            }
        }

        /**
         * The loads below go through loadData, so they use whichever adapter set the saved
         * versions select, and a missing file gives an empty list. With no CA certificates, the
         * shared algorithm and profile files are both removed. An empty shared profile list
         * removes only the profile file.
         */
        internal fun upgradeCleanup() {
            thread {                    // Start a background thread to check if we need to clean up the file system
                val context = RoadWarriorApplication.GetApplicationContext()
                val certificates = loadData<List<BasicCertificate>>(StorageElement.CACertificate, null) ?: listOf()
                val profiles = loadData<List<Profile>>(StorageElement.Profile, null) ?: listOf()

                if (certificates.isEmpty()) {
                    File(context.filesDir.toString(), "$algorithms_filename.json").delete()     //TODO: What about secure data?
                    File(context.filesDir.toString(), "$profiles_filename.json").delete()
                }
                if (profiles.isEmpty())
                    File(context.filesDir.toString(), "$profiles_filename.json").delete()
            }
        }
    }

    /**
     * Describes the V1 JSON layouts. Each adapter's toJson throws NotImplementedError, so a Moshi
     * built for V1Storage can only read. Unlike the V2 adapters, these do not set
     * saveAfterUpgrade.
     */
    class V1Storage {
        @JsonClass(generateAdapter = true)
        data class AlgorithmStorage(
            val name: String,
            val built_in: Boolean,
            val slot: Int,
            val system_id: String,
            val system_name: String,
            val algorithm_id: String,
            val key_length: Int,
            val last_update: Date,
            val file: String
        )

        class AlgorithmStorageAdapter {
            @ToJson
            fun toJson(input: Algorithm): AlgorithmStorage {
                throw NotImplementedError()
            }

            @FromJson
            fun fromJson(input: AlgorithmStorage): Algorithm {
                // The system named in the record is registered before the Algorithm is built. A
                // failure in either step is rethrown as JsonDataException, which loadData passes
                // on to its caller.
                try {
                    IPGSystems.addSystem(input.system_id, input.system_name)
                    // The stored path string is wrapped as a File. The id comes from algorithm_id.
                    return Algorithm(
                        input.algorithm_id,
                        input.name,
                        input.slot,
                        "",
                        "",
                        false,
                        input.last_update,
                        File(input.file),
                        systemID = input.system_id
                    )
                }
                catch (e: Exception) {
                    throw JsonDataException()
                }
            }
        }

        @JsonClass(generateAdapter = true)
        data class CertificateStorage(
            val thumbprint: String,
            val profiles: List<String>,
            val cert_id: String
        )

        class CertificateStorageAdapter {
            @ToJson
            fun toJson(input: EECertificate): CertificateStorage {
                throw NotImplementedError()
            }

            @FromJson
            fun fromJson(input: CertificateStorage): EECertificate {
                try {
                    // The certificate is rebuilt by the legacy builder from only its cert_id and
                    // profile id list.
                    return EECertificates.certificateLegacyBuilder(input.cert_id, input.profiles)
                }
                catch (e: Exception) {
                    throw JsonDataException()
                }
            }
        }

        @JsonClass(generateAdapter = true)
        data class ConnectionStorage(
            val address: String,
            val protocol: Int,
            val port: Int
        )

        @JsonClass(generateAdapter = true)
        data class ProfileStorage(
            val name: String,
            val description: String,
            val connection: List<ConnectionStorage>,
            val remote: Boolean,
            val system_id: String,
            val system_name: String,
            val profile_id: String,
            val last_update: Date
        )

        class ProfileStorageAdapter {
            @ToJson
            fun toJson(input: Profile): ProfileStorage {
                throw NotImplementedError()
            }

            @FromJson
            fun fromJson(input: ProfileStorage): Profile {
                // Protocol and port are stored as enum ordinals. For example, protocol 0 selects
                // the first ProtocolType constant. This loop sits outside the try, so an
                // out-of-range ordinal surfaces as ArrayIndexOutOfBoundsException, not
                // JsonDataException.
                val connections = mutableListOf<Connection>()
                for (profile in input.connection)
                    connections.add(Connection(profile.address, Connection.ProtocolType.values()[profile.protocol], Connection.PortType.values()[profile.port]))

                try {
                    IPGSystems.addSystem(input.system_id, input.system_name)
                    // V1 kept connections directly on the profile. They are all placed in a single
                    // Device whose first argument is the empty string.
                    return Profile(
                        name = input.name,
                        description = input.description,
                        devices = mutableListOf(Device("", connections)),
                        remote = input.remote,
                        systemID = input.system_id,
                        lastUpdate = input.last_update,
                        id = input.profile_id
                    )
                }
                catch (e: Exception) {
                    throw JsonDataException()
                }
            }
        }
    }

    class V2Storage {
        @JsonClass(generateAdapter = true)
        data class AlgorithmStorage(
            val id	            : String,
            val name		    : String,
            val slot		    : Int,
            val builtIn	        : Boolean,
            val keyLength	    : Int,
            val authentication	: Int,
            val lastUpdate	    : Date,
            val file		    : String,
            val systemID	    : String
        )

        class AlgorithmStorageAdapter {
            @ToJson
            fun toJson(input: Algorithm): AlgorithmStorage {
                throw NotImplementedError()
            }

            @FromJson
            fun fromJson(input: AlgorithmStorage) : Algorithm {
                // The V2 fields builtIn, keyLength and authentication are read from the JSON, but
                // are not among the values passed to this constructor.
                val algorithm = Algorithm(
                    input.id,
                    input.name,
                    input.slot,
                    "",
                    "",
                    false,
                    input.lastUpdate,
                    File(input.file),
                    systemID = input.systemID
                )
                algorithm.saveAfterUpgrade = true
                return algorithm
            }
        }

        @JsonClass(generateAdapter = true)
        data class CACertificateStorage(
            val id              : String,
            val subjectInfo     : String,
            val issueDate	    : Date,
            val expiryDate	    : Date,
            val serialNumber    : String,
            val thumbprint	    : String,
            val SKID		    : String,
            val AKID		    : String
        )

        class CACertificateStorageAdapter {
            @ToJson
            fun toJson(input: BasicCertificate): CACertificateStorage {
                throw NotImplementedError()
            }

            @FromJson
            fun fromJson(input : CACertificateStorage) : BasicCertificate {
                // The last two constructor values are not read from the JSON. They come from
                // getKeyInfo, which looks them up by the certificate id.
                val keyInfo = getKeyInfo(input.id)

                val certificate = BasicCertificate(
                    input.id,
                    input.subjectInfo,
                    input.issueDate,
                    input.expiryDate,
                    input.serialNumber,
                    input.thumbprint,
                    input.SKID,
                    input.AKID,
                    keyInfo.first,
                    keyInfo.second
                )
                certificate.saveAfterUpgrade = true
                return certificate
            }
        }

        /**
         * ECCKey is a nullable PrivateKey. It is decoded by the JsonPrivateKeyAdapter that the V2
         * builder includes.
         */
        @JsonClass(generateAdapter = true)
        data class EECertificateStorage(
            val id              : String,
            val subjectInfo     : String,
            val issueDate	    : Date,
            val expiryDate	    : Date,
            val serialNumber    : String,
            val thumbprint	    : String,
            val SKID		    : String,
            val AKID	 	    : String,
            val ECCKey		    : PrivateKey?,
            val certChain	    : List<String>,
            val rootCAID	    : String
        )

        class EECertificateStorageAdapter {
            @ToJson
            fun toJson(input: EECertificate): EECertificateStorage {
                throw NotImplementedError()
            }

            @FromJson
            fun fromJson(input : EECertificateStorage) : EECertificate {
                // As with CA certificates, the key information is looked up by id through
                // getKeyInfo, while the optional private key, chain and root CA id come from the
                // JSON.
                val keyInfo = getKeyInfo(input.id)

                val certificate = EECertificate(
                    input.id,
                    input.subjectInfo,
                    input.issueDate,
                    input.expiryDate,
                    input.serialNumber,
                    input.thumbprint,
                    input.SKID,
                    input.AKID,
                    keyInfo.first,
                    keyInfo.second,
                    input.ECCKey,
                    input.certChain,
                    input.rootCAID
                )
                certificate.saveAfterUpgrade = true
                return certificate
            }
        }

        @JsonClass(generateAdapter = true)
        data class ProfileStorage(
            val id	    : String,
            var name	: String,
            val description	: String,
            val devices : List<Device>,
            val remote	: Boolean,
            var lastUpdate	: Date,
            internal val systemID	: String
        )

        class ProfileStorageAdapter {
            @ToJson
            fun toJson(input: Profile): ProfileStorage {
                throw NotImplementedError()
            }

            @FromJson
            fun fromJson(input: ProfileStorage) : Profile {
                // The V2 layout has no OCSP field, so every profile read through this adapter gets
                // OCSPPolicyType.None. Devices are passed through as decoded.
                return Profile(
                    id = input.id,
                    name = input.name,
                    description = input.description,
                    devices = input.devices,
                    remote = input.remote,
                    lastUpdate = input.lastUpdate,
                    systemID = input.systemID,
                    ocspPolicy = Profile.OCSPPolicyType.None
                ).also { it.saveAfterUpgrade = true }
            }
        }
    }
}
