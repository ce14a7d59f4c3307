/*
 * Declares the base binding for the activity_settings layout: a public final field for each view
 * with an id, a bindable SettingsActivityViewModel slot, and static inflate and bind factories.
 * The factories pass R.layout.activity_settings to ViewDataBinding, which creates the concrete
 * binding object, while this constructor only stores the views it receives. How the view model is
 * stored and bound is left abstract.
 */
package com.selreto.buddy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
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
import com.selreto.buddy.ui.SettingsActivityViewModel;

public abstract class ActivitySettingsBinding extends ViewDataBinding {
  @NonNull
  public final AppBarLayout appBarLayoutSettings;

  @NonNull
  public final CoordinatorLayout coordinatorLayoutSettings;

  @NonNull
  public final TextInputLayout inputLayoutSettingsProxyAddr;

  @NonNull
  public final TextInputLayout inputLayoutSettingsProxyPort;

  @NonNull
  public final Spinner inputSettingsAlwaysOn;

  @NonNull
  public final TextInputEditText inputSettingsProxyAddr;

  @NonNull
  public final Spinner inputSettingsProxyMode;

  @NonNull
  public final TextInputEditText inputSettingsProxyPort;

  @NonNull
  public final Spinner inputSettingsProxyType;

  @NonNull
  public final LinearLayout layoutSettingsManualProxy;

  @NonNull
  public final NestedScrollView scrollviewSettings;

  @NonNull
  public final SwitchCompat switchSettingsAutoUpdate;

  @NonNull
  public final SwitchCompat switchSettingsDisconnectOnMobileData;

  @NonNull
  public final SwitchCompat switchSettingsDisconnectOnSleep;

  @NonNull
  public final SwitchCompat switchSettingsFastHunt;

  @NonNull
  public final MaterialToolbar toolbarSettings;

  /**
   * Set only through the abstract setter in a subclass; getSettingsActivityViewModel returns it as
   * is, or null before anything is set.
   */
  @Bindable
  protected SettingsActivityViewModel mSettingsActivityViewModel;

  /**
   * The subclass passes the views already cast to their types in this fixed order;
   * _localFieldCount is handed to ViewDataBinding for its observer slots.
   */
  protected ActivitySettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppBarLayout appBarLayoutSettings, CoordinatorLayout coordinatorLayoutSettings,
      TextInputLayout inputLayoutSettingsProxyAddr, TextInputLayout inputLayoutSettingsProxyPort,
      Spinner inputSettingsAlwaysOn, TextInputEditText inputSettingsProxyAddr,
      Spinner inputSettingsProxyMode, TextInputEditText inputSettingsProxyPort,
      Spinner inputSettingsProxyType, LinearLayout layoutSettingsManualProxy,
      NestedScrollView scrollviewSettings, SwitchCompat switchSettingsAutoUpdate,
      SwitchCompat switchSettingsDisconnectOnMobileData,
      SwitchCompat switchSettingsDisconnectOnSleep, SwitchCompat switchSettingsFastHunt,
      MaterialToolbar toolbarSettings) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appBarLayoutSettings = appBarLayoutSettings;
    this.coordinatorLayoutSettings = coordinatorLayoutSettings;
    this.inputLayoutSettingsProxyAddr = inputLayoutSettingsProxyAddr;
    this.inputLayoutSettingsProxyPort = inputLayoutSettingsProxyPort;
    this.inputSettingsAlwaysOn = inputSettingsAlwaysOn;
    this.inputSettingsProxyAddr = inputSettingsProxyAddr;
    this.inputSettingsProxyMode = inputSettingsProxyMode;
    this.inputSettingsProxyPort = inputSettingsProxyPort;
    this.inputSettingsProxyType = inputSettingsProxyType;
    this.layoutSettingsManualProxy = layoutSettingsManualProxy;
    this.scrollviewSettings = scrollviewSettings;
    this.switchSettingsAutoUpdate = switchSettingsAutoUpdate;
    this.switchSettingsDisconnectOnMobileData = switchSettingsDisconnectOnMobileData;
    this.switchSettingsDisconnectOnSleep = switchSettingsDisconnectOnSleep;
    this.switchSettingsFastHunt = switchSettingsFastHunt;
    this.toolbarSettings = toolbarSettings;
  }

  /**
   * Left for the concrete binding class to implement; the getter below reads
   * mSettingsActivityViewModel.
   */
  public abstract void setSettingsActivityViewModel(
      @Nullable SettingsActivityViewModel SettingsActivityViewModel);

  @Nullable
  public SettingsActivityViewModel getSettingsActivityViewModel() {
    return mSettingsActivityViewModel;
  }

  /**
   * Uses the default binding component; following LayoutInflater rules, a non-null root with
   * attachToRoot false supplies layout params without adding the view to it.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout id chooses which binding class inflateInternal builds, so this factory only
    // returns bindings for activity_settings.
    return ViewDataBinding.<ActivitySettingsBinding>inflateInternal(inflater, R.layout.activity_settings, root, attachToRoot, component);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the view is not attached anywhere and the caller must add it,
    // for example with setContentView.
    return ViewDataBinding.<ActivitySettingsBinding>inflateInternal(inflater, R.layout.activity_settings, null, false, component);
  }

  /**
   * Binds a view that is already inflated; it is expected to be the root view of
   * activity_settings.
   */
  public static ActivitySettingsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySettingsBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id tells ViewDataBinding which binding to create, and the cast gives that binding
    // the type of this class.
    return (ActivitySettingsBinding)bind(component, view, R.layout.activity_settings);
  }
}
