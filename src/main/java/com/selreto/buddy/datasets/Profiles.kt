package com.selreto.buddy.datasets

import com.selreto.buddy.R
import com.selreto.buddy.datasets.logs.ApplicationLog
import com.selreto.buddy.datasets.profiles.AlwaysOnDefault
import com.selreto.buddy.datasets.profiles.Profile
import com.selreto.buddy.datasets.profiles.getAlwaysOnDefault
import com.selreto.buddy.datasets.profiles.setAlwaysOnDefault
import com.selreto.roadwarrior.core.RoadWarriorApplication
import java.util.Date
import kotlin.concurrent.thread

/**
 * A profile collection class. Manages all operations concerning profile data, including
 * loading, saving and managing profiles.
 *
 * This class is instantiated for each certificate for which profiles exists.
 *
 * @param certificate_id ID of the certificate that this collection of profiles belong to
 */
class Profiles(private val certificate_id: String) : Iterable<Profile> {
    // Boolean used to verify that management functions are called before the final update call
    private var managementFunctionsCalled = false

    // Temporary collection of profile IDs that should be removed as specified by the used IPG/MRA
    private val tempProfileIdsToRemove = mutableListOf<String>()

    // General profile collection with immutable reference
    private val profiles: MutableSet<Profile>

    // The profiles as the last save() copied them, written by the save threads
    private var savedProfiles = mutableSetOf<Profile>()

    // Upgrade flag used to indicate if a v1 storage upgrade must be done
    internal val upgradeV1Flag: Boolean

    val isEmpty: Boolean get() = profiles.isEmpty()

    val isNotEmpty: Boolean get() = profiles.isNotEmpty()

    override fun iterator(): Iterator<Profile> = profiles.iterator()

    /**
     * Function that enables indexed access to the collection.
     *
     * @param profile_id Profile ID.
     */
    operator fun get(profile_id: String?): Profile? = profiles.find { it.id.equals(profile_id, true) }

    /**
     * Function that enables adding of profiles to the collection.
     *
     * @param profile Profile to be added.
     */
    internal fun add(profile: Profile): Boolean {
        // Overwrites any certificate ID so the profile belongs to this collection. Returns false
        // when the set already holds an equal profile.
        profile.certificateID = certificate_id
        return profiles.add(profile)
    }

    /**
     * Function that enables removing of profiles from the collection.
     *
     * @param profile_id Profile ID of the profile to be removed.
     * @param delete_log Flag that indicates if the log of the profile must be deleted as well.
     */
    internal fun remove(profile_id: String, delete_log: Boolean) : Boolean {
        // Stays false when no profile matches the ID, ignoring case.
        var result = false

        // Get a reference to the profile that matches the supplied profile ID
        val profile = get(profile_id)

        profile?.let {
            // Does the logs of the profile need to be deleted too
            if (delete_log)
                // The log is deleted before the set removal, whatever that removal returns.
                it.log.delete()

            // Now perform the actual removal of the profile
            result = profiles.remove(it)
        }

        return result
    }

    /**
     * Function that gets the list of profiles that must be removed based on the IPG/MRA input.
     * The list of profiles that should be removed are created together with the list of managed
     * functions before the update call is made.
     *
     * @param system_id Unique IPG/MRA system ID
     * @param management_profs The list of profiles for the current system as specified by the
     *                         latest list request of the server
     * @param update_date Date that specifies at what time the update call was made
     */
    internal fun setProfilesToRemove(system_id: String, management_profs: List<String>, update_date: Date) {
        // Cleared first so IDs from an earlier call that never reached updateManagedProfiles are
        // not removed.
        tempProfileIdsToRemove.clear()

        // Determine the list of current profiles that do not exists in the list of profiles
        // specified by the server
        profiles.forEach {
            val ipg_system = it.ipgSystem

            // System IDs compare ignoring case, while the server profile list is matched with an
            // exact contains.
            if (null != ipg_system && ipg_system.id.equals(system_id, true)) {
                // Ensure that the profile were not saved with the server
                if (!management_profs.contains(it.id)) {
                    // Only add profile if the last update date is before the update call
                    if (update_date.after(it.lastUpdate))
                        tempProfileIdsToRemove.add(it.id)
                }
            }
        }

        // Indicate that the managed functions must be called by the caller before the update
        // call is made
        managementFunctionsCalled = true
    }

    /**
     * Function that determines the profiles in the server list that do not exist locally yet,
     * as well as the local profiles of the given system that were updated on the server after
     * their last local update.
     *
     * @param system_id Unique IPG/MRA system ID, used to ensure that the correct system profiles
     *                  are compared.
     * @param management_profs The list of profiles for the current system as specified by the
     *                         server.
     */
    internal fun getNewAndUpdatedProfiles(system_id: String, management_profs: List<Pair<String,Date>>): List<String> {
        val profile_list = mutableListOf<String>()

        // get list of IDs from managed profiles
        val managed_profile_id_list = profiles.map { it.id }

        for (managed_prof in management_profs) {
            // is there profiles in the management list that has not been managed yet?
            if (!managed_profile_id_list.contains(managed_prof.first))
                // Server IDs missing from the local list are reported as new; a duplicate server
                // entry is reported twice.
                profile_list.add(managed_prof.first)
        }

        profiles.forEach {
            // A profile with no IPG system never matches, since a non-null ID never equals null.
            if (system_id.equals(it.ipgSystem?.id, true)) {
                // has there been an update to any of the management profiles?
                management_profs.forEach { management_prof ->
                    // The profile IDs must be the same
                    if (management_prof.first.equals(it.id, true)) {
                        // Is the last update date of the profile after that of the profile that
                        // is stored locally
                        if (management_prof.second.after(it.lastUpdate))
                            // A local profile is listed once for each newer matching server entry.
                            profile_list.add(it.id)
                    }
                }
            }
        }

        // Indicate that the managed functions must be called by the caller before the update
        // call is made
        managementFunctionsCalled = true

        return profile_list
    }

    init {
        var loaded_profiles: MutableSet<Profile>? = null

        try {
            // Now read the JSON data as it might be of an older version than what is supported
            // by the current version of the application
            loaded_profiles = JsonHelper.loadData<MutableSet<Profile>>(JsonHelper.StorageElement.Profile, certificate_id)
        } catch(except: Exception) {
            // Unreadable profile data is handled the same way as missing profile data
        }

        // Null covers both a failed read and a successful read that produced nothing, and both set
        // the v1 upgrade flag.
        if (loaded_profiles == null) {
            // No profile data could be loaded for this certificate, so start with an empty
            // collection and indicate that a v1 upgrade must be done
            profiles = mutableSetOf()
            upgradeV1Flag = true
        } else {
            // Well formed JSON data was read so use the loaded profiles
            profiles = loaded_profiles
            upgradeV1Flag = false
        }

        // This value indicates if the saved files must be updated with the modified/upgraded
        // files
        var save_profs = false

        // The certificate ID is restored on every loaded profile before any save below runs.
        profiles.forEach {
            // Set the correct certificate ID because this value is not stored
            it.certificateID = certificate_id
        }

        // If any of the loaded profiles indicates that the profiles must be saved
        // then the save operation of the complete profile storage must be done
        profiles.forEach {
            // The non-short-circuit or still visits every profile, but any single true flag forces
            // the save.
            save_profs = save_profs or it.saveAfterUpgrade
        }

        // New save operation required?
        if (save_profs)
            // Saves the whole collection, not just the upgraded profiles.
            save()
    }

    /**
     * Function that completes a managed profile update by removing the profiles that were
     * marked for removal and by selecting a new always on default profile in cases where the
     * profile that is assigned as the ao profile has been removed.
     *
     * @param connected_prof_id Profile ID of the connected profile.
     */
    internal fun updateManagedProfiles(connected_prof_id: String): Boolean {
        // Get the context to be used to get a reference to the string resources
        val context = RoadWarriorApplication.GetApplicationContext()

        // If the managed functions were not called then an error will be returned, this is done
        // to prevent the case that the function is called outside of the update management
        // function call where this can cause stored profiles to be removed
        var result: Boolean = managementFunctionsCalled

        // Without a prior setProfilesToRemove or getNewAndUpdatedProfiles call nothing is removed
        // and false is returned, but the state below is still reset.
        if (managementFunctionsCalled) {
            // Use the connected profile ID to get a reference to the connected profile
            val conn_profile = get(connected_prof_id)

            // If the profile does not exist then an error is returned, and the management state
            // is reset as below
            if (conn_profile != null) {
                // A local connected profile is only marked for removal if at least one other
                // profile remains afterwards, otherwise all the profiles would be removed
                if (!conn_profile.remote && tempProfileIdsToRemove.count() + 1 < profiles.count()) {
                    tempProfileIdsToRemove.add(conn_profile.id)
                }
            } else {
                managementFunctionsCalled = false
                tempProfileIdsToRemove.clear()
                return false
            }

            // This flag is used to indicate if after all the profiles has been removed that
            // the always on default profile has actually been removed or not. If this is the case
            // then a check must be made and if profiles still exists for this certificate then
            // a new always on default must be selected
            var ao_prof_removed = false

            // Snapshot of the current ao parameters, while this may change in the future it is
            // important to get a snapshot so that the profile connection can be updated once
            // all the profiles has been removed
            val alwaysOnProfileSnapshot = getAlwaysOnDefault()

            // Now delete the profiles that match the IDs stored in temporary list
            tempProfileIdsToRemove.forEach {
                val always_on_prof_id = alwaysOnProfileSnapshot?.profileId

                // The flag comes from the ID match alone, before checking that the profile still
                // exists in this collection.
                ao_prof_removed = ao_prof_removed or (it == always_on_prof_id)

                // Get a reference to the profile that will be removed, a remove only takes
                // place if the profile exists
                get(it)?.let { profile ->
                    ApplicationLog.writeLine(ApplicationLog.LogLevel.Info,
                        context.getString(R.string.applog_managed_prof_removed,
                            context.getString(if (profile.remote) R.string.applog_managed_prof_removed1 else R.string.applog_managed_prof_removed2),
                            profile.toString(true)))

                    // Delete the profile and also delete the profile log file
                    result = result and remove(profile.id, true)
                }
            }

            // if after the removal of all the profiles, the always on default profile was also
            // removed then a new always on default profile must be chosen for this certificate
            val ao_certificate_id = alwaysOnProfileSnapshot?.certId
            // The always on default may belong to another certificate's collection, so a new one
            // is only picked here when it was this certificate's and a profile remains.
            if (ao_prof_removed && ao_certificate_id == certificate_id &&
                profiles.isNotEmpty()) {
                // Now assign the first remaining profile as the always on default
                setAlwaysOnDefault(AlwaysOnDefault(certificate_id, profiles.first().id))
            }
        }

        // Reset the management state for the next update
        managementFunctionsCalled = false

        // Now clear the profile IDs temporary list
        tempProfileIdsToRemove.clear()

        // Is the result valid
        return result
    }

    /**
     * Function that saves the profile collection to its JSON storage file on a separate thread.
     */
    @Synchronized
    fun save() {
        // The set is copied here, on the caller's thread; save returns before the data is written,
        // and each thread writes the newest copy under the lock, so an older one never lands last.
        savedProfiles = profiles.toMutableSet()
        thread { synchronized(this) {
            // This will perform an asynchronous save operation of the data
            JsonHelper.saveData(JsonHelper.StorageElement.Profile, savedProfiles, certificate_id)
        }}
    }
}
