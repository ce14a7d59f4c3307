/*
 * Wraps the cert items fragment layout, a LinearLayout holding an add button and a recycler view,
 * in a typed holder. Both inflate paths inflate without attaching, optionally add the root to the
 * parent, then call bind. bind looks up each required child by id and fails with a
 * NullPointerException naming the first id it cannot find.
 */
package com.selreto.buddy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selreto.buddy.R;

public final class FragmentCertItemsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button buttonCertAdd;

    @NonNull
    public final RecyclerView recyclerViewCertItems;

    private FragmentCertItemsBinding(@NonNull LinearLayout rootView, @NonNull Button buttonCertAdd,
            @NonNull RecyclerView recyclerViewCertItems) {
        this.rootView = rootView;
        this.buttonCertAdd = buttonCertAdd;
        this.recyclerViewCertItems = recyclerViewCertItems;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentCertItemsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentCertItemsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false makes inflate return the layout root itself rather than the parent, which
        // bind needs.
        View root = inflater.inflate(R.layout.fragment_cert_items, parent, false);
        if (attachToParent) {
            // attachToParent true requires a non-null parent.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentCertItemsBinding bind(@NonNull View rootView) {
        // Set before each lookup so that after a break out of the labelled block it names the view
        // that was not found.
        int id;
        missingId: {
            id = R.id.button_cert_add;
            // Searches the children of rootView, not rootView itself, and yields null when no
            // match exists.
            Button buttonCertAdd = ViewBindings.findChildViewById(rootView, id);
            if (buttonCertAdd == null) {
                break missingId;
            }

            id = R.id.recycler_view_cert_items;
            RecyclerView recyclerViewCertItems = ViewBindings.findChildViewById(rootView, id);
            if (recyclerViewCertItems == null) {
                break missingId;
            }

            // The cast assumes the layout root is a LinearLayout; any other root type throws
            // ClassCastException.
            return new FragmentCertItemsBinding((LinearLayout) rootView, buttonCertAdd,
                    recyclerViewCertItems);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // The message names the full resource, e.g. "com.selreto.buddy:id/button_cert_add".
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
