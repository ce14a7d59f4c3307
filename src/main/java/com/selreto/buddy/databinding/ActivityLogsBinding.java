/*
 * Wraps the inflated logs layout, a CoordinatorLayout with an app bar, a toolbar and a
 * RecyclerView, and exposes each one as a final field. Inflation always passes through bind, which
 * resolves each child by ID and throws on the first one missing, so every field of a returned
 * binding is set.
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

public final class ActivityLogsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayoutLogs;

  @NonNull
  public final CoordinatorLayout coordinatorLayoutLogs;

  @NonNull
  public final RecyclerView recyclerViewLogs;

  @NonNull
  public final MaterialToolbar toolbarLogs;

  private ActivityLogsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBarLayoutLogs, @NonNull CoordinatorLayout coordinatorLayoutLogs,
      @NonNull RecyclerView recyclerViewLogs, @NonNull MaterialToolbar toolbarLogs) {
    this.rootView = rootView;
    this.appBarLayoutLogs = appBarLayoutLogs;
    this.coordinatorLayoutLogs = coordinatorLayoutLogs;
    this.recyclerViewLogs = recyclerViewLogs;
    this.toolbarLogs = toolbarLogs;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLogsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so bind receives the layout root itself; it is added to
    // parent only afterwards, which then must be non-null.
    View root = inflater.inflate(R.layout.activity_logs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLogsBinding bind(@NonNull View rootView) {
    int id;
    // A break from this block skips the constructor; id still names the view that was not found.
    missingId: {
      id = R.id.app_bar_layout_logs;
      AppBarLayout appBarLayoutLogs = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayoutLogs == null) {
        break missingId;
      }

      // No lookup is needed because the root is this view; a root of another type fails the cast.
      CoordinatorLayout coordinatorLayoutLogs = (CoordinatorLayout) rootView;

      id = R.id.recycler_view_logs;
      RecyclerView recyclerViewLogs = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewLogs == null) {
        break missingId;
      }

      id = R.id.toolbar_logs;
      MaterialToolbar toolbarLogs = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLogs == null) {
        break missingId;
      }

      return new ActivityLogsBinding((CoordinatorLayout) rootView, appBarLayoutLogs,
          coordinatorLayoutLogs, recyclerViewLogs, toolbarLogs);
    }
    // getResourceName converts the ID that failed into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
