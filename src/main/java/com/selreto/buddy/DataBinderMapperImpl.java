/*
 * Turns layout resource ids and root view tags into the matching generated binding objects, and
 * turns tags and BR ids back into layout ids and names. getDataBinder first maps a layout id to a
 * local code from 1 to 12 through INTERNAL_LAYOUT_ID_LOOKUP. It then requires the view's tag to
 * equal that layout's "layout/<name>_0" string before constructing the binding class. getLayoutId
 * and convertBrIdToString read the two nested lookup tables. Each layout must appear in
 * INTERNAL_LAYOUT_ID_LOOKUP, in the switch and in InnerLayoutIdLookup, with the same tag string in
 * both places.
 */
package com.selreto.buddy;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.selreto.buddy.databinding.ActivityCertificatesBindingImpl;
import com.selreto.buddy.databinding.ActivityCsrBindingImpl;
import com.selreto.buddy.databinding.ActivityProfileEditBindingImpl;
import com.selreto.buddy.databinding.ActivitySettingsBindingImpl;
import com.selreto.buddy.databinding.CardCertItemBindingImpl;
import com.selreto.buddy.databinding.CardProfileBindingImpl;
import com.selreto.buddy.databinding.ListHeaderBindingImpl;
import com.selreto.buddy.databinding.ListitemAlgorithmBindingImpl;
import com.selreto.buddy.databinding.ListitemCheckBindingImpl;
import com.selreto.buddy.databinding.ListitemCsrCountryBindingImpl;
import com.selreto.buddy.databinding.ListitemCsrStringBindingImpl;
import com.selreto.buddy.databinding.ListitemLogBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local codes start at 1 because SparseIntArray.get returns 0 for a missing key. A code of 0
   * therefore has to mean "not a layout of this mapper".
   */
  private static final int LAYOUT_ACTIVITYCERTIFICATES = 1;

  private static final int LAYOUT_ACTIVITYCSR = 2;

  private static final int LAYOUT_ACTIVITYPROFILEEDIT = 3;

  private static final int LAYOUT_ACTIVITYSETTINGS = 4;

  private static final int LAYOUT_CARDCERTITEM = 5;

  private static final int LAYOUT_CARDPROFILE = 6;

  private static final int LAYOUT_LISTHEADER = 7;

  private static final int LAYOUT_LISTITEMALGORITHM = 8;

  private static final int LAYOUT_LISTITEMCHECK = 9;

  private static final int LAYOUT_LISTITEMCSRCOUNTRY = 10;

  private static final int LAYOUT_LISTITEMCSRSTRING = 11;

  private static final int LAYOUT_LISTITEMLOG = 12;

  /**
   * Initial capacity 12 matches the twelve entries put in the static block below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(12);

  static {
    // Keys are layout resource ids and values are the local codes above, so the switch can use
    // small constant cases.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_certificates, LAYOUT_ACTIVITYCERTIFICATES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_csr, LAYOUT_ACTIVITYCSR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_profile_edit, LAYOUT_ACTIVITYPROFILEEDIT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_settings, LAYOUT_ACTIVITYSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.card_cert_item, LAYOUT_CARDCERTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.card_profile, LAYOUT_CARDPROFILE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_header, LAYOUT_LISTHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.listitem_algorithm, LAYOUT_LISTITEMALGORITHM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.listitem_check, LAYOUT_LISTITEMCHECK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.listitem_csr_country, LAYOUT_LISTITEMCSRCOUNTRY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.listitem_csr_string, LAYOUT_LISTITEMCSRSTRING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.listitem_log, LAYOUT_LISTITEMLOG);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For an unknown layoutId this is 0, so the switch is skipped and the method returns null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose root view has no tag cannot be checked against its expected tag
      // string, so this fails at once.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // For example, the id of list_header gives code 7; a tag of "layout/list_header_0" builds a
      // ListHeaderBindingImpl, and any other tag throws an IllegalArgumentException that names the
      // layout and the received tag.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYCERTIFICATES: {
          // equals is called on the string literal, so a tag of any type is compared without a
          // cast; a non-String tag is simply unequal and leads to the throw below.
          if ("layout/activity_certificates_0".equals(tag)) {
            return new ActivityCertificatesBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_certificates is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCSR: {
          if ("layout/activity_csr_0".equals(tag)) {
            return new ActivityCsrBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_csr is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYPROFILEEDIT: {
          if ("layout/activity_profile_edit_0".equals(tag)) {
            return new ActivityProfileEditBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_profile_edit is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSETTINGS: {
          if ("layout/activity_settings_0".equals(tag)) {
            return new ActivitySettingsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_CARDCERTITEM: {
          if ("layout/card_cert_item_0".equals(tag)) {
            return new CardCertItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for card_cert_item is invalid. Received: " + tag);
        }
        case  LAYOUT_CARDPROFILE: {
          if ("layout/card_profile_0".equals(tag)) {
            return new CardProfileBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for card_profile is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTHEADER: {
          if ("layout/list_header_0".equals(tag)) {
            return new ListHeaderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for list_header is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTITEMALGORITHM: {
          if ("layout/listitem_algorithm_0".equals(tag)) {
            return new ListitemAlgorithmBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for listitem_algorithm is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTITEMCHECK: {
          if ("layout/listitem_check_0".equals(tag)) {
            return new ListitemCheckBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for listitem_check is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTITEMCSRCOUNTRY: {
          if ("layout/listitem_csr_country_0".equals(tag)) {
            return new ListitemCsrCountryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for listitem_csr_country is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTITEMCSRSTRING: {
          if ("layout/listitem_csr_string_0".equals(tag)) {
            return new ListitemCsrStringBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for listitem_csr_string is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTITEMLOG: {
          if ("layout/listitem_log_0".equals(tag)) {
            return new ListitemLogBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for listitem_log is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids missing from the table, since every code from 1 to 12 has a case
    // that returns or throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup, so views[0] below is never read from
    // an empty array.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // For a known layout, a null tag on the first view throws. Otherwise this method returns null
    // for every layout, so no binding is ever built from a view array here.
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag gives 0, the same result as an unknown tag.
    if (tag == null) {
      return 0;
    }
    // A tag not in the table gives null, turned into 0 to avoid unboxing null. For example,
    // "layout/card_profile_0" returns the card_profile layout id.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get gives null for an id outside 0 to 35. For example, 33 returns "proxyPort".
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 1 because exactly one other mapper is added.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Kept in a nested class so the table is only built when the class is first used, which is the
   * first call to convertBrIdToString, and not when the outer class loads.
   */
  private static class InnerBrLookup {
    /**
     * Holds 36 names for ids 0 to 35, in the same order as the constants in BR.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(36);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "address");
      sKeys.put(2, "addressError");
      sKeys.put(3, "algorithm_item");
      sKeys.put(4, "autoUpdate");
      sKeys.put(5, "certificate_list_item");
      sKeys.put(6, "certificates_activity_view_model");
      sKeys.put(7, "checkStatusBusy");
      sKeys.put(8, "checkStatusError");
      sKeys.put(9, "checkStatusOk");
      sKeys.put(10, "checkTime");
      sKeys.put(11, "checkTimeVisibility");
      sKeys.put(12, "connErrorText");
      sKeys.put(13, "connErrorTextVisibility");
      sKeys.put(14, "connItemName");
      sKeys.put(15, "connection_item_view_model");
      sKeys.put(16, "csr_activity_view_model");
      sKeys.put(17, "csr_item_view_model");
      sKeys.put(18, "disconnectOnMobileData");
      sKeys.put(19, "disconnectOnMobileDataEnabled");
      sKeys.put(20, "disconnectOnSleep");
      sKeys.put(21, "disconnectOnSleepEnabled");
      sKeys.put(22, "fastHunt");
      sKeys.put(23, "header_item");
      sKeys.put(24, "itemError");
      sKeys.put(25, "itemValue");
      sKeys.put(26, "log_item");
      sKeys.put(27, "manualProxyVisibility");
      sKeys.put(28, "name");
      sKeys.put(29, "nameError");
      sKeys.put(30, "profile_edit_activity_view_model");
      sKeys.put(31, "profile_list_item");
      sKeys.put(32, "proxyAddr");
      sKeys.put(33, "proxyPort");
      sKeys.put(34, "settings_activity_view_model");
      sKeys.put(35, "waiting");
    }
  }

  /**
   * Loaded on first use like InnerBrLookup, so it is filled only when getLayoutId first runs.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(12);

    static {
      // Each key must equal the tag string checked in getDataBinder's matching case, or
      // getLayoutId and getDataBinder disagree about that layout.
      sKeys.put("layout/activity_certificates_0", R.layout.activity_certificates);
      sKeys.put("layout/activity_csr_0", R.layout.activity_csr);
      sKeys.put("layout/activity_profile_edit_0", R.layout.activity_profile_edit);
      sKeys.put("layout/activity_settings_0", R.layout.activity_settings);
      sKeys.put("layout/card_cert_item_0", R.layout.card_cert_item);
      sKeys.put("layout/card_profile_0", R.layout.card_profile);
      sKeys.put("layout/list_header_0", R.layout.list_header);
      sKeys.put("layout/listitem_algorithm_0", R.layout.listitem_algorithm);
      sKeys.put("layout/listitem_check_0", R.layout.listitem_check);
      sKeys.put("layout/listitem_csr_country_0", R.layout.listitem_csr_country);
      sKeys.put("layout/listitem_csr_string_0", R.layout.listitem_csr_string);
      sKeys.put("layout/listitem_log_0", R.layout.listitem_log);
    }
  }
}
