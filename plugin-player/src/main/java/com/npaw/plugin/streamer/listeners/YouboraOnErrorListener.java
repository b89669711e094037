/*
 * Wraps the error listener that getOrigin returns for LISTENER_ON_ERROR and forwards errors, with
 * its result, while client callbacks are enabled.
 */
package com.npaw.plugin.streamer.listeners;

import android.media.MediaPlayer;

public class YouboraOnErrorListener extends YouboraListener implements MediaPlayer.OnErrorListener {

    private MediaPlayer.OnErrorListener origin;

    public YouboraOnErrorListener(Object streamer) {
        origin = (MediaPlayer.OnErrorListener) getOrigin(streamer, LISTENER_ON_ERROR);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (origin != null && isEnableClientCallback()){
            return origin.onError(mp, what, extra);
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true;
    }

}
