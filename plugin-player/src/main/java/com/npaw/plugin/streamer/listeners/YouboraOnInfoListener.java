/*
 * Wraps the info listener that getOrigin returns for LISTENER_ON_INFO, forwarding info events and
 * their result while client callbacks are enabled.
 */
package com.npaw.plugin.streamer.listeners;

import android.media.MediaPlayer;

public class YouboraOnInfoListener extends YouboraListener implements MediaPlayer.OnInfoListener {

    private MediaPlayer.OnInfoListener origin;

    public YouboraOnInfoListener(Object streamer) {
        origin = (MediaPlayer.OnInfoListener) getOrigin(streamer, LISTENER_ON_INFO);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (origin != null && isEnableClientCallback())
            return origin.onInfo(mp, what, extra);
        // When nothing is forwarded, the event is still reported as handled.
        return true;
    }

}
