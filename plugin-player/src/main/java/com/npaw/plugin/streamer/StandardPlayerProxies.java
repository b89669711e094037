/*
 * Picks a StreamerProxy implementation from the runtime type of the player object and tags the
 * metadata with the matching player kind before building it. VideoView, MediaPlayer and
 * OoyalaPlayer are supported; any other object, null included, raises IllegalArgumentException.
 */
package com.npaw.plugin.streamer;

import android.media.MediaPlayer;
import android.widget.VideoView;

import com.npaw.plugin.IYouboraProxyGenerator;
import com.npaw.plugin.YouboraMetadata;
import com.npaw.plugin.YouboraPlayers;
import com.ooyala.android.OoyalaPlayer;

public class StandardPlayerProxies implements IYouboraProxyGenerator {

	@Override
	public StreamerProxy getStreamer(Object player, YouboraMetadata metadata) {
		StreamerProxy response = null;
		
		// If a proxy constructor throws one of the caught exceptions, the trace is printed and
		// null is returned, while the metadata keeps the player kind already set.
		if (player instanceof VideoView) {
			metadata.setPlayer(YouboraPlayers.ANDROID_VIDEOVIEW);
			try {
				response = new VideoViewProxy((VideoView) player);
			} catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
				e.printStackTrace();
			}
		} else if(player instanceof MediaPlayer){ 
			metadata.setPlayer(YouboraPlayers.ANDROID_MEDIA_PLAYER);
			try {
				response = new MediaPlayerProxy((MediaPlayer) player);
			} catch (IllegalArgumentException | NoSuchFieldException | IllegalAccessException e) {
				e.printStackTrace();
			}
		} else if(player instanceof OoyalaPlayer){
            metadata.setPlayer(YouboraPlayers.ANDROID_OOYALA);
			try {
				response = new OoyalaPlayerProxy((OoyalaPlayer) player, metadata);
			} catch (IllegalArgumentException | NoSuchFieldException | IllegalAccessException e) {
				e.printStackTrace();
			}
		} else {
			// null fails every instanceof test, so it always lands in this branch.
			if (player == null) {
				throw new IllegalArgumentException("Streamer not supported: null");
			} else {
				throw new IllegalArgumentException("Streamer not supported: " + player.getClass().getCanonicalName());
			}
		}
		
		return response;
	}

}
