/*
 * Checks that removing a profile from its edit screen, after the confirmation dialog, drops its
 * card, removes it from its certificate and writes a log line. It also checks that the always-on
 * default passes from the removed profile to the one that is left. Two local profiles are added to
 * one certificate before the main screen is built, so both cards exist from the start. The
 * editor's RESULT_OK is delivered back to the main screen before the list, the stored profiles and
 * the default are checked.
 */
package com.selreto.buddy.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selreto.buddy.Host;
import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.EECertificates;
import com.selreto.buddy.datasets.logs.ApplicationLog;
import com.selreto.buddy.datasets.profiles.Profile;
import com.selreto.buddy.datasets.profiles.ProfileFunctionsKt;
import com.selreto.buddy.ui.MainActivity;
import com.selreto.buddy.ui.profiles.ProfileEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** P4: removing a profile from its edit screen, after confirming; the always-on default moves on. */
@RunWith(RobolectricTestRunner.class)
public class ProfileDeleteTest {

    @Test
    public void removeConfirmedDropsCardAndMovesDefault() throws Exception {
        Host.setUp();
        // installClient returns the id under which EECertificates holds the new certificate.
        String certId = new TestCerts().installClient("CN=Dave,O=Selreto Test,C=SE", 365);
        Profile doomed = TestProfiles.local("Doomed", "a.example.org");
        Profile kept = TestProfiles.local("Kept", "b.example.org");
        EECertificates.INSTANCE.get(certId).addProfile(doomed);
        EECertificates.INSTANCE.get(certId).addProfile(kept);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle();
        // The profile about to be removed is made the always-on default, so the test can see where
        // the default goes after the removal.
        Ui.card(main, "Doomed").findViewById(R.id.button_profile_default).performClick();
        assertEquals(doomed.getId(), ProfileFunctionsKt.getAlwaysOnDefault().getProfileId());

        Ui.card(main, "Doomed").findViewById(R.id.button_profile_edit).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class, started.intent).setup().get();
        // The remove menu item only asks; nothing is removed before the dialog's positive button
        // is pressed.
        shadowOf(edit).clickMenuItem(R.id.prof_edit_remove);
        Ui.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog title is the remove-title resource formatted with the profile's name.
        assertEquals(edit.getString(R.string.dialog_remove_title, "Doomed"),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());

        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        Ui.idle();
        // The card goes from the list and the profile from its certificate, while the other card
        // stays.
        assertNull(Ui.card(main, "Doomed"));
        assertNotNull(Ui.card(main, "Kept"));
        assertNull(EECertificates.INSTANCE.get(certId).getProfile(doomed.getId()));
        // The default now points at the remaining profile, and its card shows the default-specific
        // status text instead of the plain tap-to-connect one.
        assertEquals(kept.getId(), ProfileFunctionsKt.getAlwaysOnDefault().getProfileId());
        assertEquals(main.getString(R.string.prof_tap_to_connect_default), Ui.text(Ui.card(main, "Kept"), R.id.text_profile_status));
        // The expected log line is built from the removed profile's toString, so it matches only
        // the entry logged for that profile.
        assertTrue(ApplicationLog.INSTANCE.getLog().exportLog().contains(main.getString(R.string.applog_local_prof_remove, doomed.toString())));
    }
}
