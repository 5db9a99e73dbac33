// Stand-in for the SIP stack the app was built with, written from the app's calls. The app names
// this type only in CallWatcherListener and never creates one, so calls here are only outgoing.
package org.zoolu.sip.call;

public class CallWatcher {
}
