/*
 * Picks About from MainActivity's navigation menu, opens the AboutActivity it started, and checks
 * the version line and the licence text. The licence must show no literal HTML paragraph tags.
 */
package com.selreto.buddy.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.selreto.buddy.Host;
import com.selreto.buddy.R;
import com.selreto.buddy.profiles.Ui;
import com.selreto.buddy.ui.AboutActivity;
import com.selreto.buddy.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** O4: the drawer's About opens the version and the licence text. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsVersionAndLicence() {
        Host.setUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Calls the listener directly with a RoboMenuItem instead of opening the drawer.
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_about));
        // Builds AboutActivity from the exact intent MainActivity started, so the test fails if no
        // activity was started.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Ui.idle();
        assertEquals("Version 4.2.3", Ui.text(about.getWindow().getDecorView(), R.id.text_about_version));
        String licence = Ui.text(about.getWindow().getDecorView(), R.id.about_text);
        assertTrue(licence, licence.startsWith("Copyright (c) Selreto. All rights reserved."));
        assertTrue(licence, licence.contains("Moshi: Apache License 2.0"));
        // The shown text contains no literal "<p>".
        assertTrue(!licence.contains("<p>"));
    }
}
