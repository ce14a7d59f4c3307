package com.selreto.buddy.datasets

import android.content.Context
import com.selreto.buddy.datasets.certificates.BasicCertificate
import com.selreto.buddy.datasets.certificates.EECertificate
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
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.SortedSet
import kotlin.concurrent.thread
import kotlin.reflect.KMutableProperty0

/**
 * This class has functions and vals that encapsulate a Set of [BasicCertificate] values that define certificate authorities
 * that have issued certificates to end entites (client or server).
 */
object CACertificates: Iterable<BasicCertificate>{

    internal val ca_certificates: MutableSet<BasicCertificate>
    // The set as the last save() serialized it, written by the save threads.
    private var savedJson = ""

    init {
        // Any failure while reading or parsing (missing file, malformed JSON, unreadable format)
        // leaves the collection empty instead of failing initialisation.
        ca_certificates = try {
            val context: Context = RoadWarriorApplication.GetApplicationContext()
            val currentVersion = JsonHelper.current_versions.CACertificateVer
            val savedVersion: KMutableProperty0<Int> = JsonHelper.saved_versions::CACertificateVer
            val json = File(context.filesDir.toString(), "ca_certificates.json").bufferedReader().use { it.readText() }
            // The storage format is chosen by the version the file was last saved with.
            val format = when (savedVersion.get()) {
                // The current version is checked first, so if the current version is 2 the file is
                // read as current storage. Any version other than current or 2, including unknown
                // ones, is read as V1.
                currentVersion -> JsonHelper.Formats.CurrentStorage
                2 -> JsonHelper.Formats.V2Storage
                else -> JsonHelper.Formats.V1Storage
            }
            // The `!!` turns a JSON `null` document into an exception, which the catch below also
            // maps to an empty set.
            buildMoshi(format).adapter<MutableSet<BasicCertificate>>(caCertificateSetType()).fromJson(json)!!
        } catch (e: Exception) {
            null
        } ?: mutableSetOf()

        // If any loaded certificate is flagged `saveAfterUpgrade`, the file is rewritten in the
        // current format. An empty set folds to false and is not saved.
        val needsSave = ca_certificates.fold(false) { acc, next ->
            acc.or(next.saveAfterUpgrade)
        }
        if (needsSave) save()
    }

    /**
     * Returns true if certificate collection is empty.
     */
    val isEmpty
        get() = ca_certificates.isEmpty()

    /**
     * Returns all available certificates sorted case-insensitively by their unique display string.
     */
    val sortedSet: SortedSet<BasicCertificate>
        get() = ca_certificates.toSortedSet(Comparator { o1, o2 ->
            String.CASE_INSENSITIVE_ORDER.compare(o1.toUniqueDisplayString(), o2.toUniqueDisplayString())
        })

    /**
     * Returns a list of SKIDs from all known CA certificates.
     */
    val skids: List<String> get() = ca_certificates.map { it.SKID }

    /**
     * Enables iterating over the certificates.
     */
    override fun iterator(): Iterator<BasicCertificate> = ca_certificates.iterator()


    /**
     * Returns the CA certificate with the specified id.
     */
    operator fun get(ca_cert_id: String?): BasicCertificate? {
        return ca_certificates.find { cert -> cert.id.equals(ca_cert_id, ignoreCase = true) }
    }


    /**
     * Returns the CA certificate with the specified SKID.
     */
    fun getFromSKID(skid: String): BasicCertificate? {
        for (cert in ca_certificates) if (cert.SKID.equals(skid, ignoreCase = true)) return cert
        return null
    }



    /**
     * Returns the X509-format certificate for the given basic certificate.
     */
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun getX509Certificate(cert: BasicCertificate): X509Certificate? {
        return getTrustedCertificateFromAndroidKeyStore(cert.id)
    }


    /**
     * Returns all EE certificates whose root CA is the given CA certificate.
     */
    fun findAllEEs(ca_cert: BasicCertificate): List<EECertificate> {
        val ret = mutableListOf<EECertificate>()
        for (cert in EECertificates) if (cert.rootCAID.equals(ca_cert.id, ignoreCase = true)) ret.add(cert)
        return ret
    }

    /**
     * Adds or replaces a certificate in the CA certificate collection.
     */
    fun add(cert: BasicCertificate) {
        get(cert.id)?.let {
            // Any certificate with the same id, matched ignoring case, is dropped first, so an id
            // occurs at most once.
            ca_certificates.remove(it)
        }
        ca_certificates.add(cert)
        save()
    }


    /**
     * Removes the specified CA certificate. This also removes it from the Android key store
     * and any references to it from IPG systems.
     * Returns true if the certificate was deleted.
     */
    fun remove(cert_id: String): Boolean {
        return get(cert_id)?.let {
            // The key store entry and IPG system references are removed before the collection
            // entry. An unknown id touches nothing and returns false.
            removeFromAndroidKeyStore(cert_id)
            IPGSystems.removeCertificate(cert_id)
            val ret = ca_certificates.remove(it)
            save()
            ret
        } ?: false
    }


    /**
     * Returns true if the Common Name part of the display string of this certificate is unique and returns false if it is not.
     */
    fun isCNUnique(cn_string: String): Boolean {
        val count = ca_certificates.map { it.toString(true) }.count { item ->
            cn_string == item
        }
        // Zero or one match counts as unique, so a name held only by the certificate itself
        // passes. Two matches fail.
        return (count <= 1)
    }

    /**
     * Saves all CA certificate info to the local collection which is independent of currently loaded profiles.
     */
    @Synchronized
    fun save() {
        // The set is serialized here, on the caller's thread, so a later change cannot race it.
        // Saving always uses the current format, whatever format the file was loaded from.
        savedJson = buildMoshi(JsonHelper.Formats.CurrentStorage)
            .adapter<MutableSet<BasicCertificate>>(caCertificateSetType())
            .indent("  ")
            .toJson(ca_certificates)
        // The write runs on a new thread, so `save()` returns before the file exists. Each thread
        // writes the newest serialized set under the lock, so an older one never lands last.
        thread { synchronized(this) {
            val context: Context = RoadWarriorApplication.GetApplicationContext()
            val currentVersion = JsonHelper.current_versions.CACertificateVer
            val savedVersion: KMutableProperty0<Int> = JsonHelper.saved_versions::CACertificateVer
            File(context.filesDir.toString(), "ca_certificates.json").writeText(savedJson)
            // The stored version is only changed, and upgrade info only written, after the first
            // save in the current format. Later saves skip this.
            if (savedVersion.get() != currentVersion) {
                savedVersion.set(currentVersion)
                JsonHelper.saveUpgradeInfo()
            }
        }}
    }

    /**
     * Builds the Moshi instance with the adapters needed for the given storage format.
     */
    private fun buildMoshi(format: JsonHelper.Formats): Moshi {
        val dateFormat = when (format) {
            JsonHelper.Formats.CurrentStorage -> currentSaveDateFormat
            // V2 shares the current date format. Only V1 uses `v1SaveDateFormat`.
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
            // V2 adds its own storage adapters on top of the adapters used for current storage.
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
            // V1 has no key pair or private key adapters.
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
     * Returns the reflected type of the stored certificate set.
     */
    private fun caCertificateSetType(): Type {
        // The anonymous subclass keeps the generic argument in its superclass signature, so the
        // full `MutableSet<BasicCertificate>` type survives erasure.
        val genericSuperclass = object : JsonHelper.Companion.TypeToken<MutableSet<BasicCertificate>>() {}
            .javaClass.genericSuperclass as ParameterizedType
        return genericSuperclass.actualTypeArguments.first()
    }
}
