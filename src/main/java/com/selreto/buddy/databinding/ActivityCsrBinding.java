/*
 * Declares the data-binding contract for the CSR screen layout. It exposes the app bar, root
 * coordinator, algorithm and key-length spinners, digest and label texts, a RecyclerView and its
 * scroll container. It also holds two nested ListHeaderBinding objects for the included header
 * sections. A bindable CSRActivityViewModel slot is read through a getter and written through an
 * abstract setter supplied by a concrete subclass. Every static inflate and bind overload resolves
 * to ViewDataBinding with R.layout.activity_csr, and the overloads without a component argument
 * supply DataBindingUtil.getDefaultComponent().
 */
package com.selreto.buddy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.selreto.buddy.R;
import com.selreto.buddy.ui.certificates.CSRActivityViewModel;

public abstract class ActivityCsrBinding extends ViewDataBinding {
  @NonNull
  public final AppBarLayout appBarLayoutCsr;

  @NonNull
  public final CoordinatorLayout coordinatorLayoutCsr;

  /**
   * These two fields are bindings of their own rather than views, so their child views are reached
   * through each header's fields.
   */
  @NonNull
  public final ListHeaderBinding headerCsrDn;

  @NonNull
  public final ListHeaderBinding headerCsrProperties;

  @NonNull
  public final Spinner inputCsrPropAlg;

  @NonNull
  public final Spinner inputCsrPropKeyLen;

  @NonNull
  public final TextView inputCsrPropMd;

  @NonNull
  public final ConstraintLayout layoutCsrProp;

  @NonNull
  public final RecyclerView recyclerViewCsr;

  @NonNull
  public final NestedScrollView scrollviewCsr;

  @NonNull
  public final TextView texCsrPropMd;

  @NonNull
  public final TextView textCsrPropAlg;

  @NonNull
  public final TextView textCsrPropKeyLen;

  @NonNull
  public final MaterialToolbar toolbarCsr;

  /**
   * Stores the view model given to the setter. It is protected so the implementing subclass can
   * assign it, and it is null until then.
   */
  @Bindable
  protected CSRActivityViewModel mCsrActivityViewModel;

  /**
   * Receives the already resolved views and nested header bindings from the subclass, along with
   * the number of observable fields that subclass tracks.
   */
  protected ActivityCsrBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppBarLayout appBarLayoutCsr, CoordinatorLayout coordinatorLayoutCsr,
      ListHeaderBinding headerCsrDn, ListHeaderBinding headerCsrProperties,
      Spinner inputCsrPropAlg, Spinner inputCsrPropKeyLen, TextView inputCsrPropMd,
      ConstraintLayout layoutCsrProp, RecyclerView recyclerViewCsr,
      NestedScrollView scrollviewCsr, TextView texCsrPropMd, TextView textCsrPropAlg,
      TextView textCsrPropKeyLen, MaterialToolbar toolbarCsr) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appBarLayoutCsr = appBarLayoutCsr;
    this.coordinatorLayoutCsr = coordinatorLayoutCsr;
    this.headerCsrDn = headerCsrDn;
    this.headerCsrProperties = headerCsrProperties;
    this.inputCsrPropAlg = inputCsrPropAlg;
    this.inputCsrPropKeyLen = inputCsrPropKeyLen;
    this.inputCsrPropMd = inputCsrPropMd;
    this.layoutCsrProp = layoutCsrProp;
    this.recyclerViewCsr = recyclerViewCsr;
    this.scrollviewCsr = scrollviewCsr;
    this.texCsrPropMd = texCsrPropMd;
    this.textCsrPropAlg = textCsrPropAlg;
    this.textCsrPropKeyLen = textCsrPropKeyLen;
    this.toolbarCsr = toolbarCsr;
  }

  /**
   * Left abstract so the implementation can couple storing the model with scheduling a rebind.
   */
  public abstract void setCsrActivityViewModel(@Nullable CSRActivityViewModel csrActivityViewModel);

  @Nullable
  public CSRActivityViewModel getCsrActivityViewModel() {
    // Returns whatever the setter last stored, or null before any model has been set.
    return mCsrActivityViewModel;
  }

  @NonNull
  public static ActivityCsrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Non-deprecated entry point that fills in the default binding component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCsrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the CSR layout under root, attaching it only when attachToRoot is
    // true, and returns the matching binding.
    return ViewDataBinding.<ActivityCsrBinding>inflateInternal(inflater, R.layout.activity_csr, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityCsrBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the caller to place the root view.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCsrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Equivalent to the attach-aware overload called with a null root and false.
    return ViewDataBinding.<ActivityCsrBinding>inflateInternal(inflater, R.layout.activity_csr, null, false, component);
  }

  @NonNull
  public static ActivityCsrBinding bind(@NonNull View view) {
    // Wraps an already inflated CSR view instead of creating a new tree.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCsrBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from the CSR layout, which makes bind produce an
    // ActivityCsrBinding.
    return (ActivityCsrBinding)bind(component, view, R.layout.activity_csr);
  }
}
