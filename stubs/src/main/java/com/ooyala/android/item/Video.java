// Stand-in for the Ooyala player SDK's content item (not the real SDK).
package com.ooyala.android.item;

public class Video {

    private final String embedCode;
    private final String title;
    private final int duration;
    private final boolean live;
    private final Stream stream;

    /** duration in milliseconds */
    public Video(String embedCode, String title, int duration, boolean live, Stream stream) {
        this.embedCode = embedCode;
        this.title = title;
        this.duration = duration;
        this.live = live;
        this.stream = stream;
    }

    public String getEmbedCode() {
        return embedCode;
    }

    public String getTitle() {
        return title;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isLive() {
        return live;
    }

    public Stream getStream() {
        return stream;
    }
}
