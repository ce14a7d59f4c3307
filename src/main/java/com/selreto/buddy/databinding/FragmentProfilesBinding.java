/*
 * Wraps the profiles fragment layout, whose root is itself the recycler view. The binding
 * therefore exposes one view twice, as the root and as recyclerViewProfiles, and bind does no
 * child lookups.
 */
package com.selreto.buddy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.selreto.buddy.R;

public final class FragmentProfilesBinding implements ViewBinding {
    @NonNull
    private final RecyclerView rootView;

    @NonNull
    public final RecyclerView recyclerViewProfiles;

    private FragmentProfilesBinding(@NonNull RecyclerView rootView,
            @NonNull RecyclerView recyclerViewProfiles) {
        this.rootView = rootView;
        this.recyclerViewProfiles = recyclerViewProfiles;
    }

    @Override
    @NonNull
    public RecyclerView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentProfilesBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentProfilesBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_profiles, parent, false);
        if (attachToParent) {
            // A non-null parent is required when attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentProfilesBinding bind(@NonNull View rootView) {
        // The @NonNull annotation is not enforced at runtime, so a null root is rejected here with
        // the message "rootView".
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Casting the root is the whole lookup; a root of any other type throws
        // ClassCastException.
        RecyclerView recyclerViewProfiles = (RecyclerView) rootView;

        // Both fields receive the same view instance.
        return new FragmentProfilesBinding((RecyclerView) rootView, recyclerViewProfiles);
    }
}
