/*
 * Shows a confirmation dialog for disconnecting the VPN and finishes once the user answers or
 * cancels. Each time it resumes, it binds to RoadWarriorService and shows the dialog. Binding
 * completes asynchronously through rwServiceConnection, which stores the service, and onPause
 * unbinds again. On confirm, the connected profile is marked disconnected in ProfileManager. If
 * the service is bound and has a management object, the VPN is also stopped through it.
 */
package com.selreto.buddy.ui

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.appcompat.view.ContextThemeWrapper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.selreto.buddy.R
import com.selreto.roadwarrior.core.ProfileManager
import com.selreto.roadwarrior.core.RoadWarriorService

/**
 * This activity shows a dialog to the user asking if they wants to disconnect. If yes, the VPN connection
 * is disconnected.
 */
class DisconnectActivity : Activity(), DialogInterface.OnClickListener,
    DialogInterface.OnCancelListener {

    /**
     * Null until onServiceConnected runs and again after the service disconnects, so a confirm
     * tapped before binding finishes only updates ProfileManager.
     */
    private var rwService: RoadWarriorService? = null

    private val rwServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as RoadWarriorService.LocalBinder
            rwService = binder.service
        }

        override fun onServiceDisconnected(name: ComponentName) {
            rwService = null
        }
    }

    override fun onResume() {
        super.onResume()
        val intent = Intent(this, RoadWarriorService::class.java)
        intent.action = "com.selreto.roadwarrior.START_SERVICE"
        bindService(intent, rwServiceConnection, BIND_AUTO_CREATE)

        showDisconnectDialog()
    }

    override fun onPause() {
        super.onPause()
        unbindService(rwServiceConnection)
    }

    private fun showDisconnectDialog() {
        val builder =
            MaterialAlertDialogBuilder(ContextThemeWrapper(this, R.style.AppTheme_AlertDialog))

        builder.setTitle(R.string.dialog_disconnect_title)
        builder.setMessage(R.string.dialog_disconnect_body)
        builder.setPositiveButton(R.string.dialog_button_confirm, this)
        // The activity itself handles both buttons in onClick and dismissal in onCancel.
        builder.setNegativeButton(android.R.string.cancel, this)
        builder.setOnCancelListener(this)
        builder.show()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ProfileManager.setConnectedVpnProfileDisconnected()
            if (rwService != null && rwService?.management != null) {
                rwService?.management?.stopVPN(false)
            }
        }

        finish()
    }

    /**
     * Called on a back press or a tap outside the dialog, ending the activity without
     * disconnecting.
     */
    override fun onCancel(dialog: DialogInterface) {
        finish()
    }
}
