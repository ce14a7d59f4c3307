/*
 * Models an end-entity certificate that adds a private key, a certificate chain and a root CA id
 * to BasicCertificate, and owns a Profiles and an Algorithms collection, both built from its id.
 * Most mutating calls on those collections save right away when they report a change; the Bulk
 * variants do not save, leaving that to saveProfiles or saveAlgorithms. Assigning a managed system
 * takes two steps: setManagedSystem stores a pending system id and name, then updateManagedSystems
 * registers this certificate through IPGSystems and clears them. The fields marked @Transient are
 * runtime state, and upgradeV1Flag collects whether this entry or either collection reports
 * needing an upgrade.
 */
package com.selreto.buddy.datasets.certificates

import com.selreto.buddy.datasets.Algorithms
import com.selreto.buddy.datasets.EECertificates
import com.selreto.buddy.datasets.IPGSystems
import com.selreto.buddy.datasets.Profiles
import com.selreto.buddy.datasets.algorithms.Algorithm
import com.selreto.buddy.datasets.profiles.Device
import com.selreto.buddy.datasets.profiles.Profile
import com.squareup.moshi.JsonClass
import io.ktor.util.toUpperCasePreservingASCIIRules
import java.io.File
import java.io.IOException
import java.security.PrivateKey
import java.util.Date

@JsonClass(generateAdapter = true)
data class EECertificate(
    override val id: String,
    override val subjectInfo: String,
    override val issueDate: Date,
    override val expiryDate: Date,
    override val serialNumber: String,
    override val thumbprint: String,
    override val SKID: String,
    override val AKID: String,
    override val keyAlgorithm: KeyAlgorithmType,
    override val keyLengthCurve: String?,
    val ECCKey: PrivateKey?,
    val certChain: List<String>,
    val rootCAID: String
) : BasicCertificate(id, subjectInfo, issueDate, expiryDate, serialNumber, thumbprint, SKID, AKID, keyAlgorithm, keyLengthCurve) {

    /**
     * Copies the ten shared fields from an existing BasicCertificate and adds the key, chain and
     * root id.
     */
    constructor(cert_in: BasicCertificate, key: PrivateKey?, cert_chain: List<String>, root_id: String)
    :this(
        cert_in.id,
        cert_in.subjectInfo,
        cert_in.issueDate,
        cert_in.expiryDate,
        cert_in.serialNumber,
        cert_in.thumbprint,
        cert_in.SKID,
        cert_in.AKID,
        cert_in.keyAlgorithm,
        cert_in.keyLengthCurve,
        key,
        cert_chain,
        root_id
    )

    /**
     * Builds an entry from an id alone: empty strings, the current Date for both dates, RSA, and
     * no key or chain. Its body runs after the init block, so the flag set here is not overwritten
     * by the OR there.
     */
    constructor(id: String)
    :this(
        id,
        "",
        Date(),
        Date(),
        "",
        "",
        "",
        "",
        KeyAlgorithmType.RSA,
        null,
        null,
        listOf(),
        ""
    ) {
        upgradeV1Flag = true
    }

    @Transient
    internal var upgradeV1Flag = false
    @Transient
    private val profiles = Profiles(id)
    @Transient
    private val algorithms = Algorithms(id)
    @Transient
    private var tempSystemID = ""
    @Transient
    private var tempSystemName = ""

    init {
        // Kotlin runs property initialisers and init blocks in declaration order, so
        // upgradeV1Flag, profiles and algorithms already exist here; the OR keeps any flag that is
        // already true.
        upgradeV1Flag = upgradeV1Flag or profiles.upgradeV1Flag or algorithms.upgradeV1Flag
    }

    val profilesIterator : Iterator<Profile>
        get() = profiles.iterator()

    val profilesIsNotEmpty: Boolean
        get() = profiles.isNotEmpty

    val algorithmsIterator : Iterator<Algorithm>
        get()  = algorithms.iterator()

    val algorithmsIsNotEmpty: Boolean
        get() = algorithms.isNotEmpty()

    override fun toString(): String {
        // Passing false asks BasicCertificate for the full string, not only the CN.
        return super.toString(false)
    }

    override fun toString(cn_only: Boolean): String {
        return super.toString(cn_only)
    }

    fun getProfile(profile_id: String?): Profile? {
        return profiles.get(profile_id)
    }

    fun getAlgorithm(algorithm_id: String): Algorithm? {
        return algorithms.get(algorithm_id)
    }

    override fun toUniqueDisplayString(): String {
        // Starts from the CN-only string and adds a suffix only when EECertificates reports that
        // this CN is not unique.
        var display = toString(true)
        if (!EECertificates.isCNUnique(display)) {
            // At most the first 4 characters of SKID. For example, a repeated CN "Device" with
            // SKID "ab12cd" shows as "Device#AB12"; an interim V1 entry without a SKID as "#".
            val prefix = SKID.take(4)
            display += "#${prefix.toUpperCasePreservingASCIIRules()}"
        }

        return display
    }

    fun newOrUpdatedManagedProfile(name: String, desc: String, devs: List<Device>, sys_id: String, id: String,
                                   update: Date,
                                   ocsp_policy: Profile.OCSPPolicyType) {
        // An existing profile with the same id is removed first, which saves. Passing false keeps
        // its log.
        val profile = profiles.get(id)
        if (profile != null) {
            removeProfile(profile.id, false)
        }

        // Added as managed (true), with this certificate's id as the owner and sys_id as the
        // managing system.
        profiles.add(Profile(id, name, desc, devs, true, update, this.id, sys_id, ocsp_policy))
    }

    /**
     * Adds without saving, so a batch can be written once through saveProfiles.
     */
    internal fun addProfileBulk(new_profile: Profile): Boolean {
        return profiles.add(new_profile)
    }

    fun addProfile(new_profile: Profile): Boolean {
        // Saves only when the add succeeds, so an add that returns false writes nothing.
        return if (profiles.add(new_profile)) {
            profiles.save()
            true
        } else {
            false
        }
    }

    /**
     * By default the profile's log is deleted along with the profile.
     */
    fun removeProfile(profile_id: String, delete_log: Boolean = true): Boolean {
        return if (profiles.remove(profile_id, delete_log)) {
            profiles.save()
            true
        } else {
            false
        }
    }

    @Throws(IOException::class)
    internal fun addAlgorithmBulk(new_algorithm: Algorithm, file: File): Boolean {
        return algorithms.add(new_algorithm, file)
    }

    @Throws(IOException::class)
    internal fun addAlgorithm(new_algorithm: Algorithm, file: File): Boolean {
        return if (algorithms.add(new_algorithm, file)) {
            algorithms.save()
            true
        } else {
            false
        }
    }

    /**
     * Only records the system. Nothing is registered until updateManagedSystems runs.
     */
    fun setManagedSystem(system_id: String, system_name: String) {
        tempSystemID = system_id
        tempSystemName = system_name
    }

    fun updateManagedSystems(): Boolean {
        // An empty id means nothing is pending, so a second call without a new setManagedSystem
        // returns false.
        if (tempSystemID == "") {
            return false
        }

        IPGSystems.addCertificateToSystem(tempSystemID, tempSystemName, id)
        // Clearing the pending values stops a repeated call from adding the certificate to the
        // system again.
        tempSystemID = ""
        tempSystemName = ""
        return true
    }

    fun setProfilesToRemove(system_id: String, management_profs: List<String>, update_date: Date) {
        profiles.setProfilesToRemove(system_id, management_profs, update_date)
    }

    fun getNewAndUpdatedProfiles(system_id: String, management_profs: List<Pair<String, Date>>): List<String> {
        return profiles.getNewAndUpdatedProfiles(system_id, management_profs)
    }

    fun updateManagedProfiles(profile_id: String) {
        // Saves only when the collection reports that it changed something.
        if (profiles.updateManagedProfiles(profile_id))
            profiles.save()
    }

    fun setAlgorithmsToRemove(system_id: String, management_algs: List<String>, update_date: Date) {
        algorithms.setAlgorithmsToRemove(system_id, management_algs, update_date)
    }

    fun getNewAndUpdatedAlgorithms(system_id: String, management_algs: List<String>, last_update: Date): List<String> {
        return algorithms.getNewAndUpdatedAlgorithms(system_id, management_algs, last_update)
    }

    fun setAlgorithmsToImport(file_paths: List<String>) {
        algorithms.setAlgorithmsToImport(file_paths)
    }

    fun updateManagedAlgorithms() {
        // Passes this certificate's id and saves only on a reported change.
        if (algorithms.updateManagedAlgorithms(id))
            algorithms.save()
    }

    /**
     * Both save methods lock this instance, so saves of profiles and algorithms for the same
     * certificate cannot run at the same time.
     */
    @Synchronized
    fun saveProfiles()
    {
        profiles.save()
    }

    @Synchronized
    internal fun saveAlgorithms()
    {
        algorithms.save()
    }

    /**
     * Compares the thirteen constructor fields and ignores the transient collections, the pending
     * system and the flag. ECCKey is compared with PrivateKey's own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EECertificate) return false

        if (id != other.id) return false
        if (subjectInfo != other.subjectInfo) return false
        if (issueDate != other.issueDate) return false
        if (expiryDate != other.expiryDate) return false
        if (serialNumber != other.serialNumber) return false
        if (thumbprint != other.thumbprint) return false
        if (SKID != other.SKID) return false
        if (AKID != other.AKID) return false
        if (keyAlgorithm != other.keyAlgorithm) return false
        if (keyLengthCurve != other.keyLengthCurve) return false
        if (ECCKey != other.ECCKey) return false
        if (certChain != other.certChain) return false
        return rootCAID == other.rootCAID
    }

    /**
     * Hashes the same fields as equals, so equal objects get equal hashes; null fields contribute
     * 0, and each step multiplies by 31.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + subjectInfo.hashCode()
        result = 31 * result + issueDate.hashCode()
        result = 31 * result + expiryDate.hashCode()
        result = 31 * result + serialNumber.hashCode()
        result = 31 * result + thumbprint.hashCode()
        result = 31 * result + SKID.hashCode()
        result = 31 * result + AKID.hashCode()
        result = 31 * result + keyAlgorithm.hashCode()
        result = 31 * result + (keyLengthCurve?.hashCode() ?: 0)
        result = 31 * result + (ECCKey?.hashCode() ?: 0)
        result = 31 * result + certChain.hashCode()
        result = 31 * result + rootCAID.hashCode()
        return result
    }
}
