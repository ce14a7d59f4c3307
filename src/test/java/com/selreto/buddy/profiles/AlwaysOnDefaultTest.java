/*
 * Checks the card's default button. It stores the chosen profile's id, certificate id, name and
 * generated always-on config under the always_on_profile keys, turns off the two disconnect
 * options that were set on beforehand, and changes the status text on the cards. A
 * SettingsActivity opened afterwards must show the same profile selected and the sleep option
 * disabled.
 */
package com.selreto.buddy.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.Spinner;

import androidx.preference.PreferenceManager;

import com.selreto.buddy.Host;
import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.EECertificates;
import com.selreto.buddy.datasets.profiles.Profile;
import com.selreto.buddy.ui.MainActivity;
import com.selreto.buddy.ui.SettingsActivity;
import com.selreto.buddy.ui.SettingsActivityViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** P5: the card's default button makes the profile the always-on default, stored with its config. */
@RunWith(RobolectricTestRunner.class)
public class AlwaysOnDefaultTest {

    @Test
    public void defaultButtonStoresAlwaysOnConfig() throws Exception {
        Host.setUp();
        String certId = new TestCerts().installClient("CN=Erin,O=Selreto Test,C=SE", 365);
        Profile first = TestProfiles.local("First", "first.example.org");
        Profile second = TestProfiles.local("Second", "second.example.org");
        EECertificates.INSTANCE.get(certId).addProfile(first);
        EECertificates.INSTANCE.get(certId).addProfile(second);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // Both options are set on first, so the test can see the default button turn them off;
        // commit writes them before the click.
        prefs.edit().putBoolean("disconnect_on_sleep", true).putBoolean("disconnect_on_mobile_data", true).commit();
        Ui.idle();

        // The second profile is chosen, so the first card can be checked for an unchanged status.
        Ui.card(main, "Second").findViewById(R.id.button_profile_default).performClick();
        Ui.idle();
        assertEquals(second.getId(), prefs.getString("always_on_profile", null));
        assertEquals(certId, prefs.getString("always_on_profile.cert_id", null));
        assertEquals("Second", prefs.getString("always_on_profile.name", null));
        String config = prefs.getString("always_on_profile.config", "");
        // The stored config is the always-on form: a ping restart and no retry cap, with the UDP
        // remote on port 1194.
        assertTrue(config, config.contains("remote second.example.org 1194 udp") && config.contains("ping-restart 300"));
        assertFalse(config.contains("connect-retry-max"));
        assertFalse(prefs.getBoolean("disconnect_on_sleep", true));
        assertFalse(prefs.getBoolean("disconnect_on_mobile_data", true));
        assertEquals(main.getString(R.string.prof_tap_to_connect_default), Ui.text(Ui.card(main, "Second"), R.id.text_profile_status));
        assertEquals(main.getString(R.string.prof_tap_to_connect), Ui.text(Ui.card(main, "First"), R.id.text_profile_status));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Ui.idle();
        Spinner alwaysOn = settings.findViewById(R.id.input_settings_always_on);
        // Spinner items are AlwaysOnSelectorType objects, matched here by profile id rather than
        // by position.
        assertEquals(second.getId(), ((SettingsActivityViewModel.AlwaysOnSelectorType) alwaysOn.getSelectedItem()).getID());
        assertFalse(settings.findViewById(R.id.switch_settings_disconnect_on_sleep).isEnabled());
    }
}
