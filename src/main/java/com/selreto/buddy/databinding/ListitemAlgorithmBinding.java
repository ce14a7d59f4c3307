/*
 * Holds direct references to the three views of the listitem_algorithm layout, a container and two
 * text views, and the ListItem meant for them. Static inflate and bind methods create the binding
 * for that layout; each short overload adds DataBindingUtil's default binding component and
 * delegates to the overload that takes one explicitly. The concrete subclass implements
 * setAlgorithmItem.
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

public abstract class ListitemAlgorithmBinding extends ViewDataBinding {
    @NonNull
    public final LinearLayout layoutAlgorithmName;
    @NonNull
    public final TextView textAlgorithmAuth;
    @NonNull
    public final TextView textAlgorithmName;

    @Bindable
    protected ListItem mAlgorithmItem;

    /**
     * Parameter order is container, auth text, name text; a subclass must pass its mapped views in
     * exactly this order, whatever slots they occupy.
     */
    protected ListitemAlgorithmBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                       LinearLayout layoutAlgorithmName, TextView textAlgorithmAuth,
                                       TextView textAlgorithmName) {
        super(_bindingComponent, _root, _localFieldCount);
        this.layoutAlgorithmName = layoutAlgorithmName;
        this.textAlgorithmAuth = textAlgorithmAuth;
        this.textAlgorithmName = textAlgorithmName;
    }

    public abstract void setAlgorithmItem(ListItem algorithmItem);

    public ListItem getAlgorithmItem() {
        return mAlgorithmItem;
    }

    /**
     * root supplies the parent for layout parameters; the view is added to it only when
     * attachToRoot is true.
     */
    public static ListitemAlgorithmBinding inflate(LayoutInflater inflater, ViewGroup root,
                                                   boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ListitemAlgorithmBinding inflate(LayoutInflater inflater, ViewGroup root,
                                                   boolean attachToRoot, Object component) {
        // Inflates R.layout.listitem_algorithm with the given component and returns the binding
        // tied to the new views.
        return ViewDataBinding.<ListitemAlgorithmBinding>inflateInternal(inflater,
                R.layout.listitem_algorithm, root, attachToRoot, component);
    }

    public static ListitemAlgorithmBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ListitemAlgorithmBinding inflate(LayoutInflater inflater, Object component) {
        // A null parent with attachToRoot false leaves the new view outside any ViewGroup.
        return ViewDataBinding.<ListitemAlgorithmBinding>inflateInternal(inflater,
                R.layout.listitem_algorithm, null, false, component);
    }

    public static ListitemAlgorithmBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ListitemAlgorithmBinding bind(View view, Object component) {
        // Wraps a view already inflated from listitem_algorithm instead of inflating a new one.
        return (ListitemAlgorithmBinding)bind(component, view, R.layout.listitem_algorithm);
    }
}
