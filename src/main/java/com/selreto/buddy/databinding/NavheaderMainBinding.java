/*
 * Gives typed access to the navigation header's image and three text views under a LinearLayout
 * root. inflate always inflates navheader_main detached, adds it to the parent itself only when
 * asked, and then hands the root to bind. bind looks up each child by id and either builds the
 * binding or throws, so every returned instance holds four non-null views.
 */
package com.selreto.buddy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selreto.buddy.R;

public final class NavheaderMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageViewNav;

  @NonNull
  public final TextView textAppDebug;

  @NonNull
  public final TextView textAppName;

  @NonNull
  public final TextView textAppVersion;

  private NavheaderMainBinding(@NonNull LinearLayout rootView, @NonNull ImageView imageViewNav,
      @NonNull TextView textAppDebug, @NonNull TextView textAppName,
      @NonNull TextView textAppVersion) {
    this.rootView = rootView;
    this.imageViewNav = imageViewNav;
    this.textAppDebug = textAppDebug;
    this.textAppName = textAppName;
    this.textAppVersion = textAppVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavheaderMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavheaderMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false and attaches by hand; when attachToParent is true, parent
    // must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.navheader_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavheaderMainBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing ID is reported.
    int id;
    // Any failed lookup breaks out of the labeled block with id still holding the missing view's
    // id, which skips the constructor.
    missingId: {
      id = R.id.image_view_nav;
      ImageView imageViewNav = ViewBindings.findChildViewById(rootView, id);
      if (imageViewNav == null) {
        break missingId;
      }

      id = R.id.text_app_debug;
      TextView textAppDebug = ViewBindings.findChildViewById(rootView, id);
      if (textAppDebug == null) {
        break missingId;
      }

      id = R.id.text_app_name;
      TextView textAppName = ViewBindings.findChildViewById(rootView, id);
      if (textAppName == null) {
        break missingId;
      }

      id = R.id.text_app_version;
      TextView textAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (textAppVersion == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; any other view type throws
      // ClassCastException.
      return new NavheaderMainBinding((LinearLayout) rootView, imageViewNav, textAppDebug,
          textAppName, textAppVersion);
    }
    // getResourceName turns the numeric id into its full resource name; a missing text_app_name,
    // for example, gives a message ending in id/text_app_name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
