/*
 * Drives ISipServiceInterface as a bound client against Host.sipSwitch. The first test follows one
 * call. With no call, the service gives idle answers. makeCall runs until the foreground
 * notification appears. checkActiveCall opens CallLandingActivity only while a call is active, and
 * clearnotify leaves foreground. hangUp sends one BYE, unRegister sends Expires: 0, and shutdown
 * stops the service. The second test shows that a balance asked for right after init, while
 * sipBalance is still null, is still sent.
 */
package com.obviza.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.app.cellbry.ISipServiceInterface;
import com.obviza.app.host.Host;
import com.obviza.app.ui.CallLandingActivity;
import com.obviza.app.ui.WithStandIns;
import com.obviza.app.ui.generic.SettingsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The calls of ISipServiceInterface that the screens don't make, as a bound client makes them.
 */
public class SipServiceTest extends WithStandIns {

    @Test
    public void theServiceAnswersItsBoundClient() throws Exception {
        Host.sipSwitch.answer("200");
        signedIn();
        final ISipServiceInterface service = SettingsActivity.mainISipService;
        assertEquals(0, service.getActiveTime());
        assertFalse(service.isActiveCall());
        // With no call active, checkActiveCall starts no activity.
        service.checkActiveCall();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        service.makeCall("200");
        // The foreground notification marks the call as placed; it is polled for up to 10 s.
        assertTrue(Host.idleUntil(() -> shadowOf(Host.sipService).getLastForegroundNotification() != null, 10000));
        assertTrue(service.isActiveCall());
        service.toggleBluetooth();
        service.checkActiveCall();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallLandingActivity.class.getName(), started.getComponent().getClassName());
        service.clearnotify();
        assertTrue(shadowOf(Host.sipService).isForegroundStopped());

        service.hangUp();
        assertTrue(Host.idleUntil(() -> requests("BYE") == 1, 5000));
        assertFalse(service.isActiveCall());
        service.unRegister();
        // The last request the switch saw must carry Expires: 0, the de-registration.
        assertTrue(Host.idleUntil(() -> Host.sipSwitch.requests().get(Host.sipSwitch.requests().size() - 1).contains("Expires: 0"), 5000));
        service.shutdown();
        assertTrue(shadowOf(Host.sipService).isStoppedBySelf());
    }

    @Test
    public void aBalanceAskedRightAfterTheStartIsSent() throws Exception {
        // The binder from onBind(null), wrapped through Stub.asInterface as a client would get it.
        ISipServiceInterface service = ISipServiceInterface.Stub.asInterface(Host.sipService.onBind(null));
        service.register(Host.USER, Host.PASSWORD, Host.OPCODE, Host.sipSwitch.address(), Host.sipSwitch.address(), "1");
        assertTrue(Host.idleUntil(() -> SipService.sipBalance != null, 5000));
        // as in a service just created, whose init has yet to build sipBalance
        SipService.sipBalance = null;
        service.init();
        // Exactly one BALANCE request must reach the switch within 5 s.
        service.fetchBalance("balance");
        assertTrue(Host.idleUntil(() -> requests("BALANCE") == 1, 5000));
    }
}
