// Stand-in for the SIP stack the app was built with, written from the app's calls: an address with
// an optional display name, as in To, From and Contact.
package org.zoolu.sip.address;

public class NameAddress {
    String displayName;
    final SipURL url;

    public NameAddress(SipURL url) {
        this.url = url;
    }

    /** "user@host", "sip:user@host:port" or "Name <sip:...>"; text after the '>' is dropped. */
    public NameAddress(String address) {
        int lt = address.indexOf('<');
        if (lt < 0) {
            url = new SipURL(address);
        } else {
            String name = address.substring(0, lt).replace("\"", "").trim();
            displayName = name.isEmpty() ? null : name;
            url = new SipURL(address.substring(lt + 1, address.indexOf('>', lt)));
        }
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public SipURL getAddress() {
        return url;
    }

    @Override
    public String toString() {
        return (displayName == null ? "" : "\"" + displayName + "\" ") + "<" + url + ">";
    }
}
