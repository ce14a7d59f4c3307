/*
 * Holds direct references to the six status views of the listitem_check layout, two icons, a
 * progress bar and three text views, together with the ConnectionItemViewModel whose state they
 * show. Static inflate and bind methods create the binding for that layout; each short overload
 * adds DataBindingUtil's default binding component and delegates to the overload that takes one
 * explicitly. The concrete subclass implements setConnectionItemViewModel, which also decides how
 * model changes reach the views.
 */
package com.selreto.buddy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.selreto.buddy.R;
import com.selreto.buddy.ui.profiles.ConnectionItemViewModel;

public abstract class ListitemCheckBinding extends ViewDataBinding {
    @NonNull
    public final ImageView imageCheckNotOk;
    @NonNull
    public final ImageView imageCheckOk;
    @NonNull
    public final ProgressBar progressCheckBusy;
    @NonNull
    public final TextView textCheckConnPoint;
    @NonNull
    public final TextView textCheckErrors;
    @NonNull
    public final TextView textCheckTime;

    @Bindable
    protected ConnectionItemViewModel mConnectionItemViewModel;

    /**
     * Parameter order is not-ok icon, ok icon, progress bar, connection point text, error text,
     * time text; a subclass must pass its mapped views in that order.
     */
    protected ListitemCheckBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                   ImageView imageCheckNotOk, ImageView imageCheckOk,
                                   ProgressBar progressCheckBusy, TextView textCheckConnPoint,
                                   TextView textCheckErrors, TextView textCheckTime) {
        super(_bindingComponent, _root, _localFieldCount);
        this.imageCheckNotOk = imageCheckNotOk;
        this.imageCheckOk = imageCheckOk;
        this.progressCheckBusy = progressCheckBusy;
        this.textCheckConnPoint = textCheckConnPoint;
        this.textCheckErrors = textCheckErrors;
        this.textCheckTime = textCheckTime;
    }

    /**
     * Implementations receive the model whose getters feed the six views.
     */
    public abstract void setConnectionItemViewModel(ConnectionItemViewModel connectionItemViewModel);

    public ConnectionItemViewModel getConnectionItemViewModel() {
        return mConnectionItemViewModel;
    }

    /**
     * root supplies the parent for layout parameters; the view is added to it only when
     * attachToRoot is true.
     */
    public static ListitemCheckBinding inflate(LayoutInflater inflater, ViewGroup root,
                                               boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ListitemCheckBinding inflate(LayoutInflater inflater, ViewGroup root,
                                               boolean attachToRoot, Object component) {
        // Inflates R.layout.listitem_check with the given component and returns the binding tied
        // to the new views.
        return ViewDataBinding.<ListitemCheckBinding>inflateInternal(inflater,
                R.layout.listitem_check, root, attachToRoot, component);
    }

    public static ListitemCheckBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ListitemCheckBinding inflate(LayoutInflater inflater, Object component) {
        // A null parent with attachToRoot false leaves the new view outside any ViewGroup.
        return ViewDataBinding.<ListitemCheckBinding>inflateInternal(inflater,
                R.layout.listitem_check, null, false, component);
    }

    public static ListitemCheckBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ListitemCheckBinding bind(View view, Object component) {
        // Wraps a view already inflated from listitem_check instead of inflating a new one.
        return (ListitemCheckBinding)bind(component, view, R.layout.listitem_check);
    }
}
