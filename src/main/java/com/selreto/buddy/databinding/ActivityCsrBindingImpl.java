/*
 * Binds the CSR screen layout to a CSRActivityViewModel and shows the value of the model's
 * algorithmText LiveData in the textCsrPropKeyLen view. It also keeps two included list_header
 * bindings as children. Changes are recorded as bits in mDirtyFlags by the view model setter, the
 * field-change callbacks and invalidateAll. executeBindings later takes those bits, re-registers
 * the LiveData observer and updates the text. Every pass also runs both header bindings, and the
 * lifecycle owner and invalidation are passed down to them.
 */
package com.selreto.buddy.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selreto.buddy.BR;

public class ActivityCsrBindingImpl extends ActivityCsrBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // There are 15 slots in total. The view in slot 1 contains two list_header includes, and
        // mapBindings places their bindings in slots 3 and 4.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(15);
        sIncludes.setIncludes(1, 
            new String[] {"list_header", "list_header"},
            new int[] {3, 4},
            new int[] {com.selreto.buddy.R.layout.list_header, com.selreto.buddy.R.layout.list_header});
        // Maps view IDs to slots 5 through 14, so that mapBindings can put each found view at the
        // index the constructor reads. Slots 0 to 2 are not in this map.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.selreto.buddy.R.id.app_bar_layout_csr, 5);
        sViewsWithIds.put(com.selreto.buddy.R.id.toolbar_csr, 6);
        sViewsWithIds.put(com.selreto.buddy.R.id.scrollview_csr, 7);
        sViewsWithIds.put(com.selreto.buddy.R.id.layout_csr_prop, 8);
        sViewsWithIds.put(com.selreto.buddy.R.id.text_csr_prop_alg, 9);
        sViewsWithIds.put(com.selreto.buddy.R.id.input_csr_prop_alg, 10);
        sViewsWithIds.put(com.selreto.buddy.R.id.input_csr_prop_key_len, 11);
        sViewsWithIds.put(com.selreto.buddy.R.id.tex_csr_prop_md, 12);
        sViewsWithIds.put(com.selreto.buddy.R.id.input_csr_prop_md, 13);
        sViewsWithIds.put(com.selreto.buddy.R.id.recycler_view_csr, 14);
    }
    @NonNull
    private final android.widget.LinearLayout mboundView1;

    private long mDirtyFlags = -1L;

    public ActivityCsrBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the root and returns a 15-element array indexed by the slot numbers
        // set up in the static block.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private ActivityCsrBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 3 is the number of observable local fields: the two headers and the algorithmText
        // LiveData, matching cases 0 to 2 in onFieldChange.
        super(bindingComponent, root, 3
            , (com.google.android.material.appbar.AppBarLayout) bindings[5]
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0]
            , (com.selreto.buddy.databinding.ListHeaderBinding) bindings[4]
            , (com.selreto.buddy.databinding.ListHeaderBinding) bindings[3]
            , (android.widget.Spinner) bindings[10]
            , (android.widget.Spinner) bindings[11]
            , (android.widget.TextView) bindings[13]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[8]
            , (androidx.recyclerview.widget.RecyclerView) bindings[14]
            , (androidx.core.widget.NestedScrollView) bindings[7]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[2]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[6]
            );
        this.coordinatorLayoutCsr.setTag(null);
        setContainedBinding(this.headerCsrDn);
        setContainedBinding(this.headerCsrProperties);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.textCsrPropKeyLen.setTag(null);
        setRootTag(root);
        // Schedules the first full pass; without it the text stays unset until a setter or
        // LiveData change.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Replaces the flags rather than ORing them. The 0x10 bit falls inside the 0x1c mask in
        // executeBindings, so the next pass re-reads algorithmText.
        synchronized(this) {
                mDirtyFlags = 0x10L;
        }
        headerCsrProperties.invalidateAll();
        headerCsrDn.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Reads its own bits under the same lock the writers use; a header with pending work
            // also counts.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (headerCsrProperties.hasPendingBindings()) {
            return true;
        }
        if (headerCsrDn.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Any other ID returns false so callers can detect an unknown variable.
        if (BR.csr_activity_view_model == variableId) {
            setCsrActivityViewModel((com.selreto.buddy.ui.certificates.CSRActivityViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setCsrActivityViewModel(@Nullable com.selreto.buddy.ui.certificates.CSRActivityViewModel CsrActivityViewModel) {
        this.mCsrActivityViewModel = CsrActivityViewModel;
        synchronized(this) {
            // 0x8 lies within the 0x1c mask, so any new model, null included, makes the next pass
            // re-read algorithmText.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.csr_activity_view_model);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        headerCsrProperties.setLifecycleOwner(lifecycleOwner);
        headerCsrDn.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot the object was registered under. Slot 2 is the LiveData
        // registered in executeBindings, and unknown slots return false.
        switch (localFieldId) {
            case 0 :
                return onChangeHeaderCsrProperties(((com.selreto.buddy.databinding.ListHeaderBinding) object), fieldId);
            case 1 :
                return onChangeHeaderCsrDn(((com.selreto.buddy.databinding.ListHeaderBinding) object), fieldId);
            case 2 :
                return onChangeCsrActivityViewModelAlgorithmText((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeHeaderCsrProperties(com.selreto.buddy.databinding.ListHeaderBinding HeaderCsrProperties, int fieldId) {
        // Only a whole-object change (BR._all) marks the header dirty; any other field ID returns
        // false.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeHeaderCsrDn(com.selreto.buddy.databinding.ListHeaderBinding HeaderCsrDn, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCsrActivityViewModelAlgorithmText(androidx.lifecycle.LiveData<java.lang.String> CsrActivityViewModelAlgorithmText, int fieldId) {
        // A LiveData change sets 0x4, which is inside the 0x1c mask, so the next pass reads the
        // new value.
        if (fieldId == BR._all) {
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
        synchronized(this) {
            // Snapshots and clears the flags under the lock, so a change made during the rest of
            // the pass sets new bits and schedules another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.selreto.buddy.ui.certificates.CSRActivityViewModel csrActivityViewModel = mCsrActivityViewModel;
        androidx.lifecycle.LiveData<java.lang.String> csrActivityViewModelAlgorithmText = null;
        java.lang.String csrActivityViewModelAlgorithmTextValue = null;

        // 0x1c is 0x4 | 0x8 | 0x10. After only a header change, the flags are 0x1, 0x1 & 0x1c is
        // 0, and the text is left untouched.
        if ((dirtyFlags & 0x1cL) != 0) {



                if (csrActivityViewModel != null) {
                    // read csrActivityViewModel.algorithmText
                    csrActivityViewModelAlgorithmText = csrActivityViewModel.getAlgorithmText();
                }
                // Runs even when the model is null. Slot 2 then observes the new LiveData, or
                // nothing, so later value changes arrive as onFieldChange case 2.
                updateLiveDataRegistration(2, csrActivityViewModelAlgorithmText);


                if (csrActivityViewModelAlgorithmText != null) {
                    // read csrActivityViewModel.algorithmText.getValue()
                    csrActivityViewModelAlgorithmTextValue = csrActivityViewModelAlgorithmText.getValue();
                }
        }
        if ((dirtyFlags & 0x1cL) != 0) {

            // When there is no model, no LiveData or no value, the text is set to null.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textCsrPropKeyLen, csrActivityViewModelAlgorithmTextValue);
        }
        // Both headers are rebound on every pass, whichever bits were set.
        executeBindingsOn(headerCsrProperties);
        executeBindingsOn(headerCsrDn);
    }
    /* flag mapping
        flag 0 (0x1L): headerCsrProperties
        flag 1 (0x2L): headerCsrDn
        flag 2 (0x4L): csrActivityViewModel.algorithmText
        flag 3 (0x8L): csrActivityViewModel
        flag 4 (0x10L): null
    flag mapping end*/
}
