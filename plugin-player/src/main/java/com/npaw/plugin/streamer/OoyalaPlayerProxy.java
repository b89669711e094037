package com.npaw.plugin.streamer;

import android.content.Context;
import android.net.Uri;

import com.npaw.plugin.YouboraMetadata;
import com.npaw.plugin.streamer.listeners.YouboraOoyalaListener;
import com.ooyala.android.OoyalaPlayer;

/**
 * Ooyala proxy; events come from a YouboraOoyalaListener observer rather than player callbacks, so
 * the callback toggles do nothing.
 */
public class OoyalaPlayerProxy extends StreamerProxy {
	
	private OoyalaPlayer player;
	private int lastPlayHead;
	private YouboraMetadata metadata;
	private YouboraOoyalaListener lsn;
	
	
	public OoyalaPlayerProxy(OoyalaPlayer player, YouboraMetadata metadata) throws IllegalArgumentException, NoSuchFieldException, IllegalAccessException {
		super(player);
		this.player = player;
		this.metadata = metadata;
		//Hay que registrar los eventos que se generaran para cada vista (API)
		System.out.println(getOriginal());
		lsn = new YouboraOoyalaListener(this);
		this.player.addObserver(lsn);
	}

	/**
	 * The listener leaves the player too, so a proxy that was replaced reports nothing more.
	 */
	@Override
	public void release() {
		super.release();
		player.deleteObserver(lsn);
		lsn.stop();
	}

	public YouboraMetadata getMetadata() {
		return metadata;
	}

	@Override
	public String getType() {
		return "Ooyala";
	}

	@Override
	public int getPlayhead() {
		// During an ad, the last content playhead is returned so ad time is not reported as
		// content progress.
		try {
			//mantener el playhead mientras se reproduce un anuncio
			if(player.isAdPlaying()) {
				return lastPlayHead;
			} else {
				lastPlayHead = player.getPlayheadTime(); //llenamos playhead
				return lastPlayHead;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return lastPlayHead;
	}

	@Override
	public boolean isPlaying() {
		if (player == null) {
			return false;
		}
		return player.isPlaying(); //state: playing
	}

	@Override
	public void disableOriginalCallbacks() {
		//No se utiliza: los eventos llegan por el observer
	}
	
	public void enableOriginalCallbacks() {
		//No se utiliza: los eventos llegan por el observer
	}
	
	public void enableErrorListener() {
	}
	
	public void disableErrorListener(){
	}

	public boolean isErrorEnabled() {
		return false;
	}
	
	public void stopPlay() {
		player.suspend();
	}

	/**
	 * Dispatches EVENT_COMPLETE and then EVENT_STOP; this order is kept for every completion.
	 */
	public void complete() {
		super.dispatchEvent(EVENT_COMPLETE, "");
		super.dispatchEvent(EVENT_STOP);
	}

	public void buffering(long bufferingTime, long playhead) {
		// Integer division truncates, e.g. 12999 ms becomes 12 s.
		playhead = playhead / 1000; //pasamos de ms a seg
		super.dispatchEvent(EVENT_BUFFER_UNDERRUN, bufferingTime,playhead);
	}

	public void seek(long bufferingTime, long playhead) {
		playhead = playhead / 1000; //pasamos de ms a seg
		super.dispatchEvent(EVENT_SEEK, bufferingTime, playhead);
	}

	public void error(String code, String msg){
		super.dispatchEvent(EVENT_ERROR, code, msg);
	}

	public void ad(int playhead,long duration){
		super.dispatchEvent(EVENT_AD, duration, playhead);
	}

	public void setLastPlayHead(int lastPlayHead) {
		this.lastPlayHead = lastPlayHead;
	}

	public int getLastPlayHead() {
		return lastPlayHead;
	}

	/**
	 * Resource switching is not supported; any call throws.
	 */
	@Override
	public void changeResource(Context ctx, Uri newResource, int timeToSeek, boolean useoriginal) {
		//Smart Switch no disponible para Ooyala
		throw new IllegalAccessError("OoyalaPlayerProxy SmartSwitch not availabe for ooyala-sdk");
	}

    @Override
    public void prepareForNewView() {
        // Clears the start flag before checking again so the next view can send its own start
        // event.
        super.setStartDispateced(false);
        super.startCheck();
    }

    public OoyalaPlayer getPlayer() {
		return player;
	}

	/**
	 * <code>overridePlayTime(long)</code> overrides the value of playTime.
	 * 
	 * @param playTime
	 *            The new playTime.
	 */
	public void overridePlayTime(long playTime) {
		super.playTime = playTime;		
	}
	
}
