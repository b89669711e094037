/*
 * Wraps an Android VideoView so its playback is reported as plugin events. The constructor hooks
 * the prepared and error listeners onto the VideoView. Once prepared, the prepared listener hooks
 * info, completion and error listeners onto the underlying MediaPlayer. Those callbacks turn
 * player codes into dispatchEvent calls, using isBuffering and bufferingStartTime to time stalls.
 * Each installed listener is kept in a field so the enable and disable methods can switch its
 * client-callback flag, which changeResource toggles around swapping the video URI.
 */
package com.npaw.plugin.streamer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.widget.VideoView;

import com.npaw.plugin.YouboraOoyalaLog;
import com.npaw.plugin.streamer.listeners.YouboraOnCompletionListener;
import com.npaw.plugin.streamer.listeners.YouboraOnErrorListener;
import com.npaw.plugin.streamer.listeners.YouboraOnInfoListener;
import com.npaw.plugin.streamer.listeners.YouboraSeekableOnPreparedListener;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class VideoViewProxy extends StreamerProxy {

	private YouboraSeekableOnPreparedListener onPreparedListener;
	private YouboraOnInfoListener onInfoListener;
	private YouboraOnErrorListener onErrorListener;
	private YouboraOnCompletionListener onCompletionListener;

	private long bufferingStartTime;
	private boolean isBuffering = false;

	/**
	 * Only the prepared and error listeners go on the VideoView here; the others need the
	 * MediaPlayer, which first arrives in onPrepared.
	 */
	public VideoViewProxy(VideoView streamer) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		super(streamer);
		setOnPreparedListener(streamer);
		setOnErrorListener(streamer);
	}

	public String getType(){
		return "VideoView";
	}

	public int getPlayhead(){
		return ((VideoView) streamer).getCurrentPosition();
	}

	/**
	 * Any exception from the VideoView is printed and reported as not playing.
	 */
	public boolean isPlaying(){
		try{
			return ((VideoView) streamer).isPlaying();
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Set the OnPrepared listener
	 */
	private void setOnPreparedListener(VideoView streamer) throws IllegalArgumentException, NoSuchFieldException, IllegalAccessException{
		YouboraSeekableOnPreparedListener l = new YouboraSeekableOnPreparedListener(streamer) {
			@Override
			public void onPrepared(MediaPlayer mp) {
				YouboraOoyalaLog.d("VideoViewProxy onPrepared");
				super.onPrepared(mp);

				// These run after super.onPrepared, on the MediaPlayer passed in. Calling
				// setOnErrorListener again replaces onErrorListener, so later enable and disable
				// calls reach the MediaPlayer's error listener rather than the VideoView's.
				setOnInfoListener(mp);
				setOnCompletionListener(mp);
				setOnErrorListener(mp);
			}
		};

		onPreparedListener = l;

		streamer.setOnPreparedListener(l);
	}

	/**
	 * Set the OnInfo listener
	 */
	private void setOnInfoListener(MediaPlayer mp){
		YouboraOnInfoListener l = new YouboraOnInfoListener(mp) {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				YouboraOoyalaLog.d("VideoViewProxy onInfo");
				super.onInfo(mp, what, extra);

				// Unknown, lagging, bad-interleaving and not-seekable infos are reported as
				// EVENT_ERROR with the what code; every other code is ignored apart from the two
				// buffering ones.
				switch(what){

				case MediaPlayer.MEDIA_INFO_UNKNOWN:
				case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
				case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
				case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
					dispatchEvent(EVENT_ERROR, what);
					break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_START:
					YouboraOoyalaLog.d("VideoViewProxy onInfo: buffering start");
					// bufferingStartTime is only read when buffering ends, so a start with no
					// matching end is simply overwritten by the next start.
					bufferingStartTime = System.currentTimeMillis();
					isBuffering = true;
					break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_END:
					YouboraOoyalaLog.d("VideoViewProxy onInfo: buffering end");
					// For example, a start at 10000 ms and an end at 12500 ms give a 2500 ms
					// underrun with the current playhead. An end without a prior start dispatches
					// nothing, because isBuffering is false.
					long bufferingTime = System.currentTimeMillis() - bufferingStartTime;
					if (isBuffering){
						dispatchEvent(EVENT_BUFFER_UNDERRUN, bufferingTime, getPlayhead());
						isBuffering = false;
					}

					break;

				}

				// Returning true tells the MediaPlayer the info event was handled, for every code.
				return true;
			}

		};

		mp.setOnInfoListener(l);

		onInfoListener = l;

	}

	@SuppressWarnings("deprecation")
	private void setOnCompletionListener(MediaPlayer mp){
		// Kept in onCompletionListener, so the enable and disable methods reach it too.
		onCompletionListener = new YouboraOnCompletionListener(mp) {

			@Override
			public void onCompletion(MediaPlayer mp) {
				YouboraOoyalaLog.d("VideoViewProxy onCompletion");
				super.onCompletion(mp);
				// COMPLETE is dispatched before STOP, so receivers see the end of content before
				// the end of the view.
				dispatchEvent(EVENT_COMPLETE);
				dispatchEvent(EVENT_STOP);
			}
		};
		mp.setOnCompletionListener(onCompletionListener);
	}

	@SuppressWarnings("deprecation")
	private void setOnErrorListener(Object streamer){
		YouboraOnErrorListener err = new YouboraOnErrorListener(streamer) {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				YouboraOoyalaLog.d("VideoViewProxy onError");
				super.onError(mp, what, extra);
				// Errors use the same EVENT_ERROR as the warning-type info events, with the
				// player's what code as payload.
				dispatchEvent(EVENT_ERROR, what);
				return true;
			}
		};

		// The parameter is an Object so one method serves the VideoView from the constructor and
		// the MediaPlayer from onPrepared; a streamer of any other type gets no listener, but the
		// listener is still stored.
		if(streamer instanceof VideoView)
			((VideoView)streamer).setOnErrorListener(err);
		else if(streamer instanceof MediaPlayer)
			((MediaPlayer)streamer).setOnErrorListener(err);

		onErrorListener = err;
	}

	@SuppressLint("NewApi")
	public void disableOriginalCallbacks(){
		YouboraOoyalaLog.d("VideoViewProxy Disable original callbacks");

		// The cast holds because the constructor only accepts a VideoView.
		VideoView vv = (VideoView) getOriginal();

		// Each field is null-checked, so this works before onPrepared has installed the
		// MediaPlayer listeners.
		if(onPreparedListener != null)
			onPreparedListener.setEnableClientCallback(false);

		if(onInfoListener != null)
			onInfoListener.setEnableClientCallback(false);

		if(onErrorListener != null)
			onErrorListener.setEnableClientCallback(false);

		if(onCompletionListener != null)
			onCompletionListener.setEnableClientCallback(false);

		vv.stopPlayback();

		vv.suspend();
	}

	/**
	 * Enables the original listeners, including the error listener.
	 */
	public void enableOriginalCallbacks(){
		YouboraOoyalaLog.d("VideoViewProxy Enable original callbacks");

		if(onPreparedListener != null)
			onPreparedListener.setEnableClientCallback(true);

		if(onInfoListener != null)
			onInfoListener.setEnableClientCallback(true);

		if(onErrorListener != null)
			onErrorListener.setEnableClientCallback(true);

		if(onCompletionListener != null)
			onCompletionListener.setEnableClientCallback(true);
	}

	public YouboraSeekableOnPreparedListener getOnPreparedListener(){
		return onPreparedListener;
	}

	public void prepareForNewView() {

	}

	public void enableErrorListener(){
		YouboraOoyalaLog.d("VideoViewProxy enable error listener");
		if(onErrorListener != null)
			onErrorListener.setEnableClientCallback(true);
	}

	public void disableErrorListener(){
		YouboraOoyalaLog.d("VideoViewProxy disable error listener");
		if(onErrorListener != null)
			onErrorListener.setEnableClientCallback(false);
	}

	/**
	 * Returns false while no error listener exists.
	 */
	public boolean isErrorEnabled(){
		if(onErrorListener != null)
			return onErrorListener.isEnableClientCallback();
		else
			return false;
	}

	@Override
	public void stopPlay(){
		YouboraOoyalaLog.d("VideoViewProxy stopPlay");
		((VideoView) streamer).stopPlayback();
	}

	@Override
	public void changeResource(Context ctx, Uri newResource, int timeToSeek, boolean useoriginal){

		YouboraOoyalaLog.i("VideoView Proxy Changing to: " + newResource);

		enableOriginalCallbacks();

		VideoView vv = (VideoView) getOriginal();

		// read before disableOriginalCallbacks stops the playback, which leaves no position
		int position = vv.getCurrentPosition();

		disableOriginalCallbacks();

		try{

			vv.setVideoURI(newResource);

			// For example, with position 30000 and timeToSeek 5000 the view seeks to 35000; a
			// timeToSeek of zero or below seeks to 0 instead.
			int t = 0;

			if(timeToSeek > 0)
				t = position + timeToSeek;

			vv.seekTo(t);

		}catch(Exception ex){
			// A failure while setting the URI or seeking is only printed, and the callbacks are
			// still re-enabled below.
			ex.printStackTrace();
		}

		enableOriginalCallbacks();
	}

}
