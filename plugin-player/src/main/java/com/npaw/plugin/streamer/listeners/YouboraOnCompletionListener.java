/*
 * Wraps the completion listener that getOrigin returns for LISTENER_ON_COMPLETION, passing each
 * completion event on to it only while isEnableClientCallback returns true.
 */
package com.npaw.plugin.streamer.listeners;

import android.media.MediaPlayer;

public class YouboraOnCompletionListener extends YouboraListener implements MediaPlayer.OnCompletionListener {

    private MediaPlayer.OnCompletionListener origin;

    public YouboraOnCompletionListener(Object streamer) {
        origin = (MediaPlayer.OnCompletionListener) getOrigin(streamer, LISTENER_ON_COMPLETION);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (origin != null && isEnableClientCallback())
            origin.onCompletion(mp);
    }

}
