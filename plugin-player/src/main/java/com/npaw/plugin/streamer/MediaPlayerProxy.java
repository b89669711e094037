/*
 * Wraps an Android MediaPlayer as a StreamerProxy by installing its own listeners, which can pass
 * each callback to the inherited handler and then turn player callbacks into proxy events: errors
 * and some info codes become error events, buffering start and end pairs become buffer underrun
 * events with their duration, and completion becomes a stop event. Each listener has a
 * client-callback flag; disableOriginalCallbacks and enableOriginalCallbacks flip all of them
 * together, and changeResource wraps a data-source switch between the two. Only the prepared and
 * error listeners exist before the first prepare; the others are added when onPrepared fires.
 */
package com.npaw.plugin.streamer;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import com.npaw.plugin.YouboraOoyalaLog;
import com.npaw.plugin.streamer.listeners.YouboraOnCompletionListener;
import com.npaw.plugin.streamer.listeners.YouboraOnErrorListener;
import com.npaw.plugin.streamer.listeners.YouboraOnInfoListener;
import com.npaw.plugin.streamer.listeners.YouboraSeekableOnPreparedListener;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class MediaPlayerProxy extends StreamerProxy{

	private YouboraSeekableOnPreparedListener onPreparedListener;
	private YouboraOnInfoListener onInfoListener;
	private YouboraOnErrorListener onErrorListener;
	private YouboraOnCompletionListener onCompletionListener;
	// Buffering helpers
	private long bufferingStartTime;
	/**
	 * Keeps a buffering end without a matching start from dispatching anything.
	 */
	private boolean isBuffering = false;
	private long seekInitTime;

	public MediaPlayerProxy(MediaPlayer player) throws IllegalArgumentException, NoSuchFieldException, IllegalAccessException {
		super(player);
		setOnPreparedListener(player);
		setOnErrorListener(player);
	}

	@Override
	public String getType() {
		return "MediaPlayer";
	}

	/**
	 * Position in ms as MediaPlayer reports it; any exception is logged and yields 0.
	 */
	public int getPlayhead(){
		try{
			return ((MediaPlayer)streamer).getCurrentPosition();
		} catch(Exception e){
            YouboraOoyalaLog.e(e);
		}
		return 0;
	}

	public boolean isPlaying() {
		try{
			return ((MediaPlayer)streamer).isPlaying();
		} catch (Exception e) {
            YouboraOoyalaLog.e(e);
			return false;
		}
	}

	private void setOnPreparedListener(MediaPlayer streamer) throws IllegalArgumentException, NoSuchFieldException, IllegalAccessException {

		YouboraSeekableOnPreparedListener seekListener = new YouboraSeekableOnPreparedListener(streamer){
			@Override
			public void onPrepared(MediaPlayer mp){
                YouboraOoyalaLog.d("MediaPlayerProxy onPreparedListener");
				if(isEnableClientCallback())
					super.onPrepared(mp);

				// Runs on every prepare, so the completion, info and error listeners are built
				// anew each time and replace the ones stored in the fields.
				setOnCompletionListener(mp);
				setOnInfoListener(mp);
				setOnErrorListener(mp);
			}
		};
		onPreparedListener = seekListener;
		streamer.setOnPreparedListener(seekListener);

	}

	private void setOnInfoListener(MediaPlayer streamer) {
		YouboraOnInfoListener listener = new YouboraOnInfoListener(streamer){
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra){
				// Only the call to the inherited handler depends on the flag; the proxy's own
				// handling below runs either way, and the method returns true for every code.
				if(isEnableClientCallback())
					super.onInfo(mp, what, extra);
                YouboraOoyalaLog.d( "MediaPlayerProxy onInfoListener");
				switch (what) {
					case MediaPlayer.MEDIA_INFO_UNKNOWN:
					case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
					case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
					case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
						dispatchEvent(EVENT_ERROR, what);
						break;
					case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        YouboraOoyalaLog.d("MediaPlayerProxy buffering start");
						bufferingStartTime = System.currentTimeMillis();
						isBuffering = true;
						break;
					case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        YouboraOoyalaLog.d( "MediaPlayerProxy buffering end");
						// Computed before the guard: a start at 1000 ms and an end at 3500 ms give
						// 2500 ms, sent along with the current playhead.
						long bufferingTime = System.currentTimeMillis() - bufferingStartTime;
						if (isBuffering) {
							dispatchEvent(EVENT_BUFFER_UNDERRUN, bufferingTime, getPlayhead());
							isBuffering = false;
						}
						break;
				}
				return true;
			}
		};

		streamer.setOnInfoListener(listener);
		onInfoListener = listener;
	}

	private void setOnCompletionListener(MediaPlayer streamer){
		YouboraOnCompletionListener onComp = new YouboraOnCompletionListener(streamer){
			@Override
			public void onCompletion(MediaPlayer mp){
				YouboraOoyalaLog.d("MediaPlayerProxy onComplete");
				// Unlike onInfo and onPrepared, no flag check happens here before calling the
				// inherited handler; the stop event follows it.
				super.onCompletion(mp);
				dispatchEvent(EVENT_STOP);
			}
		};

		streamer.setOnCompletionListener(onComp);
		onCompletionListener = onComp;
	}

	private void setOnErrorListener(MediaPlayer streamer){
		YouboraOnErrorListener onError = new YouboraOnErrorListener(streamer){
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra){
				YouboraOoyalaLog.d( "MediaPlayerProxy onError");
				super.onError(mp, what, extra);
				// Returns true after dispatching the error, whatever the inherited handler did.
				dispatchEvent(EVENT_ERROR, what);
				return true;
			}
		};

		streamer.setOnErrorListener(onError);
		onErrorListener = onError;
	}

	public YouboraSeekableOnPreparedListener getOnPreparedListener() {
		return onPreparedListener;
	}

	public void disableOriginalCallbacks() {
        YouboraOoyalaLog.d( "MediaPlayerProxy disable all original callbacks");
		MediaPlayer player = (MediaPlayer) streamer;

		if(onPreparedListener != null)
			onPreparedListener.setEnableClientCallback(false);

		if(onInfoListener != null)
			onInfoListener.setEnableClientCallback(false);

		if(onErrorListener != null)
			onErrorListener.setEnableClientCallback(false);

		if(onCompletionListener != null)
			onCompletionListener.setEnableClientCallback(false);

		// If a resource is already loaded and playing, stop it
		if(player.isPlaying())
			player.stop();
	}

	public void enableOriginalCallbacks() {
        YouboraOoyalaLog.d( "MediaPlayerProxy enable all original callbacks");
		if(onPreparedListener != null)
			onPreparedListener.setEnableClientCallback(true);

		if(onInfoListener != null)
			onInfoListener.setEnableClientCallback(true);

		if(onErrorListener != null)
			onErrorListener.setEnableClientCallback(true);

		if(onCompletionListener != null)
			onCompletionListener.setEnableClientCallback(true);
	}

	public YouboraOnInfoListener getOnInfoListener() {
		return onInfoListener;
	}

    /**
     * onErrorListener is set by the constructor, so these three methods work right after
     * construction.
     */
    public void enableErrorListener() {
       YouboraOoyalaLog.d("Enable error listener!");
        onErrorListener.setEnableClientCallback(true);
    }

    public void disableErrorListener(){
       YouboraOoyalaLog.d("Disable error listener!");
       onErrorListener.setEnableClientCallback(false);
    }

    public boolean isErrorEnabled() {
        return onErrorListener.isEnableClientCallback();
    }

    public void stopPlay() {
        YouboraOoyalaLog.d("MediaPlayerProxy stopPlay");
        ((MediaPlayer) streamer).stop();
    }

	public void changeResource(Context ctx, Uri newResource, int timeToSeek, boolean useoriginal) {
        YouboraOoyalaLog.i("MediaPlayerProxy Changing to: " + newResource);
		// All client callbacks are muted during the switch, and disableOriginalCallbacks also
		// stops the player if it is playing.
		disableOriginalCallbacks();
		MediaPlayer player = (MediaPlayer) getOriginal();
		try {
			// Read before reset, since the position of the old source is the base for the seek
			// target.
			int position = player.getCurrentPosition();
			player.reset(); //restablecemos (se vuelven a capturar y bindear los listeners mas adelante)
			player.setDataSource(ctx, newResource); //seteamos resource (dataSource)
			player.prepareAsync();
			getOnPreparedListener().setSeek(true); //activamos el parametro de seeking primario
			//Calculamos el tiempo total de salto en base al tiempo actual del jugador y el tiempo que hay que moverse
			int t = 0 ;
			// For example, a position of 30000 ms and timeToSeek of 5000 give a target of 35000
			// ms; zero or a negative timeToSeek gives 0, the start.
			if (timeToSeek > 0) {
				t = position + timeToSeek;
			}
			getOnPreparedListener().setSeekTo(t);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached even when the switch threw, because the catch above swallows the exception, so
		// callbacks are always turned back on.
		enableOriginalCallbacks();
	}

    @Override
    public void prepareForNewView() {
    }
}
