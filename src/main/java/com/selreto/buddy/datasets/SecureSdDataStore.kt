/*
 * Keeps a set of private-key records, each holding an AES-GCM encrypted key, its IV and an
 * exported certificate chain, loaded from JSON when the object is first used and written back
 * after every change. Adding a record happens in two steps: add() exports the key and chain into
 * pending info, and finaliseAdd() encrypts and stores it once encryption_key is known. When no key
 * is held yet, one is requested through SecureSdBroadcaster and the reply arrives in
 * onKeyReceived, with keyRecvReason telling which request the reply answers. importKeyWrap()
 * reverses the encryption with a key the caller supplies, and save() serialises a snapshot with
 * Moshi on a background thread.
 */
package com.selreto.buddy.datasets

import android.os.Build
import androidx.annotation.RequiresApi

import com.selreto.buddy.datasets.certificates.exportCertificateChain
import com.selreto.buddy.datasets.certificates.exportKey
import com.selreto.buddy.datasets.certificates.importKey
import com.selreto.buddy.datasets.securedata.SecureData
import com.selreto.buddy.ui.SecureSdBroadcastReceiver
import com.selreto.buddy.ui.SecureSdBroadcaster
import com.selreto.buddy.utility.currentSaveDateFormat
import com.selreto.buddy.utility.decodeCFBase64String
import com.selreto.buddy.utility.encodeToCFBase64String
import com.selreto.buddy.utility.v1SaveDateFormat
import com.selreto.buddy.utility.JsonDateAdapter
import com.selreto.buddy.utility.JsonFileAdapter
import com.selreto.buddy.utility.JsonKeyPairAdapter
import com.selreto.buddy.utility.JsonPrivateKeyAdapter
import com.selreto.roadwarrior.core.RoadWarriorApplication
import com.squareup.moshi.Moshi

import java.io.File
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.CertificateEncodingException
import java.security.cert.X509Certificate

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.concurrent.thread
import kotlin.reflect.KMutableProperty0

object SecureSdDataStore : Iterable<SecureData>, SecureSdBroadcastReceiver.KeyListener {

    /**
     * Loaded once, when the object is initialised; a null result from loadData starts the store
     * with an empty set.
     */
    private val dataItems = JsonHelper.loadData<MutableSet<SecureData>>(JsonHelper.StorageElement.SecureData, null) ?: mutableSetOf()
    // The items as the last save() copied them, written by the save threads.
    private var saved_items = mutableSetOf<SecureData>()

    /**
     * Held in memory only and null until the broadcaster replies or a key is generated, so the
     * first add() has to ask for it.
     */
    private var encryption_key : ByteArray? = null
    /**
     * Pending record from add(), holding the exported key in plain form until finaliseAdd()
     * encrypts it; a second add() before the key arrives replaces it.
     */
    private var finaliseInfo : FinaliseInfo? = null
    private data class FinaliseInfo(val alias : String, val isRSA : Boolean, val key : String, val certChain : String)

    /**
     * Records which broadcaster request is outstanding, so onKeyReceived can tell a reply to
     * getKey from the reply that follows setKey.
     */
    private var keyRecvReason = KeyRecvReason.NONE
    private enum class KeyRecvReason{
        NONE,
        ADD_ITEM,
        SET_KEY
    }

    /**
     * Registers on first use of the object, so key replies reach onKeyReceived from then on.
     */
    init {
        SecureSdBroadcaster.addListener(this)
    }

    override fun iterator(): Iterator<SecureData> = dataItems.iterator()

    /**
     * Matches ids case-insensitively and returns the first hit, or null.
     */
    fun get(item_id : String?) : SecureData? = dataItems.firstOrNull{ it.id.equals(item_id, true) }

    /**
     * Looks up by alias rather than id, also case-insensitively; importKeyWrap and
     * removeUsingCertId depend on this lookup.
     */
    fun getUsingCertId(cert_id : String?) : SecureData? = dataItems.firstOrNull{ it.alias.equals(cert_id, true) }

    @RequiresApi(Build.VERSION_CODES.N)
    @Throws(CertificateEncodingException::class)
    fun add(alias : String, is_rsa : Boolean, key : PrivateKey, cert_chain: List<X509Certificate>) {
        // On any other device the call returns at once and no record is stored.
        if (!useSecureSdDataStore()) return

        val exportedCC = exportCertificateChain(cert_chain)
        val exportedKey = exportKey(key)

        // Both exports must be non-null; a null throws NullPointerException before finaliseInfo is
        // assigned.
        finaliseInfo = FinaliseInfo(alias, is_rsa, exportedKey!!, exportedCC!!)
        // With a key already in memory the record is finished at once; otherwise it waits for
        // onKeyReceived.
        if (encryption_key == null) {
            keyRecvReason = KeyRecvReason.ADD_ITEM
            SecureSdBroadcaster.getKey()
        }
        else finaliseAdd()
    }

    /**
     * Does nothing unless both the pending info and the key are present. Only the private key is
     * encrypted; the certificate chain is stored as exported, and the new record gets a fresh UUID
     * and is saved at once.
     */
    private fun finaliseAdd() {
        finaliseInfo?.let { residual_info ->
            encryption_key?.let {
                val enc_key = encryptBlob(residual_info.key, it)
                val new_item = SecureData(
                    BuddyObject.newUUID(),
                    residual_info.alias,
                    residual_info.isRSA,
                    enc_key.first,
                    enc_key.second,
                    residual_info.certChain,
                )
                dataItems.add(new_item)
                save()
            }
        }
    }

    /**
     * An unknown id leaves the set unchanged and skips save().
     */
    fun remove(item_id : String) {
        get(item_id)?.let {
            dataItems.remove(it)
            save()
        }
    }

    fun removeUsingCertId(cert_id : String) {
        getUsingCertId(cert_id)?.let {
            dataItems.remove(it)
            save()
        }
    }

    /**
     * Gate for add(): true only when Build reports one exact manufacturer and model pair, compared
     * case-sensitively.
     */
    fun useSecureSdDataStore() : Boolean {
        return Build.MANUFACTURER == "Hytera" && Build.MODEL == "PNC560"
    }

    override fun onKeyReceived(key: ByteArray?) {
        when (keyRecvReason) {
            KeyRecvReason.ADD_ITEM -> {
                keyRecvReason = KeyRecvReason.NONE
                // A reply of 32 bytes or more is taken as the AES-256 key; for example, a 16-byte
                // or null reply goes to the else branch.
                if (key != null && key.size >= 32) {
                    encryption_key = key
                    finaliseAdd()
                }
                else{
                    // A new key is generated and pushed with setKey, and the reason switches to
                    // SET_KEY so the acknowledging reply is consumed; the pending item is finished
                    // with the new key without waiting for that reply.
                    encryption_key = generateSecureSdKey()?.also{
                        keyRecvReason = KeyRecvReason.SET_KEY
                        SecureSdBroadcaster.setKey(it)
                    }
                    finaliseAdd()
                }
            }
            // The reply to setKey only clears the state; the key it carries is not used.
            KeyRecvReason.SET_KEY -> {
                keyRecvReason = KeyRecvReason.NONE
            }
            KeyRecvReason.NONE -> {} // Should get KeyRecvReason.SET_KEY as response to SetKey broadcast
        }
    }

    /**
     * Produces 32 random bytes from a fresh SecureRandom, which is the length onKeyReceived checks
     * for.
     */
    private fun generateSecureSdKey(): ByteArray {
        val secure_random = SecureRandom()
        val key_generator = KeyGenerator.getInstance("AES")
        key_generator.init(256, secure_random)
        return key_generator.generateKey().encoded
    }

    /**
     * No IV is passed, so the provider chooses one; it is read back after encryption and returned
     * as the second value. GCM appends its authentication tag to the ciphertext, so the first
     * value holds both, each encoded with encodeToCFBase64String.
     */
    private fun encryptBlob(data : String, key : ByteArray) : Pair<String, String>{
        val aes_key = SecretKeySpec(key, "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, aes_key)
        val cipher_text = cipher.doFinal(data.encodeToByteArray())
        val data_base64 = cipher_text.encodeToCFBase64String()
        val iv = cipher.iv
        val iv_base64 = iv.encodeToCFBase64String()
        return Pair(data_base64, iv_base64)
    }

    /**
     * Inverse of encryptBlob: the IV and ciphertext are decoded, and doFinal checks the GCM tag,
     * throwing if the key, IV or data do not match.
     */
    private fun decryptBlob(enc_data : String, iv : String, key : ByteArray) : String {
        val aes_key = SecretKeySpec(key, "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val iv_spec = IvParameterSpec(iv.decodeCFBase64String())
        cipher.init(Cipher.DECRYPT_MODE, aes_key, iv_spec)
        val plain_text = cipher.doFinal(enc_data.decodeCFBase64String())
        return plain_text.decodeToString()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun importKeyWrap(mAlias : String?, key : ByteArray?) : PrivateKey? {
        getUsingCertId(mAlias)?.let {
            val enc_key = it.encryptedKey
            val iv = it.encryptedIv
            key?.let { encryption_key ->
                return importKey(decryptBlob(enc_key, iv, encryption_key), false, it.isRSA) as PrivateKey?
            }
        }
        return null
    }

    /**
     * The items are copied on the caller's thread, and each save thread writes the newest copy
     * under the lock, so an older one never lands last.
     */
    @Synchronized
    fun save() { saved_items = dataItems.toMutableSet(); thread { synchronized(this) {
        val element = JsonHelper.StorageElement.SecureData
        // Reads the latest snapshot under the lock, which may be newer than the one made by this
        // thread's own save() call.
        val storable_data = saved_items
        val context = RoadWarriorApplication.GetApplicationContext()

        val current_json_version : Int
        val saved_json_version : KMutableProperty0<Int>
        val filename : String

        // The element is fixed above, so only the SecureData branch runs and the output file is
        // secure_data.json.
        when (element) {
            JsonHelper.StorageElement.EECertificate -> {
                current_json_version = JsonHelper.current_versions.EECertificateVer
                saved_json_version = JsonHelper.saved_versions::EECertificateVer
                filename = "ee_certificates.json"
            }
            JsonHelper.StorageElement.CACertificate -> {
                current_json_version = JsonHelper.current_versions.CACertificateVer
                saved_json_version = JsonHelper.saved_versions::CACertificateVer
                filename = "ca_certificates.json"
            }
            JsonHelper.StorageElement.CSR -> {
                current_json_version = JsonHelper.current_versions.CSRVer
                saved_json_version = JsonHelper.saved_versions::CSRVer
                filename = "csrs.json"
            }
            JsonHelper.StorageElement.Algorithm -> throw( IllegalArgumentException() )
            JsonHelper.StorageElement.Profile -> throw( IllegalArgumentException() )
            JsonHelper.StorageElement.IPGSystem -> {
                current_json_version = JsonHelper.current_versions.IPGSystemVer
                saved_json_version = JsonHelper.saved_versions::IPGSystemVer
                filename = "ipg_system.json"
            }
            JsonHelper.StorageElement.SecureData -> {
                current_json_version = JsonHelper.current_versions.SecureDataVer
                saved_json_version = JsonHelper.saved_versions::SecureDataVer
                filename = "secure_data.json"
            }
        }

        // The format is fixed to CurrentStorage, so the current date format and the four basic
        // adapters are the ones used.
        val format = JsonHelper.Formats.CurrentStorage
        val date_adapter = JsonDateAdapter(
            when (format) {
                JsonHelper.Formats.CurrentStorage -> currentSaveDateFormat
                JsonHelper.Formats.V2Storage -> currentSaveDateFormat
                JsonHelper.Formats.V1Storage -> v1SaveDateFormat
            }
        )
        val moshi = when (format){
            JsonHelper.Formats.CurrentStorage -> Moshi.Builder().add(date_adapter).add(JsonFileAdapter()).add(JsonKeyPairAdapter()).add(JsonPrivateKeyAdapter()).build()
            JsonHelper.Formats.V2Storage -> Moshi.Builder().add(date_adapter).add(JsonFileAdapter())
                .add(JsonKeyPairAdapter())
                .add(JsonPrivateKeyAdapter())
                .add(JsonHelper.V2Storage.AlgorithmStorageAdapter())
                .add(JsonHelper.V2Storage.CACertificateStorageAdapter())
                .add(JsonHelper.V2Storage.EECertificateStorageAdapter())
                .add(JsonHelper.V2Storage.ProfileStorageAdapter())
                .build()
            JsonHelper.Formats.V1Storage -> Moshi.Builder().add(date_adapter).add(JsonFileAdapter()).add(JsonHelper.V1Storage.AlgorithmStorageAdapter()).add(JsonHelper.V1Storage.CertificateStorageAdapter()).add(JsonHelper.V1Storage.ProfileStorageAdapter()).build()
        }

        // The anonymous TypeToken subclass keeps MutableSet<SecureData> in its generic superclass,
        // which a plain class literal would lose to erasure; its first type argument is that full
        // type.
        val type : Type = (object : JsonHelper.Companion.TypeToken<MutableSet<SecureData>>() {}.javaClass.genericSuperclass as ParameterizedType).actualTypeArguments.first()
        val adapter = moshi.adapter<MutableSet<SecureData>>(type)

        val json = adapter.indent("  ").toJson(storable_data)
        // Replaces the whole file in the app's private files directory on every save.
        File(context.filesDir.toString(), filename).writeText(json, Charsets.UTF_8)

        // The stored version is updated and the upgrade info written only when the two differ, so
        // later saves skip that extra write.
        if (saved_json_version.get() != current_json_version){
            saved_json_version.set(current_json_version)
            JsonHelper.saveUpgradeInfo()
        }
    }}}
}
