/*
 * Connects the profile-edit layout's views to a ProfileEditActivityViewModel in both directions:
 * executeBindings copies the name, the address and their two error strings from the model into the
 * text fields and input layouts, and two text-change listeners write user edits back through
 * setName and setAddress. One bitmask, mDirtyFlags, always read and written under
 * synchronized(this), records what changed. The setters and onFieldChange set bits and request a
 * rebind, and executeBindings takes and clears the mask and then updates only the views whose bits
 * are set. The two included list_header bindings are invalidated, given the lifecycle owner and
 * executed together with this one.
 */
package com.selreto.buddy.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.selreto.buddy.BR;
import com.selreto.buddy.R;

public class ActivityProfileEditBindingImpl extends ActivityProfileEditBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // The 19 is the number of binding slots and must match the count passed to mapBindings;
        // both list_header includes sit inside the view in slot 1 and fill slots 6 and 7.
        sIncludes = new ViewDataBinding.IncludedLayouts(19);
        sIncludes.setIncludes(1, 
            new String[] {"list_header", "list_header"},
            new int[] {6, 7},
            new int[] {R.layout.list_header, R.layout.list_header});
        // Each id gets a fixed slot from 8 to 18, and the constructor casts bindings[n] by these
        // same indices, so changing a slot here without changing the cast there puts the wrong
        // view in a field.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.app_bar_layout_prof_edit, 8);
        sViewsWithIds.put(R.id.toolbar_prof_edit, 9);
        sViewsWithIds.put(R.id.scrollview_prof_edit, 10);
        sViewsWithIds.put(R.id.layout_prof_edit_name, 11);
        sViewsWithIds.put(R.id.layout_prof_edit_cert, 12);
        sViewsWithIds.put(R.id.input_prof_edit_cert, 13);
        sViewsWithIds.put(R.id.layout_prof_edit_conn, 14);
        sViewsWithIds.put(R.id.text_prof_edit_proto, 15);
        sViewsWithIds.put(R.id.input_prof_edit_proto, 16);
        sViewsWithIds.put(R.id.text_prof_edit_port, 17);
        sViewsWithIds.put(R.id.input_prof_edit_port, 18);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView1;
    // Inverse Binding Event Handlers
    private androidx.databinding.InverseBindingListener inputProfEditAddrandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        // Called on each text change of inputProfEditAddr once executeBindings has installed it as
        // a text watcher; if no view model is set yet, the typed text is read but not stored
        // anywhere.
        @Override
        public void onChange() {
            // Pushes the edited address text back into the view model
            String address = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(inputProfEditAddr);
            // localize variables for thread safety
            // profileEditActivityViewModel
            com.selreto.buddy.ui.profiles.ProfileEditActivityViewModel profileEditActivityViewModel = mProfileEditActivityViewModel;
            // profileEditActivityViewModel != null
            boolean profileEditActivityViewModelJavaLangObjectNull = false;



            profileEditActivityViewModelJavaLangObjectNull = (profileEditActivityViewModel) != (null);
            if (profileEditActivityViewModelJavaLangObjectNull) {


                profileEditActivityViewModel.setAddress(address);
            }
        }
    };
    /**
     * Same flow as the address listener, for inputProfEditName and setName; edits made before a
     * view model is attached are dropped.
     */
    private androidx.databinding.InverseBindingListener inputProfEditNameandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Pushes the edited name text back into the view model
            java.lang.String name = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(inputProfEditName);
            // localize variables for thread safety
            // profileEditActivityViewModel != null
            boolean profileEditActivityViewModelJavaLangObjectNull = false;
            // profileEditActivityViewModel
            com.selreto.buddy.ui.profiles.ProfileEditActivityViewModel profileEditActivityViewModel = mProfileEditActivityViewModel;



            profileEditActivityViewModelJavaLangObjectNull = (profileEditActivityViewModel) != (null);
            if (profileEditActivityViewModelJavaLangObjectNull) {


                profileEditActivityViewModel.setName(name);
            }
        }
    };

    public ActivityProfileEditBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated view tree and fills a 19-slot array with the tagged
        // views, the id-mapped views and the two included header bindings.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 19, sIncludes, sViewsWithIds));
    }
    private ActivityProfileEditBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root, Object[] bindings ) {
        // The 3 is the number of observed local fields, matching ids 0 and 1 for the two headers
        // and 2 for the view model in onFieldChange.
        super(bindingComponent, root, 3
            , (com.google.android.material.appbar.AppBarLayout) bindings[8]
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0]
            , (com.selreto.buddy.databinding.ListHeaderBinding) bindings[6]
            , (com.selreto.buddy.databinding.ListHeaderBinding) bindings[7]
            , (com.google.android.material.textfield.TextInputLayout) bindings[4]
            , (com.google.android.material.textfield.TextInputLayout) bindings[2]
            , (com.google.android.material.textfield.TextInputEditText) bindings[5]
            , (android.widget.Spinner) bindings[13]
            , (com.google.android.material.textfield.TextInputEditText) bindings[3]
            , (android.widget.Spinner) bindings[18]
            , (android.widget.Spinner) bindings[16]
            , (android.widget.FrameLayout) bindings[12]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[14]
            , (android.widget.FrameLayout) bindings[11]
            , (androidx.core.widget.NestedScrollView) bindings[10]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[15]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[9]
            );
        // The tags that let mapBindings find these views are cleared once the views are stored,
        // and the headers become child bindings of this one.
        this.coordinatorLayoutProfEdit.setTag(null);
        setContainedBinding(this.headerProfEditCert);
        setContainedBinding(this.headerProfEditConn);
        this.inputLayoutProfEditAddr.setTag(null);
        this.inputLayoutProfEditName.setTag(null);
        this.inputProfEditAddr.setTag(null);
        this.inputProfEditName.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        // Forces the first bind, so every field and both text watchers are set up before any
        // change notification arrives.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Flag 7 (0x80) is part of every view-model mask in executeBindings, so a full
                // invalidation rereads and sets all four values even with no model bit set; for
                // example 0x80 & 0xa4 = 0x80, which is nonzero.
                mDirtyFlags = 0x80L;
        }
        headerProfEditCert.invalidateAll();
        headerProfEditConn.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Pending if any bit of this binding is set or either header still has work.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (headerProfEditCert.hasPendingBindings()) {
            return true;
        }
        if (headerProfEditConn.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Only profileEditActivityViewModel is accepted. Returning false tells the caller the id
        // belongs to no variable here.
        boolean variableSet = true;
        if (BR.profile_edit_activity_view_model == variableId) {
            setProfileEditActivityViewModel((com.selreto.buddy.ui.profiles.ProfileEditActivityViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setProfileEditActivityViewModel(@Nullable com.selreto.buddy.ui.profiles.ProfileEditActivityViewModel ProfileEditActivityViewModel) {
        // Moves the observer at local id 2 to the new model, so that model's later property
        // changes reach onFieldChange as localFieldId 2.
        updateRegistration(2, ProfileEditActivityViewModel);
        this.mProfileEditActivityViewModel = ProfileEditActivityViewModel;
        synchronized(this) {
            // Bit 0x4 is in all four property masks, so swapping the model rereads name, address
            // and both errors.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.profile_edit_activity_view_model);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        // Both headers get the same owner as this binding.
        super.setLifecycleOwner(lifecycleOwner);
        this.headerProfEditCert.setLifecycleOwner(lifecycleOwner);
        this.headerProfEditConn.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The return value says whether a dirty bit was set; ids other than 0, 1 and 2 are
        // ignored.
        switch (localFieldId) {
            case 0 :
                return onChangeHeaderProfEditCert((com.selreto.buddy.databinding.ListHeaderBinding) object, fieldId);
            case 1 :
                return onChangeHeaderProfEditConn((com.selreto.buddy.databinding.ListHeaderBinding) object, fieldId);
            case 2 :
                return onChangeProfileEditActivityViewModel((com.selreto.buddy.ui.profiles.ProfileEditActivityViewModel) object, fieldId);
        }
        return false;
    }
    /**
     * BR._all means the whole header changed. Its flag only makes hasPendingBindings true; no
     * mask in executeBindings tests 0x1 or 0x2.
     */
    private boolean onChangeHeaderProfEditCert(com.selreto.buddy.databinding.ListHeaderBinding HeaderProfEditCert, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeHeaderProfEditConn(com.selreto.buddy.databinding.ListHeaderBinding HeaderProfEditConn, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized(this) {
                        mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeProfileEditActivityViewModel(com.selreto.buddy.ui.profiles.ProfileEditActivityViewModel ProfileEditActivityViewModel, int fieldId) {
        // Each bindable property maps to its own bit, as listed in the flag mapping; notifications
        // for other properties set nothing and return false.
        switch (fieldId) {
            case BR._all: {
                synchronized(this) {
                        mDirtyFlags |= 0x4L;
                }
                return true;
            }
            case BR.nameError: {
                synchronized(this) {
                        mDirtyFlags |= 0x8L;
                }
                return true;
            }
            case BR.name: {
                synchronized(this) {
                        mDirtyFlags |= 0x10L;
                }
                return true;
            }
            case BR.addressError: {
                synchronized(this) {
                        mDirtyFlags |= 0x20L;
                }
                return true;
            }
            case BR.address: {
                synchronized(this) {
                        mDirtyFlags |= 0x40L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The mask is taken and cleared under the lock, so a change that arrives during this pass
        // sets fresh bits and is handled by a later pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String profileEditActivityViewModelNameError = null;
        java.lang.String profileEditActivityViewModelAddress = null;
        java.lang.String profileEditActivityViewModelName = null;
        java.lang.String profileEditActivityViewModelAddressError = null;
        com.selreto.buddy.ui.profiles.ProfileEditActivityViewModel profileEditActivityViewModel = mProfileEditActivityViewModel;

        // 0xfc covers bits 2 to 7; when only header bits 0x1 or 0x2 are set, no model getter is
        // called.
        if ((dirtyFlags & 0xfcL) != 0) {


            // Each mask is the model bit, one property bit and the full-invalidate bit. For
            // example, a nameError notification sets 0x8: 0x8 & 0x8c is nonzero, so the error is
            // reread, while 0x8 & 0xc4 is zero, so the address is left alone.
            if ((dirtyFlags & 0x8cL) != 0) {

                if (profileEditActivityViewModel != null) {
                    // read profileEditActivityViewModel.nameError
                    profileEditActivityViewModelNameError = profileEditActivityViewModel.getNameError();
                }
            }
            if ((dirtyFlags & 0xc4L) != 0) {

                if (profileEditActivityViewModel != null) {
                    // read profileEditActivityViewModel.address
                    profileEditActivityViewModelAddress = profileEditActivityViewModel.getAddress();
                }
            }
            if ((dirtyFlags & 0x94L) != 0) {

                if (profileEditActivityViewModel != null) {
                    // read profileEditActivityViewModel.name
                    profileEditActivityViewModelName = profileEditActivityViewModel.getName();
                }
            }
            if ((dirtyFlags & 0xa4L) != 0) {

                if (profileEditActivityViewModel != null) {
                    // read profileEditActivityViewModel.addressError
                    profileEditActivityViewModelAddressError = profileEditActivityViewModel.getAddressError();
                }
            }
        }
        // With no view model, all four locals stay null, so the errors are cleared and both text
        // fields are emptied.
        if ((dirtyFlags & 0xa4L) != 0) {

            this.inputLayoutProfEditAddr.setError(profileEditActivityViewModelAddressError);
        }
        if ((dirtyFlags & 0x8cL) != 0) {

            this.inputLayoutProfEditName.setError(profileEditActivityViewModelNameError);
        }
        if ((dirtyFlags & 0xc4L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.inputProfEditAddr, profileEditActivityViewModelAddress);
        }
        // Only a full invalidation installs the two inverse listeners; the later single-property
        // bits never reinstall them.
        if ((dirtyFlags & 0x80L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.inputProfEditAddr, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, inputProfEditAddrandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.inputProfEditName, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, inputProfEditNameandroidTextAttrChanged);
        }
        if ((dirtyFlags & 0x94L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.inputProfEditName, profileEditActivityViewModelName);
        }
        // The included headers run their own pending bindings after this binding's views are
        // updated.
        executeBindingsOn(headerProfEditCert);
        executeBindingsOn(headerProfEditConn);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): headerProfEditCert
        flag 1 (0x2L): headerProfEditConn
        flag 2 (0x4L): profileEditActivityViewModel
        flag 3 (0x8L): profileEditActivityViewModel.nameError
        flag 4 (0x10L): profileEditActivityViewModel.name
        flag 5 (0x20L): profileEditActivityViewModel.addressError
        flag 6 (0x40L): profileEditActivityViewModel.address
        flag 7 (0x80L): null
    flag mapping end*/
}
