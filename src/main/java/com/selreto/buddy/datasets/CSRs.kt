/*
 * Keeps the app's CSR records as one process-wide set, loaded from csrs.json in the app's files
 * directory the first time the object is used. Loading compares the saved storage version with the
 * current one and picks the Moshi adapters that match, and any load failure leaves an empty set.
 * Every change made through add, setKeyPair or remove, and any upgrade found at start, calls save.
 * save serializes the whole set, writes it on a background thread and then records the current
 * version. Lookups by id scan the set and ignore case.
 */
package com.selreto.buddy.datasets

import android.content.Context
import com.selreto.buddy.datasets.certificates.BasicCertificate
import com.selreto.buddy.datasets.certificates.CSR
import com.selreto.buddy.datasets.certificates.getCSRsPath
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
import java.lang.reflect.Type
import java.security.KeyPair
import java.util.SortedSet
import kotlin.concurrent.thread
import kotlin.reflect.KMutableProperty0

object CSRs : Iterable<CSR> {

    /**
     * Any exception from loading yields an empty set instead of failing object initialization.
     * This covers a missing file, a parse error, or a JSON null rejected by the !! in loadCsrs.
     */
    private val csrs: MutableSet<CSR> = try {
        loadCsrs()
    } catch (e: Exception) {
        null
    } ?: mutableSetOf()

    // The set as the last save() serialized it, written by the save threads.
    private var savedJson = ""

    /**
     * Initializers run in declaration order, so csrs is loaded and savedJson already holds ""
     * before this block. The save here therefore is not overwritten afterwards. If any loaded CSR
     * sets saveAfterUpgrade, the set is rewritten once in the current format.
     */
    init {
        var upgraded = false
        for (csr in csrs) {
            upgraded = upgraded or csr.saveAfterUpgrade
        }
        if (upgraded) {
            save()
        }
    }

    val isEmpty: Boolean
        get() = csrs.isEmpty()

    /**
     * Returns a new sorted copy, not the live set. The comparator decides equality for the copy,
     * so two CSRs whose display strings match ignoring case collapse into one entry.
     */
    fun getSortedSet(): SortedSet<CSR> {
        return csrs.toSortedSet { o1, o2 ->
            String.CASE_INSENSITIVE_ORDER.compare(o1.toUniqueDisplayString(), o2.toUniqueDisplayString())
        }
    }

    /**
     * Iterates the backing set itself, not a copy.
     */
    override fun iterator(): Iterator<CSR> {
        return csrs.iterator()
    }

    /**
     * Returns the first CSR, in set iteration order, whose id matches ignoring case, or null if
     * none does.
     */
    operator fun get(csr_id: String?): CSR? {
        for (csr in csrs) {
            if (csr.id.equals(csr_id, true)) {
                return csr
            }
        }
        return null
    }

    fun add(keyAlgorithm:BasicCertificate.KeyAlgorithmType,
            rsaKeyLength: String?,
            eccCurve: String?,
            messageDigest: BasicCertificate.MessageDigestType,
            subjectNameFields: List<CSR.SubjectNameFieldsType>): String? {
        // At least one of length and curve must be given. For an algorithm other than RSA or EC,
        // neither value is checked further.
        if (rsaKeyLength == null && eccCurve == null) return null
        if (keyAlgorithm == BasicCertificate.KeyAlgorithmType.RSA) {
            if (!CSR.keyAlgorithmKeyLengths.contains(rsaKeyLength)) return null
        }
        if (keyAlgorithm == BasicCertificate.KeyAlgorithmType.EC) {
            if (!CSR.keyAlgorithmCurves.contains(eccCurve)) return null
        }
        // Only SHA256 is accepted.
        if (messageDigest != BasicCertificate.MessageDigestType.SHA256) return null
        if (subjectNameFields.isEmpty()) return null
        val csr = CSR(
                keyAlgorithm = keyAlgorithm,
                rsaKeyLength = rsaKeyLength,
                eccCurve = eccCurve,
                messageDigest = messageDigest,
                subjectNameFields = subjectNameFields.toMutableList()
                )
        // If the set already holds an equal CSR, nothing is saved and null is returned.
        return if (csrs.add(csr)) {
            save()
            csr.id
        } else null
    }

    /**
     * An unknown id is ignored silently. The key pair is set on the shared instance, which is then
     * persisted.
     */
    fun setKeyPair(csr_id: String, key_pair: KeyPair) {
        val csr = get(csr_id) ?: return
        csr.keyPair = key_pair
        save()
    }

    fun remove(csr_id: String?): Boolean {
        val csr = get(csr_id) ?: return false
        // The result of delete is not checked, so a missing file does not stop removal from the
        // set.
        File(getCSRsPath(), csr.fileName).delete()
        val removed = csrs.remove(csr)
        save()
        return removed
    }

    /**
     * Counts CSRs whose toString(true) equals cn_string exactly, with case mattering. The result
     * is true for zero or one match, so a name held only by the CSR being checked still counts as
     * unique. Two CSRs rendering to that name give 2, so the result is false.
     */
    fun isCNUnique(cn_string: String): Boolean {
        var result = 0
        val names = csrs.map { csr -> csr.toString(true) }
        for (name in names) {
            if (name == cn_string) {
                result++
            }
        }
        return result <= 1
    }

    private fun loadCsrs(): MutableSet<CSR> {
        val context: Context = RoadWarriorApplication.GetApplicationContext()
        val currentVersion = JsonHelper.current_versions.CSRVer
        val savedVersion: KMutableProperty0<Int> = JsonHelper.saved_versions::CSRVer
        val text = File(context.filesDir.toString(), "csrs.json").bufferedReader().use { it.readText() }
        // Files written by older versions are read with the adapters of their storage format
        val format = when (savedVersion.get()) {
            // The current version is tested first, so it wins even if it equals 2. Any other saved
            // version falls through to V1.
            currentVersion -> JsonHelper.Formats.CurrentStorage
            2 -> JsonHelper.Formats.V2Storage
            else -> JsonHelper.Formats.V1Storage
        }
        return moshiFor(format).adapter<MutableSet<CSR>>(csrSetType()).fromJson(text)!!
    }

    private fun moshiFor(format: JsonHelper.Formats): Moshi {
        val dateFormat = when (format) {
            JsonHelper.Formats.CurrentStorage -> currentSaveDateFormat
            // V2 files share the current date format; only V1 files use v1SaveDateFormat.
            JsonHelper.Formats.V2Storage -> currentSaveDateFormat
            JsonHelper.Formats.V1Storage -> v1SaveDateFormat
        }
        return when (format) {
            JsonHelper.Formats.CurrentStorage -> Moshi.Builder()
                    .add(JsonDateAdapter(dateFormat))
                    .add(JsonFileAdapter())
                    .add(JsonKeyPairAdapter())
                    .add(JsonPrivateKeyAdapter())
                    .build()
            JsonHelper.Formats.V2Storage -> Moshi.Builder()
                    .add(JsonDateAdapter(dateFormat))
                    .add(JsonFileAdapter())
                    .add(JsonKeyPairAdapter())
                    .add(JsonPrivateKeyAdapter())
                    .add(JsonHelper.V2Storage.AlgorithmStorageAdapter())
                    .add(JsonHelper.V2Storage.CACertificateStorageAdapter())
                    .add(JsonHelper.V2Storage.EECertificateStorageAdapter())
                    .add(JsonHelper.V2Storage.ProfileStorageAdapter())
                    .build()
            JsonHelper.Formats.V1Storage -> Moshi.Builder()
                    .add(JsonDateAdapter(dateFormat))
                    .add(JsonFileAdapter())
                    .add(JsonHelper.V1Storage.AlgorithmStorageAdapter())
                    .add(JsonHelper.V1Storage.CertificateStorageAdapter())
                    .add(JsonHelper.V1Storage.ProfileStorageAdapter())
                    .build()
        }
    }

    /**
     * The anonymous TypeToken subclass keeps MutableSet<CSR> in its generic superclass. Reading
     * that type argument gives Moshi the full parameterized type despite erasure.
     */
    private fun csrSetType(): Type {
        return (object : JsonHelper.Companion.TypeToken<MutableSet<CSR>>() {}.javaClass.genericSuperclass as ParameterizedType)
                .actualTypeArguments.first()
    }

    @Synchronized
    private fun save() {
        // The set is serialized on the caller's thread, so a later change cannot race it.
        val adapter = moshiFor(JsonHelper.Formats.CurrentStorage).adapter<MutableSet<CSR>>(csrSetType())
        savedJson = adapter.indent("  ").toJson(csrs)
        // The write runs on a new thread, so save returns before the file is written. Each thread
        // writes the newest serialized set under the lock, so an older one never lands last.
        thread { synchronized(this) {
            val context: Context = RoadWarriorApplication.GetApplicationContext()
            val currentVersion = JsonHelper.current_versions.CSRVer
            val savedVersion: KMutableProperty0<Int> = JsonHelper.saved_versions::CSRVer
            val file = File(context.filesDir.toString(), "csrs.json")
            file.writeText(savedJson)
            // Once a write in the new format is done, the saved version is updated and persisted,
            // so the next load uses CurrentStorage.
            if (savedVersion.get() != currentVersion) {
                savedVersion.set(currentVersion)
                JsonHelper.saveUpgradeInfo()
            }
        }}
    }
}
