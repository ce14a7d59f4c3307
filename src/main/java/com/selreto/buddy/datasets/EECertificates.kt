/*
 * Holds the app's set of end-entity certificates in memory. It loads them from a JSON file in app
 * storage, reading whichever older storage format the saved version says, and writes them back
 * after every change. When any certificate needs a version-1 upgrade, the init block re-imports
 * each legacy certificate from the Android key store, reattaches its profiles and algorithms,
 * saves everything and cleans up. add and remove change the set and keep related data in step
 * (profiles, algorithms, key store entries, systems). save serializes on the caller's thread, and
 * a background thread writes the file. generateTempCertData fills the temp PEM fields, and
 * clearTempCertData empties them.
 */
package com.selreto.buddy.datasets

import android.content.Context
import com.selreto.buddy.datasets.algorithms.Algorithm
import com.selreto.buddy.datasets.algorithms.getAlgorithmsPath
import com.selreto.buddy.datasets.certificates.BasicCertificate
import com.selreto.buddy.datasets.certificates.EECertificate
import com.selreto.buddy.datasets.certificates.exportCertificate
import com.selreto.buddy.datasets.certificates.exportCertificateChain
import com.selreto.buddy.datasets.certificates.exportKey
import com.selreto.buddy.datasets.profiles.Profile
import com.selreto.buddy.pki.CertificateImporter
import com.selreto.buddy.pki.getAndroidKeyStore
import com.selreto.buddy.pki.getChainFromAndroidKeyStore
import com.selreto.buddy.pki.getPrivateKeyFromAndroidKeyStore
import com.selreto.buddy.pki.getTrustedCertificateFromAndroidKeyStore
import com.selreto.buddy.pki.removeFromAndroidKeyStore
import com.selreto.buddy.utility.JsonDateAdapter
import com.selreto.buddy.utility.JsonFileAdapter
import com.selreto.buddy.utility.JsonKeyPairAdapter
import com.selreto.buddy.utility.JsonPrivateKeyAdapter
import com.selreto.buddy.utility.currentSaveDateFormat
import com.selreto.buddy.utility.v1SaveDateFormat
import com.selreto.roadwarrior.core.RoadWarriorApplication
import com.squareup.moshi.Moshi
import java.io.File
import java.lang.reflect.ParameterizedType
import java.security.InvalidParameterException
import java.security.Key
import java.security.PrivateKey
import java.util.SortedSet
import kotlin.concurrent.thread
import kotlin.io.deleteRecursively
import kotlin.reflect.KMutableProperty0

/*******************************************************************************
 * @file    EECertificates.kt
 * @brief   Storage for the internal model
 * @details The external representation is made of cert and private key
 * encoded in PEM
 *
 ******************************************************************************/
@Suppress("unused")
object EECertificates : Iterable<EECertificate> {
    /**
     * Lookups by id ignore case; add drops any entry with the same id before it adds the new one,
     * so each id is held at most once through add.
     */
    private val certificates : MutableSet<EECertificate>
    /**
     * Maps each legacy certificate id to its profile ids. certificateLegacyBuilder fills it, and
     * it is read only by the upgrade code in init and by certificateLegacyBuilderAddProfiles.
     */
    private val legacyProfilesMap = mutableMapOf<String, List<String>>()
    // The set as the last save() serialized it, written by the save threads.
    private var saved_json = ""
    /**
     * These three hold the export output of the last generateTempCertData call; an empty string or
     * null means no data is held.
     */
    var tempCACertPEM: String = ""
    var tempLocalCertPEM: String = ""
    var tempPrivateECCKey : String? = null

    init {
        // loadCertificates returns null on any failure, which leaves an empty set; a missing file
        // and a bad file both end here.
        certificates = loadCertificates() ?: mutableSetOf()
        // True as soon as one certificate carries the flag, so a single version-1 entry sends the
        // whole set through the upgrade.
        if (certificates.fold(false) { accumulator, certificate -> accumulator || certificate.upgradeV1Flag }) {
            try {
                // Run all the upgrade steps at once, then clean up
                // Newly loaded data will be in the current fileformat version
                for ((old_cert_id, profiles_list) in legacyProfilesMap) {
                    // The whole loop and the algorithm step share one try, so the first legacy
                    // certificate that fails to import skips the rest of the ids and the algorithm
                    // migration.
                    val new_id = certificateLegacyBuilderImport(old_cert_id)
                    // profiles.json is read again on each pass; if it is missing, loadData returns
                    // null and no profiles are attached for that certificate.
                    val profiles = loadData<Set<Profile>>(RoadWarriorApplication.GetApplicationContext(),
                        "profiles.json",
                        JsonHelper.Companion.current_versions.ProfileVer,
                        JsonHelper.Companion.saved_versions::ProfileVer)
                    certificateLegacyBuilderAddProfiles(new_id, profiles_list, profiles)
                }
                certificateLegacyBuilderAddAlgorithms(
                    loadData<Set<Algorithm>>(RoadWarriorApplication.GetApplicationContext(),
                        "algorithms.json",
                        JsonHelper.Companion.current_versions.AlgorithmVer,
                        JsonHelper.Companion.saved_versions::AlgorithmVer)
                )
            } catch (ex: Exception) {
                // Whatever failed, the code below still runs, so profiles and algorithms already
                // attached are saved under the new ids.
                ex.printStackTrace()
                // Continue regardless
            }
            // At this point all certificates have a new ID, using that to
            //      migrate the algorithm_log and profiles.json
            for (certificate in certificates) {
                // Runs for every certificate, not only the migrated ones, so all of them write
                // profile and algorithm data keyed by their current id.
                certificate.saveProfiles()
                certificate.saveAlgorithms()
            }
            // save writes with the current version, so the next start reads the current format and
            // sees no version-1 flag.
            save()
            JsonHelper.upgradeCleanup()
        }
        // This handles simple upgrades
        if (certificates.fold(false) { accumulator, certificate -> accumulator || certificate.saveAfterUpgrade }) {
            save()
        }
    }

    /**
     * Returns null when anything throws: a read error, a format error, or the non-null assertion
     * in loadData.
     */
    private fun loadCertificates(): MutableSet<EECertificate>? {
        try {
            val context = RoadWarriorApplication.GetApplicationContext()
            val original_filename = "ee_certificates.json"
            val legacy_filename = "certificates.json"
            var filename = original_filename

            // The legacy name is used only when the current file is absent, and it is read with
            // the same saved version; save always writes the current name.
            if (!File(context.filesDir.toString(), filename).exists()) {
                // Fallback to old filename
                filename = legacy_filename
            }

            val current_version = JsonHelper.Companion.current_versions.EECertificateVer
            val saved_version = JsonHelper.Companion.saved_versions::EECertificateVer

            return loadData<MutableSet<EECertificate>>(context, filename, current_version, saved_version)
        } catch (ex: Exception) {
            return null
        }
    }

    // Reads a stored json file in the storage format matching its saved version
    private inline fun <reified T> loadData(context: Context, filename: String, current_version: Int,
                                            saved_version: KMutableProperty0<Int>): T? {
        // A file that is missing or unreadable returns null before any parsing, which callers take
        // as nothing stored.
        val stringData: String = try {
            File(context.filesDir.toString(), filename).bufferedReader(
                Charsets.UTF_8).use { it.readText() }
        } catch (ex: Exception) {
            // If the json does not exist, there is nothing to load
            return null
        }

        // Chooses the parser from the saved version. Example: with a current version of 3, a saved
        // 3 picks the current format, a saved 2 picks V2, and a saved 1 or any other number falls
        // back to V1.
        val format = when (saved_version.get()) {
            current_version -> JsonHelper.Formats.CurrentStorage
            2 -> JsonHelper.Formats.V2Storage
            else -> JsonHelper.Formats.V1Storage
        }
        // V2 and the current format share a date format; only V1 dates are read with the older
        // pattern.
        val dateformat = when (format) {
            JsonHelper.Formats.CurrentStorage -> currentSaveDateFormat
            JsonHelper.Formats.V2Storage -> currentSaveDateFormat
            JsonHelper.Formats.V1Storage -> v1SaveDateFormat
        }

        // The V1 and V2 builders add storage adapters for each model type to map the old layouts.
        // The current format uses only the shared date, file, key pair and private key adapters.
        val moshi = when (format) {
            JsonHelper.Formats.V1Storage -> Moshi.Builder()
                .add(JsonDateAdapter(dateformat))
                .add(JsonFileAdapter())
                .add(JsonHelper.V1Storage.AlgorithmStorageAdapter())
                .add(JsonHelper.V1Storage.CertificateStorageAdapter())
                .add(JsonHelper.V1Storage.ProfileStorageAdapter())
                .build()
            JsonHelper.Formats.V2Storage -> Moshi.Builder()
                .add(JsonDateAdapter(dateformat))
                .add(JsonFileAdapter())
                .add(JsonKeyPairAdapter())
                .add(JsonPrivateKeyAdapter())
                .add(JsonHelper.V2Storage.AlgorithmStorageAdapter())
                .add(JsonHelper.V2Storage.CACertificateStorageAdapter())
                .add(JsonHelper.V2Storage.EECertificateStorageAdapter())
                .add(JsonHelper.V2Storage.ProfileStorageAdapter())
                .build()
            JsonHelper.Formats.CurrentStorage -> Moshi.Builder()
                .add(JsonDateAdapter(dateformat))
                .add(JsonFileAdapter())
                .add(JsonKeyPairAdapter())
                .add(JsonPrivateKeyAdapter())
                .build()
        }
        // The anonymous subclass records the reified T as its superclass's type argument, so the
        // full generic type, such as a set of EECertificate, reaches Moshi.
        val type = (object : JsonHelper.Companion.TypeToken<T>() {}.javaClass.genericSuperclass
                as ParameterizedType).actualTypeArguments.first()
        val jsonAdapter = moshi.adapter<T>(type)
        // A JSON null throws here instead of returning null, so callers tell a missing file (null)
        // apart from a bad one (exception).
        return jsonAdapter.fromJson(stringData)!!
    }

    fun isEmpty() : Boolean {
        return certificates.isEmpty()
    }

    fun isNotEmpty(): Boolean {
        return certificates.isNotEmpty()
    }

    /**
     * The TreeSet built here treats display strings that differ only in case as equal, so for such
     * a pair only one certificate appears in the result.
     */
    fun getSortedSet(): SortedSet<EECertificate> {
        return certificates.toSortedSet(compareBy(String.CASE_INSENSITIVE_ORDER){ it.toUniqueDisplayString() })
    }

    fun getSkids(): List<String> {
        return certificates.map { it.SKID }
    }

    override fun iterator(): Iterator<EECertificate> {
        return certificates.iterator()
    }

    /**
     * The first certificate whose id matches ignoring case; a null id matches nothing.
     */
    operator fun get(cert_id: String?): EECertificate? {
        return certificates.find { it.id.equals(cert_id, ignoreCase = true) }
    }

    /**
     * Builds the new certificate first, so its id is known before any data is moved from a
     * replaced certificate.
     */
    fun add(cert_in: BasicCertificate, key: PrivateKey?, cert_chain: List<String>, root_id: String, replace_cert_id: String? = null) {
        val certificate = EECertificate(cert_in, key, cert_chain, root_id)

        // On replacement, profiles and algorithms are copied with the new certificate id.
        // Algorithms with no file are skipped. The old certificate is removed with being_replaced
        // set, so its profile logs stay and no save runs before the one at the end.
        if (replace_cert_id != null) {
            get(replace_cert_id)?.let { old_cert ->
                IPGSystems.replaceCertificate(replace_cert_id, certificate.id)
                for (p in old_cert.profilesIterator)
                    certificate.addProfileBulk(p.copy(certificateID = certificate.id))
                certificate.saveProfiles()
                for (a in old_cert.algorithmsIterator) {
                    a.file?.let {
                        certificate.addAlgorithmBulk(a.copy(certificateID = certificate.id), it) }
                }
                certificate.saveAlgorithms()
                remove(replace_cert_id, true)
            }
        }
        // Runs after the replacement step and matches the incoming certificate's id, not
        // replace_cert_id.
        certificates.find { it.id.equals(cert_in.id, ignoreCase = true) }?.let {
            // This allows an EE cert to be re-imported (but only if it has the exact same ID)
            certificates.remove(it)
        }
        certificates.add(certificate)
        // One save covers both the removal and the addition.
        save()
    }

    /**
     * Returns true only when a certificate with that id existed and left the set. When
     * being_replaced is true, profile logs are kept and the caller must save.
     */
    fun remove(cert_id: String, being_replaced: Boolean): Boolean {
        var result: Boolean
        get(cert_id)?.let {
            if (!being_replaced) {
                // Delete logs
                for (p in it.profilesIterator) {
                    p.log.delete()
                }
            }
            // Algorithm files are deleted even on replacement, because add has already handed them
            // to the new certificate.
            for (a in it.algorithmsIterator) {
                a.file?.let { file -> file.delete() }
            }
            // Delete extracted algorithm bins
            val path = getAlgorithmsPath(it)
            // A failed directory delete is ignored, so the removal still finishes.
            try {
                File(path).deleteRecursively()
            } catch (ex: Exception) {}
            JsonHelper.Companion.deleteCertData(cert_id)
            removeFromAndroidKeyStore(cert_id)
            IPGSystems.removeCertificate(cert_id)
            result = certificates.remove(it)
            if(!being_replaced) {
                save()
            }
        } ?: run {
            // If null, there was nothing to delete
            result = false
        }
        return result
    }

    fun isCNUnique(cn_string: String): Boolean {
        // True when at most one certificate has this CN. Example: one stored certificate with CN
        // "A" gives true for "A", two give false.
        return certificates.map { it.toString(cn_only = true) }.count { it == cn_string } <= 1
    }

    /**
     * Only records the profile ids and returns a bare placeholder. The real import happens later
     * in init, through certificateLegacyBuilderImport.
     */
    fun certificateLegacyBuilder(old_cert_id: String, profile_ids: List<String>): EECertificate {
        // Hop through an interim EECertificate to add profile data
        legacyProfilesMap[old_cert_id] = profile_ids
        return EECertificate(old_cert_id)
    }

    /**
     * Reads the old chain and private key from the key store and throws if either is missing or
     * the chain is empty. The placeholder is dropped, the last chain element is imported as the
     * CA, and then the whole chain is imported with the key. Returns the id the import produced.
     */
    private fun certificateLegacyBuilderImport(old_cert_id: String): String {
        val keystore = getAndroidKeyStore()

        val chain = getChainFromAndroidKeyStore(old_cert_id, keystore)
        val key = getPrivateKeyFromAndroidKeyStore(old_cert_id, keystore)
        if (chain == null || key == null || chain.isEmpty())
            throw InvalidParameterException()

        // Remove the certificate, but ensure that it is not deleted
        get(old_cert_id)?.let {
            certificates.remove(it)
        }
        // First, create the ICA certificate; one already stored for an earlier certificate is kept
        try { CertificateImporter.importCertChain(listOf(chain.last()), null, null, null, true) }
        catch (e: CertificateImporter.CertificateDuplicateException) {}
        // Then do the EE cert
        val cert_id = CertificateImporter.importCertChain(chain, key, null, old_cert_id, true)

        // The id is read back from the set, so an import that adds nothing throws instead of
        // returning a dangling id.
        return get(cert_id)?.id ?: throw InvalidParameterException()
    }

    /**
     * Attaches the listed profiles, matched by id ignoring case, to the new certificate and adds
     * it to each profile's system.
     */
    private fun certificateLegacyBuilderAddProfiles(cert_id: String, profile_ids: List<String>, profiles: Set<Profile>?) {
        // Starts with the profiles of every legacy certificate, so none of them is also given to
        // the smallest certificate below.
        val foundIds = legacyProfilesMap.values.flatten().toMutableList()
        // If the json does note exist, there is nothing to do but return
        if (profiles == null)
            return
        get(cert_id)?.let {
            // A profile listed twice, or matched by two stored profiles, is added that many times.
            for (p_id in profile_ids) {
                for (p in profiles) {
                    if (p.id.equals(p_id, ignoreCase = true)) {
                        IPGSystems.addCertificateToSystem(p.systemID, "Unknown", it.id)
                        it.addProfileBulk(p)
                        foundIds.add(p_id)
                    }
                }
            }
        }

        // Profiles not claimed by any legacy certificate, ids compared ignoring case, go to the
        // smallest certificate in natural order. If the set is empty, they are dropped.
        certificates.minOrNull()?.let {
            // foundIds grows inside the loop, so a profile id that appears twice in the set is
            // given out only once.
            for (p in profiles) {
                if (foundIds.none { it.equals(p.id, ignoreCase = true) }) {
                    IPGSystems.addCertificateToSystem(p.systemID, "Unknown", it.id)
                    it.addProfileBulk(p)
                    foundIds.add(p.id)
                }
            }
        }
    }

    /**
     * Each algorithm with a file and a non-blank system id is given to every certificate, and each
     * certificate is added to that algorithm's system.
     */
    private fun certificateLegacyBuilderAddAlgorithms(algorithms: Set<Algorithm>?) {
        // If the json does note exist, there is nothing to do but return
        if (algorithms == null)
            return

        for (a in algorithms) {
            // Algorithms with no file are skipped entirely.
            a.file?.let {
                if (a.systemID.isNotBlank()) {
                    // Migrate the algorithm to each certificate and add each certificate to its system
                    certificates.forEach { cert ->
                        IPGSystems.addCertificateToSystem(a.systemID, "Unknown", cert.id)
                        cert.addAlgorithmBulk(a, it)
                    }
                }
                // The old file is deleted whether or not it was migrated, including when the
                // system id is blank.
                it.delete()
            }
        }
    }

    /**
     * Returns true only when both the CA PEM and the local chain PEM are non-blank. Any exception,
     * blank result or unknown id clears all three fields. The private key is exported only when
     * asked for, when one exists and when the secure SD store is not in use.
     */
    fun generateTempCertData(cert_id: String, private_key: Boolean): Boolean {
        var result = false
        get(cert_id)?.let {
            try {
                val keystore = getAndroidKeyStore()
                val ca_cert = getTrustedCertificateFromAndroidKeyStore(it.rootCAID, keystore)
                tempCACertPEM = exportCertificate(ca_cert)!!
                if (!SecureSdDataStore.useSecureSdDataStore()) {
                    tempLocalCertPEM = exportCertificateChain(getChainFromAndroidKeyStore(it.id, keystore))!!
                    tempPrivateECCKey = if (it.ECCKey != null && private_key)
                        exportKey(it.ECCKey as Key)
                    else null
                } else {
                    // With the secure store, the chain comes from the store entry, and no private
                    // key is exported.
                    SecureSdDataStore.getUsingCertId(it.id)?.let { cert ->
                        tempLocalCertPEM = cert.certChain
                    }
                    tempPrivateECCKey = null
                }
            } catch (ex : Exception) {
                ex.printStackTrace()
                clearTempCertData()
                return false
            }
            // A blank PEM from either branch counts as failure.
            result = tempCACertPEM.isNotBlank() && tempLocalCertPEM.isNotBlank()
            if (!result) {
                clearTempCertData()
            }
        } ?: run {
            clearTempCertData()
            result = false
        }

        return result
    }

    fun clearTempCertData() {
        tempCACertPEM = ""
        tempLocalCertPEM = ""
        tempPrivateECCKey = null
    }

    @Synchronized
    fun save() {
        // The set is serialized here, on the caller's thread, as it stands now. The file is
        // written later on a background thread; each thread writes the newest serialized set
        // under the lock, so an older one never lands last.
        val moshi = Moshi.Builder()
            .add(JsonDateAdapter(currentSaveDateFormat))
            .add(JsonFileAdapter())
            .add(JsonKeyPairAdapter())
            .add(JsonPrivateKeyAdapter())
            .build()
        val type = (object : JsonHelper.Companion.TypeToken<MutableSet<EECertificate>>() {}.javaClass.genericSuperclass
                as ParameterizedType).actualTypeArguments.first()
        val jsonAdapter = moshi.adapter<MutableSet<EECertificate>>(type)
        // The set is serialized here on the caller's thread; the file write only reads the stored
        // string.
        saved_json = jsonAdapter.indent("  ").toJson(certificates)
        // Each thread writes saved_json as it stands when it gets the lock. Example: if two saves
        // queue their threads, both write the second serialization, so the older one never ends up
        // on disk.
        thread { synchronized(this) {
            val context = RoadWarriorApplication.GetApplicationContext()
            val current_version = JsonHelper.Companion.current_versions.EECertificateVer
            val saved_version = JsonHelper.Companion.saved_versions::EECertificateVer

            File(context.filesDir.toString(), "ee_certificates.json")
                .writeText(saved_json)
            // The version is raised only after a successful write, so a file written in the
            // current format is next read with the current format.
            if(saved_version.get() != current_version) {
                saved_version.set(current_version)
                JsonHelper.Companion.saveUpgradeInfo()
            }
        }}
    }
}
