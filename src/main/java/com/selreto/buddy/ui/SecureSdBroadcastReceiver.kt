package com.selreto.buddy.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.selreto.buddy.ui.SecureSdBroadcaster.INTENT_ACTION_SD_CARD_CERT
import com.selreto.buddy.ui.SecureSdBroadcaster.INTENT_ACTION_SD_CARD_STATE
import com.selreto.buddy.ui.SecureSdBroadcaster.INTENT_EXTRA_CARD_UNLOCKED
import com.selreto.buddy.ui.SecureSdBroadcaster.INTENT_EXTRA_CERT

/**
 * This is a Broadcast receiver for used when a secure storage is used
 * Listens to a secure storage key and unlock state
 */
class SecureSdBroadcastReceiver: BroadcastReceiver() {

    /**
     * Set of [UnlockListener]s that are notified of the card unlock state
     */
    internal val unlockListeners: MutableSet<UnlockListener> = mutableSetOf()
    /**
     * Set of [KeyListener]s that are notified of a received key
     */
    internal val keyListeners: MutableSet<KeyListener> = mutableSetOf()

    /**
     * @param [context] will be used as a reference to the context
     * @param [intent] will be used to get the data(Key & unlock Card) from
     * on receive of data will be sent to [unlockListeners] or [keyListeners] for further processing
     * @see [UnlockListener] for more info
     * @see [KeyListener] for more info
     * Intents are SD_CARD_STATE and SD_CARD_CERT, if [Intent.getAction] is neither of them then nothing will be done
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        when (intent.action) {
            INTENT_ACTION_SD_CARD_STATE -> {
                // A missing extra counts as locked, because the default is false.
                val unlocked = intent.getBooleanExtra(INTENT_EXTRA_CARD_UNLOCKED, false)
                // Listeners are kept in a set, so a listener added twice is still notified only
                // once.
                unlockListeners.forEach {
                    it.onUnlocked(unlocked)
                }
                Log.d("SecureSdBroadcastReceiver", "unlocked = $unlocked")
            }
            INTENT_ACTION_SD_CARD_CERT -> {
                // The key is null when the extra is missing, and listeners receive that null
                // unchanged.
                val key = intent.getByteArrayExtra(INTENT_EXTRA_CERT)
                keyListeners.forEach {
                    it.onKeyReceived(key)
                }
                // Only the size is logged, never the key bytes; it is null when no key arrived.
                Log.d("SecureSdBroadcastReceiver","key size = ${key?.size}")
            }
        }
    }

    /**
     * One object may implement both interfaces and will then sit in both listener sets.
     */
    interface UnlockListener {
        fun onUnlocked(unlocked: Boolean)
    }

    interface KeyListener {
        fun onKeyReceived(key: ByteArray?)
    }
}
