package com.selreto.roadwarrior.core;

import android.content.Context;

import java.util.Arrays;

/**
 * One line of the VPN log: either a plain message or a string resource with its format arguments,
 * with its level and the time it was logged (epoch milliseconds).
 */
public class LogItem {
    private final VpnStatus.LogLevel mLevel;
    private final String mMessage;
    private final int mResId;
    private final Object[] mArgs;
    private final long logtime = System.currentTimeMillis();

    public LogItem(VpnStatus.LogLevel level, String message) {
        mLevel = level;
        mMessage = message;
        mResId = 0;
        mArgs = null;
    }

    public LogItem(VpnStatus.LogLevel level, int resId, Object... args) {
        mLevel = level;
        mMessage = null;
        mResId = resId;
        mArgs = args;
    }

    public VpnStatus.LogLevel getLogLevel() {
        return mLevel;
    }

    public long getLogtime() {
        return logtime;
    }

    /**
     * The text of the line; a resource line without a context gives its id and arguments.
     */
    public String getString(Context c) {
        if (mMessage != null)
            return mMessage;
        if (c == null)
            return mResId + (mArgs == null ? "" : Arrays.toString(mArgs));
        if (mArgs == null || mArgs.length == 0)
            return c.getString(mResId);
        return c.getString(mResId, mArgs);
    }

    @Override
    public String toString() {
        return getString(null);
    }
}
