/*
 * Shows the about screen. onCreate inflates the view binding and makes its toolbar the action bar,
 * with an up arrow and no title. onStart fills in the version line and the license text. onStart
 * runs after onCreate in the activity lifecycle, so binding is always set by then, and the license
 * resource is read again each time the screen starts.
 */
package com.selreto.buddy.ui

import android.os.Bundle
import android.text.Html
import com.selreto.buddy.BuildConfig
import com.selreto.buddy.R
import com.selreto.buddy.databinding.ActivityAboutBinding
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

/**
 * About activity for the app.
 */
class AboutActivity : BuddyAppCompatNavMenuActivity() {
    
    private lateinit var binding: ActivityAboutBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAboutBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        setSupportActionBar(binding.toolbarAbout)
        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setDisplayShowTitleEnabled(false)
        }
    }

    override fun onStart() {
        super.onStart()
        val textVersion = getString(R.string.app_version) + " " + BuildConfig.VERSION_NAME
        binding.textAboutVersion.setText(textVersion)
        // The raw license file comes back as one string, which is then parsed as HTML for display.
        binding.aboutText.setText(Html.fromHtml(readText(), Html.FROM_HTML_MODE_LEGACY))
    }

    private fun readText(): String {
        val inputStream = resources.openRawResource(R.raw.license)
        val inputreader = BufferedReader(InputStreamReader(inputStream))
        val text = StringBuilder()
        try {
            while (true) {
                // Lines are appended with no separator between them, and readLine returning null
                // at end of stream ends the loop.
                inputreader.readLine()?.let { text.append(it) } ?: break
            }
        } catch (e: IOException) {
            // On a read error, the text gathered up to that point is still returned.
            e.printStackTrace()
        } finally {
            inputreader.close()
        }
        return text.toString()
    }
}
