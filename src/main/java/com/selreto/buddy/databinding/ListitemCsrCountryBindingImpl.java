/*
 * Concrete binding for listitem_csr_country. The constructor finds the root through its tag and
 * the label and spinner through their ids, clears the root's lookup tag and schedules one rebind.
 * Pending work is a flag word guarded by the instance lock. onFieldChange routes observer slot 0
 * to a handler that reacts only to BR._all, while executeBindings only clears the flags and writes
 * nothing to the views.
 */
package com.selreto.buddy.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.selreto.buddy.BR;
import com.selreto.buddy.R;
import com.selreto.buddy.ui.certificates.CSRItemViewModel;

public class ListitemCsrCountryBindingImpl extends ListitemCsrCountryBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Label goes to slot 1 and spinner to slot 2; slot 0 is the tagged root, hence three slots
        // in mapBindings.
        sViewsWithIds.put(R.id.text_csr_country, 1);
        sViewsWithIds.put(R.id.input_csr_country, 2);
    }
    @NonNull
    private final LinearLayout mboundView0;

    /**
     * All bits are set until the constructor's invalidateAll replaces them with the full-rebind
     * bit 0x2.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ListitemCsrCountryBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ListitemCsrCountryBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 2 (spinner) comes before slot 1 (label) to match the superclass order; a count of 1
        // reserves observer slot 0 for the model.
        super(bindingComponent, root, 1
            , (Spinner) bindings[2]
            , (TextView) bindings[1]
            );
        // The root container is kept privately, since the superclass exposes only the spinner and
        // label.
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the full-rebind bit shown in the flag mapping note.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only the csr_item_view_model id is accepted; any other id returns false.
        if (BR.csr_item_view_model == variableId) {
            setCsrItemViewModel((CSRItemViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setCsrItemViewModel(@Nullable CSRItemViewModel CsrItemViewModel) {
        // Stores the reference only: it sets no dirty bit, registers no observer and requests no
        // rebind.
        this.mCsrItemViewModel = CsrItemViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the only observer slot; any other slot returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeCsrItemViewModel((CSRItemViewModel) object, fieldId);
        }
        return false;
    }
    /**
     * Only BR._all, meaning the whole object changed, sets a flag. Any single property id
     * returns false and schedules no rebind.
     */
    private boolean onChangeCsrItemViewModel(CSRItemViewModel CsrItemViewModel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Clearing the flags makes hasPendingBindings return false until a new bit is set.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    /* flag mapping
        flag 0 (0x1L): csrItemViewModel
        flag 1 (0x2L): full rebind
    */
}
