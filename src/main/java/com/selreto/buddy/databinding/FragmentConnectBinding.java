/*
 * Wraps the connect fragment layout in a typed holder for sixteen child views: a disconnect
 * button, a grid, a recycler view of connect points and thirteen text views. Both inflate
 * overloads inflate without attaching, add the root to the parent on request and hand it to bind.
 * bind looks the children up one by one, keeping the current id in a local. Any missing view
 * breaks out of the labelled block, and the id is turned into a resource name for the
 * NullPointerException.
 */
package com.selreto.buddy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selreto.buddy.R;

public final class FragmentConnectBinding implements ViewBinding {
    /**
     * The layout root, returned by getRoot, which bind casts to LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button buttonConnDisconnect;

    @NonNull
    public final GridLayout gridConnect;

    @NonNull
    public final RecyclerView recyclerViewConnectPoints;

    @NonNull
    public final TextView textConnectAlgorithm;

    @NonNull
    public final TextView textConnectCertValidity;

    @NonNull
    public final TextView textConnectCurrentBpsRcv;

    @NonNull
    public final TextView textConnectCurrentBpsSent;

    @NonNull
    public final TextView textConnectGateway;

    @NonNull
    public final TextView textConnectLocalIp;

    @NonNull
    public final TextView textConnectMaxBpsRcv;

    @NonNull
    public final TextView textConnectMaxBpsSent;

    @NonNull
    public final TextView textConnectProfName;

    @NonNull
    public final TextView textConnectStatus;

    @NonNull
    public final TextView textConnectTimer;

    @NonNull
    public final TextView textConnectTotalBytesRcv;

    @NonNull
    public final TextView textConnectTotalBytesSent;

    /**
     * Only bind calls this, and only after every lookup succeeded, so each argument is non-null
     * when stored.
     */
    private FragmentConnectBinding(@NonNull LinearLayout rootView,
            @NonNull Button buttonConnDisconnect, @NonNull GridLayout gridConnect,
            @NonNull RecyclerView recyclerViewConnectPoints,
            @NonNull TextView textConnectAlgorithm, @NonNull TextView textConnectCertValidity,
            @NonNull TextView textConnectCurrentBpsRcv,
            @NonNull TextView textConnectCurrentBpsSent, @NonNull TextView textConnectGateway,
            @NonNull TextView textConnectLocalIp, @NonNull TextView textConnectMaxBpsRcv,
            @NonNull TextView textConnectMaxBpsSent, @NonNull TextView textConnectProfName,
            @NonNull TextView textConnectStatus, @NonNull TextView textConnectTimer,
            @NonNull TextView textConnectTotalBytesRcv,
            @NonNull TextView textConnectTotalBytesSent) {
        this.rootView = rootView;
        this.buttonConnDisconnect = buttonConnDisconnect;
        this.gridConnect = gridConnect;
        this.recyclerViewConnectPoints = recyclerViewConnectPoints;
        this.textConnectAlgorithm = textConnectAlgorithm;
        this.textConnectCertValidity = textConnectCertValidity;
        this.textConnectCurrentBpsRcv = textConnectCurrentBpsRcv;
        this.textConnectCurrentBpsSent = textConnectCurrentBpsSent;
        this.textConnectGateway = textConnectGateway;
        this.textConnectLocalIp = textConnectLocalIp;
        this.textConnectMaxBpsRcv = textConnectMaxBpsRcv;
        this.textConnectMaxBpsSent = textConnectMaxBpsSent;
        this.textConnectProfName = textConnectProfName;
        this.textConnectStatus = textConnectStatus;
        this.textConnectTimer = textConnectTimer;
        this.textConnectTotalBytesRcv = textConnectTotalBytesRcv;
        this.textConnectTotalBytesSent = textConnectTotalBytesSent;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentConnectBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses a null parent and no attach, so the caller places the returned root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentConnectBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false returns the layout root itself, which bind needs;
        // passing parent still lets the root's layout params be resolved against it.
        View root = inflater.inflate(R.layout.fragment_connect, parent, false);
        if (attachToParent) {
            // attachToParent true with a null parent fails here with a NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentConnectBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress, so after a break it names the view that was not
        // found.
        int id;
        missingId: {
            // First lookup; order matters for the error, e.g. with both the grid and the timer
            // text absent, the message names the grid.
            id = R.id.button_conn_disconnect;
            // findChildViewById searches below rootView, not rootView itself, and gives null when
            // no child has the id.
            Button buttonConnDisconnect = ViewBindings.findChildViewById(rootView, id);
            if (buttonConnDisconnect == null) {
                break missingId;
            }

            id = R.id.grid_connect;
            // GridLayout here is the android.widget class; a view of a different class under this
            // id throws ClassCastException on assignment.
            GridLayout gridConnect = ViewBindings.findChildViewById(rootView, id);
            if (gridConnect == null) {
                break missingId;
            }

            id = R.id.recycler_view_connect_points;
            // A recycler view found here is returned without an adapter or layout manager
            // attached.
            RecyclerView recyclerViewConnectPoints = ViewBindings.findChildViewById(rootView, id);
            if (recyclerViewConnectPoints == null) {
                break missingId;
            }

            id = R.id.text_connect_algorithm;
            TextView textConnectAlgorithm = ViewBindings.findChildViewById(rootView, id);
            if (textConnectAlgorithm == null) {
                break missingId;
            }

            id = R.id.text_connect_cert_validity;
            TextView textConnectCertValidity = ViewBindings.findChildViewById(rootView, id);
            if (textConnectCertValidity == null) {
                break missingId;
            }

            // The current, peak and total figures each come as a received and a sent pair, looked
            // up received first.
            id = R.id.text_connect_current_bps_rcv;
            TextView textConnectCurrentBpsRcv = ViewBindings.findChildViewById(rootView, id);
            if (textConnectCurrentBpsRcv == null) {
                break missingId;
            }

            id = R.id.text_connect_current_bps_sent;
            TextView textConnectCurrentBpsSent = ViewBindings.findChildViewById(rootView, id);
            if (textConnectCurrentBpsSent == null) {
                break missingId;
            }

            id = R.id.text_connect_gateway;
            TextView textConnectGateway = ViewBindings.findChildViewById(rootView, id);
            if (textConnectGateway == null) {
                break missingId;
            }

            id = R.id.text_connect_local_ip;
            TextView textConnectLocalIp = ViewBindings.findChildViewById(rootView, id);
            if (textConnectLocalIp == null) {
                break missingId;
            }

            id = R.id.text_connect_max_bps_rcv;
            TextView textConnectMaxBpsRcv = ViewBindings.findChildViewById(rootView, id);
            if (textConnectMaxBpsRcv == null) {
                break missingId;
            }

            id = R.id.text_connect_max_bps_sent;
            TextView textConnectMaxBpsSent = ViewBindings.findChildViewById(rootView, id);
            if (textConnectMaxBpsSent == null) {
                break missingId;
            }

            // A null result from any lookup in this run jumps straight past the constructor call
            // with id still set to that view's id.
            id = R.id.text_connect_prof_name;
            TextView textConnectProfName = ViewBindings.findChildViewById(rootView, id);
            if (textConnectProfName == null) {
                break missingId;
            }

            id = R.id.text_connect_status;
            TextView textConnectStatus = ViewBindings.findChildViewById(rootView, id);
            if (textConnectStatus == null) {
                break missingId;
            }

            id = R.id.text_connect_timer;
            TextView textConnectTimer = ViewBindings.findChildViewById(rootView, id);
            if (textConnectTimer == null) {
                break missingId;
            }

            // The remaining two lookups follow the same pattern; if only the last one fails, the
            // message names the total bytes sent view.
            id = R.id.text_connect_total_bytes_rcv;
            TextView textConnectTotalBytesRcv = ViewBindings.findChildViewById(rootView, id);
            if (textConnectTotalBytesRcv == null) {
                break missingId;
            }

            // Last required view; after it passes, every local is non-null.
            id = R.id.text_connect_total_bytes_sent;
            TextView textConnectTotalBytesSent = ViewBindings.findChildViewById(rootView, id);
            if (textConnectTotalBytesSent == null) {
                break missingId;
            }

            // Arguments follow the constructor's parameter order; the cast requires the layout
            // root to be a LinearLayout.
            return new FragmentConnectBinding((LinearLayout) rootView, buttonConnDisconnect,
                    gridConnect, recyclerViewConnectPoints, textConnectAlgorithm,
                    textConnectCertValidity, textConnectCurrentBpsRcv, textConnectCurrentBpsSent,
                    textConnectGateway, textConnectLocalIp, textConnectMaxBpsRcv,
                    textConnectMaxBpsSent, textConnectProfName, textConnectStatus, textConnectTimer,
                    textConnectTotalBytesRcv, textConnectTotalBytesSent);
        }
        // getResourceName gives the full name, e.g. "com.selreto.buddy:id/text_connect_timer". It
        // throws if the id is not a known resource.
        String missingId = rootView.getResources().getResourceName(id);
        // Reached only through a break, so the message always names exactly one id, the first one
        // not found.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
