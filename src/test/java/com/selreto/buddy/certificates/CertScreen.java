package com.selreto.buddy.certificates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.tabs.TabLayout;
import com.selreto.buddy.Host;
import com.selreto.buddy.R;
import com.selreto.buddy.ui.certificates.CSRActivity;
import com.selreto.buddy.ui.certificates.CertificatesActivity;
import com.selreto.buddy.ui.certificates.CertificatesActivityViewModel.CertItemType;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Certificates screen as a user drives it: menu, tabs, cards, document picker, dialogs, snackbars. */
final class CertScreen {
    final ActivityController<CertificatesActivity> controller;
    final CertificatesActivity activity;
    /** The request that opened the CSR screen now showing. */
    private Intent csrRequest;

    private CertScreen(ActivityController<CertificatesActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** The host side: KeyStore stand-in, service, a device with a lock screen. */
    static void host() {
        Host.setUp();
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    /** The host, then the screen as the drawer opens it. */
    static CertScreen open() {
        host();
        return show();
    }

    /** The screen as the drawer opens it. */
    static CertScreen show() {
        CertScreen screen = new CertScreen(Robolectric.buildActivity(CertificatesActivity.class,
                CertificatesActivity.newInstance(RuntimeEnvironment.getApplication(), null)).setup());
        idle();
        return screen;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    boolean menuShown(int itemId) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Toolbar toolbar = activity.findViewById(R.id.toolbar_certificates);
        return toolbar.getMenu().findItem(itemId).isVisible();
    }

    /** The request the screen started for a result, checked against the expected action. */
    Intent started(String action) {
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(next);
        assertEquals(action, next.getAction());
        return next;
    }

    /** Answers an open request as Android does: the screen is stopped, gets the result, and comes back. */
    void answer(Intent request, int resultCode, Intent data) {
        controller.pause().stop();
        shadowOf(activity).receiveResult(request, resultCode, data);
        controller.restart().resume();
        idle();
    }

    /** The user chooses a file with this content in the document picker the screen opened. */
    void pick(String fileName, byte[] content) throws Exception {
        Intent request = started(Intent.ACTION_GET_CONTENT);
        File file = new File(activity.getCacheDir(), fileName);
        Files.write(file.toPath(), content);
        answer(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    void selectTab(CertItemType type) {
        TabLayout tabs = activity.findViewById(R.id.tabs_certificates);
        tabs.getTabAt(type.ordinal()).select();
        settle();
    }

    /**
     * Runs the main looper until it stays empty: the page scrolls in, and list updates are diffed
     * on a background thread and posted back.
     */
    static void settle() {
        for (int quiet = 0, i = 0; quiet < 4 && i < 200; i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The list on the tab of that type (the tab is selected first). */
    RecyclerView list(CertItemType type) {
        selectTab(type);
        View page = activity.getSupportFragmentManager().findFragmentByTag("f" + type.ordinal()).requireView();
        RecyclerView list = page.findViewById(R.id.recycler_view_cert_items);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The add button shown on the tab of that type. */
    View addButton(CertItemType type) {
        selectTab(type);
        return activity.getSupportFragmentManager().findFragmentByTag("f" + type.ordinal())
                .requireView().findViewById(R.id.button_cert_add);
    }

    /** A button on the card at that position of the tab's list. */
    View cardButton(CertItemType type, int position, int buttonId) {
        return list(type).findViewHolderForAdapterPosition(position).itemView.findViewById(buttonId);
    }

    /** Presses a button of the dialog now showing. */
    static void dialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** The texts of the snackbars in the screen's view tree. */
    List<String> snackbars() {
        return snackbars(activity);
    }

    /** The text of the snackbar shown last. */
    String lastSnackbar() {
        List<String> texts = snackbars(activity);
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    static List<String> snackbars(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView v : snackbarViews(activity)) texts.add(v.getText().toString());
        return texts;
    }

    private static List<TextView> snackbarViews(Activity activity) {
        List<TextView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        return views;
    }

    /** Types into the text field of the dialog now showing, then presses OK. */
    static void typeInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static <V> V find(View v, Class<V> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Imports a file through the EE tab's menu item; a PKCS#12 file is opened with the password. */
    void importClient(String fileName, byte[] content, String password) throws Exception {
        menu(R.id.certificates_add_ee);
        pick(fileName, content);
        if (password != null) typeInDialog(password);
    }

    /** The CSR screen this screen started (menu, renew or clone). */
    ActivityController<CSRActivity> csrScreen() {
        csrRequest = started(null);
        ActivityController<CSRActivity> c = Robolectric.buildActivity(CSRActivity.class, csrRequest).setup();
        idle();
        return c;
    }

    /** Saves the CSR screen, hands its result back and waits for the key pair; returns the new CSR's id. */
    String saveCsr(CSRActivity csr) throws Exception {
        List<TextView> before = snackbarViews(activity);
        shadowOf(csr).clickMenuItem(R.id.csr_save);
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(csr).getResultCode());
        Intent result = shadowOf(csr).getResultIntent();
        answer(csrRequest, Activity.RESULT_OK, result);
        assertEquals(WorkInfo.State.SUCCEEDED, awaitKeyGeneration(before));
        return result.getStringExtra("csr_id");
    }

    /** A row of the CSR screen's subject fields. */
    static View csrRow(CSRActivity csr, int position) {
        RecyclerView rows = csr.findViewById(R.id.recycler_view_csr);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 6000);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void collect(View v, List<TextView> out) {
        if (v.getId() == com.google.android.material.R.id.snackbar_text) {
            out.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Waits until the key generation work has finished and its observer has told so in a new snackbar. */
    private WorkInfo.State awaitKeyGeneration(List<TextView> before) throws Exception {
        WorkManager wm = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 600; i++) {
            List<WorkInfo> infos = wm.getWorkInfosByTag(CertificatesActivity.KeyGeneratorWorker.TAG_KEY_GEN).get();
            boolean done = !infos.isEmpty();
            for (WorkInfo info : infos) done &= info.getState().isFinished();
            if (done && !before.containsAll(snackbarViews(activity))) {
                for (WorkInfo info : infos) {
                    if (info.getState() != WorkInfo.State.SUCCEEDED) return info.getState();
                }
                return WorkInfo.State.SUCCEEDED;
            }
            Thread.sleep(100);
            idle();
        }
        throw new AssertionError("key generation did not finish");
    }
}
