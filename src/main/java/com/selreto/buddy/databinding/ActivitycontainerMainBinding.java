/*
 * Gives typed access to the views of the activitycontainer_main layout. inflate creates the view
 * tree without attaching it, adds the root to the parent if asked, and then hands off to bind.
 * bind looks up each child by id and throws if a required one is missing. toolbarLayoutMain is the
 * only view allowed to be absent, and the root itself serves as coordinatorLayoutMain.
 */
package com.selreto.buddy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.selreto.buddy.R;

public final class ActivitycontainerMainBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayoutMain;

  @NonNull
  public final CoordinatorLayout coordinatorLayoutMain;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final FrameLayout frameMainFragments;

  /**
   * Null when the inflated tree has no view with this id, so callers must check it before use.
   */
  @Nullable
  public final CollapsingToolbarLayout toolbarLayoutMain;

  @NonNull
  public final MaterialToolbar toolbarMain;

  private ActivitycontainerMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBarLayoutMain, @NonNull CoordinatorLayout coordinatorLayoutMain,
      @NonNull FloatingActionButton fab, @NonNull FrameLayout frameMainFragments,
      @Nullable CollapsingToolbarLayout toolbarLayoutMain, @NonNull MaterialToolbar toolbarMain) {
    this.rootView = rootView;
    this.appBarLayoutMain = appBarLayoutMain;
    this.coordinatorLayoutMain = coordinatorLayoutMain;
    this.fab = fab;
    this.frameMainFragments = frameMainFragments;
    this.toolbarLayoutMain = toolbarLayoutMain;
    this.toolbarMain = toolbarMain;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching the result.
   */
  @NonNull
  public static ActivitycontainerMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater itself never attaches (false); this method calls addView instead. With
   * attachToParent true the parent must be non-null, or addView throws NullPointerException.
   */
  @NonNull
  public static ActivitycontainerMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activitycontainer_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitycontainerMainBinding bind(@NonNull View rootView) {
    // id always holds the id being looked up, so after a break the error can name the view that
    // was missing.
    int id;
    missingId: {
      id = R.id.app_bar_layout_main;
      AppBarLayout appBarLayoutMain = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayoutMain == null) {
        break missingId;
      }

      // The root is cast rather than looked up; a root that is not a CoordinatorLayout throws
      // ClassCastException.
      CoordinatorLayout coordinatorLayoutMain = (CoordinatorLayout) rootView;

      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.frame_main_fragments;
      FrameLayout frameMainFragments = ViewBindings.findChildViewById(rootView, id);
      if (frameMainFragments == null) {
        break missingId;
      }

      // optional view, may be absent
      CollapsingToolbarLayout toolbarLayoutMain = ViewBindings.findChildViewById(rootView, R.id.toolbar_layout_main);

      id = R.id.toolbar_main;
      MaterialToolbar toolbarMain = ViewBindings.findChildViewById(rootView, id);
      if (toolbarMain == null) {
        break missingId;
      }

      return new ActivitycontainerMainBinding((CoordinatorLayout) rootView, appBarLayoutMain,
          coordinatorLayoutMain, fab, frameMainFragments, toolbarLayoutMain, toolbarMain);
    }
    // Example: a layout without the fab breaks out with id = R.id.fab, and the message ends with
    // that id's resource name in package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
