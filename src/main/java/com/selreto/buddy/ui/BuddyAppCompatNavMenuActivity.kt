package com.selreto.buddy.ui

import android.os.Build
import android.view.MenuItem

/**
 * Base of the screens opened from the navigation drawer: Up closes the screen and returns to
 * MainActivity with a slide animation.
 */
open class BuddyAppCompatNavMenuActivity : BuddyAppCompatActivity() {

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            // Same guard as MainActivity when it opens these screens.
            if (Build.VERSION.SDK_INT < 34) {
                @Suppress("DEPRECATION")
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
