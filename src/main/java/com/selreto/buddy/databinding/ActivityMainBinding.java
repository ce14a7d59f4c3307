/*
 * Binds the main layout: the root DrawerLayout, a navigation view, and an included container
 * wrapped in its own ActivitycontainerMainBinding. bind finds both children by ID and throws with
 * the missing view's resource name if either is absent.
 */
package com.selreto.buddy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.navigation.NavigationView;
import com.selreto.buddy.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final DrawerLayout activityMain;

  @NonNull
  public final ActivitycontainerMainBinding contentMain;

  @NonNull
  public final NavigationView navViewMain;

  private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull DrawerLayout activityMain,
      @NonNull ActivitycontainerMainBinding contentMain, @NonNull NavigationView navViewMain) {
    this.rootView = rootView;
    this.activityMain = activityMain;
    this.contentMain = contentMain;
    this.navViewMain = navViewMain;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so bind sees the layout root; a non-null parent is required when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The drawer is the root itself, so only the cast can fail here.
      DrawerLayout activityMain = (DrawerLayout) rootView;

      id = R.id.content_main;
      View contentMain = ViewBindings.findChildViewById(rootView, id);
      if (contentMain == null) {
        break missingId;
      }
      // The found include view goes to ActivitycontainerMainBinding.bind before the navigation
      // view is looked up, so the container is resolved first.
      ActivitycontainerMainBinding binding_contentMain = ActivitycontainerMainBinding.bind(contentMain);

      id = R.id.nav_view_main;
      NavigationView navViewMain = ViewBindings.findChildViewById(rootView, id);
      if (navViewMain == null) {
        break missingId;
      }

      return new ActivityMainBinding((DrawerLayout) rootView, activityMain, binding_contentMain,
          navViewMain);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
