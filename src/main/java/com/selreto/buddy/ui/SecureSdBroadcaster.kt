/*
 * Talks to an external secure SD card service through broadcasts that require the SD_CARD
 * permission. Outgoing requests ask for the unlock state, read the client certificate or store
 * one. Replies come back as SD_CARD_STATE or SD_CARD_CERT to the single shared receiver, which
 * passes them to the listeners added here. register must have run before a request is sent, or the
 * reply is not received.
 */
package com.selreto.buddy.ui

import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import com.selreto.buddy.datasets.SecureSdDataStore
import com.selreto.roadwarrior.core.RoadWarriorApplication

/**
 * This is broadcaster for secure sd card storage for client certificates and keys
 */
object SecureSdBroadcaster {
    /**
     * Actions this app sends; the public ones below are the reply actions it receives.
     */
    private const val INTENT_ACTION_SD_CARD_GET_STATE = "com.selreto.intent.action.SD_CARD_GET_STATE"
    private const val INTENT_ACTION_SD_CARD_SET_CERT = "com.selreto.intent.action.SD_CARD_SET_CERT"
    private const val INTENT_ACTION_SD_CARD_GET_CERT = "com.selreto.intent.action.SD_CARD_GET_CERT"

    /**
     * Used to set an [com.selreto.buddy.ui.SecureSdBroadcastReceiver] to listen to [INTENT_ACTION_SD_CARD_STATE]
     */
    const val INTENT_ACTION_SD_CARD_STATE = "com.selreto.intent.action.SD_CARD_STATE"
    const val INTENT_ACTION_SD_CARD_CERT = "com.selreto.intent.action.SD_CARD_CERT"

    /**
     * Extra keys, read by the receiver and also used by setKey to send the key bytes.
     */
    const val INTENT_EXTRA_CERT = "CLIENT_CERT"
    const val INTENT_EXTRA_CARD_UNLOCKED = "CARD_UNLOCKED"

    /**
     * Guards against registering the same receiver twice.
     */
    private var registered = false

    /**
     * One receiver for the whole process, so listeners added before register or after unregister
     * are kept.
     */
    private val receiver: SecureSdBroadcastReceiver = SecureSdBroadcastReceiver()

    fun register() {
        if (registered)
            return

        // When the secure SD store is not used, nothing is registered and the flag stays false, so
        // a later call checks again.
        if (!SecureSdDataStore.useSecureSdDataStore())
            return

        val intentFilter = IntentFilter()
        intentFilter.addAction(INTENT_ACTION_SD_CARD_STATE)
        intentFilter.addAction(INTENT_ACTION_SD_CARD_CERT)

        Log.d("SecureSdBroadcaster", "register")
        // Exported so that another app can deliver the replies, but only senders holding the
        // SD_CARD permission can reach it.
        ContextCompat.registerReceiver(
            RoadWarriorApplication.GetApplicationContext(),
            receiver,
            intentFilter,
            "com.selreto.permission.SD_CARD",
            null,
            ContextCompat.RECEIVER_EXPORTED
        )
        registered = true
    }
    /**
     * Resets the flag so a later register call registers the receiver again.
     */
    fun unregister() {
        Log.d("SecureSdBroadcaster", "unregister")
        if (SecureSdDataStore.useSecureSdDataStore())
            RoadWarriorApplication.GetApplicationContext().unregisterReceiver(receiver)
        registered = false
    }

    /**
     * The answer arrives as SD_CARD_STATE with the CARD_UNLOCKED extra and goes to the unlock
     * listeners.
     */
    fun requestUnlock() {
        Log.d("SecureSdBroadcaster", "requestUnlock")
        RoadWarriorApplication.GetApplicationContext().sendBroadcast(
            Intent().setAction(INTENT_ACTION_SD_CARD_GET_STATE),
            "com.selreto.permission.SD_CARD"
        )
    }
    fun setKey(key: ByteArray) {
        Log.d("SecureSdBroadcaster", "setKey")
        RoadWarriorApplication.GetApplicationContext().sendBroadcast(
            Intent().setAction(INTENT_ACTION_SD_CARD_SET_CERT).putExtra(INTENT_EXTRA_CERT, key),
            "com.selreto.permission.SD_CARD"
        )
    }
    /**
     * The certificate comes back as SD_CARD_CERT and goes to the key listeners as a byte array,
     * which may be null.
     */
    fun getKey() {
        Log.d("SecureSdBroadcaster", "getKey")
        RoadWarriorApplication.GetApplicationContext().sendBroadcast(
            Intent().setAction(INTENT_ACTION_SD_CARD_GET_CERT),
            "com.selreto.permission.SD_CARD"
        )
    }

    /**
     * An object that implements both interfaces goes into both sets, and one that implements
     * neither is ignored. Because they are sets, adding the same listener twice has no extra
     * effect.
     */
    fun addListener(listener: Any) {

        if (listener is SecureSdBroadcastReceiver.UnlockListener) {
            Log.d("SecureSdBroadcaster", "addListener - UnlockListener")
            receiver.unlockListeners.add(listener)
        }

        if (listener is SecureSdBroadcastReceiver.KeyListener) {
            Log.d("SecureSdBroadcaster", "addListener - KeyListener")
            receiver.keyListeners.add(listener)
        }
    }

    /**
     * Works like addListener, removing the object from each set whose interface it implements.
     */
    fun removeListener(listener: Any) {

        if (listener is SecureSdBroadcastReceiver.UnlockListener) {
            Log.d("SecureSdBroadcaster", "removeListener - UnlockListener")
            receiver.unlockListeners.remove(listener)
        }

        if (listener is SecureSdBroadcastReceiver.KeyListener) {
            Log.d("SecureSdBroadcaster", "removeListener - KeyListener")
            receiver.keyListeners.remove(listener)
        }
    }
}
