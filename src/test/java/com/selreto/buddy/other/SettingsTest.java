/*
 * Checks that SettingsActivity writes its switches, spinners and text fields to the default shared
 * preferences, and that generateOpenVPNConfig reads them. The helpers act on a view by id and then
 * call Ui.idle, so listeners have run before the next step. Values are saved when the activity
 * pauses, which the tests trigger through the ActivityController. The first test reopens the
 * screen to check that the values load back, then picks an always-on profile and checks its stored
 * config. The second checks that choosing a manual proxy without a port leaves the earlier proxy
 * mode in place.
 */
package com.selreto.buddy.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.preference.PreferenceManager;

import com.selreto.buddy.Host;
import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.EECertificates;
import com.selreto.buddy.datasets.profiles.Profile;
import com.selreto.buddy.datasets.profiles.ProfileFunctionsKt;
import com.selreto.buddy.profiles.TestProfiles;
import com.selreto.buddy.profiles.Ui;
import com.selreto.buddy.ui.SettingsActivity;
import com.selreto.roadwarrior.core.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** O3: the settings are saved to the default preferences and used by the next generated config. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Proxy host typed into the manual fields and expected in the generated proxy line.
     */
    private static final String PROXY = "127.0.0.1";

    /**
     * Each helper changes one widget and then idles, so change listeners have run before the next
     * assertion or lifecycle step.
     */
    private static void click(SettingsActivity s, int id) {
        s.findViewById(id).performClick();
        Ui.idle();
    }

    private static void select(SettingsActivity s, int id, int position) {
        ((Spinner) s.findViewById(id)).setSelection(position);
        Ui.idle();
    }

    private static void type(SettingsActivity s, int id, String text) {
        ((EditText) s.findViewById(id)).setText(text);
        Ui.idle();
    }

    private static boolean checked(SettingsActivity s, int id) {
        // Switches are read as CompoundButton, so any checkable widget works here.
        return ((CompoundButton) s.findViewById(id)).isChecked();
    }

    @Test
    public void settingsAreSavedAndUsedByTheNextConfig() throws Exception {
        Host.setUp();
        String certId = new TestCerts().installClient("CN=Hank,O=Selreto Test,C=SE", 365);
        Profile profile = TestProfiles.local("Roaming", "roam.example.org");
        EECertificates.INSTANCE.get(certId).addProfile(profile);

        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = c.get();
        Ui.idle();
        // On a fresh install fast hunt starts on and the manual proxy fields start hidden.
        assertTrue(checked(s, R.id.switch_settings_fast_hunt));
        assertEquals(View.GONE, s.findViewById(R.id.layout_settings_manual_proxy).getVisibility());
        click(s, R.id.switch_settings_auto_update);
        click(s, R.id.switch_settings_fast_hunt);
        click(s, R.id.switch_settings_disconnect_on_sleep);
        // Spinner positions are stored as plain ints; position 2 is manual, and it reveals the
        // address and port layout.
        select(s, R.id.input_settings_proxy_mode, 2);   // manual
        assertEquals(View.VISIBLE, s.findViewById(R.id.layout_settings_manual_proxy).getVisibility());
        type(s, R.id.input_settings_proxy_addr, PROXY);
        type(s, R.id.input_settings_proxy_port, "1080");
        select(s, R.id.input_settings_proxy_type, 1);   // SOCKS5
        // The teardown triggers the save, and the preferences are read only after it.
        c.pause().stop().destroy();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s);
        assertTrue(prefs.getBoolean("auto_update", false));
        // Each default passed here is the opposite of the expected value, so a missing key fails
        // the check.
        assertFalse(prefs.getBoolean("fast_hunt", true));
        assertTrue(prefs.getBoolean("disconnect_on_sleep", false));
        assertEquals(2, prefs.getInt("proxy_mode", 0));
        assertEquals(1, prefs.getInt("proxy_type", 0));
        String config = ProfileFunctionsKt.generateOpenVPNConfig(profile, false);
        // With fast hunt off the retry line uses the slower starting delay of 5, and proxy type 1
        // gives a SOCKS line with address and port; the config is the failure message.
        assertTrue(config, config.contains("socks-proxy " + PROXY + " 1080\n") && config.contains("connect-retry 5 300\n"));

        // reopened: the saved values are shown; a port change alone is saved
        c = Robolectric.buildActivity(SettingsActivity.class).setup();
        s = c.get();
        Ui.idle();
        assertTrue(checked(s, R.id.switch_settings_auto_update));
        assertFalse(checked(s, R.id.switch_settings_fast_hunt));
        assertTrue(checked(s, R.id.switch_settings_disconnect_on_sleep));
        assertEquals(PROXY, ((EditText) s.findViewById(R.id.input_settings_proxy_addr)).getText().toString());
        // Only the port changes, and pausing alone saves it; the port is stored as a string, while
        // mode and type are stored as ints.
        type(s, R.id.input_settings_proxy_port, "8080");
        c.pause();
        assertEquals("8080", prefs.getString("proxy_port", ""));
        assertTrue(ProfileFunctionsKt.generateOpenVPNConfig(profile, false).contains("socks-proxy " + PROXY + " 8080\n"));

        // choosing an always-on profile turns the disconnect options off, as the stored default does;
        // its stored config takes the settings changed with it
        c.resume();
        // The selector holds a none entry plus one entry per profile, so position 1 is the single
        // profile added above.
        assertEquals(2, ((Spinner) s.findViewById(R.id.input_settings_always_on)).getCount());   // "none" and the profile
        select(s, R.id.input_settings_always_on, 1);
        // Selecting an always-on profile clears the sleep option and disables its switch.
        assertFalse(checked(s, R.id.switch_settings_disconnect_on_sleep));
        assertFalse(s.findViewById(R.id.switch_settings_disconnect_on_sleep).isEnabled());
        type(s, R.id.input_settings_proxy_port, "3128");
        c.pause();
        assertEquals(profile.getId(), prefs.getString("always_on_profile", null));
        // The port was typed after the profile was chosen, and the stored always-on config still
        // carries it, so that config reflects the settings as saved at pause.
        assertTrue(ProfileManager.getAlwaysOnVPN().ConfigFile.contains("socks-proxy " + PROXY + " 3128\n"));
        assertFalse(prefs.getBoolean("disconnect_on_sleep", true));
    }

    @Test
    public void incompleteManualProxyFallsBackToThePreviousMode() {
        Host.setUp();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Runs once from no proxy and once from the device proxy, to show that the fallback
        // restores whichever mode came before.
        for (int previous : new int[]{0, 1}) {
            prefs.edit().putInt("proxy_mode", previous).commit();
            ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
            Ui.idle();
            assertEquals(previous, ((Spinner) c.get().findViewById(R.id.input_settings_proxy_mode)).getSelectedItemPosition());
            select(c.get(), R.id.input_settings_proxy_mode, 2);
            // An address without a port leaves the manual setting incomplete.
            type(c.get(), R.id.input_settings_proxy_addr, PROXY);  // no port
            c.pause();
            // On pause the incomplete manual choice is dropped: the mode returns to the previous
            // value and the address is saved as empty.
            assertEquals(previous, prefs.getInt("proxy_mode", -1));
            assertEquals("", prefs.getString("proxy_addr", null));
        }
    }
}
