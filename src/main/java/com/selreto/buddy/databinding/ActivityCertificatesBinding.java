/*
 * Declares the data-binding contract for the certificates layout. It exposes the app bar, root
 * coordinator, progress bar, tabs, toolbar and ViewPager2 as final fields, plus a bindable
 * CertificatesActivityViewModel slot. The static inflate and bind overloads all route to
 * ViewDataBinding with R.layout.activity_certificates. Overloads without a component argument
 * supply DataBindingUtil.getDefaultComponent(), and those taking one explicitly are deprecated.
 * Setting the view model is abstract, so the concrete subclass decides how a new model triggers a
 * rebind.
 */
package com.selreto.buddy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.selreto.buddy.R;
import com.selreto.buddy.ui.certificates.CertificatesActivityViewModel;

public abstract class ActivityCertificatesBinding extends ViewDataBinding {
  @NonNull
  public final AppBarLayout appBarLayoutCertificates;

  @NonNull
  public final CoordinatorLayout coordinatorLayoutCertificates;

  @NonNull
  public final ProgressBar progressCsrBusy;

  @NonNull
  public final TabLayout tabsCertificates;

  @NonNull
  public final MaterialToolbar toolbarCertificates;

  @NonNull
  public final ViewPager2 viewPagerCertificates;

  /**
   * Holds the last view model given to the setter. It is protected so the concrete subclass can
   * write it, and it stays null until a model is set.
   */
  @Bindable
  protected CertificatesActivityViewModel mCertificatesActivityViewModel;

  /**
   * _localFieldCount tells ViewDataBinding how many observable objects the subclass will track.
   * The view arguments arrive already resolved from the layout.
   */
  protected ActivityCertificatesBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppBarLayout appBarLayoutCertificates, CoordinatorLayout coordinatorLayoutCertificates,
      ProgressBar progressCsrBusy, TabLayout tabsCertificates,
      MaterialToolbar toolbarCertificates, ViewPager2 viewPagerCertificates) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appBarLayoutCertificates = appBarLayoutCertificates;
    this.coordinatorLayoutCertificates = coordinatorLayoutCertificates;
    this.progressCsrBusy = progressCsrBusy;
    this.tabsCertificates = tabsCertificates;
    this.toolbarCertificates = toolbarCertificates;
    this.viewPagerCertificates = viewPagerCertificates;
  }

  /**
   * In ActivityCertificatesBindingImpl, this registers the model for change callbacks, stores it
   * in mCertificatesActivityViewModel and schedules a rebind.
   */
  public abstract void setCertificatesActivityViewModel(
      @Nullable CertificatesActivityViewModel certificatesActivityViewModel);

  @Nullable
  public CertificatesActivityViewModel getCertificatesActivityViewModel() {
    // Returns the stored field without any copying, so it is null before the setter has been
    // called.
    return mCertificatesActivityViewModel;
  }

  @NonNull
  public static ActivityCertificatesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the app-wide default binding component, so callers need not pass one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCertificatesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the certificates layout and wraps it in the binding class matching
    // that layout. attachToRoot has the usual LayoutInflater meaning.
    return ViewDataBinding.<ActivityCertificatesBinding>inflateInternal(inflater, R.layout.activity_certificates, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityCertificatesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCertificatesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates without a parent and without attaching, the same as the three-argument form called
    // with null and false.
    return ViewDataBinding.<ActivityCertificatesBinding>inflateInternal(inflater, R.layout.activity_certificates, null, false, component);
  }

  @NonNull
  public static ActivityCertificatesBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCertificatesBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds a view that already exists instead of inflating a new one. The cast relies on the
    // certificates layout producing an ActivityCertificatesBinding.
    return (ActivityCertificatesBinding)bind(component, view, R.layout.activity_certificates);
  }
}
