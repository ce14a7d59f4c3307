package com.selreto.roadwarrior.core;

/***
 * Manager for the tunnels and services.
 */
public interface RoadWarriorManagement {
    /***
     * Callback asking whether a vpn connection should run.
     */
    interface PausedStateCallback {
        boolean shouldBeRunning();
    }

    /***
     * States for pauses of the vpn connection
     */
    enum pauseReason {
        /**
         * resume() takes no reason, so a resume applies whatever the pause reason was.
         */
        noNetwork,
        userPause,
        screenOff
    }

    /***
     * Padding schemes for signatures
     */
    enum SignaturePadding {
        RSA_PKCS1_PSS_PADDING,
        RSA_PKCS1_PADDING,
        NO_PADDING
    }


    /**
     * Interface fields are implicitly public static final, so this is one constant shared by all
     * implementations, not per-instance state.
     */
    int BYTECOUNT_INTERVAL = 2;

    /***
     * Setting connection paused
     *
     * @param reason The reason for it being paused
     */
    void pause(pauseReason reason);

    /***
     * Resuming a paused connection
     */
    void resume();

    /***
     * Requesting reconnection to the VPN server
     */
    void reconnect();

    /***
     * Setting the pause state callback
     *
     * @param pausedStateCallback the callback object
     */
    void setPauseCallback(PausedStateCallback pausedStateCallback);


    /***
     * Stopping the VPN connection.
     *
     * @param replaceConnection whether the connection is being replaced by a new one
     * @return the result of the stop request
     */
    boolean stopVPN(boolean replaceConnection);

    /***
     * Notifying the service about a change in the network state
     *
     * @param networkOnline true if network is online
     */
    void networkChange(boolean networkOnline);


}
