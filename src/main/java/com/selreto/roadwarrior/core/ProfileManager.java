/*
 * Keeps one shared ProfileManager whose profile field caches the VPN profile most recently loaded,
 * with static helpers that read and write profiles in preferences through ProfileFunctionsKt under
 * two fixed keys. Loading the last-connected or always-on profile also stores the result in the
 * shared instance. So get() returns whichever of the two was loaded last, or null before any load
 * or direct assignment. Writers pass the last-connected key with a null second argument.
 */
package com.selreto.roadwarrior.core;

import com.selreto.buddy.datasets.profiles.ProfileFunctionsKt;
import com.selreto.roadwarrior.VpnProfile;

/*
 * Singleton class used to pass profile objects
 */
public class ProfileManager {

    /***
     * Shared Preferences key for Always On VPN Profile
     */
    public static final String ALWAYS_ON_PROFILE = "always_on_profile";

    /***
     * Shared Preferences key for last connected VPN Profile.
     */
    private static final String LAST_CONNECTED_PROFILE = "last_connected_profile";

    /***
     * The singleton reference
     */
    private static ProfileManager instance = null;

    /***
     * The VpnProfile handled
     */
    public VpnProfile profile;

    private ProfileManager() {
    }

    /**
     * Lazily creates the shared instance on first use, so every static accessor can rely on
     * instance being set after this call.
     */
    private static void checkInstance() {
        if (instance == null) {
            instance = new ProfileManager();
        }
    }

    /***
     * Getting the singleton
     *
     * @return ProfileManager object
     */
    public synchronized static ProfileManager getInstance() {

        checkInstance();
        return instance;

    }


    public static void setConnectedVpnProfileDisconnected() {
        // Saves a null profile under the last-connected key, while the cached profile field is
        // left as it is.
        ProfileFunctionsKt.saveProfileToPrefs(LAST_CONNECTED_PROFILE, null, null);
    }


    public static void setConnectedVpnProfile(VpnProfile vpnProfile) {


        ProfileFunctionsKt.saveProfileToPrefs(LAST_CONNECTED_PROFILE, null, vpnProfile);


    }

    public static VpnProfile getLastConnectedProfile() {
        // A null result from preferences returns null and leaves the cached profile unchanged.
        VpnProfile profile = ProfileFunctionsKt.loadProfileFromPrefs(LAST_CONNECTED_PROFILE);
        if (profile != null) {
            checkInstance();
            if (instance != null) {
                instance.profile = profile;
            }

            return profile;
        }

        return null;

    }

    public static VpnProfile get() {
        checkInstance();
        if (instance == null) {
            return null;
        }
        return instance.profile;
    }

    public static VpnProfile getAlwaysOnVPN() {
        VpnProfile profile = ProfileFunctionsKt.loadProfileFromPrefs(ALWAYS_ON_PROFILE);
        if (profile != null) {
            checkInstance();
            if (instance != null) {
                instance.profile = profile;
            }

            return profile;
        }

        return null;

    }

}
