// Stand-in for the SIP stack the app was built with, written from the app's calls: new incoming
// calls.
package org.zoolu.sip.call;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.message.Message;

public interface CallWatcherListener {
    void onNewIncomingCall(CallWatcher watcher, ExtendedCall call, NameAddress from, NameAddress to, String sdp, Message invite);
}
