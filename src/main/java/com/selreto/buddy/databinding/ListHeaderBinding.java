/*
 * Holds direct references to the two views of the list_header layout and the ListItem meant for
 * them, and offers static inflate and bind entry points that build the binding for that layout.
 * Each short overload fills in DataBindingUtil's default binding component and delegates to the
 * overload that takes one explicitly. The concrete subclass supplies setHeaderItem and decides
 * what reaches the views.
 */
package com.selreto.buddy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.selreto.buddy.R;
import com.selreto.buddy.ui.GroupAdapter.ListItem;

public abstract class ListHeaderBinding extends ViewDataBinding {
    @NonNull
    public final LinearLayout layoutListHeader;
    @NonNull
    public final TextView textListHeader;

    @Bindable
    protected ListItem mHeaderItem;

    /**
     * View arguments arrive in field order, so a subclass must pass the root LinearLayout first
     * and the TextView second.
     */
    protected ListHeaderBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                LinearLayout layoutListHeader, TextView textListHeader) {
        super(_bindingComponent, _root, _localFieldCount);
        this.layoutListHeader = layoutListHeader;
        this.textListHeader = textListHeader;
    }

    public abstract void setHeaderItem(ListItem headerItem);

    public ListItem getHeaderItem() {
        return mHeaderItem;
    }

    public static ListHeaderBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ListHeaderBinding inflate(LayoutInflater inflater, ViewGroup root,
                                            boolean attachToRoot, Object component) {
        // Inflates R.layout.list_header, using root as parent and attaching the new view only when
        // attachToRoot is true.
        return ViewDataBinding.<ListHeaderBinding>inflateInternal(inflater, R.layout.list_header,
                root, attachToRoot, component);
    }

    public static ListHeaderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ListHeaderBinding inflate(LayoutInflater inflater, Object component) {
        // A null parent with attachToRoot false leaves the new view outside any ViewGroup.
        return ViewDataBinding.<ListHeaderBinding>inflateInternal(inflater, R.layout.list_header,
                null, false, component);
    }

    public static ListHeaderBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ListHeaderBinding bind(View view, Object component) {
        // Wraps a view already inflated from list_header instead of inflating a new one.
        return (ListHeaderBinding)bind(component, view, R.layout.list_header);
    }
}
