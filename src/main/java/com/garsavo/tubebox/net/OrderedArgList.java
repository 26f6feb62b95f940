package com.garsavo.tubebox.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Query arguments kept in the order they are put; toString() gives the URL-encoded query, e.g.
 * "start-index=1&max-results=25&q=cats+dogs". A null value is sent empty.
 */
public class OrderedArgList {
    private final List<String> mKeys = new ArrayList<String>();
    private final List<Object> mValues = new ArrayList<Object>();

    public void put(String key, Object value) {
        mKeys.add(key);
        mValues.add(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mKeys.size(); i++) {
            if (i > 0) {
                sb.append('&');
            }
            Object value = mValues.get(i);
            sb.append(encode(mKeys.get(i))).append('=').append(encode(value == null ? "" : value.toString()));
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
