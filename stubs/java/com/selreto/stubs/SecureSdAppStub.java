/*
 * Stand-in for the secure SD app of a Hytera PNC560 (another program on the device that keeps the
 * client-certificate encryption key on the secure SD card and talks to Buddy by broadcasts),
 * installed by the tests and the start, never by the app.
 */
package com.selreto.stubs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers the app's broadcasts:
 * SD_CARD_GET_STATE -> SD_CARD_STATE with boolean CARD_UNLOCKED = {@link #cardUnlocked};
 * SD_CARD_GET_CERT  -> SD_CARD_CERT with byte[] CLIENT_CERT = {@link #key} (extra left out when
 * there is no key);
 * SD_CARD_SET_CERT (byte[] CLIENT_CERT) -> keeps the key, then SD_CARD_CERT with it.
 * Requests are received, and answers sent, under the permission {@link #PERMISSION}.
 */
public class SecureSdAppStub extends BroadcastReceiver {

    public static final String PERMISSION = "com.selreto.permission.SD_CARD";
    public static final String ACTION_GET_STATE = "com.selreto.intent.action.SD_CARD_GET_STATE";
    public static final String ACTION_GET_CERT = "com.selreto.intent.action.SD_CARD_GET_CERT";
    public static final String ACTION_SET_CERT = "com.selreto.intent.action.SD_CARD_SET_CERT";
    public static final String ACTION_STATE = "com.selreto.intent.action.SD_CARD_STATE";
    public static final String ACTION_CERT = "com.selreto.intent.action.SD_CARD_CERT";
    public static final String EXTRA_CERT = "CLIENT_CERT";
    public static final String EXTRA_CARD_UNLOCKED = "CARD_UNLOCKED";

    /** The card state reported to SD_CARD_GET_STATE. */
    public volatile boolean cardUnlocked = true;

    /** The key kept on the card; null when none has been set. */
    public volatile byte[] key;

    /** Actions received so far, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    /**
     * Registers a new stand-in for the three request actions, exported and restricted to senders
     * holding {@link #PERMISSION}; returns it so that the caller can set its state or unregister it.
     */
    public static SecureSdAppStub register(Context context) {
        SecureSdAppStub stub = new SecureSdAppStub();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_GET_STATE);
        filter.addAction(ACTION_GET_CERT);
        filter.addAction(ACTION_SET_CERT);
        context.registerReceiver(stub, filter, PERMISSION, null, Context.RECEIVER_EXPORTED);
        return stub;
    }

    public void setCardUnlocked(boolean unlocked) {
        cardUnlocked = unlocked;
    }

    public void setKey(byte[] newKey) {
        key = newKey == null ? null : newKey.clone();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null)
            return;
        switch (action) {
            case ACTION_GET_STATE:
                received.add(action);
                context.sendBroadcast(
                        new Intent(ACTION_STATE).putExtra(EXTRA_CARD_UNLOCKED, cardUnlocked), PERMISSION);
                break;
            case ACTION_SET_CERT:
                received.add(action);
                setKey(intent.getByteArrayExtra(EXTRA_CERT));
                sendKey(context);
                break;
            case ACTION_GET_CERT:
                received.add(action);
                sendKey(context);
                break;
            default:
                break;
        }
    }

    private void sendKey(Context context) {
        Intent answer = new Intent(ACTION_CERT);
        byte[] current = key;
        if (current != null)
            answer.putExtra(EXTRA_CERT, current.clone());
        context.sendBroadcast(answer, PERMISSION);
    }
}
