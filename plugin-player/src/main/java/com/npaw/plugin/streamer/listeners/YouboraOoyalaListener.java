package com.npaw.plugin.streamer.listeners;

import com.npaw.plugin.streamer.OoyalaPlayerProxy;
import com.ooyala.android.OoyalaException;
import com.ooyala.android.OoyalaPlayer;

import java.util.Observable;
import java.util.Observer;

/**
 * Turns Ooyala player notifications into proxy metrics. Without the custom HLS player, a polling
 * thread detects buffering from state changes and a playhead that stops moving.
 */
public class YouboraOoyalaListener implements Observer{

	private long lastBufferingTimestamp = 0;
	private OoyalaPlayer.State lastPlayerState = null;
	private volatile boolean stopThread = false;
	// the one polling thread that may run; an older one still asleep ends when it wakes
	private volatile Thread pollingThread;
	private long sleepBuffer = 200; //buffer thread sleep
	private long seekInitTime;
	private boolean isBuffering = false;
	private int currentPlayhead;
	private int repeatedPlayheads = 0;
	/**
	 * Number of polls with an unchanged playhead before playback counts as buffering; at 200 ms
	 * per poll that is about 600 ms.
	 */
	private final int LIMIT_REPEATED_HEAD = 3;
	private long lastAdStartedTimestamp = 0;
	private boolean stopDuringAd = false; // set when playback completes during an ad; completion is reported once the player is ready again

	private OoyalaPlayerProxy playerProxy;

	public YouboraOoyalaListener(OoyalaPlayerProxy player){
		playerProxy = player;

		if(!OoyalaPlayer.enableCustomHLSPlayer) {
			startPolling();
		}
	}

	// the new thread becomes the one that may run, so any older one ends
	private void startPolling() {
		pollingThread = new Thread(bufferingThread);
		pollingThread.start();
	}

	/**
	 * Ends the polling thread, when the proxy is let go.
	 */
	public void stop() {
		stopThread = true;
	}

	// Polls the player state to detect buffering and seeks
	private Runnable bufferingThread = new Runnable() {
		public void run() {
			try{

				isBuffering = false;

				OoyalaPlayer player = (OoyalaPlayer) playerProxy.getOriginal();

				while (!stopThread && pollingThread == Thread.currentThread()){
					if(playerProxy.isJoinDispatched()){

						// If suspended, stop buffering and stop everything
						if(player.getState().toString().equals("SUSPENDED")){
							stopThread = true;
							break;
						}

                        /*
                         * in case player firstly played and then loading playhead
                         * we start buffer
                         */
						if (lastPlayerState!=null && (lastPlayerState.equals(OoyalaPlayer.State.PLAYING) || lastPlayerState.equals(OoyalaPlayer.State.COMPLETED) || lastPlayerState.equals(OoyalaPlayer.State.PAUSED) ) &&
								player.getState().equals(OoyalaPlayer.State.LOADING) && !player.isAdPlaying() ){
							isBuffering = true;
							lastBufferingTimestamp = System.currentTimeMillis();
						}

                        /*
                        if playing after buffering, send buffer metric
                         */
						if (lastPlayerState != null && lastPlayerState.equals(OoyalaPlayer.State.LOADING) && player.getState().equals(OoyalaPlayer.State.PLAYING)  && !player.isAdPlaying() ) {
							long bufferingTime = System.currentTimeMillis() - lastBufferingTimestamp;
							if (lastBufferingTimestamp > 0) {
								// Buffering that starts within 2000 ms after a seek completes is
								// reported as a seek, not as buffering. For example, a seek
								// finishing at t=10000 and a stall at t=11500 gives a difference
								// of 1500, so it counts as a seek.
								if ((lastBufferingTimestamp - seekInitTime) < 2000) { //Buffering was seek
									if (isBuffering){
										playerProxy.seek(bufferingTime, playerProxy.getPlayhead());
									}
								} else { // Buffering regular
									if (isBuffering){
										playerProxy.buffering(bufferingTime, playerProxy.getPlayhead());
									}
								}
								isBuffering = false;
							}
						}

                        /*
                         * in case of playing loading
                         */
						if(player.getState().equals(OoyalaPlayer.State.PLAYING)){
							if (!playerProxy.isAdPlaying()) {

								// getPlayheadTime is compared with the value stored on the
								// previous poll, which is about 200 ms earlier.
								if (currentPlayhead == player.getPlayheadTime()) {

                                    /* playhead  at buffering start the same as crash possibility
                                     * wait LIMIT_REPEATED_HEAD times
                                     * then send buffer
                                     */

									if ( !isBuffering ) {
										if ( repeatedPlayheads == LIMIT_REPEATED_HEAD ) {
											isBuffering = true;
											lastBufferingTimestamp = System.currentTimeMillis();
										} else {
											repeatedPlayheads++;
										}
									}

								} else {
									// only consecutive repeats count towards a stall
									repeatedPlayheads = 0;
                                    /*
                                    if playing after looping playhead, send buffer metric
                                     */
									if (isBuffering) {
										long bufferingTime = System.currentTimeMillis() - lastBufferingTimestamp;
										if (lastBufferingTimestamp > 0) {
											if ((lastBufferingTimestamp - seekInitTime) < 2000) { //Buffering was seek
												if (isBuffering) {
													playerProxy.seek(bufferingTime, playerProxy.getPlayhead());
												}
											} else { // Buffering regular
												if (isBuffering) {
													playerProxy.buffering(bufferingTime, playerProxy.getPlayhead());
												}
											}
											isBuffering = false;
										}
									}

								}

							}
						} else {
							// reset repeatedplayheads varaible when the video is not playing
							repeatedPlayheads = 0;
						}

						currentPlayhead = player.getPlayheadTime();
						lastPlayerState = player.getState();
					}

					try {
						Thread.sleep(sleepBuffer);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}catch(Exception ex){
				ex.printStackTrace();
				stopThread = true;
			}

			isBuffering = false;
		}
	};

	@Override
	public void update(Observable observable, Object data) {
		OoyalaPlayer player = (OoyalaPlayer)observable;

		String notification = (String)data;

		// These notification checks use ==, so they only match when the player passes its own
		// constant, not an equal string.
		if(notification == OoyalaPlayer.AD_STARTED_NOTIFICATION_NAME){
			// Ads
			playerProxy.setAdPlaying(true);

			lastAdStartedTimestamp = System.currentTimeMillis();

		}

		if(notification == OoyalaPlayer.AD_COMPLETED_NOTIFICATION_NAME
				|| notification == OoyalaPlayer.AD_SKIPPED_NOTIFICATION_NAME
				|| notification == OoyalaPlayer.AD_ERROR_NOTIFICATION_NAME){
			playerProxy.setAdPlaying(false);

			long adDuration = (System.currentTimeMillis() - lastAdStartedTimestamp);
			int playHead = player.getPlayheadTime();

			playerProxy.ad(playHead, adDuration);

            // Play time restarts when the ad ends, so the ad's duration is not counted in it.
            playerProxy.overridePlayTime(System.currentTimeMillis());
		}

		if(notification == OoyalaPlayer.PLAY_COMPLETED_NOTIFICATION_NAME){

			if(!playerProxy.isAdPlaying()){
				playerProxy.complete();

				stopThread = true;
				playerProxy.prepareForNewView();
			}else{
				// Completion during an ad is held back and reported when the player next reaches
				// READY.
				stopDuringAd = true;
			}

		}

		if(notification == OoyalaPlayer.ERROR_NOTIFICATION_NAME){
			stopThread = true;
			OoyalaException.OoyalaErrorCode error = player.getError().getCode();

			playerProxy.error(Integer.toString(error.ordinal()), error.name());
		}

		// Only the completion time of a seek is recorded; it is what the 2000 ms seek window is
		// measured from.
		if(notification == OoyalaPlayer.SEEK_COMPLETED_NOTIFICATION_NAME) {
			seekInitTime = System.currentTimeMillis();
		}

		// Ooyala's custom HLS player support
		if(OoyalaPlayer.enableCustomHLSPlayer){

			if(notification == OoyalaPlayer.BUFFERING_STARTED_NOTIFICATION_NAME) {
				if (playerProxy.isJoinDispatched()) {
					isBuffering = true;
					lastBufferingTimestamp = System.currentTimeMillis();
				}
			}

			if(notification == OoyalaPlayer.BUFFERING_COMPLETED_NOTIFICATION_NAME){
				if(isBuffering && playerProxy.isJoinDispatched()){
					long bufferingTime = System.currentTimeMillis() - lastBufferingTimestamp;
					if(lastBufferingTimestamp > 0){
						if((lastBufferingTimestamp - seekInitTime) < 2000){ //Buffering was seek

							if (isBuffering) playerProxy.seek(bufferingTime, playerProxy.getPlayhead());

						}else{ //Buffering regular

							if (isBuffering) playerProxy.buffering(bufferingTime, playerProxy.getPlayhead());

						}

						isBuffering = false;
					}
				}
			}
		}else{

			if(notification == OoyalaPlayer.STATE_CHANGED_NOTIFICATION_NAME){

				// Restarts the polling thread if an earlier completion, error or suspend stopped
				// it and playback resumes.
				if(player.getState().equals(OoyalaPlayer.State.PLAYING) && stopThread){
					stopThread = false;
					startPolling();
				}

				if(player.getState().equals(OoyalaPlayer.State.READY) && stopDuringAd){
					stopDuringAd = false;

					playerProxy.complete();

					stopThread = true;
					playerProxy.prepareForNewView();
				}

			}
		}
	}

}
