/*
 * Keeps the CSR string list item in two-way sync with a CSRItemViewModel. Setting the model
 * registers it as observed field 0 and sets dirty bit 0x1. Model property callbacks reach
 * onFieldChange, which sets 0x2 for itemError or 0x4 for itemValue. executeBindings takes and
 * clears the bits under the lock, then writes itemValue into the edit text and itemError onto the
 * text layout. On the full-invalidation bit 0x8 it also installs the text watcher whose inverse
 * listener copies typed text back through setItemValue.
 */
package com.selreto.buddy.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.selreto.buddy.BR;
import com.selreto.buddy.ui.certificates.CSRItemViewModel;

public class ListitemCsrStringBindingImpl extends ListitemCsrStringBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.FrameLayout rootLayout;
    // listeners
    private InverseBindingListener inputCsrStringandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of csrItemViewModel.itemValue
            //         is csrItemViewModel.setItemValue((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(inputCsrString);
            // localize variables for thread safety
            CSRItemViewModel csrItemViewModel = mCsrItemViewModel;
            // csrItemViewModel.setItemValue((java.lang.String) callbackArg_0)
            boolean csrItemViewModelJavaLangObjectNull = false;
            // csrItemViewModel != null
            csrItemViewModelJavaLangObjectNull = (csrItemViewModel) != (null);
            // With no model set, the typed text is not stored anywhere.
            if (csrItemViewModelJavaLangObjectNull) {
                csrItemViewModel.setItemValue(((java.lang.String) callbackArg_0));
            }
        }
    };
    // Dirty flags
    private  long mDirtyFlags = -1L;

    public ListitemCsrStringBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Three slots are mapped: 0 the root FrameLayout, 1 the text layout, 2 the edit text;
        // sViewsWithIds is null, so the views are found by their binding tags.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ListitemCsrStringBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (com.google.android.material.textfield.TextInputEditText) bindings[2]
            , (com.google.android.material.textfield.TextInputLayout) bindings[1]
            );
        // The tags are only needed for the lookup in mapBindings, so each mapped view's tag is
        // reset to null.
        this.inputCsrString.setTag(null);
        // initialize views
        rootLayout = (android.widget.FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.textLayoutCsrString.setTag(null);
        setRootTag(root);
        // Forces a first full pass so the text watcher is installed and the initial model values
        // are shown.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, because 0x8 alone already covers the error and the
                // value through the masks 0xb and 0xd in executeBindings.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Stays true while any bit is set, for example after an itemValue change that has not
            // been bound yet.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.csr_item_view_model == variableId) {
            // Any other id returns false.
            setCsrItemViewModel((CSRItemViewModel) variable);
        }
        else {
            variableSet = false;
            }
        return variableSet;
    }

    public void setCsrItemViewModel(@Nullable CSRItemViewModel CsrItemViewModel) {
        // Slot 0 matches the one local field declared in the constructor; the registration makes
        // the model's property changes call onFieldChange with localFieldId 0.
        updateRegistration(0, CsrItemViewModel);
        this.mCsrItemViewModel = CsrItemViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.csr_item_view_model);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Only slot 0 exists, so any other localFieldId produces no rebind.
                return onChangeCsrItemViewModel((CSRItemViewModel) object, fieldId);
        }
        return false;
    }
    /**
     * BR._all means all properties changed. Ids other than itemError and itemValue return false,
     * so unrelated property changes cause no rebind.
     */
    private boolean onChangeCsrItemViewModel(CSRItemViewModel CsrItemViewModel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.itemError) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.itemValue) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing under the lock means changes that arrive during binding set fresh
        // bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String csrItemViewModelItemError = null;
        java.lang.String csrItemViewModelItemValue = null;
        com.selreto.buddy.ui.certificates.CSRItemViewModel csrItemViewModel = mCsrItemViewModel;

        // 0xf covers all four flags; when none is set, nothing is read from the model.
        if ((dirtyFlags & 0xfL) != 0) {


            // Mask 0xb is 0x1|0x2|0x8, so the error is re-read on model replacement, an itemError
            // change or full invalidation; dirtyFlags 0x4 gives 0x4 & 0xb = 0 and leaves the error
            // as it is.
            if (((dirtyFlags & 0xbL) != 0)) {
                    // read csrItemViewModel != null
                    boolean csrItemViewModelJavaLangObjectNull = false;
                    // read csrItemViewModel != null
                    csrItemViewModelJavaLangObjectNull = (csrItemViewModel) != (null);
                if (csrItemViewModelJavaLangObjectNull) {
                    // read csrItemViewModel.itemError
                    csrItemViewModelItemError = csrItemViewModel.getItemError();
                }
            }
            // Mask 0xd is 0x1|0x4|0x8, so the value is re-read on model replacement, an itemValue
            // change or full invalidation; 0x2 alone skips it.
            if (((dirtyFlags & 0xdL) != 0)) {
                    // read csrItemViewModel != null
                    boolean csrItemViewModelJavaLangObjectNull = false;
                    // read csrItemViewModel != null
                    csrItemViewModelJavaLangObjectNull = (csrItemViewModel) != (null);
                if (csrItemViewModelJavaLangObjectNull) {
                    // read csrItemViewModel.itemValue
                    csrItemViewModelItemValue = csrItemViewModel.getItemValue();
                }
            }
        }
        if ((dirtyFlags & 0xdL) != 0) {

            // With a null model the local stays null, so the edit text receives null text.
            TextViewBindingAdapter.setText(this.inputCsrString, csrItemViewModelItemValue);
        }
        if ((dirtyFlags & 0x8L) != 0) {

            // Installed only on a 0x8 pass, once per invalidateAll, because the listener object
            // never changes.
            TextViewBindingAdapter.setTextWatcher(this.inputCsrString, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, inputCsrStringandroidTextAttrChanged);
        }
        if ((dirtyFlags & 0xbL) != 0) {

            // A null error, from a null model or a model with no error, clears the error shown on
            // the TextInputLayout.
            this.textLayoutCsrString.setError(csrItemViewModelItemError);
        }
    }
    /* flag mapping
        flag 0 (0x1L): csrItemViewModel
        flag 1 (0x2L): csrItemViewModel.itemError
        flag 2 (0x4L): csrItemViewModel.itemValue
        flag 3 (0x8L): null
    flag mapping end*/
}
