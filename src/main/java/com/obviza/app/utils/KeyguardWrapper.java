/*
 * Abstract lock-screen wrapper whose static factory picks Keyguard5 when
 * Compatibility.isCompatible(5) is true and Keyguard3 otherwise.
 */
package com.obviza.app.utils;

import android.app.Activity;

public abstract class KeyguardWrapper
{

    public abstract void lock();
    public abstract void unlock();
    public abstract void initActivity(Activity activity);

    public static KeyguardWrapper getKeyguardManager(Activity activity)
    {
        KeyguardWrapper impl;

        if (Compatibility.isCompatible(5))
        {
            impl = new Keyguard5();
        }
        else
        {
            impl = new Keyguard3();
        }

        // The chosen implementation is applied to the activity before it is returned.
        impl.initActivity(activity);
        return impl;
    }
}
