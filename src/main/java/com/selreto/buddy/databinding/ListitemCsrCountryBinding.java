/*
 * Holds direct references to the spinner and label of the listitem_csr_country layout and the
 * CSRItemViewModel meant for them. Static inflate and bind methods create the binding for that
 * layout; each short overload adds DataBindingUtil's default binding component and delegates to
 * the overload that takes one explicitly. The concrete subclass implements setCsrItemViewModel.
 */
package com.selreto.buddy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.selreto.buddy.R;
import com.selreto.buddy.ui.certificates.CSRItemViewModel;

public abstract class ListitemCsrCountryBinding extends ViewDataBinding {
    @NonNull
    public final Spinner inputCsrCountry;
    @NonNull
    public final TextView textCsrCountry;

    @Bindable
    protected CSRItemViewModel mCsrItemViewModel;

    /**
     * Parameter order is spinner, then label; a subclass must pass its mapped views in that order,
     * whatever slots they occupy.
     */
    protected ListitemCsrCountryBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                        Spinner inputCsrCountry, TextView textCsrCountry) {
        super(_bindingComponent, _root, _localFieldCount);
        this.inputCsrCountry = inputCsrCountry;
        this.textCsrCountry = textCsrCountry;
    }

    /**
     * Implementations receive the model for this country row.
     */
    public abstract void setCsrItemViewModel(CSRItemViewModel csrItemViewModel);

    public CSRItemViewModel getCsrItemViewModel() {
        return mCsrItemViewModel;
    }

    /**
     * root supplies the parent for layout parameters; the view is added to it only when
     * attachToRoot is true.
     */
    public static ListitemCsrCountryBinding inflate(LayoutInflater inflater, ViewGroup root,
                                                    boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ListitemCsrCountryBinding inflate(LayoutInflater inflater, ViewGroup root,
                                                    boolean attachToRoot, Object component) {
        // Inflates R.layout.listitem_csr_country with the given component and returns the binding
        // tied to the new views.
        return ViewDataBinding.<ListitemCsrCountryBinding>inflateInternal(inflater,
                R.layout.listitem_csr_country, root, attachToRoot, component);
    }

    public static ListitemCsrCountryBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ListitemCsrCountryBinding inflate(LayoutInflater inflater, Object component) {
        // A null parent with attachToRoot false leaves the new view outside any ViewGroup.
        return ViewDataBinding.<ListitemCsrCountryBinding>inflateInternal(inflater,
                R.layout.listitem_csr_country, null, false, component);
    }

    public static ListitemCsrCountryBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ListitemCsrCountryBinding bind(View view, Object component) {
        // Wraps a view already inflated from listitem_csr_country instead of inflating a new one.
        return (ListitemCsrCountryBinding)bind(component, view, R.layout.listitem_csr_country);
    }
}
