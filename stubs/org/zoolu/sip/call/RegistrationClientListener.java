// Stand-in for the SIP stack the app was built with, written from the app's calls: how a
// registration ends; result is "<code> <reason>" (e.g. "200 OK", "403 Forbidden") or "Timeout".
package org.zoolu.sip.call;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.message.Message;

public interface RegistrationClientListener {
    void onRegistrationSuccess(RegistrationClient rc, NameAddress target, NameAddress contact, String result, Message resp);

    void onRegistrationFailure(RegistrationClient rc, NameAddress target, NameAddress contact, String result);
}
