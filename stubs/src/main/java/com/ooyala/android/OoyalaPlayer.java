// Stand-in for the Ooyala player SDK (not the real SDK, which no registry serves): only the
// members the plugin calls, plus setters an app or test uses to drive it.
package com.ooyala.android;

import com.ooyala.android.item.Video;

import java.util.Observable;

import org.json.JSONObject;

/**
 * A player that holds its state as the app sets it and tells its observers each notification by
 * name. The names are compile-time constants, so observers get the same interned strings.
 */
public class OoyalaPlayer extends Observable {

    public static final String CURRENT_ITEM_CHANGED_NOTIFICATION_NAME = "currentItemChanged";
    public static final String METADATA_READY_NOTIFICATION_NAME = "metadataReady";
    public static final String STATE_CHANGED_NOTIFICATION_NAME = "stateChanged";
    public static final String PLAY_COMPLETED_NOTIFICATION_NAME = "playCompleted";
    public static final String SEEK_COMPLETED_NOTIFICATION_NAME = "seekCompleted";
    public static final String ERROR_NOTIFICATION_NAME = "error";
    public static final String AD_STARTED_NOTIFICATION_NAME = "adStarted";
    public static final String AD_COMPLETED_NOTIFICATION_NAME = "adCompleted";
    public static final String AD_SKIPPED_NOTIFICATION_NAME = "adSkipped";
    public static final String AD_ERROR_NOTIFICATION_NAME = "adError";
    public static final String BUFFERING_STARTED_NOTIFICATION_NAME = "bufferingStarted";
    public static final String BUFFERING_COMPLETED_NOTIFICATION_NAME = "bufferingCompleted";

    /** True when the SDK's own HLS player, which announces buffering, plays the stream. */
    public static boolean enableCustomHLSPlayer = false;

    public enum State { INIT, LOADING, READY, PLAYING, PAUSED, COMPLETED, SUSPENDED, ERROR }

    private volatile State state = State.INIT;
    private volatile int playheadTime = 0;
    private volatile boolean adPlaying = false;
    private volatile Video currentItem;
    private volatile OoyalaException error;
    private volatile JSONObject metadata;

    /** Tells every observer the notification, on the caller's thread. */
    public void sendNotification(String name) {
        setChanged();
        notifyObservers(name);
    }

    public void setCurrentItem(Video item) {
        currentItem = item;
    }

    public Video getCurrentItem() {
        return currentItem;
    }

    /** Sets the state and sends stateChanged. */
    public void setState(State state) {
        this.state = state;
        sendNotification(STATE_CHANGED_NOTIFICATION_NAME);
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public void suspend() {
        setState(State.SUSPENDED);
    }

    /** Playhead in milliseconds. */
    public void setPlayheadTime(int playheadTime) {
        this.playheadTime = playheadTime;
    }

    public int getPlayheadTime() {
        return playheadTime;
    }

    public void setAdPlaying(boolean adPlaying) {
        this.adPlaying = adPlaying;
    }

    public boolean isAdPlaying() {
        return adPlaying;
    }

    public void setError(OoyalaException error) {
        this.error = error;
    }

    public OoyalaException getError() {
        return error;
    }

    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }

    public JSONObject getMetadata() {
        return metadata;
    }
}
