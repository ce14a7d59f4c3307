package com.selreto.roadwarrior.core;

import android.os.Build;

public class NativeUtils {
    /** The device's primary ABI, e.g. "arm64-v8a". */
    public static String getNativeAPI() {
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "unknown";
    }
}
