/*
 * Fixed player names, one string constant per supported Android player integration.
 */
package com.npaw.plugin;

public class YouboraPlayers {
    public static final String ANDROID_VIDEOVIEW = "Android-VideoView";
    public static final String ANDROID_MEDIA_PLAYER = "Android-MediaPlayer";
    public static final String ANDROID_BCOVE = "Android-Brightcove";
    public static final String ANDROID_OOYALA = "Android-Ooyala";
    public static final String ANDROID_PRIMETIME = "Android-Primetime";
    public static final String ANDROID_EXOPLAYER = "Android-ExoPlayer";
    public static final String ANDROID_NEXSTREAMING = "Android-NexStreaming";
}
