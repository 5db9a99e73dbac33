package com.obviza.app.utils;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;

/**
 * For releases before API 5, which have no FLAG_SHOW_WHEN_LOCKED: lock() keeps the keyguard off
 * during the call through a keyguard lock, unlock() gives it back.
 */
public class Keyguard3 extends KeyguardWrapper
{
    private KeyguardManager.KeyguardLock keyguardLock;

    @Override
    public void initActivity(Activity activity)
    {
        KeyguardManager manager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = manager.newKeyguardLock("com.obviza.app.incall");
    }

    @Override
    public void lock()
    {
        keyguardLock.disableKeyguard();
    }

    @Override
    public void unlock()
    {
        keyguardLock.reenableKeyguard();
    }
}
