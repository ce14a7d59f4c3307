package com.selreto.buddy.ui

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.appbar.MaterialToolbar
import com.selreto.buddy.BuildConfig
import com.selreto.buddy.R
import com.selreto.buddy.datasets.Updates

/**
 * The action bar drawer toggle will handle all communication between actionbar, toolbar and drawer layout to let the user open/close the drawer
 * @property mainActivity is reference to the mainactivity
 * @param layout this is reference to the drawerlayout container, the one that contains the drawer and content
 * @param toolbar this is reference to the toolbar/appbar.
 * [MainActivityDrawerToggle.onDrawerSlide] is overridden to refresh the drawer contents while it slides out
 * @see [androidx.drawerlayout.widget.DrawerLayout] for more info
 * @see [com.google.android.material.appbar.MaterialToolbar] for more info
 */
class MainActivityDrawerToggle(
    private val mainActivity: MainActivity,
    layout: DrawerLayout,
    toolbar: MaterialToolbar
) : ActionBarDrawerToggle(
    mainActivity,
    layout,
    toolbar,
    R.string.navigation_drawer_open,
    R.string.navigation_drawer_close
) {

    /**
     * On drawer slide handles the process of sliding out the drawer from the edges.\n
     * Sets up the current app version and the visibility of the update menu items\n
     * @param [drawerView] will be used to get a reference to the drawerView
     */
    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        // The base toggle must still run so the toolbar icon keeps animating; the lines below only
        // refresh what the drawer shows.
        super.onDrawerSlide(drawerView, slideOffset)

        // This runs on every slide step, so the version text is set again each time; if the view
        // is absent, the safe call skips it.
        drawerView.findViewById<TextView>(R.id.text_app_version)?.apply {
            text = "v" + BuildConfig.VERSION_NAME
        }

        mainActivity.binding.navViewMain.menu.findItem(R.id.nav_download_update)?.apply {
            // Updates.canDownload receives true only while the connection state is Connected, and
            // false in every other state.
            isVisible = Updates.canDownload(mainActivity.connectedViewModel.connectState.value == MainActivityConnectedViewModel.ConnectionStateType.Connected)
        }

        mainActivity.binding.navViewMain.menu.findItem(R.id.nav_update_app)?.apply {
            // The app update item needs both an available update and the NotConnected state; any
            // other connection state hides it.
            isVisible =
                Updates.canUpdate && mainActivity.connectedViewModel.connectState.value == MainActivityConnectedViewModel.ConnectionStateType.NotConnected
        }
    }
}
