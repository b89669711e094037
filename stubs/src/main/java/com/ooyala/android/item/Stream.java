// Stand-in for the Ooyala player SDK's stream (not the real SDK): a URL and a bitrate.
package com.ooyala.android.item;

import java.net.MalformedURLException;
import java.net.URL;

public class Stream {

    private final String url;
    private final int videoBitrate;

    public Stream(String url, int videoBitrate) {
        this.url = url;
        this.videoBitrate = videoBitrate;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    /** The stream's URL, or null when it is not a valid URL. */
    public URL decodedURL() {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
