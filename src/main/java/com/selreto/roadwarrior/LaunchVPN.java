package com.selreto.roadwarrior;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;

import com.selreto.buddy.R;
import com.selreto.buddy.ui.MainActivity;
import com.selreto.roadwarrior.core.ProfileManager;
import com.selreto.roadwarrior.core.VpnStatus;

import java.lang.reflect.Method;

/**
 * Asks for the VPN consent for ProfileManager's current profile. The answer reaches the activity's
 * onActivityResult under request code MainActivity.ActivityRequests.VpnStart, which then starts
 * the VPN with mSelectedProfile.
 */
public class LaunchVPN {

    public VpnProfile mSelectedProfile;

    /**
     * @return false when there is no profile or the consent could not be asked for
     */
    public boolean start(Activity activity) {
        mSelectedProfile = ProfileManager.getInstance().profile;
        if (mSelectedProfile == null)
            return false;

        int requestCode = MainActivity.ActivityRequests.VpnStart.ordinal();
        try {
            Intent intent = VpnService.prepare(activity);
            if (intent != null) {
                VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                        VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
                activity.startActivityForResult(intent, requestCode);
            } else {
                // Consent was given before: deliver RESULT_OK at once, as the consent dialog would.
                // onActivityResult is protected, hence the reflective call (it dispatches to the
                // activity's override).
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                        int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, requestCode, Activity.RESULT_OK, null);
            }
        } catch (Exception e) {
            VpnStatus.logException(e);
            return false;
        }
        return true;
    }
}
