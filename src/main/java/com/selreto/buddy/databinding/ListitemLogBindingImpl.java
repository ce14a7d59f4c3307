/*
 * Binds the log list item, with the root LinearLayout in slot 0 and three id-mapped child views in
 * slots 1 to 3. setLogItem only stores the item: it registers no observer, sets no dirty bit and
 * requests no rebind. executeBindings only clears the dirty flags, so nothing from the item is
 * written into the TextViews by this class.
 */
package com.selreto.buddy.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.selreto.buddy.BR;
import com.selreto.buddy.R;
import com.selreto.buddy.ui.GroupAdapter;

public class ListitemLogBindingImpl extends ListitemLogBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Each id maps to the slot index that the private constructor reads back: layout_log 1,
        // text_log_name 2, text_log_instruction 3.
        sViewsWithIds.put(R.id.layout_log, 1);
        sViewsWithIds.put(R.id.text_log_name, 2);
        sViewsWithIds.put(R.id.text_log_instruction, 3);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout rootLayout;
    // Dirty flags
    private  long mDirtyFlags = -1L;

    public ListitemLogBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Four slots: the root plus the three id-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ListitemLogBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields, which matches onFieldChange having no cases.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[2]
            );
        // initialize views
        rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the full-invalidation bit; it keeps hasPendingBindings true until
                // executeBindings runs.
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

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.log_item == variableId) {
            // Any other id returns false.
            setLogItem((GroupAdapter.ListItem) variable);
        }
        else {
            variableSet = false;
            }
        return variableSet;
    }

    public void setLogItem(@Nullable GroupAdapter.ListItem LogItem) {
        // With no notifyPropertyChanged or requestRebind, a new item leaves both the dirty flags
        // and the views unchanged.
        this.mLogItem = LogItem;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Clearing the flags makes hasPendingBindings false afterwards; no view is updated.
            mDirtyFlags = 0;
        }
    }
    /* flag mapping
        flag 0 (0x1L): logItem
        flag 1 (0x2L): null
    flag mapping end*/
}
