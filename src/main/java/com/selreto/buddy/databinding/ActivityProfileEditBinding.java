/*
 * Abstract data binding for the profile edit layout. It holds final references to its views,
 * including two included list_header bindings, and a bindable ProfileEditActivityViewModel. A
 * concrete subclass passes the mapped views to the constructor and implements the view model
 * setter. The static inflate and bind methods hand R.layout.activity_profile_edit to
 * ViewDataBinding, which creates the binding for that layout.
 */
package com.selreto.buddy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.selreto.buddy.R;
import com.selreto.buddy.ui.profiles.ProfileEditActivityViewModel;

public abstract class ActivityProfileEditBinding extends ViewDataBinding {
  @NonNull
  public final AppBarLayout appBarLayoutProfEdit;

  @NonNull
  public final CoordinatorLayout coordinatorLayoutProfEdit;

  @NonNull
  public final ListHeaderBinding headerProfEditCert;

  @NonNull
  public final ListHeaderBinding headerProfEditConn;

  @NonNull
  public final TextInputLayout inputLayoutProfEditAddr;

  @NonNull
  public final TextInputLayout inputLayoutProfEditName;

  @NonNull
  public final TextInputEditText inputProfEditAddr;

  @NonNull
  public final Spinner inputProfEditCert;

  @NonNull
  public final TextInputEditText inputProfEditName;

  @NonNull
  public final Spinner inputProfEditPort;

  @NonNull
  public final Spinner inputProfEditProto;

  @NonNull
  public final FrameLayout layoutProfEditCert;

  @NonNull
  public final ConstraintLayout layoutProfEditConn;

  @NonNull
  public final FrameLayout layoutProfEditName;

  @NonNull
  public final NestedScrollView scrollviewProfEdit;

  @NonNull
  public final TextView textProfEditPort;

  @NonNull
  public final TextView textProfEditProto;

  @NonNull
  public final MaterialToolbar toolbarProfEdit;

  /**
   * Read by the getter as is, so it stays null until a model is set through the subclass's setter.
   */
  @Bindable
  protected ProfileEditActivityViewModel mProfileEditActivityViewModel;

  /**
   * _localFieldCount sizes the base class's table of observed fields. The view arguments are
   * positional, so a caller must pass them in exactly this order.
   */
  protected ActivityProfileEditBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppBarLayout appBarLayoutProfEdit, CoordinatorLayout coordinatorLayoutProfEdit,
      ListHeaderBinding headerProfEditCert, ListHeaderBinding headerProfEditConn,
      TextInputLayout inputLayoutProfEditAddr, TextInputLayout inputLayoutProfEditName,
      TextInputEditText inputProfEditAddr, Spinner inputProfEditCert,
      TextInputEditText inputProfEditName, Spinner inputProfEditPort, Spinner inputProfEditProto,
      FrameLayout layoutProfEditCert, ConstraintLayout layoutProfEditConn,
      FrameLayout layoutProfEditName, NestedScrollView scrollviewProfEdit,
      TextView textProfEditPort, TextView textProfEditProto, MaterialToolbar toolbarProfEdit) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appBarLayoutProfEdit = appBarLayoutProfEdit;
    this.coordinatorLayoutProfEdit = coordinatorLayoutProfEdit;
    this.headerProfEditCert = headerProfEditCert;
    this.headerProfEditConn = headerProfEditConn;
    this.inputLayoutProfEditAddr = inputLayoutProfEditAddr;
    this.inputLayoutProfEditName = inputLayoutProfEditName;
    this.inputProfEditAddr = inputProfEditAddr;
    this.inputProfEditCert = inputProfEditCert;
    this.inputProfEditName = inputProfEditName;
    this.inputProfEditPort = inputProfEditPort;
    this.inputProfEditProto = inputProfEditProto;
    this.layoutProfEditCert = layoutProfEditCert;
    this.layoutProfEditConn = layoutProfEditConn;
    this.layoutProfEditName = layoutProfEditName;
    this.scrollviewProfEdit = scrollviewProfEdit;
    this.textProfEditPort = textProfEditPort;
    this.textProfEditProto = textProfEditProto;
    this.toolbarProfEdit = toolbarProfEdit;
  }

  /**
   * Abstract, so how a new model is stored and when the views rebind is left to the concrete
   * binding.
   */
  public abstract void setProfileEditActivityViewModel(
      @Nullable ProfileEditActivityViewModel profileEditActivityViewModel);

  @Nullable
  public ProfileEditActivityViewModel getProfileEditActivityViewModel() {
    return mProfileEditActivityViewModel;
  }

  @NonNull
  public static ActivityProfileEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses whatever default component DataBindingUtil currently holds.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityProfileEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Unlike the view-binding classes, this overload passes attachToRoot straight through to the
    // inflation.
    return ViewDataBinding.<ActivityProfileEditBinding>inflateInternal(inflater, R.layout.activity_profile_edit, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityProfileEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityProfileEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching.
    return ViewDataBinding.<ActivityProfileEditBinding>inflateInternal(inflater, R.layout.activity_profile_edit, null, false, component);
  }

  public static ActivityProfileEditBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityProfileEditBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout ID selects which binding is created for the view, and the result is cast to this
    // type.
    return (ActivityProfileEditBinding)bind(component, view, R.layout.activity_profile_edit);
  }
}
