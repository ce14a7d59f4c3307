/*
 * Sets up the application process. The constructor records the Application object in a static
 * field so GetApplicationContext can return its context from any class. onCreate initializes Paper
 * storage with the application context before registering two notification channels. The
 * background channel uses minimum importance with lights off, while the status channel uses
 * default importance with blue lights. Each is registered only when the notification manager
 * service is available.
 */
package com.selreto.roadwarrior.core;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

import com.selreto.buddy.R;

import io.paperdb.Paper;

public class RoadWarriorApplication extends Application {
    private static RoadWarriorApplication instance;

    public RoadWarriorApplication() {
        // GetApplicationContext dereferences this field, so it can be called only after this
        // constructor has run.
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Paper.init(getApplicationContext());

        // create NotificationChannels
        createNotificationChannels();
    }

    // create two notification channels
    // one for the background notification (no lights)
    // one for the new status notification (blue lights)
    private void createNotificationChannels() {
        // first get the notification manager service
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // create the background channel
        CharSequence name = getString(R.string.channel_name_background);
        // The channel ids roadwarrior_bg and roadwarrior_newstat are the handles that
        // notifications must name to be posted into these channels.
        NotificationChannel notificationChannelBack = new NotificationChannel("roadwarrior_bg", name, NotificationManager.IMPORTANCE_MIN);
        notificationChannelBack.setDescription(getString(R.string.channel_description_background));
        notificationChannelBack.enableLights(false);
        notificationChannelBack.setLightColor(Color.DKGRAY);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannelBack);
        }

        // create the new status channel
        CharSequence statusName = getString(R.string.channel_name_status);
        NotificationChannel notificationChannelSt = new NotificationChannel("roadwarrior_newstat", statusName, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannelSt.setDescription(getString(R.string.channel_description_status));
        notificationChannelSt.enableLights(true);
        notificationChannelSt.setLightColor(Color.BLUE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannelSt);
        }
    }

    /***
     * Returning the application context
     */
    public static Context GetApplicationContext() {
        return instance.getApplicationContext();
    }
}
