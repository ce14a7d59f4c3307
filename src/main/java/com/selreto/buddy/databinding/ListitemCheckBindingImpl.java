/*
 * Keeps the six status views of listitem_check in step with a ConnectionItemViewModel. Setting the
 * model registers a change listener in observer slot 0; each property change reported by the model
 * sets one bit in mDirtyFlags through onChangeConnectionItemViewModel and schedules a rebind.
 * executeBindings then takes and clears the bits under the instance lock, reads only the getters
 * whose masks match, and writes visibility and text to just the views those values feed. The
 * flag-mapping note at the end lists the bit for each property.
 */
package com.selreto.buddy.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.selreto.buddy.BR;
import com.selreto.buddy.ui.profiles.ConnectionItemViewModel;

public class ListitemCheckBindingImpl extends ListitemCheckBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // With no id map, every bound view is found through its tag; the seven slots are root 0,
        // connection point 1, time 2, ok icon 3, not-ok icon 4, progress bar 5, errors 6.
        sViewsWithIds = null;
    }
    @NonNull
    private final LinearLayout mboundView0;

    /**
     * All bits are set until the constructor's invalidateAll replaces them with the full-rebind
     * bit 0x200.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ListitemCheckBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ListitemCheckBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 1 reserves observer slot 0, the one updateRegistration and
        // onFieldChange use for the model.
        super(bindingComponent, root, 1
            , (ImageView) bindings[4]
            , (ImageView) bindings[3]
            , (ProgressBar) bindings[5]
            , (TextView) bindings[1]
            , (TextView) bindings[6]
            , (TextView) bindings[2]
            );
        // Clears the plain tags that served only to find these views during mapBindings.
        this.imageCheckNotOk.setTag(null);
        this.imageCheckOk.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.progressCheckBusy.setTag(null);
        this.textCheckConnPoint.setTag(null);
        this.textCheckErrors.setTag(null);
        this.textCheckTime.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x200 is part of every mask in executeBindings, so the pass it triggers
                // reads each getter and writes every view.
                mDirtyFlags = 0x200L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while any bit is still set, whether from a new model, a property change or
            // invalidateAll.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only the connection_item_view_model id is accepted; any other id returns false.
        if (BR.connection_item_view_model == variableId) {
            setConnectionItemViewModel((ConnectionItemViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setConnectionItemViewModel(@Nullable ConnectionItemViewModel ConnectionItemViewModel) {
        // Registering before storing moves the listener from the previous model to this one, so
        // later changes on it reach onFieldChange through slot 0.
        updateRegistration(0, ConnectionItemViewModel);
        this.mConnectionItemViewModel = ConnectionItemViewModel;
        synchronized(this) {
            // Bit 0x1 appears in every read mask, so a new model, null included, refreshes all
            // eight view properties.
            mDirtyFlags |= 0x1L;
        }
        // Informs observers of this binding that the model variable changed, then schedules the
        // rebind that applies the new values.
        notifyPropertyChanged(BR.connection_item_view_model);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the only registered observable; any other slot returns false and schedules
        // nothing.
        switch (localFieldId) {
            case 0 :
                return onChangeConnectionItemViewModel((ConnectionItemViewModel) object, fieldId);
        }
        return false;
    }
    /**
     * BR._all means the whole object changed. Any other id names one property, which sets its
     * own bit so that only its views refresh. Returning true schedules a rebind.
     */
    private boolean onChangeConnectionItemViewModel(ConnectionItemViewModel ConnectionItemViewModel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.connItemName) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.checkTime) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.checkTimeVisibility) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == BR.checkStatusOk) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == BR.checkStatusError) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == BR.checkStatusBusy) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == BR.connErrorTextVisibility) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == BR.connErrorText) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        // A property id outside the listed ones sets no bit and returns false, so no rebind
        // follows.
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copying and clearing the flags under the lock means a change arriving during this pass
        // sets fresh bits for the next pass instead of being wiped.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults stay when the model is null: 0 equals View.VISIBLE, so with no model
        // every view is shown and every text is set to null.
        int checkTimeVisibility = 0;
        String connItemName = null;
        String checkTime = null;
        int connErrorTextVisibility = 0;
        String connErrorText = null;
        int checkStatusError = 0;
        int checkStatusBusy = 0;
        int checkStatusOk = 0;
        ConnectionItemViewModel connectionItemViewModel = mConnectionItemViewModel;

        // 0x3ff covers all ten flag bits, so any pending bit enters the read block.
        if ((dirtyFlags & 0x3ffL) != 0) {

            // 0x203 is bits 0, 1 and 9: a new model, a connItemName change or a full rebind.
            if (((dirtyFlags & 0x203L) != 0) && (connectionItemViewModel != null)) {
                    // read connectionItemViewModel.connItemName
                    connItemName = connectionItemViewModel.getConnItemName();
            }
            // Example: a checkTime change sets only 0x4; of all the masks only 0x205 contains it,
            // so only the time text is read and written, while its visibility mask 0x209 stays
            // unmatched.
            if (((dirtyFlags & 0x205L) != 0) && (connectionItemViewModel != null)) {
                    // read connectionItemViewModel.checkTime
                    checkTime = connectionItemViewModel.getCheckTime();
            }
            if (((dirtyFlags & 0x211L) != 0) && (connectionItemViewModel != null)) {
                    // read connectionItemViewModel.checkStatusOk
                    checkStatusOk = connectionItemViewModel.getCheckStatusOk();
            }
            if (((dirtyFlags & 0x209L) != 0) && (connectionItemViewModel != null)) {
                    // read connectionItemViewModel.checkTimeVisibility
                    checkTimeVisibility = connectionItemViewModel.getCheckTimeVisibility();
            }
            if (((dirtyFlags & 0x281L) != 0) && (connectionItemViewModel != null)) {
                    // read connectionItemViewModel.connErrorTextVisibility
                    connErrorTextVisibility = connectionItemViewModel.getConnErrorTextVisibility();
            }
            if (((dirtyFlags & 0x301L) != 0) && (connectionItemViewModel != null)) {
                    // read connectionItemViewModel.connErrorText
                    connErrorText = connectionItemViewModel.getConnErrorText();
            }
            if (((dirtyFlags & 0x221L) != 0) && (connectionItemViewModel != null)) {
                    // read connectionItemViewModel.checkStatusError
                    checkStatusError = connectionItemViewModel.getCheckStatusError();
            }
            if (((dirtyFlags & 0x241L) != 0) && (connectionItemViewModel != null)) {
                    // read connectionItemViewModel.checkStatusBusy
                    checkStatusBusy = connectionItemViewModel.getCheckStatusBusy();
            }
        }
        // Each write uses the same mask as its read, so a view is updated only when its value was
        // fetched in this pass.
        if ((dirtyFlags & 0x221L) != 0) {
            this.imageCheckNotOk.setVisibility(checkStatusError);
        }
        if ((dirtyFlags & 0x211L) != 0) {
            this.imageCheckOk.setVisibility(checkStatusOk);
        }
        if ((dirtyFlags & 0x241L) != 0) {
            this.progressCheckBusy.setVisibility(checkStatusBusy);
        }
        if ((dirtyFlags & 0x203L) != 0) {
            TextViewBindingAdapter.setText(this.textCheckConnPoint, connItemName);
        }
        if ((dirtyFlags & 0x281L) != 0) {
            // The error view takes visibility and text under separate masks, 0x281 and 0x301, so
            // either can change without the other.
            this.textCheckErrors.setVisibility(connErrorTextVisibility);
        }
        if ((dirtyFlags & 0x301L) != 0) {
            TextViewBindingAdapter.setText(this.textCheckErrors, connErrorText);
        }
        if ((dirtyFlags & 0x205L) != 0) {
            TextViewBindingAdapter.setText(this.textCheckTime, checkTime);
        }
        if ((dirtyFlags & 0x209L) != 0) {
            this.textCheckTime.setVisibility(checkTimeVisibility);
        }
    }
    /* flag mapping
        flag 0 (0x1L): connectionItemViewModel
        flag 1 (0x2L): connectionItemViewModel.connItemName
        flag 2 (0x4L): connectionItemViewModel.checkTime
        flag 3 (0x8L): connectionItemViewModel.checkTimeVisibility
        flag 4 (0x10L): connectionItemViewModel.checkStatusOk
        flag 5 (0x20L): connectionItemViewModel.checkStatusError
        flag 6 (0x40L): connectionItemViewModel.checkStatusBusy
        flag 7 (0x80L): connectionItemViewModel.connErrorTextVisibility
        flag 8 (0x100L): connectionItemViewModel.connErrorText
        flag 9 (0x200L): full rebind
    */
}
