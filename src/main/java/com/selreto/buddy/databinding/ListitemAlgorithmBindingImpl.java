/*
 * Concrete binding for listitem_algorithm. The constructor finds the container through its tag and
 * the two text views through their ids, clears the container's lookup tag and schedules one
 * rebind. Pending work is a flag word guarded by the instance lock; setAlgorithmItem only stores
 * the item and executeBindings only clears the flags, so the item never reaches the views here.
 */
package com.selreto.buddy.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.selreto.buddy.BR;
import com.selreto.buddy.R;
import com.selreto.buddy.ui.GroupAdapter.ListItem;

public class ListitemAlgorithmBindingImpl extends ListitemAlgorithmBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Name text goes to slot 1 and auth text to slot 2; slot 0 is the tagged container, hence
        // three slots in mapBindings.
        sViewsWithIds.put(R.id.text_algorithm_name, 1);
        sViewsWithIds.put(R.id.text_algorithm_auth, 2);
    }

    /**
     * All bits are set until the constructor's invalidateAll replaces them with the full-rebind
     * bit 0x2.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ListitemAlgorithmBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ListitemAlgorithmBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 2 (auth) comes before slot 1 (name) so the arguments line up with the superclass
        // order container, auth, name.
        super(bindingComponent, root, 0
            , (LinearLayout) bindings[0]
            , (TextView) bindings[2]
            , (TextView) bindings[1]
            );
        // Clears the plain tag that served only to find the container during mapBindings.
        this.layoutAlgorithmName.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
        // Only the algorithm_item id is accepted; any other id returns false.
        if (BR.algorithm_item == variableId) {
            setAlgorithmItem((ListItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setAlgorithmItem(@Nullable ListItem AlgorithmItem) {
        this.mAlgorithmItem = AlgorithmItem;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Clearing the flags makes hasPendingBindings return false until the next invalidateAll.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
