package com.obviza.app.utils;

import android.os.Build;

public class Compatibility {

    /** True when the device runs API level apiLevel or later. */
    public static boolean isCompatible(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
