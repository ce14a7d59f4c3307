/*
 * Declares the binding for the listitem_csr_string layout. It exposes two public final Material
 * text views, an input and the layout around it, plus a bindable CSRItemViewModel that lives in a
 * protected field and is set through an abstract setter. Every static inflate overload ends in
 * ViewDataBinding.inflateInternal with that layout id, and the shorter forms fill in
 * DataBindingUtil.getDefaultComponent(). bind wraps a view already inflated from the same layout.
 * Callers inflate or bind first, then set the view model so its values can be pushed into the
 * views.
 */
package com.selreto.buddy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.selreto.buddy.R;
import com.selreto.buddy.ui.certificates.CSRItemViewModel;

public abstract class ListitemCsrStringBinding extends ViewDataBinding {
  @NonNull
  public final TextInputEditText inputCsrString;

  @NonNull
  public final TextInputLayout textLayoutCsrString;

  @Bindable
  protected CSRItemViewModel mCsrItemViewModel;

  /**
   * The local field count goes to ViewDataBinding, which sizes its observer slots from it; the
   * concrete subclass passes 1, for the observed view model.
   */
  protected ListitemCsrStringBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextInputEditText inputCsrString, TextInputLayout textLayoutCsrString) {
    super(_bindingComponent, _root, _localFieldCount);
    this.inputCsrString = inputCsrString;
    this.textLayoutCsrString = textLayoutCsrString;
  }

  /**
   * Left abstract so the concrete class can register the model for change callbacks and schedule a
   * rebind, not just store the reference.
   */
  public abstract void setCsrItemViewModel(@Nullable CSRItemViewModel csrItemViewModel);

  @Nullable
  public CSRItemViewModel getCsrItemViewModel() {
    // Returns the last model set, or null if none has been set yet.
    return mCsrItemViewModel;
  }

  @NonNull
  public static ListitemCsrStringBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ListitemCsrStringBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ListitemCsrStringBinding>inflateInternal(inflater, R.layout.listitem_csr_string, root, attachToRoot, component);
  }

  @NonNull
  public static ListitemCsrStringBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ListitemCsrStringBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and false, the view is inflated detached, so no parent layout params are
    // applied to its root.
    return ViewDataBinding.<ListitemCsrStringBinding>inflateInternal(inflater, R.layout.listitem_csr_string, null, false, component);
  }

  public static ListitemCsrStringBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ListitemCsrStringBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id selects the binding for this view, and the cast assumes the view was inflated
    // from listitem_csr_string.
    return (ListitemCsrStringBinding)bind(component, view, R.layout.listitem_csr_string);
  }
}
