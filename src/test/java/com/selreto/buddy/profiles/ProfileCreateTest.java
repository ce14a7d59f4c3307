/*
 * Drives profile creation end to end under Robolectric: the main screen's add button starts the
 * edit screen for a result, the editor validates and saves, and the result is handed back to the
 * main screen, which then shows the new card. The first test checks that a bad address keeps the
 * editor open with a field error and a snackbar. It also checks that a good address finishes the
 * editor with RESULT_OK and a toast, and that the card details and the application log show the
 * saved profile. The second test deletes the chosen certificate while the form is open and expects
 * the save to be refused.
 */
package com.selreto.buddy.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;
import com.selreto.buddy.Host;
import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.EECertificates;
import com.selreto.buddy.datasets.logs.ApplicationLog;
import com.selreto.buddy.ui.MainActivity;
import com.selreto.buddy.ui.profiles.ProfileEditActivity;
import com.selreto.buddy.ui.profiles.ProfileEditActivityViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** P2: a local profile made with the FAB appears as a card and in the application log. */
@RunWith(RobolectricTestRunner.class)
public class ProfileCreateTest {

    @Test
    public void fabCreatesLocalProfile() throws Exception {
        Host.setUp();
        // A client certificate is installed before the main screen is built; the log line checked
        // at the end expects the profile to be labelled with this certificate's common name.
        new TestCerts().installClient("CN=Bob,O=Selreto Test,C=SE", 365);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets background work post back to the main thread before the button's visibility is
        // read.
        Ui.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());
        main.findViewById(R.id.fab).performClick();
        // The editor is started for a result; the captured intent is used both to build the editor
        // and later to deliver its result back to the main screen.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ProfileEditActivity.class.getName(), started.intent.getComponent().getClassName());

        // Robolectric records the started activity but does not launch it, so the editor is built
        // here from the captured intent.
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class, started.intent).setup().get();
        ((EditText) edit.findViewById(R.id.input_prof_edit_name)).setText("Lab");
        ((EditText) edit.findViewById(R.id.input_prof_edit_addr)).setText("not an address!");
        ((Spinner) edit.findViewById(R.id.input_prof_edit_proto)).setSelection(1); // TCP
        ((Spinner) edit.findViewById(R.id.input_prof_edit_port)).setSelection(1); // 443
        // The spinner positions chosen above must reappear at the end as port 443 and TCP in the
        // card details.
        Ui.idle();
        shadowOf(edit).clickMenuItem(R.id.prof_edit_save);
        Ui.idle();
        // a bad address is refused with its error
        assertFalse(edit.isFinishing());
        // The snackbar carries the general message while the address field's layout carries the
        // specific error.
        assertEquals(edit.getString(R.string.prof_edit_errors_found), Ui.snackbarText(edit));
        assertEquals(edit.getString(R.string.prof_edit_addr_error),
                ((TextInputLayout) edit.findViewById(R.id.input_layout_prof_edit_addr)).getError().toString());

        ((EditText) edit.findViewById(R.id.input_prof_edit_addr)).setText("gw.example.org");
        Ui.idle();
        shadowOf(edit).clickMenuItem(R.id.prof_edit_save);
        // With a valid address the save completes at once: the editor is finishing right after the
        // click, with no idle in between.
        assertTrue(edit.isFinishing());
        assertEquals(edit.getString(R.string.prof_edit_save_confirm), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // Delivers the editor's result to the main screen as the framework would on return; the
        // card is looked for only after this.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        Ui.idle();
        View card = Ui.card(main, "Lab");
        assertNotNull(card);
        // Expanding the card loads its details into the WebView, and the WebView shadow gives back
        // the last loaded HTML.
        card.findViewById(R.id.button_profile_more).performClick();
        String details = shadowOf((WebView) card.findViewById(R.id.web_profile_details)).getLastLoadDataWithBaseURL().data;
        assertTrue(details, details.contains("gw.example.org:443 (TCP)"));
        assertTrue(ApplicationLog.INSTANCE.getLog().exportLog().contains("Local profile Lab (Local: Bob) added"));
    }

    @Test
    public void saveIsRefusedWhenTheChosenCertificateIsGone() throws Exception {
        Host.setUp();
        new TestCerts().installClient("CN=Dora,O=Selreto Test,C=SE", 365);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle();
        main.findViewById(R.id.fab).performClick();
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) edit.findViewById(R.id.input_prof_edit_name)).setText("Lab");
        ((EditText) edit.findViewById(R.id.input_prof_edit_addr)).setText("gw.example.org");
        // the certificate chosen in the form is deleted while the form is open
        Spinner cert = edit.findViewById(R.id.input_prof_edit_cert);
        // Spinner items are CertificateSelectorType entries whose ID names the certificate in
        // EECertificates, so this removes exactly the certificate the form currently has selected.
        EECertificates.INSTANCE.remove(((ProfileEditActivityViewModel.CertificateSelectorType) cert.getSelectedItem()).getID(), false);
        Ui.idle();
        shadowOf(edit).clickMenuItem(R.id.prof_edit_save);
        Ui.idle();
        // The missing certificate is refused with the same general error snackbar as a bad field,
        // and the editor stays open.
        assertFalse(edit.isFinishing());
        assertEquals(edit.getString(R.string.prof_edit_errors_found), Ui.snackbarText(edit));
    }
}
