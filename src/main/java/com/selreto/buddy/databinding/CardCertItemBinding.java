/*
 * Abstract data-binding holder for the card_cert_item layout. It exposes the card's buttons,
 * progress bar, spacers, title and WebView as final fields, and keeps the CertificateListItem to
 * display in mCertificateListItem. Subclasses implement setCertificateListItem, and
 * getCertificateListItem returns the field. Every static inflate and bind method hands the layout
 * id to ViewDataBinding, either with DataBindingUtil's default component or with one passed in by
 * the caller.
 */
package com.selreto.buddy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.selreto.buddy.R;
import com.selreto.buddy.ui.certificates.CertificatesActivityViewModel;

public abstract class CardCertItemBinding extends ViewDataBinding {
  @NonNull
  public final Button buttonCertItemClone;

  @NonNull
  public final Button buttonCertItemExport;

  @NonNull
  public final Button buttonCertItemRemove;

  @NonNull
  public final Button buttonCertItemRenew;

  @NonNull
  public final CardView cardCertItem;

  @NonNull
  public final ImageView imageCertItemRule;

  @NonNull
  public final ConstraintLayout layoutCertItem;

  @NonNull
  public final ProgressBar progressCsrBusy;

  @NonNull
  public final Space spaceCertItemButtons;

  @NonNull
  public final Space spaceCertItemWebview;

  @NonNull
  public final TextView textCertItemName;

  @NonNull
  public final WebView webCertItemDetails;

  /**
   * Protected so that a subclass setter can store the item; it is null until one is set.
   */
  @Bindable
  protected CertificatesActivityViewModel.CertificateListItem mCertificateListItem;

  /**
   * _localFieldCount is how many observable fields the subclass tracks; it is passed unchanged to
   * ViewDataBinding.
   */
  protected CardCertItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button buttonCertItemClone, Button buttonCertItemExport, Button buttonCertItemRemove,
      Button buttonCertItemRenew, CardView cardCertItem, ImageView imageCertItemRule,
      ConstraintLayout layoutCertItem, ProgressBar progressCsrBusy, Space spaceCertItemButtons,
      Space spaceCertItemWebview, TextView textCertItemName, WebView webCertItemDetails) {
    super(_bindingComponent, _root, _localFieldCount);
    this.buttonCertItemClone = buttonCertItemClone;
    this.buttonCertItemExport = buttonCertItemExport;
    this.buttonCertItemRemove = buttonCertItemRemove;
    this.buttonCertItemRenew = buttonCertItemRenew;
    this.cardCertItem = cardCertItem;
    this.imageCertItemRule = imageCertItemRule;
    this.layoutCertItem = layoutCertItem;
    this.progressCsrBusy = progressCsrBusy;
    this.spaceCertItemButtons = spaceCertItemButtons;
    this.spaceCertItemWebview = spaceCertItemWebview;
    this.textCertItemName = textCertItemName;
    this.webCertItemDetails = webCertItemDetails;
  }

  public abstract void setCertificateListItem(@Nullable CertificatesActivityViewModel.CertificateListItem certificateListItem);

  @Nullable
  public CertificatesActivityViewModel.CertificateListItem getCertificateListItem() {
    return mCertificateListItem;
  }

  /**
   * Uses the component set through DataBindingUtil.setDefaultComponent, which is null unless the
   * app installed one.
   */
  @NonNull
  public static CardCertItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CardCertItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates card_cert_item and binds it, attaching it to root only when
    // attachToRoot is true.
    return ViewDataBinding.<CardCertItemBinding>inflateInternal(inflater, R.layout.card_cert_item, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so the layout's root LayoutParams are not generated and the caller
   * must supply them when adding the view.
   */
  @NonNull
  public static CardCertItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CardCertItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<CardCertItemBinding>inflateInternal(inflater, R.layout.card_cert_item, null, false, component);
  }

  /**
   * The view must be the root of an inflated card_cert_item, because the result is cast to this
   * type.
   */
  @NonNull
  public static CardCertItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CardCertItemBinding bind(@NonNull View view, @Nullable Object component) {
    // bind resolves the binding for the given layout id; the cast assumes the view was inflated
    // from card_cert_item.
    return (CardCertItemBinding)bind(component, view, R.layout.card_cert_item);
  }
}
