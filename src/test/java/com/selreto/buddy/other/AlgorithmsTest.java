/*
 * Drives the algorithms screen through Robolectric and checks the exact order of the rows it
 * renders. A certificate is installed and given a managed system and a staged algorithm package,
 * and disconnect then imports that package. The main activity's navigation starts the algorithms
 * activity, which is built from the intent it started. Its recycler rows are flattened into
 * strings, with headers marked by a leading hash, so that one equality check covers both sections.
 */
package com.selreto.buddy.other;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.selreto.buddy.Host;
import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.EECertificates;
import com.selreto.buddy.datasets.certificates.EECertificate;
import com.selreto.buddy.datasets.profiles.ProfileFunctionsKt;
import com.selreto.buddy.profiles.Ui;
import com.selreto.buddy.ui.MainActivity;
import com.selreto.buddy.ui.algorithms.AlgorithmsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/** O1: the algorithms screen lists the built-in algorithms and the certificate's custom ones. */
@RunWith(RobolectricTestRunner.class)
public class AlgorithmsTest {
    /**
     * Holds the generated algorithm package; JUnit deletes the folder after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void builtInAndCustomAlgorithmsAreListed() throws Exception {
        Host.setUp();
        String certId = new TestCerts().installClient("CN=Gina,O=Selreto Test,C=SE", 365);
        EECertificate cert = EECertificates.INSTANCE.get(certId);
        // staged by a central-management sync, imported at disconnect
        cert.setManagedSystem("sys-1", "Test system");
        // The import list takes file paths, so the package made under the temporary folder is
        // passed by its path; its system id is the same one set on the certificate just above.
        cert.setAlgorithmsToImport(List.of(AlgorithmPackages.make(tmp.getRoot(), "6f1c2d3e-0000-4000-8000-000000000001", "TWOFISH", "sys-1").getPath()));
        // Passing null for the other two arguments still runs the staged import; without this call
        // the custom section would stay empty and the final assertion would fail.
        ProfileFunctionsKt.disconnect(null, cert, null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_algorithms));
        // The activity is built from the intent the main screen started, so it gets whatever that
        // navigation put into it.
        AlgorithmsActivity algorithms = Robolectric.buildActivity(AlgorithmsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Ui.idle();
        List<String> shown = new ArrayList<>();
        for (View row : Ui.rows(algorithms.findViewById(R.id.recycler_view_algorithms))) {
            // Item rows carry a name view and other rows are headers; only visible headers are
            // recorded, so a hidden header layout adds no entry.
            if (row.findViewById(R.id.text_algorithm_name) != null)
                shown.add(Ui.text(row, R.id.text_algorithm_name) + " / " + Ui.text(row, R.id.text_algorithm_auth));
            else if (row.findViewById(R.id.layout_list_header).getVisibility() == View.VISIBLE)
                shown.add("# " + Ui.text(row, R.id.text_list_header));
        }
        // Built-in algorithms come first under their header, then the certificate's custom ones;
        // the single imported package yields two entries, a GCM one with SHA-2 384 and a CBC one
        // with SHA-2 256, like the built-in AES pair.
        assertEquals(List.of(
                "# " + algorithms.getString(R.string.alg_section_builtin),
                "AES 256bit GCM / Authentication: SHA-2 384bit",
                "AES 256bit CBC / Authentication: SHA-2 256bit",
                "CAMELLIA 256bit CBC / Authentication: SHA-2 256bit",
                "# " + algorithms.getString(R.string.alg_section_custom),
                "TWOFISH 256bit GCM / Authentication: SHA-2 384bit",
                "TWOFISH 256bit CBC / Authentication: SHA-2 256bit"), shown);
    }
}
