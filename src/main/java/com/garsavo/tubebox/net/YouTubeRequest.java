package com.garsavo.tubebox.net;

import com.garsavo.tubebox.data.XMLDataParser;

import org.w3c.dom.Document;

/**
 * An HtmlRequest for a GData feed: the arguments are appended to the URL as its query, and the
 * body reaches onSuccess as a DOM. A body that is not XML goes to onFailure and is not cached.
 */
public class YouTubeRequest extends HtmlRequest {
    private OrderedArgList mArgs;

    public YouTubeRequest(OrderedArgList args) {
        mArgs = args;
    }

    public void onSuccess(Document doc) {
    }

    @Override
    protected String getRequestURL() {
        String url = super.getRequestURL();
        String query = (mArgs != null) ? mArgs.toString() : "";
        if (url == null || query.length() == 0) {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
    }

    @Override
    protected Object parse(String body) {
        return XMLDataParser.getDomElement(body);
    }

    @Override
    protected void deliver(Object result) {
        onSuccess((Document) result);
    }
}
