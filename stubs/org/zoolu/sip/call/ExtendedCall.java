// Stand-in for the SIP stack the app was built with, written from the app's calls: a call that
// answers a 401/407 to its INVITE with the given credentials.
package org.zoolu.sip.call;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.provider.SipProvider;

public class ExtendedCall extends Call {
    /** realm is taken from the challenge. */
    public ExtendedCall(SipProvider provider, NameAddress from, String user, String realm, String passwd, CallListenerAdapter listener) {
        super(provider, user, passwd, listener);
    }
}
