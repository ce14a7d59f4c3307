/*
 * Wraps the check fragment layout in a typed holder exposing a stop button, a connections recycler
 * view and a profile name text. Inflating always goes through bind, which finds the three views by
 * id in a fixed order. The first one absent ends the lookup with a NullPointerException naming its
 * id.
 */
package com.selreto.buddy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selreto.buddy.R;

public final class FragmentCheckBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button buttonCheckStop;

    @NonNull
    public final RecyclerView recyclerViewCheckConnections;

    @NonNull
    public final TextView textCheckProfName;

    private FragmentCheckBinding(@NonNull LinearLayout rootView, @NonNull Button buttonCheckStop,
            @NonNull RecyclerView recyclerViewCheckConnections,
            @NonNull TextView textCheckProfName) {
        this.rootView = rootView;
        this.buttonCheckStop = buttonCheckStop;
        this.recyclerViewCheckConnections = recyclerViewCheckConnections;
        this.textCheckProfName = textCheckProfName;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentCheckBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentCheckBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates unattached so the returned view is the layout root; the attach step below is
        // done by hand.
        View root = inflater.inflate(R.layout.fragment_check, parent, false);
        if (attachToParent) {
            // parent must be non-null whenever attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentCheckBinding bind(@NonNull View rootView) {
        // Carries the current lookup id out of the labelled block for the error message.
        int id;
        missingId: {
            id = R.id.button_check_stop;
            // The lookup is generic, so a view of another type under this id throws
            // ClassCastException on assignment instead of returning null.
            Button buttonCheckStop = ViewBindings.findChildViewById(rootView, id);
            if (buttonCheckStop == null) {
                break missingId;
            }

            id = R.id.recycler_view_check_connections;
            RecyclerView recyclerViewCheckConnections = ViewBindings.findChildViewById(rootView, id);
            if (recyclerViewCheckConnections == null) {
                break missingId;
            }

            // Lookups run in order, so with both the recycler view and this text missing, the
            // message names the recycler view.
            id = R.id.text_check_prof_name;
            TextView textCheckProfName = ViewBindings.findChildViewById(rootView, id);
            if (textCheckProfName == null) {
                break missingId;
            }

            // Reached only when all three lookups found their views; the root must be a
            // LinearLayout for the cast.
            return new FragmentCheckBinding((LinearLayout) rootView, buttonCheckStop,
                    recyclerViewCheckConnections, textCheckProfName);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // Resolves the id to its full name for the message, e.g.
        // "com.selreto.buddy:id/text_check_prof_name".
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
