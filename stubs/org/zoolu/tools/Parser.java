// Stand-in for the SIP stack the app was built with, written from the app's calls: reads a text
// word by word (words are split by white space).
package org.zoolu.tools;

public class Parser {
    final String text;
    int index;

    public Parser(String text) {
        this.text = text;
    }

    public Parser skipString() {
        getString();
        return this;
    }

    /** The next word, or "" at the end. */
    public String getString() {
        while (index < text.length() && Character.isWhitespace(text.charAt(index))) {
            index++;
        }
        int start = index;
        while (index < text.length() && !Character.isWhitespace(text.charAt(index))) {
            index++;
        }
        return text.substring(start, index);
    }
}
