/*
 * Implements the certificates binding, keeping the progress bar's visibility in step with the view
 * model's waiting property. The constructor collects the views into six slots, passes them to the
 * superclass and invalidates everything to schedule a first bind. The setter and the change
 * callbacks only set bits in mDirtyFlags and request a rebind. executeBindings later takes and
 * clears those bits and applies VISIBLE or GONE. All access to mDirtyFlags is wrapped in
 * synchronized(this), because the bits can be set while a binding pass is pending.
 */
package com.selreto.buddy.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.selreto.buddy.BR;
import com.selreto.buddy.R;

public class ActivityCertificatesBindingImpl extends ActivityCertificatesBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slots 2 to 5 are assigned by id here. Slots 0 and 1 are not listed, and those are the
        // two views whose tags the constructor clears.
        sViewsWithIds.put(R.id.app_bar_layout_certificates, 2);
        sViewsWithIds.put(R.id.toolbar_certificates, 3);
        sViewsWithIds.put(R.id.tabs_certificates, 4);
        sViewsWithIds.put(R.id.view_pager_certificates, 5);
    }

    public ActivityCertificatesBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 6 is the slot count and must cover every index read from bindings below, which are 0
        // to 5.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ActivityCertificatesBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the local field count: the view model is the only observed object, tracked as
        // local field 0.
        super(bindingComponent, root, 1
            , (com.google.android.material.appbar.AppBarLayout) bindings[2]
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0]
            , (android.widget.ProgressBar) bindings[1]
            , (com.google.android.material.tabs.TabLayout) bindings[4]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[3]
            , (androidx.viewpager2.widget.ViewPager2) bindings[5]
            );
        this.coordinatorLayoutCertificates.setTag(null);
        this.progressCsrBusy.setTag(null);
        setRootTag(root);
        // Marks everything dirty so the first pass sets the progress bar even with no model. With
        // a null model, waiting stays false and the bar becomes GONE.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, so the pending bits become 0x4 alone. Since 0x4 lies
                // inside the 0x7 mask, executeBindings still recomputes visibility.
                mDirtyFlags = 0x4L;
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
        // Only the view model's BR id is handled. Any other id returns false and leaves the
        // binding unchanged.
        if (BR.certificates_activity_view_model == variableId) {
            setCertificatesActivityViewModel((com.selreto.buddy.ui.certificates.CertificatesActivityViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setCertificatesActivityViewModel(@Nullable com.selreto.buddy.ui.certificates.CertificatesActivityViewModel CertificatesActivityViewModel) {
        // Registers the model as local field 0, so its property changes reach onFieldChange case
        // 0.
        updateRegistration(0, CertificatesActivityViewModel);
        this.mCertificatesActivityViewModel = CertificatesActivityViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies listeners on this binding that the variable changed, then schedules the pass
        // that will read the new model.
        notifyPropertyChanged(BR.certificates_activity_view_model);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeCertificatesActivityViewModel((com.selreto.buddy.ui.certificates.CertificatesActivityViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeCertificatesActivityViewModel(com.selreto.buddy.ui.certificates.CertificatesActivityViewModel CertificatesActivityViewModel, int fieldId) {
        // BR._all means every property changed, so the whole model is treated as dirty. A waiting
        // change sets 0x2. Any other property returns false, which asks for no rebind.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.waiting) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The bits are copied and cleared under the lock. A change arriving during this pass sets
        // fresh bits and leads to another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int certificatesActivityViewModelWaitingViewVISIBLEViewGONE = 0;
        boolean certificatesActivityViewModelWaiting = false;
        com.selreto.buddy.ui.certificates.CertificatesActivityViewModel certificatesActivityViewModel = mCertificatesActivityViewModel;

        // 0x7 joins the model, waiting and invalidate-all bits, and each of them affects
        // visibility. For example, a waiting change sets 0x2, and 0x2 & 0x7 is nonzero, so
        // getWaiting() is read; if it returns true, the result is View.VISIBLE.
        if ((dirtyFlags & 0x7L) != 0) {


            // A null model skips the read, leaving waiting false and hiding the progress bar.
            if (certificatesActivityViewModel != null) {
                // read certificatesActivityViewModel.waiting
                certificatesActivityViewModelWaiting = certificatesActivityViewModel.getWaiting();
            }
            if((dirtyFlags & 0x7L) != 0) {
                if(certificatesActivityViewModelWaiting) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }


                // read certificatesActivityViewModel.waiting ? View.VISIBLE : View.GONE
                certificatesActivityViewModelWaitingViewVISIBLEViewGONE = ((certificatesActivityViewModelWaiting) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        if ((dirtyFlags & 0x7L) != 0) {

            // Runs under the same mask as the computation above, so visibility is only reset when
            // its inputs may have changed.
            this.progressCsrBusy.setVisibility(certificatesActivityViewModelWaitingViewVISIBLEViewGONE);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): certificatesActivityViewModel
        flag 1 (0x2L): certificatesActivityViewModel.waiting
        flag 2 (0x4L): invalidate all
        flag 3 (0x8L): certificatesActivityViewModel.waiting is false
        flag 4 (0x10L): certificatesActivityViewModel.waiting is true
    flag mapping end*/
}
