package com.selreto.roadwarrior.core;

import android.content.Context;
import android.content.Intent;

import com.selreto.roadwarrior.VpnProfile;

public class VpnLaunchHelper {
    /**
     * Starts RoadWarriorService with the given profile (VPN consent must already be given). The
     * profile is handed over through ProfileManager; see RoadWarriorService for the intent.
     */
    public static void startRoadWarrior(VpnProfile profile, Context context) {
        ProfileManager.getInstance().profile = profile;
        Intent intent = new Intent(context, RoadWarriorService.class);
        intent.setAction(RoadWarriorService.START_VPN);
        intent.putExtra(RoadWarriorService.EXTRA_PROFILE_NAME, profile.mName);
        context.startService(intent);
    }
}
