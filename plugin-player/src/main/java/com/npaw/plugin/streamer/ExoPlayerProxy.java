/*
 * Adapts an ExoPlayer to the StreamerProxy contract by turning its listener callbacks into
 * analytics events. The constructor registers this proxy as the player's listener and wraps the
 * player in a PlayerControl, which supplies position, duration, play state and pause. Every state
 * change first writes the current duration into the metadata. A return to ready after buffering
 * reports a buffer underrun unless it falls near the inherited lastSeekTime. An end sends complete
 * then stop, and the next ready after an end starts a new view. Player errors are forwarded with
 * their message.
 */
package com.npaw.plugin.streamer;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.util.PlayerControl;
import com.npaw.plugin.YouboraExoLog;
import com.npaw.plugin.YouboraMetadata;

import java.util.HashMap;
import java.util.Map;

public class ExoPlayerProxy extends StreamerProxy implements ExoPlayer.Listener {

    private ExoPlayer exoPlayer = null;
    private PlayerControl playerControl = null;
    private long startBufferTime = 0;
    private boolean isBuffering = false;
    private boolean ended = false;
    /**
     * The metadata given to the constructor, or a later one from setMetadata; getDuration writes
     * into it.
     */
    private YouboraMetadata metadata;

    /**
     * The streamer must be an ExoPlayer, or the cast throws ClassCastException.
     */
    protected ExoPlayerProxy(Object streamer, YouboraMetadata metadata) {
        super(streamer, metadata);
        this.metadata = metadata;
        exoPlayer = (ExoPlayer) streamer;
        exoPlayer.addListener(this);
        playerControl = new PlayerControl(exoPlayer);
    }

    public void setMetadata (YouboraMetadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Stores the duration as a string under "duration" rather than returning it. An existing
     * non-null value is overwritten, an empty map gains the key, a null map is replaced by a new
     * one, and a map holding other keys but no duration is left unchanged.
     */
    public void getDuration() {
        int duration = playerControl.getDuration();
        if (metadata.getMediaMetadata() != null){
            if (metadata.getMediaMetadata().get("duration") != null){
                metadata.getMediaMetadata().put("duration", ""+playerControl.getDuration());
                YouboraExoLog.d("New duration = " + duration);
            }
            else if (metadata.getMediaMetadata().size() == 0){
                metadata.getMediaMetadata().put("duration", ""+playerControl.getDuration());
                YouboraExoLog.d("New duration = " + duration);
            }
        }
        else {
            Map<String, String> media_metadata = new HashMap<String, String>();
            media_metadata.put("duration", "" + playerControl.getDuration());
            metadata.setMediaMetadata(media_metadata);
            YouboraExoLog.d("New duration = " + duration);
        }
    }

    @Override
    public String getType() {
        return "ExoPlayer";
    }

    @Override
    public int getPlayhead() {
        // Reports the larger of the two positions in milliseconds: for example, 4000 from
        // PlayerControl and 4200 from the player gives 4200.
        long curPosPlayerControl = playerControl.getCurrentPosition();
        long curPosPlayer = exoPlayer.getCurrentPosition();
        if (curPosPlayer > curPosPlayerControl) curPosPlayerControl  = curPosPlayer;
        return (int) curPosPlayerControl;
    }

    @Override
    public int getPlayHeadSeconds() {
        // Integer division truncates, so 4999 ms gives 4 seconds.
        return getPlayhead()/1000;
    }

    @Override
    public boolean isPlaying() {
        return playerControl.isPlaying();
    }

    @Override
    public void disableOriginalCallbacks() {

    }

    @Override
    public void enableOriginalCallbacks() {

    }

    @Override
    public void enableErrorListener() {

    }

    @Override
    public void disableErrorListener() {

    }

    @Override
    public boolean isErrorEnabled() {
        // Always false, matching the empty error-listener toggles above.
        return false;
    }

    @Override
    public void stopPlay() {
        // Only pauses, leaving the player prepared.
        playerControl.pause();
    }

    @Override
    public void prepareForNewView() {
            // Clearing the start-dispatched flag before startCheck lets the next playback be
            // reported as a new view.
            super.setStartDispateced(false);
            startCheck();
    }

    @Override
    public void changeResource(Context ctx, Uri newResource, int timeToSeek ,boolean useOriginal) {
        // Only logs, and the resource is not changed.
        YouboraExoLog.d("auto change resource currently not supported!");
    }


    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {


            String state = "";

            // Runs on every state, including idle, so the metadata tracks the latest duration.
            getDuration();

            switch (playbackState) {
                case ExoPlayer.STATE_IDLE:
                    state = "idle";
                    break;
                case ExoPlayer.STATE_PREPARING:
                    state = "preparing";
                    break;
                case ExoPlayer.STATE_BUFFERING:
                    state = "buffering";
                    //if we have started playing(join dispatched), then register state as buffering
                    if (isJoinDispatched()) {
                        isBuffering = true;
                        // Buffering before join is not timed, so the initial load never counts as
                        // an underrun.
                        startBufferTime = System.currentTimeMillis();
                    }
                    break;
                case ExoPlayer.STATE_READY:
                    state = "ready";

                    //if we are not ended, we were in buffering and startBuffer was set then dispatch buffer
                    if (!ended && isBuffering && startBufferTime > 0) {
                        // A buffer triggered by a seek is filtered out

                        if (Math.abs(startBufferTime - lastSeekTime) > 2000) {
                            isBuffering = false;
                            long now = System.currentTimeMillis();
                            // For example, buffering from 10000 to 11500 ms gives 1500 ms, sent
                            // with the playhead in seconds; a seek at 9000 would be within 2000 ms
                            // and ignored.
                            long bufferTime = now - startBufferTime;
                            dispatchEvent(EVENT_BUFFER_UNDERRUN, bufferTime, getPlayHeadSeconds());
                        }
                        else {
                            YouboraExoLog.d("ignore seek buffer");
                        }
                        // Cleared on both branches, so a seek-caused buffer is not reported at a
                        // later ready.
                        isBuffering = false;
                    }

                    if (ended) {
                        // Cleared before prepareForNewView so only the first ready after an end
                        // starts a new view.
                        ended = false;
                        prepareForNewView();
                    }

                    break;
                case ExoPlayer.STATE_ENDED:
                    state = "ended";

                    // EVENT_COMPLETE is dispatched before EVENT_STOP, in that order; the same pair
                    // is sent on MediaPlayer completion.
                    dispatchEvent(EVENT_COMPLETE);
                    dispatchEvent(EVENT_STOP);

                    // While set, a return to ready reports no buffer underrun.
                    ended = true;
                    break;
            }
            YouboraExoLog.d("Player state changed! " + state);

    }

    @Override
    public void onPlayWhenReadyCommitted() {

        // Only read for logging; no event is sent.
        boolean playWhenReady = exoPlayer.getPlayWhenReady();
        YouboraExoLog.d("ON PLAYER WHEN READY COMMITED. playWhenReady? " + playWhenReady);

    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {

        YouboraExoLog.d("ON PLAYER ERROR " + e);
        // The exception message fills both event arguments.
        dispatchEvent(EVENT_ERROR, e.getMessage(), e.getMessage());
    }
}
