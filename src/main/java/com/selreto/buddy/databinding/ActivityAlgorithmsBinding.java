/*
 * Gives typed access to the views of the algorithms screen layout: an app bar, a toolbar and a
 * RecyclerView under a CoordinatorLayout root. inflate creates the view tree and delegates to
 * bind. bind resolves each required child by id and throws, naming the first id it cannot find, so
 * a returned instance never holds a null field. The root view doubles as
 * coordinatorLayoutAlgorithms.
 */
package com.selreto.buddy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.selreto.buddy.R;

public final class ActivityAlgorithmsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayoutAlgorithms;

  @NonNull
  public final CoordinatorLayout coordinatorLayoutAlgorithms;

  @NonNull
  public final RecyclerView recyclerViewAlgorithms;

  @NonNull
  public final MaterialToolbar toolbarAlgorithms;

  private ActivityAlgorithmsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBarLayoutAlgorithms,
      @NonNull CoordinatorLayout coordinatorLayoutAlgorithms,
      @NonNull RecyclerView recyclerViewAlgorithms, @NonNull MaterialToolbar toolbarAlgorithms) {
    // rootView and coordinatorLayoutAlgorithms receive the same object from bind.
    this.rootView = rootView;
    this.appBarLayoutAlgorithms = appBarLayoutAlgorithms;
    this.coordinatorLayoutAlgorithms = coordinatorLayoutAlgorithms;
    this.recyclerViewAlgorithms = recyclerViewAlgorithms;
    this.toolbarAlgorithms = toolbarAlgorithms;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAlgorithmsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached from any parent; the caller is responsible for placing getRoot() in the
    // view hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAlgorithmsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the explicit addView below, so root is always the layout's root and
    // never the parent. A null parent combined with attachToParent set to true fails at addView.
    View root = inflater.inflate(R.layout.activity_algorithms, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAlgorithmsBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its id.
    int id;
    // On any failed lookup, control leaves this labeled block with id set to the missing id, and
    // the code after the block builds the error. For example, a layout without toolbar_algorithms
    // passes the first two checks and fails on the third.
    missingId: {
      id = R.id.app_bar_layout_algorithms;
      AppBarLayout appBarLayoutAlgorithms = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayoutAlgorithms == null) {
        break missingId;
      }

      // The root itself is this view, and the cast fails if the layout root is some other type.
      CoordinatorLayout coordinatorLayoutAlgorithms = (CoordinatorLayout) rootView;

      id = R.id.recycler_view_algorithms;
      RecyclerView recyclerViewAlgorithms = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewAlgorithms == null) {
        break missingId;
      }

      id = R.id.toolbar_algorithms;
      MaterialToolbar toolbarAlgorithms = ViewBindings.findChildViewById(rootView, id);
      if (toolbarAlgorithms == null) {
        break missingId;
      }

      return new ActivityAlgorithmsBinding((CoordinatorLayout) rootView, appBarLayoutAlgorithms,
          coordinatorLayoutAlgorithms, recyclerViewAlgorithms, toolbarAlgorithms);
    }
    // The message uses the resource's name rather than its integer value, so a missing view can be
    // identified in logs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
