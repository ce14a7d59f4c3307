/*
 * Wraps the inflated log-view layout, a CoordinatorLayout holding an app bar, a toolbar, a scroll
 * view and a WebView, and exposes each one as a final field. Both inflate overloads end in bind.
 * bind looks up every required child by ID and throws if any is absent, so a returned binding has
 * every field non-null.
 */
package com.selreto.buddy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.selreto.buddy.R;

public final class ActivityLogViewBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayoutLogView;

  @NonNull
  public final CoordinatorLayout coordinatorLayoutLogView;

  @NonNull
  public final NestedScrollView scrollviewLogView;

  @NonNull
  public final MaterialToolbar toolbarLogView;

  @NonNull
  public final WebView webLogView;

  private ActivityLogViewBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBarLayoutLogView,
      @NonNull CoordinatorLayout coordinatorLayoutLogView,
      @NonNull NestedScrollView scrollviewLogView, @NonNull MaterialToolbar toolbarLogView,
      @NonNull WebView webLogView) {
    this.rootView = rootView;
    this.appBarLayoutLogView = appBarLayoutLogView;
    this.coordinatorLayoutLogView = coordinatorLayoutLogView;
    this.scrollviewLogView = scrollviewLogView;
    this.toolbarLogView = toolbarLogView;
    this.webLogView = webLogView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLogViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false so the layout's own root comes back for bind, then
    // attaches it by hand. When attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.activity_log_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLogViewBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the ID currently being looked up, so a break leaves the missing view's ID in
    // place for the error below.
    missingId: {
      id = R.id.app_bar_layout_log_view;
      AppBarLayout appBarLayoutLogView = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayoutLogView == null) {
        break missingId;
      }

      // The root itself serves as this field with no lookup; the cast throws if the root is not a
      // CoordinatorLayout.
      CoordinatorLayout coordinatorLayoutLogView = (CoordinatorLayout) rootView;

      id = R.id.scrollview_log_view;
      NestedScrollView scrollviewLogView = ViewBindings.findChildViewById(rootView, id);
      if (scrollviewLogView == null) {
        break missingId;
      }

      id = R.id.toolbar_log_view;
      MaterialToolbar toolbarLogView = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLogView == null) {
        break missingId;
      }

      id = R.id.web_log_view;
      WebView webLogView = ViewBindings.findChildViewById(rootView, id);
      if (webLogView == null) {
        break missingId;
      }

      return new ActivityLogViewBinding((CoordinatorLayout) rootView, appBarLayoutLogView,
          coordinatorLayoutLogView, scrollviewLogView, toolbarLogView, webLogView);
    }
    // Reached only through a break. getResourceName turns the numeric ID into its resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
