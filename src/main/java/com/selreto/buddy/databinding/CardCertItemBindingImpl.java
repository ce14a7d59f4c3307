/*
 * Holds the views of the certificate item card and tracks pending rebinds through one dirty-flag
 * word. The public constructor has mapBindings walk the view tree using the id table from the
 * static block. The private constructor then casts each array slot into the superclass
 * constructor, tags the root and marks the binding dirty. The list item can be set directly or by
 * variable id, but executeBindings writes nothing to the views and only clears the flags, so
 * hasPendingBindings turns false after the next rebind.
 */
package com.selreto.buddy.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selreto.buddy.BR;
import com.selreto.buddy.R;

public class CardCertItemBindingImpl extends CardCertItemBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.layout_cert_item, 1);
        sViewsWithIds.put(R.id.text_cert_item_name, 2);
        sViewsWithIds.put(R.id.progress_csr_busy, 3);
        sViewsWithIds.put(R.id.image_cert_item_rule, 4);
        sViewsWithIds.put(R.id.web_cert_item_details, 5);
        sViewsWithIds.put(R.id.space_cert_item_webview, 6);
        sViewsWithIds.put(R.id.button_cert_item_remove, 7);
        sViewsWithIds.put(R.id.button_cert_item_clone, 8);
        sViewsWithIds.put(R.id.button_cert_item_renew, 9);
        sViewsWithIds.put(R.id.button_cert_item_export, 10);
        sViewsWithIds.put(R.id.space_cert_item_buttons, 11);
    }

    public CardCertItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 12 is the array size: slot 0 is the root and the eleven ids in sViewsWithIds take
        // slots 1 to 11, so adding an id means raising this number.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private CardCertItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 means no observed fields, which is why onFieldChange has nothing to handle. Slots
        // are passed in the superclass's parameter order, not slot order; for example bindings[8],
        // the clone button, comes first.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[8]
            , (android.widget.Button) bindings[10]
            , (android.widget.Button) bindings[7]
            , (android.widget.Button) bindings[9]
            , (androidx.cardview.widget.CardView) bindings[0]
            , (android.widget.ImageView) bindings[4]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (android.widget.ProgressBar) bindings[3]
            , (android.widget.Space) bindings[11]
            , (android.widget.Space) bindings[6]
            , (android.widget.TextView) bindings[2]
            , (android.webkit.WebView) bindings[5]
            );
        // Clears the layout tag on the root card so setRootTag can store this binding on that
        // view.
        this.cardCertItem.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the all-ones start value with a single bit; any nonzero value reads as
                // pending.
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
        // Any other id returns false with no change; a value of the wrong type throws
        // ClassCastException, while null is stored.
        if (BR.certificate_list_item == variableId) {
            setCertificateListItem((com.selreto.buddy.ui.certificates.CertificatesActivityViewModel.CertificateListItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setCertificateListItem(@Nullable com.selreto.buddy.ui.certificates.CertificatesActivityViewModel.CertificateListItem CertificateListItem) {
        // Stores the item without setting a dirty flag or requesting a rebind.
        this.mCertificateListItem = CertificateListItem;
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
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
