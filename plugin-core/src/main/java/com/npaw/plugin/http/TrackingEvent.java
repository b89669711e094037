/*
 * Pairs an event key, the URL path segment, with the mutable parameter list sent for it, and can
 * be queued and completed later.
 */
package com.npaw.plugin.http;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;

class TrackingEvent {

    private String key;

    private List<NameValuePair> params;

    public TrackingEvent(String key, List<NameValuePair> params) {
        // A null list becomes an empty one, so parameters can always be appended.
        if (params == null) {
            params = new LinkedList<NameValuePair>();
        }
        this.key = key;
        this.params = params;
    }

    public String getKey() {
        return key;
    }

    public List<NameValuePair> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return key;
    }
}
