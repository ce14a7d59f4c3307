/*
 * Declares the typed handle for the profile card layout: thirteen final view fields, filled once
 * through the constructor, and one bindable profile list item. Subclasses decide how the item is
 * stored by implementing the abstract setter, while the getter just reads the protected field. The
 * static inflate and bind helpers all funnel into ViewDataBinding.inflateInternal or
 * ViewDataBinding.bind with the card_profile layout. When no binding component is passed, they use
 * the default one from DataBindingUtil.
 */
package com.selreto.buddy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.selreto.buddy.R;
import com.selreto.buddy.ui.MainActivityProfilesViewModel;

public abstract class CardProfileBinding extends ViewDataBinding {
    @NonNull
    public final Button buttonProfileCheck;
    @NonNull
    public final Button buttonProfileDefault;
    @NonNull
    public final Button buttonProfileEdit;
    @NonNull
    public final ImageButton buttonProfileMore;
    @NonNull
    public final CardView cardProfile;
    @NonNull
    public final ImageView dividerProfileMore;
    @NonNull
    public final ConstraintLayout layoutProfile;
    @NonNull
    public final ConstraintLayout layoutProfileMore;
    @NonNull
    public final LinearLayout layoutProfileText;
    @NonNull
    public final TextView textProfileInfo;
    @NonNull
    public final TextView textProfileName;
    @NonNull
    public final TextView textProfileStatus;
    @NonNull
    public final WebView webProfileDetails;
    @Bindable
    protected MainActivityProfilesViewModel.ProfileListItem mProfileListItem;

    /**
     * Views arrive already cast by the subclass and are stored as given; _localFieldCount tells
     * the base class how many observable fields to track.
     */
    protected CardProfileBinding(Object _bindingComponent, View _root, int _localFieldCount,
        Button buttonProfileCheck, Button buttonProfileDefault, Button buttonProfileEdit,
        ImageButton buttonProfileMore, CardView cardProfile, ImageView dividerProfileMore,
        ConstraintLayout layoutProfile, ConstraintLayout layoutProfileMore,
        LinearLayout layoutProfileText, TextView textProfileInfo, TextView textProfileName,
        TextView textProfileStatus, WebView webProfileDetails) {
        super(_bindingComponent, _root, _localFieldCount);
        this.buttonProfileCheck = buttonProfileCheck;
        this.buttonProfileDefault = buttonProfileDefault;
        this.buttonProfileEdit = buttonProfileEdit;
        this.buttonProfileMore = buttonProfileMore;
        this.cardProfile = cardProfile;
        this.dividerProfileMore = dividerProfileMore;
        this.layoutProfile = layoutProfile;
        this.layoutProfileMore = layoutProfileMore;
        this.layoutProfileText = layoutProfileText;
        this.textProfileInfo = textProfileInfo;
        this.textProfileName = textProfileName;
        this.textProfileStatus = textProfileStatus;
        this.webProfileDetails = webProfileDetails;
    }

    /**
     * Implementations own storage of the item and any rebind that follows.
     */
    public abstract void setProfileListItem(@Nullable MainActivityProfilesViewModel.ProfileListItem profileListItem);

    @Nullable
    public MainActivityProfilesViewModel.ProfileListItem getProfileListItem() {
        // Returns null when no item has been set, or when null was set.
        return mProfileListItem;
    }

    @NonNull
    public static CardProfileBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // The default component is the one registered with DataBindingUtil and may be null.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static CardProfileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable Object component) {
        // Inflates card_profile and builds its binding in one step; whether the view joins root
        // follows attachToRoot.
        return ViewDataBinding.<CardProfileBinding>inflateInternal(inflater, R.layout.card_profile, root, attachToRoot, component);
    }
    @NonNull
    public static CardProfileBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and without attaching, so the caller must add the returned root
        // to a container.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static CardProfileBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // The null parent means the card's own layout params are not resolved against any
        // container at inflate time.
        return ViewDataBinding.<CardProfileBinding>inflateInternal(inflater, R.layout.card_profile, null, false, component);
    }
    @NonNull
    public static CardProfileBinding bind(@NonNull View view) {
        // For a view already inflated from card_profile, rather than inflating a new one.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static CardProfileBinding bind(@NonNull View view, @Nullable Object component) {
        // The layout id tells the binding mapper which implementation to build for the view; the
        // result is cast to this abstract type.
        return (CardProfileBinding)bind(component, view, R.layout.card_profile);
    }
}
