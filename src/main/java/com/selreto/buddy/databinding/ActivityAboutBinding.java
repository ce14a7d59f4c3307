/*
 * Gives typed access to the views of the about screen layout. inflate builds the layout's view
 * tree and passes its root to bind. bind looks up each required child by id and hands them all to
 * the private constructor. Because bind throws instead of returning a partial object, every public
 * field of an instance is non-null. The root is cast to CoordinatorLayout and stored twice: as
 * rootView, returned by getRoot, and as coordinatorLayoutAbout.
 */
package com.selreto.buddy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.selreto.buddy.R;

public final class ActivityAboutBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView aboutText;

  @NonNull
  public final AppBarLayout appBarLayoutAbout;

  @NonNull
  public final CoordinatorLayout coordinatorLayoutAbout;

  @NonNull
  public final NestedScrollView scrollviewAbout;

  @NonNull
  public final TextView textAboutVersion;

  @NonNull
  public final MaterialToolbar toolbarAbout;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayoutAbout;

  private ActivityAboutBinding(@NonNull CoordinatorLayout rootView, @NonNull TextView aboutText,
      @NonNull AppBarLayout appBarLayoutAbout, @NonNull CoordinatorLayout coordinatorLayoutAbout,
      @NonNull NestedScrollView scrollviewAbout, @NonNull TextView textAboutVersion,
      @NonNull MaterialToolbar toolbarAbout, @NonNull CollapsingToolbarLayout toolbarLayoutAbout) {
    // bind passes the same root object as rootView and as coordinatorLayoutAbout, so both fields
    // always refer to one view.
    this.rootView = rootView;
    this.aboutText = aboutText;
    this.appBarLayoutAbout = appBarLayoutAbout;
    this.coordinatorLayoutAbout = coordinatorLayoutAbout;
    this.scrollviewAbout = scrollviewAbout;
    this.textAboutVersion = textAboutVersion;
    this.toolbarAbout = toolbarAbout;
    this.toolbarLayoutAbout = toolbarLayoutAbout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the caller must add getRoot() to a
    // container or use it as the content view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout's own root rather than
    // the parent. Attaching is done by hand just below. When attachToParent is true, parent must
    // be non-null, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its id.
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the id that
    // failed. The code after the block therefore runs only on failure. For example, if
    // scrollview_about is absent, the first three lookups succeed and the exception names that
    // resource.
    missingId: {
      id = R.id.about_text;
      TextView aboutText = ViewBindings.findChildViewById(rootView, id);
      if (aboutText == null) {
        break missingId;
      }

      id = R.id.app_bar_layout_about;
      AppBarLayout appBarLayoutAbout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayoutAbout == null) {
        break missingId;
      }

      // This view is not looked up: it is the root itself. The cast throws ClassCastException if
      // the layout's root is not a CoordinatorLayout.
      CoordinatorLayout coordinatorLayoutAbout = (CoordinatorLayout) rootView;

      id = R.id.scrollview_about;
      NestedScrollView scrollviewAbout = ViewBindings.findChildViewById(rootView, id);
      if (scrollviewAbout == null) {
        break missingId;
      }

      id = R.id.text_about_version;
      TextView textAboutVersion = ViewBindings.findChildViewById(rootView, id);
      if (textAboutVersion == null) {
        break missingId;
      }

      id = R.id.toolbar_about;
      MaterialToolbar toolbarAbout = ViewBindings.findChildViewById(rootView, id);
      if (toolbarAbout == null) {
        break missingId;
      }

      id = R.id.toolbar_layout_about;
      CollapsingToolbarLayout toolbarLayoutAbout = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLayoutAbout == null) {
        break missingId;
      }

      return new ActivityAboutBinding((CoordinatorLayout) rootView, aboutText, appBarLayoutAbout,
          coordinatorLayoutAbout, scrollviewAbout, textAboutVersion, toolbarAbout,
          toolbarLayoutAbout);
    }
    // getResourceName turns the numeric id into its readable resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
