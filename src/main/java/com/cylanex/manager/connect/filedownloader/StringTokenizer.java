package com.cylanex.manager.connect.filedownloader;

import java.util.ArrayList;

/**
 * Splits a text at each occurrence of a delimiter (taken literally), keeping empty parts.
 */
public class StringTokenizer {
    private final String text;
    private final String delim;

    public StringTokenizer(String text, String delim) {
        this.text = text;
        this.delim = delim;
    }

    public String[] toArray() {
        ArrayList<String> parts = new ArrayList<>();
        int from = 0;
        for (int i; (i = text.indexOf(delim, from)) >= 0; from = i + delim.length()) {
            parts.add(text.substring(from, i));
        }
        parts.add(text.substring(from));
        return parts.toArray(new String[0]);
    }
}
