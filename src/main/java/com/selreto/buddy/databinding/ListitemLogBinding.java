/*
 * Declares the binding for the listitem_log layout. It exposes a LinearLayout container and two
 * TextViews, for the name and the instruction, as public final fields, plus a bindable
 * GroupAdapter.ListItem kept in mLogItem. Every static inflate overload ends in
 * ViewDataBinding.inflateInternal with R.layout.listitem_log, and the short forms supply
 * DataBindingUtil.getDefaultComponent(). bind wraps a view already inflated from that layout, and
 * getLogItem returns whatever the concrete setLogItem last stored.
 */
package com.selreto.buddy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.selreto.buddy.R;
import com.selreto.buddy.ui.GroupAdapter;

public abstract class ListitemLogBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout layoutLog;

  @NonNull
  public final TextView textLogInstruction;

  @NonNull
  public final TextView textLogName;

  @Bindable
  protected GroupAdapter.ListItem mLogItem;

  /**
   * The concrete subclass passes a local field count of 0, so ViewDataBinding keeps no observer
   * slot for the log item.
   */
  protected ListitemLogBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout layoutLog, TextView textLogInstruction, TextView textLogName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.layoutLog = layoutLog;
    this.textLogInstruction = textLogInstruction;
    this.textLogName = textLogName;
  }

  /**
   * The concrete subclass decides whether setting the item also triggers a rebind.
   */
  public abstract void setLogItem(@Nullable GroupAdapter.ListItem logItem);

  @Nullable
  public GroupAdapter.ListItem getLogItem() {
    return mLogItem;
  }

  @NonNull
  public static ListitemLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ListitemLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ListitemLogBinding>inflateInternal(inflater, R.layout.listitem_log, root, attachToRoot, component);
  }

  @NonNull
  public static ListitemLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ListitemLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent and false inflate the view detached, without parent layout params.
    return ViewDataBinding.<ListitemLogBinding>inflateInternal(inflater, R.layout.listitem_log, null, false, component);
  }

  public static ListitemLogBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ListitemLogBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from listitem_log; the layout id selects the binding.
    return (ListitemLogBinding)bind(component, view, R.layout.listitem_log);
  }
}
