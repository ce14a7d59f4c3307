/*
 * Keeps the app's IPG systems in memory as a set, each holding certificate ids, and persists them
 * to ipg_system.json in the app's files directory. On first access the set is loaded with Moshi
 * adapters chosen by the saved format version, falls back to an empty set, and is re-saved if any
 * loaded system asks for it. Adding merges into an existing system with the same id, while removal
 * and replacement drop systems left without certificates and save only when something changed.
 * save() serializes on the caller's thread and writes the file and version record on a background
 * thread under the object's lock.
 */
package com.selreto.buddy.datasets

import android.content.Context
import com.selreto.buddy.datasets.JsonHelper.Companion.TypeToken
import com.selreto.buddy.datasets.JsonHelper.Formats
import com.selreto.buddy.datasets.JsonHelper.V1Storage
import com.selreto.buddy.datasets.JsonHelper.V2Storage
import com.selreto.buddy.datasets.systems.IPGSystem
import com.selreto.buddy.utility.JsonDateAdapter
import com.selreto.buddy.utility.JsonFileAdapter
import com.selreto.buddy.utility.JsonKeyPairAdapter
import com.selreto.buddy.utility.JsonPrivateKeyAdapter
import com.selreto.buddy.utility.currentSaveDateFormat
import com.selreto.buddy.utility.v1SaveDateFormat
import com.selreto.roadwarrior.core.RoadWarriorApplication
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.io.File
import java.lang.reflect.ParameterizedType
import kotlin.concurrent.thread
import kotlin.reflect.KMutableProperty0

object IPGSystems : Iterable<IPGSystem> {
    /**
     * A missing or unreadable file makes loadData() return null, so the object starts empty
     * instead of failing.
     */
    private val systems:MutableSet<IPGSystem> = loadData() ?: mutableSetOf()
    // The set as the last save() serialized it, written by the save threads.
    private var saved_json = ""

    init {
        // Kotlin's infix or evaluates both sides, so every system's saveAfterUpgrade is read; one
        // true flag is enough to re-save.
        if(systems.fold(false) { resave, it -> resave or it.saveAfterUpgrade})
            save()
    }

    override fun iterator(): MutableIterator<IPGSystem> {
        return systems.iterator()
    }

    operator fun get(system_id: String?): IPGSystem? {
        // Ids match case-insensitively, so "ABC" and "abc" name the same system.
        return systems.firstOrNull { it.id.equals(system_id, ignoreCase = true) }
    }

    /**
     * Merges into an existing system rather than adding a duplicate. For example, adding "abc"
     * with cert c2 to a stored "ABC" holding c1 renames "ABC", keeps its id and adds c2 to its
     * certificates.
     */
    private fun addSystemBulk(sys: IPGSystem) {
        val system = get(sys.id)
        if(system != null) {
            system.name = sys.name
            system.certificates.addAll(sys.certificates)
        } else {
            systems.add(sys)
        }
    }

    fun addSystem(system_id: String, system_name: String) {
        addSystemBulk(IPGSystem(system_id, system_name))
        save()
    }

    fun addCertificateToSystem(system_id: String, system_name: String, cert_id: String) {
        val system = IPGSystem(system_id, system_name)
        system.certificates.add(cert_id)
        addSystemBulk(system)
        save()
    }

    fun removeCertificate(cert_id: String) {
        // Because or is eager, removeEmpty() always runs, even when no system held cert_id.
        if(systems.fold(false) { removed, it -> it.certificates.remove(cert_id) or removed } or removeEmpty())
            save()
    }

    private fun removeEmpty(): Boolean {
        val iter = systems.iterator()
        var retval = false
        while(iter.hasNext()) {
            // Removing through the iterator avoids the ConcurrentModificationException that
            // systems.remove() would raise mid-loop.
            if(iter.next().certificates.isEmpty()) {
                retval = true
                iter.remove()
            }
        }
        return retval
    }

    fun replaceCertificate(old_cert_id: String, new_cert_id: String) {
        if(systems.fold(false) {changed, it ->
            if(it.certificates.remove(old_cert_id)) {
                it.certificates.add(new_cert_id)
                true
            } else {
                changed
            }
        } or removeEmpty()) {
            save()
        }
    }

    /**
     * This locks on the IPGSystems object, the same monitor the write thread takes, so a write
     * never runs while a new serialization is in progress.
     */
    @Synchronized
    fun save() {
        // The systems are serialized on the caller's thread, so a later change cannot race it.
        val moshi = moshiFor(Formats.CurrentStorage)
        val adapter = systemsAdapter(moshi)
        saved_json = adapter.indent("  ").toJson(systems)

        // The write happens on a new thread, so save() returns before the file exists. Each thread
        // writes the newest serialized set under the lock, so an older one never lands last.
        thread { synchronized(this) {
            val context: Context = RoadWarriorApplication.GetApplicationContext()
            val current_version = JsonHelper.current_versions.IPGSystemVer
            val saved_version_property: KMutableProperty0<Int> = JsonHelper.saved_versions::IPGSystemVer

            File(context.filesDir.toString(), "ipg_system.json").writeText(saved_json)

            // Record that the file is now stored in the current format
            if (saved_version_property.get() != current_version) {
                saved_version_property.set(current_version)
                JsonHelper.saveUpgradeInfo()
            }
        }}
    }

    private fun loadData(): MutableSet<IPGSystem>? {
        try {
            val context: Context = RoadWarriorApplication.GetApplicationContext()
            val filename = "ipg_system.json"
            val current_version = JsonHelper.current_versions.IPGSystemVer
            val saved_version_property: KMutableProperty0<Int> = JsonHelper.saved_versions::IPGSystemVer

            val contents = File(context.filesDir.toString(),
                    filename).readText()

            // Files written by older versions are parsed with the adapters of their storage format
            val level = if (saved_version_property.get() == current_version) {
                Formats.CurrentStorage
            } else if (saved_version_property.get() == 2) {
                Formats.V2Storage
            } else {
                Formats.V1Storage
            }

            return parseSystems(contents, level)
        } catch (e:Exception) {
            return  null
        }
    }

    private fun parseSystems(json: String, level: Formats): MutableSet<IPGSystem> {
        val moshi = moshiFor(level)
        val adapter = systemsAdapter(moshi)

        // A JSON literal null makes fromJson return null, and the !! then throws, which loadData()
        // catches.
        return adapter.fromJson(json)!!
    }

    private fun moshiFor(format:JsonHelper.Formats): Moshi {
        // V2 files share the current date format, and only V1 files use the older one.
        val dt_formatter = when(format) {
            Formats.CurrentStorage -> currentSaveDateFormat
            Formats.V2Storage -> currentSaveDateFormat
            Formats.V1Storage -> v1SaveDateFormat
        }

        return when(format) {
            Formats.CurrentStorage -> Moshi.Builder()
                    .add(JsonDateAdapter(dt_formatter))
                    .add(JsonFileAdapter())
                    .add(JsonKeyPairAdapter())
                    .add(JsonPrivateKeyAdapter())
                    .build()

            Formats.V2Storage -> Moshi.Builder()
                    .add(JsonDateAdapter(dt_formatter))
                    .add(JsonFileAdapter())
                    .add(JsonKeyPairAdapter())
                    .add(JsonPrivateKeyAdapter())
                    .add(V2Storage.AlgorithmStorageAdapter())
                    .add(V2Storage.CACertificateStorageAdapter())
                    .add(V2Storage.EECertificateStorageAdapter())
                    .add(V2Storage.ProfileStorageAdapter())
                    .build()

            // V1 parsing registers no key pair or private key adapters, only its own storage
            // adapters.
            Formats.V1Storage -> Moshi.Builder()
                    .add(JsonDateAdapter(dt_formatter))
                    .add(JsonFileAdapter())
                    .add(V1Storage.AlgorithmStorageAdapter())
                    .add(V1Storage.CertificateStorageAdapter())
                    .add(V1Storage.ProfileStorageAdapter())
                    .build()
        }
    }

    private fun systemsAdapter(moshi: Moshi): JsonAdapter<MutableSet<IPGSystem>> {
        // The anonymous subclass stores MutableSet<IPGSystem> in its generic superclass, which
        // erasure would otherwise lose, so Moshi gets the full element type.
        val token_class = object : TypeToken<MutableSet<IPGSystem>>() {}.javaClass
        val token_supertype = token_class.genericSuperclass as ParameterizedType

        val set_type = token_supertype.actualTypeArguments.first()
        return moshi.adapter<MutableSet<IPGSystem>>(set_type)
    }
}
