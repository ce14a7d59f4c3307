/*
 * Gives each bindable property name a fixed int id from 0 to 35.
 * DataBinderMapperImpl.InnerBrLookup maps the same numbers back to these names, so changing or
 * adding an id here without matching it there makes convertBrIdToString return the wrong name or
 * null.
 */
package com.selreto.buddy;

public class BR {
  /**
   * Id 0 is stored under the name "_all" in the reverse table.
   */
  public static final int _all = 0;

  public static final int address = 1;

  public static final int addressError = 2;

  public static final int algorithm_item = 3;

  public static final int autoUpdate = 4;

  public static final int certificate_list_item = 5;

  public static final int certificates_activity_view_model = 6;

  public static final int checkStatusBusy = 7;

  public static final int checkStatusError = 8;

  public static final int checkStatusOk = 9;

  public static final int checkTime = 10;

  public static final int checkTimeVisibility = 11;

  public static final int connErrorText = 12;

  public static final int connErrorTextVisibility = 13;

  public static final int connItemName = 14;

  /**
   * The highest id; the reverse table is sized for 36 entries, ids 0 through 35.
   */
  public static final int connection_item_view_model = 15;

  public static final int csr_activity_view_model = 16;

  public static final int csr_item_view_model = 17;

  public static final int disconnectOnMobileData = 18;

  public static final int disconnectOnMobileDataEnabled = 19;

  public static final int disconnectOnSleep = 20;

  public static final int disconnectOnSleepEnabled = 21;

  public static final int fastHunt = 22;

  public static final int header_item = 23;

  public static final int itemError = 24;

  public static final int itemValue = 25;

  public static final int log_item = 26;

  public static final int manualProxyVisibility = 27;

  public static final int name = 28;

  public static final int nameError = 29;

  public static final int profile_edit_activity_view_model = 30;

  public static final int profile_list_item = 31;

  public static final int proxyAddr = 32;

  public static final int proxyPort = 33;

  public static final int settings_activity_view_model = 34;

  /**
   * Last id; a new property would take 36 and needs its own reverse-table entry.
   */
  public static final int waiting = 35;
}
