/*
 * Checks the editing flow from a profile card: the editor opens prefilled, and Back after a change
 * asks whether to revert. Keeping the edits and saving updates the stored profile, and reverting
 * finishes with RESULT_CANCELED and leaves the stored profile unchanged. Back with no change
 * closes at once. openEditor and backAsks hold the steps repeated in the three rounds, and the
 * started intent is kept in a field so each editor's result can be handed back to the same main
 * screen.
 */
package com.selreto.buddy.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selreto.buddy.Host;
import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.EECertificates;
import com.selreto.buddy.datasets.logs.ApplicationLog;
import com.selreto.buddy.datasets.profiles.Profile;
import com.selreto.buddy.ui.MainActivity;
import com.selreto.buddy.ui.profiles.ProfileEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** P3: the card's edit button opens the profile; Back with changes asks to keep or revert. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

    /**
     * Intent of the latest editor launch, set by openEditor and used to deliver that editor's
     * result to the main screen.
     */
    private ShadowActivity.IntentForResult started;

    /**
     * Taps edit on the card named Gateway, keeps the started intent, builds the editor from it and
     * idles so the fields are filled before the caller reads them; if no such card exists Ui.card
     * returns null and the click throws.
     */
    private ProfileEditActivity openEditor(MainActivity main) {
        Ui.card(main, "Gateway").findViewById(R.id.button_profile_edit).performClick();
        started = shadowOf(main).getNextStartedActivityForResult();
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class, started.intent).setup().get();
        Ui.idle();
        return edit;
    }

    /**
     * Presses Back, idles so the dialog can appear, asserts the latest dialog's title equals the
     * given string resource, and returns the dialog so the caller can press one of its buttons.
     */
    private static AlertDialog backAsks(ProfileEditActivity edit, int title) {
        edit.getOnBackPressedDispatcher().onBackPressed();
        Ui.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(edit.getString(title), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }

    @Test
    public void editButtonChangesProfileAndBackAsksToRevert() throws Exception {
        Host.setUp();
        String certId = new TestCerts().installClient("CN=Carol,O=Selreto Test,C=SE", 365);
        Profile profile = TestProfiles.local("Gateway", "old.example.org");
        EECertificates.INSTANCE.get(certId).addProfile(profile);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle();

        ProfileEditActivity edit = openEditor(main);
        EditText address = edit.findViewById(R.id.input_prof_edit_addr);
        // The editor's fields are filled from the stored profile.
        assertEquals("old.example.org", address.getText().toString());
        assertEquals("Gateway", ((EditText) edit.findViewById(R.id.input_prof_edit_name)).getText().toString());

        // Back with a change: keep editing, then save
        address.setText("new.example.org");
        Ui.idle();
        // The negative button keeps the editor open with the change still in the field, so the
        // save that follows stores it.
        backAsks(edit, R.string.dialog_revert_prof_title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Ui.idle();
        assertFalse(edit.isFinishing());
        shadowOf(edit).clickMenuItem(R.id.prof_edit_save);
        // The save finishes the editor at once, so the result code is already set without idling.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        Ui.idle();
        // The new address is read from the same profile object added to the certificate, through
        // its first device and first connection, which TestProfiles.local creates as the only
        // ones.
        assertEquals("new.example.org", profile.getDevices().get(0).getConnections().get(0).getAddress());
        assertTrue(ApplicationLog.INSTANCE.getLog().exportLog().contains(main.getString(R.string.applog_local_prof_edited, profile.toString())));
        Ui.card(main, "Gateway").findViewById(R.id.button_profile_more).performClick();
        String details = shadowOf((WebView) Ui.card(main, "Gateway").findViewById(R.id.web_profile_details)).getLastLoadDataWithBaseURL().data;
        assertTrue(details.contains("new.example.org"));

        // Back with a change: revert, the profile keeps its values
        edit = openEditor(main);
        ((EditText) edit.findViewById(R.id.input_prof_edit_name)).setText("Renamed");
        Ui.idle();
        // The positive button discards the rename and finishes with RESULT_CANCELED, so the stored
        // name stays as it was.
        backAsks(edit, R.string.dialog_revert_prof_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        assertEquals("Gateway", EECertificates.INSTANCE.get(certId).getProfile(profile.getId()).getName());

        // Back without a change leaves at once
        edit = openEditor(main);
        // No idle or dialog here: with nothing changed, Back finishes the editor straight away.
        edit.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(edit.isFinishing());
    }
}
