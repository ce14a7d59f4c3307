/*
 * Keeps the settings screen's switches, proxy fields and manual-proxy panel in step with a
 * SettingsActivityViewModel in both directions. A model property change reaches onFieldChange,
 * which sets one bit per property in mDirtyFlags. executeBindings later takes those bits and
 * pushes only the matching values into the views. User edits flow back through the
 * InverseBindingListener fields, which read the view and call the model's setter. The
 * constructor's invalidateAll sets the full-rebind bit, so the first executeBindings fills every
 * view and also attaches those listeners.
 */
package com.selreto.buddy.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;

import com.selreto.buddy.BR;
import com.selreto.buddy.R;

public class ActivitySettingsBindingImpl extends ActivitySettingsBinding  {

    /**
     * Null because mapBindings is given no included layouts to expand for this layout.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps views that have an id but carry no binding to slots 8 to 15 of the bindings array; the
     * constructor's casts show that slots 0 to 7 hold the root and the bound views, which gives
     * the 16 slots passed to mapBindings.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.app_bar_layout_settings, 8);
        sViewsWithIds.put(R.id.toolbar_settings, 9);
        sViewsWithIds.put(R.id.scrollview_settings, 10);
        sViewsWithIds.put(R.id.input_settings_always_on, 11);
        sViewsWithIds.put(R.id.input_settings_proxy_mode, 12);
        sViewsWithIds.put(R.id.input_layout_settings_proxy_addr, 13);
        sViewsWithIds.put(R.id.input_layout_settings_proxy_port, 14);
        sViewsWithIds.put(R.id.input_settings_proxy_type, 15);
    }
    /**
     * Two-way path for the proxy address: reads the field's current text and writes it to the
     * model; while no model is set the edit stays only in the view.
     */
    private InverseBindingListener inputSettingsProxyAddrandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            String proxyAddr = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(inputSettingsProxyAddr);
            // localize variables for thread safety
            // SettingsActivityViewModel != null
            boolean settingsActivityViewModelJavaLangObjectNull = false;
            // SettingsActivityViewModel
            com.selreto.buddy.ui.SettingsActivityViewModel settingsActivityViewModel = mSettingsActivityViewModel;



            settingsActivityViewModelJavaLangObjectNull = (settingsActivityViewModel) != (null);
            if (settingsActivityViewModelJavaLangObjectNull) {




                settingsActivityViewModel.setProxyAddr(((java.lang.String) (proxyAddr)));
            }
        }
    };
    /**
     * Same path for the port; the text goes to setProxyPort as a String, unparsed, so any number
     * checking is left to the model.
     */
    private InverseBindingListener inputSettingsProxyPortandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            String proxyPort = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(inputSettingsProxyPort);
            // localize variables for thread safety
            // SettingsActivityViewModel != null
            boolean settingsActivityViewModelJavaLangObjectNull = false;
            // SettingsActivityViewModel
            com.selreto.buddy.ui.SettingsActivityViewModel settingsActivityViewModel = mSettingsActivityViewModel;



            settingsActivityViewModelJavaLangObjectNull = (settingsActivityViewModel) != (null);
            if (settingsActivityViewModelJavaLangObjectNull) {




                settingsActivityViewModel.setProxyPort(((java.lang.String) (proxyPort)));
            }
        }
    };
    /**
     * Pushes the auto update switch's checked state to the model, or drops it when no model is
     * set.
     */
    private InverseBindingListener switchSettingsAutoUpdateandroidCheckedAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean autoUpdate = switchSettingsAutoUpdate.isChecked();
            // localize variables for thread safety
            // SettingsActivityViewModel != null
            boolean settingsActivityViewModelJavaLangObjectNull = false;
            // SettingsActivityViewModel
            com.selreto.buddy.ui.SettingsActivityViewModel settingsActivityViewModel = mSettingsActivityViewModel;



            settingsActivityViewModelJavaLangObjectNull = (settingsActivityViewModel) != (null);
            if (settingsActivityViewModelJavaLangObjectNull) {




                settingsActivityViewModel.setAutoUpdate(((boolean) (autoUpdate)));
            }
        }
    };
    /**
     * Pushes the mobile data switch's checked state to the model when one is set.
     */
    private InverseBindingListener switchSettingsDisconnectOnMobileDataandroidCheckedAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean disconnectOnMobileData = switchSettingsDisconnectOnMobileData.isChecked();
            // localize variables for thread safety
            // SettingsActivityViewModel != null
            boolean settingsActivityViewModelJavaLangObjectNull = false;
            // SettingsActivityViewModel
            com.selreto.buddy.ui.SettingsActivityViewModel settingsActivityViewModel = mSettingsActivityViewModel;



            settingsActivityViewModelJavaLangObjectNull = (settingsActivityViewModel) != (null);
            if (settingsActivityViewModelJavaLangObjectNull) {




                settingsActivityViewModel.setDisconnectOnMobileData(((boolean) (disconnectOnMobileData)));
            }
        }
    };
    /**
     * Pushes the sleep switch's checked state to the model when one is set.
     */
    private InverseBindingListener switchSettingsDisconnectOnSleepandroidCheckedAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean disconnectOnSleep = switchSettingsDisconnectOnSleep.isChecked();
            // localize variables for thread safety
            // SettingsActivityViewModel != null
            boolean settingsActivityViewModelJavaLangObjectNull = false;
            // SettingsActivityViewModel
            com.selreto.buddy.ui.SettingsActivityViewModel settingsActivityViewModel = mSettingsActivityViewModel;



            settingsActivityViewModelJavaLangObjectNull = (settingsActivityViewModel) != (null);
            if (settingsActivityViewModelJavaLangObjectNull) {




                settingsActivityViewModel.setDisconnectOnSleep(((boolean) (disconnectOnSleep)));
            }
        }
    };
    /**
     * Pushes the fast hunt switch's checked state to the model when one is set.
     */
    private InverseBindingListener switchSettingsFastHuntandroidCheckedAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean fastHunt = switchSettingsFastHunt.isChecked();
            // localize variables for thread safety
            // SettingsActivityViewModel != null
            boolean settingsActivityViewModelJavaLangObjectNull = false;
            // SettingsActivityViewModel
            com.selreto.buddy.ui.SettingsActivityViewModel settingsActivityViewModel = mSettingsActivityViewModel;



            settingsActivityViewModelJavaLangObjectNull = (settingsActivityViewModel) != (null);
            if (settingsActivityViewModelJavaLangObjectNull) {




                settingsActivityViewModel.setFastHunt(((boolean) (fastHunt)));
            }
        }
    };
    /**
     * Bit 0x1 means the model was replaced or changed as a whole, and 0x2 to 0x200 each mark one
     * property (see onChangeSettingsActivityViewModel). 0x400 asks for a full rebind. The value
     * starts as -1, with every bit set, so hasPendingBindings is true even before invalidateAll
     * narrows it to 0x400.
     */
    private long mDirtyFlags = -1L;

    /**
     * mapBindings walks the view tree into a 16-slot array using sViewsWithIds, and the private
     * constructor then casts each slot to its view type.
     */
    public ActivitySettingsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 16, sIncludes, sViewsWithIds));
    }
    private ActivitySettingsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observed local fields; slot 0 is the view model, registered in
        // setSettingsActivityViewModel and dispatched in onFieldChange. The order of the array
        // indexes must match the parent constructor's parameter order.
        super(bindingComponent, root, 1
            , (com.google.android.material.appbar.AppBarLayout) bindings[8]
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0]
            , (com.google.android.material.textfield.TextInputLayout) bindings[13]
            , (com.google.android.material.textfield.TextInputLayout) bindings[14]
            , (android.widget.Spinner) bindings[11]
            , (com.google.android.material.textfield.TextInputEditText) bindings[6]
            , (android.widget.Spinner) bindings[12]
            , (com.google.android.material.textfield.TextInputEditText) bindings[7]
            , (android.widget.Spinner) bindings[15]
            , (android.widget.LinearLayout) bindings[5]
            , (androidx.core.widget.NestedScrollView) bindings[10]
            , (androidx.appcompat.widget.SwitchCompat) bindings[1]
            , (androidx.appcompat.widget.SwitchCompat) bindings[4]
            , (androidx.appcompat.widget.SwitchCompat) bindings[3]
            , (androidx.appcompat.widget.SwitchCompat) bindings[2]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[9]
            );
        // Clears the tags that marked these views for mapBindings; setRootTag then links the root
        // view to this binding.
        this.coordinatorLayoutSettings.setTag(null);
        this.inputSettingsProxyAddr.setTag(null);
        this.inputSettingsProxyPort.setTag(null);
        this.layoutSettingsManualProxy.setTag(null);
        this.switchSettingsAutoUpdate.setTag(null);
        this.switchSettingsDisconnectOnMobileData.setTag(null);
        this.switchSettingsDisconnectOnSleep.setTag(null);
        this.switchSettingsFastHunt.setTag(null);
        setRootTag(root);
        // Schedules the first pass, which writes every view and attaches the inverse listeners.
        invalidateAll();
    }

    /**
     * Replaces the flags instead of OR-ing into them. 0x400 is part of every mask in
     * executeBindings, so the next pass rewrites every view and re-attaches the listeners.
     * requestRebind runs outside the lock.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x400L;
        }
        requestRebind();
    }

    /**
     * True while any bit is still waiting for executeBindings.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the view model id is accepted; any other id returns false and leaves the binding
     * unchanged.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.settings_activity_view_model == variableId) {
            setSettingsActivityViewModel((com.selreto.buddy.ui.SettingsActivityViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * updateRegistration moves the property listener from the old model to the new one, or drops
     * it for null, before the field is replaced. Bit 0x1 is in every value mask, so the next pass
     * re-reads all values. A null model resets the views to the defaults set up in
     * executeBindings.
     */
    @Override
    public void setSettingsActivityViewModel(@Nullable com.selreto.buddy.ui.SettingsActivityViewModel SettingsActivityViewModel) {
        updateRegistration(0, SettingsActivityViewModel);
        this.mSettingsActivityViewModel = SettingsActivityViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.settings_activity_view_model);
        super.requestRebind();
    }

    /**
     * Slot 0 is the only registered field, so any other id returns false.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeSettingsActivityViewModel((com.selreto.buddy.ui.SettingsActivityViewModel) object, fieldId);
        }
        return false;
    }
    /**
     * BR._all means every property of the model changed. Each other known id sets its own bit.
     * An unknown id returns false and schedules no rebind.
     */
    private boolean onChangeSettingsActivityViewModel(com.selreto.buddy.ui.SettingsActivityViewModel SettingsActivityViewModel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.autoUpdate) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.fastHunt) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.disconnectOnSleep) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == BR.disconnectOnSleepEnabled) {
            // Enabled state has its own bit, apart from the checked bit 0x8, so a change in
            // availability does not rewrite the switch's checked state.
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == BR.disconnectOnMobileData) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == BR.disconnectOnMobileDataEnabled) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == BR.manualProxyVisibility) {
            // Bit 0x80 reaches only mask 0x481, which drives the visibility of the manual proxy
            // panel.
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == BR.proxyAddr) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        else if (fieldId == BR.proxyPort) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes the bits and clears them under one lock. A change that arrives during the pass
        // sets new bits and schedules another pass, so it is not lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults stay in place when the model is null: null text, visibility 0
        // (View.VISIBLE), and false for every checked and enabled flag.
        java.lang.String settingsActivityViewModelProxyPort = null;
        int settingsActivityViewModelManualProxyVisibility = 0;
        java.lang.String settingsActivityViewModelProxyAddr = null;
        boolean settingsActivityViewModelFastHunt = false;
        boolean settingsActivityViewModelDisconnectOnMobileData = false;
        boolean settingsActivityViewModelDisconnectOnMobileDataEnabled = false;
        boolean settingsActivityViewModelDisconnectOnSleep = false;
        boolean settingsActivityViewModelDisconnectOnSleepEnabled = false;
        boolean settingsActivityViewModelAutoUpdate = false;
        com.selreto.buddy.ui.SettingsActivityViewModel settingsActivityViewModel = mSettingsActivityViewModel;

        // 0x7ff covers all eleven bits; with none of them set, no getter is called.
        if ((dirtyFlags & 0x7ffL) != 0) {


            // Each mask is one property bit plus 0x1 for a model change and 0x400 for a full
            // rebind: 0x601 = 0x400 | 0x200 | 0x1. Example: a proxyPort change sets 0x200; 0x200 &
            // 0x601 is nonzero and every other mask gives zero, so only getProxyPort is read and
            // only the port field is written.
            if ((dirtyFlags & 0x601L) != 0) {
                    if (settingsActivityViewModel != null) {
                        // read SettingsActivityViewModel.proxyPort
                        settingsActivityViewModelProxyPort = settingsActivityViewModel.getProxyPort();
                    }
            }
            if ((dirtyFlags & 0x481L) != 0) {
                    if (settingsActivityViewModel != null) {
                        // read SettingsActivityViewModel.manualProxyVisibility
                        settingsActivityViewModelManualProxyVisibility = settingsActivityViewModel.getManualProxyVisibility();
                    }
            }
            if ((dirtyFlags & 0x501L) != 0) {
                    if (settingsActivityViewModel != null) {
                        // read SettingsActivityViewModel.proxyAddr
                        settingsActivityViewModelProxyAddr = settingsActivityViewModel.getProxyAddr();
                    }
            }
            if ((dirtyFlags & 0x405L) != 0) {
                    if (settingsActivityViewModel != null) {
                        // read SettingsActivityViewModel.fastHunt
                        settingsActivityViewModelFastHunt = settingsActivityViewModel.getFastHunt();
                    }
            }
            if ((dirtyFlags & 0x421L) != 0) {
                    if (settingsActivityViewModel != null) {
                        // read SettingsActivityViewModel.disconnectOnMobileData
                        settingsActivityViewModelDisconnectOnMobileData = settingsActivityViewModel.getDisconnectOnMobileData();
                    }
            }
            if ((dirtyFlags & 0x441L) != 0) {
                    if (settingsActivityViewModel != null) {
                        // read SettingsActivityViewModel.disconnectOnMobileDataEnabled
                        settingsActivityViewModelDisconnectOnMobileDataEnabled = settingsActivityViewModel.getDisconnectOnMobileDataEnabled();
                    }
            }
            if ((dirtyFlags & 0x409L) != 0) {
                    if (settingsActivityViewModel != null) {
                        // read SettingsActivityViewModel.disconnectOnSleep
                        settingsActivityViewModelDisconnectOnSleep = settingsActivityViewModel.getDisconnectOnSleep();
                    }
            }
            if ((dirtyFlags & 0x411L) != 0) {
                    if (settingsActivityViewModel != null) {
                        // read SettingsActivityViewModel.disconnectOnSleepEnabled
                        settingsActivityViewModelDisconnectOnSleepEnabled = settingsActivityViewModel.getDisconnectOnSleepEnabled();
                    }
            }
            if ((dirtyFlags & 0x403L) != 0) {
                    if (settingsActivityViewModel != null) {
                        // read SettingsActivityViewModel.autoUpdate
                        settingsActivityViewModelAutoUpdate = settingsActivityViewModel.getAutoUpdate();
                    }
            }
        }
        // Each write below uses the same mask as the read that filled its value. A view is
        // therefore written only in a pass that also read its value, or that reset it to the
        // default because the model is null.
        if ((dirtyFlags & 0x501L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.inputSettingsProxyAddr, settingsActivityViewModelProxyAddr);
        }
        // Runs only on full-rebind passes, after invalidateAll; setting a new model does not
        // re-attach listeners. The null before, on and after callbacks mean that only the inverse
        // listener reacts to typing.
        if ((dirtyFlags & 0x400L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.inputSettingsProxyAddr, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, inputSettingsProxyAddrandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.inputSettingsProxyPort, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, inputSettingsProxyPortandroidTextAttrChanged);
            // Same for the four switches: no plain OnCheckedChangeListener, only the inverse
            // listener that writes the checked state back to the model.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.switchSettingsAutoUpdate, (android.widget.CompoundButton.OnCheckedChangeListener) null, switchSettingsAutoUpdateandroidCheckedAttrChanged);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.switchSettingsDisconnectOnMobileData, (android.widget.CompoundButton.OnCheckedChangeListener) null, switchSettingsDisconnectOnMobileDataandroidCheckedAttrChanged);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.switchSettingsDisconnectOnSleep, (android.widget.CompoundButton.OnCheckedChangeListener) null, switchSettingsDisconnectOnSleepandroidCheckedAttrChanged);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.switchSettingsFastHunt, (android.widget.CompoundButton.OnCheckedChangeListener) null, switchSettingsFastHuntandroidCheckedAttrChanged);
        }
        if ((dirtyFlags & 0x601L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.inputSettingsProxyPort, settingsActivityViewModelProxyPort);
        }
        if ((dirtyFlags & 0x481L) != 0) {

            // The model's int goes straight to setVisibility, so it must be one of the View
            // visibility constants.
            this.layoutSettingsManualProxy.setVisibility(settingsActivityViewModelManualProxyVisibility);
        }
        if ((dirtyFlags & 0x403L) != 0) {

            // The checked state and the enabled state of a switch use separate bits, so each can
            // be refreshed without the other.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.switchSettingsAutoUpdate, settingsActivityViewModelAutoUpdate);
        }
        if ((dirtyFlags & 0x421L) != 0) {

            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.switchSettingsDisconnectOnMobileData, settingsActivityViewModelDisconnectOnMobileData);
        }
        if ((dirtyFlags & 0x441L) != 0) {

            this.switchSettingsDisconnectOnMobileData.setEnabled(settingsActivityViewModelDisconnectOnMobileDataEnabled);
        }
        if ((dirtyFlags & 0x409L) != 0) {

            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.switchSettingsDisconnectOnSleep, settingsActivityViewModelDisconnectOnSleep);
        }
        if ((dirtyFlags & 0x411L) != 0) {

            this.switchSettingsDisconnectOnSleep.setEnabled(settingsActivityViewModelDisconnectOnSleepEnabled);
        }
        if ((dirtyFlags & 0x405L) != 0) {

            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.switchSettingsFastHunt, settingsActivityViewModelFastHunt);
        }
    }
}
