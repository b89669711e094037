/*
 * Wraps the prepared listener for LISTENER_ON_PREPARED and can apply a pending seek on
 * preparation. A caller arms it with setSeekTo and setSeek(true); onPrepared forwards first, then
 * seeks.
 */
package com.npaw.plugin.streamer.listeners;

import android.media.MediaPlayer;

public class YouboraSeekableOnPreparedListener extends YouboraListener implements MediaPlayer.OnPreparedListener {

    private MediaPlayer.OnPreparedListener origin;

    private boolean seek = false;
    private int seekTo = 0;

    public YouboraSeekableOnPreparedListener(Object streamer) {
        origin = (MediaPlayer.OnPreparedListener) getOrigin(streamer, LISTENER_ON_PREPARED);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (origin != null && isEnableClientCallback())
            origin.onPrepared(mp);

        // The wrapped listener runs first, so any start or seek it makes happens before this seek.
        if (seek) {
            if (mp.isPlaying()) {
                mp.seekTo(seekTo);
            } else {
                mp.start();
                mp.seekTo(seekTo);
            }

            // Clearing the flag limits the seek to one prepare until setSeek(true) is called
            // again.
            seek = false;
        }
    }

    public int getSeekTo() {
        return seekTo;
    }

    public void setSeek(boolean seek) {

        this.seek = seek;
    }

    public boolean isSeek() {
        return seek;
    }

    public void setSeekTo(int seekTo) {
        this.seekTo = seekTo;
    }
}
