/*
 * Binds the profile card layout to CardProfileBinding's fields and keeps a dirty-flag word for
 * rebind tracking. Construction runs mapBindings over the root with the twelve ids registered
 * statically, casts each resulting slot into the superclass constructor, tags the root and
 * invalidates. setVariable routes the profile list item id to setProfileListItem, which only
 * stores the item. executeBindings resets the flags without touching any view.
 */
package com.selreto.buddy.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selreto.buddy.BR;
import com.selreto.buddy.R;

public class CardProfileBindingImpl extends CardProfileBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.layout_profile, 1);
        sViewsWithIds.put(R.id.layout_profile_text, 2);
        sViewsWithIds.put(R.id.text_profile_name, 3);
        sViewsWithIds.put(R.id.text_profile_info, 4);
        sViewsWithIds.put(R.id.text_profile_status, 5);
        sViewsWithIds.put(R.id.button_profile_more, 6);
        sViewsWithIds.put(R.id.layout_profile_more, 7);
        sViewsWithIds.put(R.id.divider_profile_more, 8);
        sViewsWithIds.put(R.id.web_profile_details, 9);
        sViewsWithIds.put(R.id.button_profile_default, 10);
        sViewsWithIds.put(R.id.button_profile_edit, 11);
        sViewsWithIds.put(R.id.button_profile_check, 12);
    }

    public CardProfileBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 13 slots: the root at 0 plus slots 1 to 12 from sViewsWithIds, so the two must change
        // together.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private CardProfileBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the superclass constructor's parameter order, not slot order:
        // bindings[12], the check button, goes first and bindings[0], the card root, fifth.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[12]
            , (android.widget.Button) bindings[10]
            , (android.widget.Button) bindings[11]
            , (android.widget.ImageButton) bindings[6]
            , (androidx.cardview.widget.CardView) bindings[0]
            , (android.widget.ImageView) bindings[8]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[7]
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[5]
            , (android.webkit.WebView) bindings[9]
            );
        // Removes the layout tag from the root card so setRootTag can attach this binding to it.
        this.cardProfile.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any nonzero value counts as pending for hasPendingBindings, so this one bit is
                // enough to make the next rebind run.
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
        // Returns false for any other id without changing state; a value of the wrong type fails
        // the cast with ClassCastException.
        if (BR.profile_list_item == variableId) {
            setProfileListItem((com.selreto.buddy.ui.MainActivityProfilesViewModel.ProfileListItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setProfileListItem(@Nullable com.selreto.buddy.ui.MainActivityProfilesViewModel.ProfileListItem ProfileListItem) {
        // Kept in the superclass field that getProfileListItem reads; no rebind is requested.
        this.mProfileListItem = ProfileListItem;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Reset under the same lock that invalidateAll and hasPendingBindings take, so a
            // concurrent invalidation lands either before or after it.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
