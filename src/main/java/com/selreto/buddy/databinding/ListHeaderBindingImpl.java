/*
 * Concrete binding for list_header. The constructor locates the layout's two views, clears their
 * lookup tags and schedules one rebind. Pending work is kept as bits in one flag word guarded by
 * the instance lock. setHeaderItem only stores the item and executeBindings only clears the flags,
 * so no item value is written to the views.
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

public class ListHeaderBindingImpl extends ListHeaderBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps the header TextView's id to slot 1; slot 0 is the tagged root, which is why
        // mapBindings is asked for two slots.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.text_list_header, 1);
    }

    /**
     * All bits are set until the constructor's invalidateAll replaces them with the single
     * full-rebind bit 0x2.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ListHeaderBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private ListHeaderBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 registers no observable, so onFieldChange can only return
        // false.
        super(bindingComponent, root, 0
            , (LinearLayout) bindings[0]
            , (TextView) bindings[1]
            );
        // Clears the plain tag that served only to find this view during mapBindings.
        this.layoutListHeader.setTag(null);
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
        // Only the header_item id is accepted; any other id returns false, telling the caller this
        // layout holds no such variable.
        if (BR.header_item == variableId) {
            setHeaderItem((ListItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setHeaderItem(@Nullable ListItem HeaderItem) {
        this.mHeaderItem = HeaderItem;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
