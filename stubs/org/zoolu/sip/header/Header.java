// Stand-in for the SIP stack the app was built with, written from the app's calls: one header.
package org.zoolu.sip.header;

public class Header {
    final String name;
    final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /** The value of the ";param=value" parameter (e.g. tag, branch), "" when it has none, or null. */
    public String getParameter(String param) {
        String[] parts = value.split(";");
        for (int i = 1; i < parts.length; i++) {
            String[] pair = parts[i].split("=", 2);
            if (pair[0].trim().equalsIgnoreCase(param)) {
                return pair.length > 1 ? pair[1].trim() : "";
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name + ": " + (value == null ? "" : value);
    }
}
