/*
 * Lets an activity appear over the lock screen by setting a window flag; lock and unlock do
 * nothing.
 */
package com.obviza.app.utils;

import android.app.Activity;
import android.view.WindowManager;

public class Keyguard5 extends KeyguardWrapper
{

    @Override
    public void initActivity(Activity act)
    {
        // Passing the flag as both value and mask sets only that bit and leaves the other window
        // flags as they were.
        act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }


    @Override
    public void lock()
    {
        // Nothing to do
    }

    @Override
    public void unlock()
    {
        // Nothing to do
    }
}
