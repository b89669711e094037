/*
 * Wraps a player object and turns its polled state into events. From construction onward, a
 * scheduled task calls checkStreamer() every 200 ms. The first poll that sees the player playing
 * with a non-negative playhead dispatches START and starts pinging. A later poll with a positive
 * playhead and no ad playing dispatches JOIN with the elapsed time, and after that, changes
 * between playing and not playing dispatch PAUSE and RESUME. Subclasses supply player state and
 * control through the abstract methods, and the smart-switch tasks use changeResource() and the
 * error-listener toggles to move playback to another URI.
 */
package com.npaw.plugin.streamer;

import android.content.Context;
import android.net.Uri;

import com.npaw.plugin.YouboraMetadata;
import com.npaw.plugin.utils.YouboraLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class StreamerProxy extends StreamerDispatcher {

	/**
	 * Public and static, so a change applies to ping tasks that any proxy starts afterwards.
	 */
	public static long PING_DELAY = 5000;
	private static final long CHECK_STREAMER_DELAY = 200;

	protected Object streamer;
	protected boolean lastStatePaused = false;
	protected boolean joinDispatched = false;
	protected long playTime = -1;
	protected boolean isAdPlaying = false;
	/**
	 * Makes START fire only once. startCheck() does not reset this flag; only setStartDispateced()
	 * does.
	 */
	private boolean startDispateced = false;
	protected ScheduledFuture checkTaskFuture;
	protected ScheduledFuture pingTaskFuture;
	private int counterPlayHeadZero = 0;
	private final int playHeadZeroLimit = 20;
	private boolean playHeadSeekDetection = false;
	private int lastPlayHead = 0;
	/**
	 * The playhead jump between two polls, in getPlayhead() units, that counts as a seek when
	 * playhead seek detection is on.
	 */
	protected long seekDetectionThres = 2000;
	protected long lastSeekTime = 0;
	/**
	 * Zero means unset. A value given through setJoinTimeEnd before the join is used instead of
	 * the current time.
	 */
	protected long joinTimeEnd = 0;

	/**
	 * Runs both the check task and the ping task, with up to five threads.
	 */
	protected ScheduledExecutorService sched =
			Executors.newScheduledThreadPool(5);

	protected StreamerProxy(Object streamer) {
		this(streamer, null);
	}

	protected StreamerProxy(Object streamer, YouboraMetadata metadata) {
		if(metadata != null) {
			playHeadSeekDetection = metadata.isPlayHeadSeekDetection();
			YouboraLog.d("Enabled playheadseekdetection");
		}
		this.streamer = streamer;
		// Polling starts one check period after this constructor runs, so the owner sets its
		// listeners before a playing player can dispatch START.
		startCheck();
	}

	public Object getOriginal() {
		return streamer;
	}
	
	public void stop(){
		if(checkTaskFuture != null){
			// cancel(true) also interrupts a run already in progress; the scheduler stays alive,
			// so startCheck() can schedule again.
			checkTaskFuture.cancel(true);
		}
		if(pingTaskFuture != null){
			pingTaskFuture.cancel(true);
		}
		YouboraLog.d("cancel tasks");
	}

	/**
	 * Stops the proxy for good, when another takes its place: unlike stop(), the scheduler's
	 * threads end, so startCheck() can't run again.
	 */
	public void release(){
		stop();
		sched.shutdown();
	}

	public void startCheck(){
		YouboraLog.d("Called start check!!!");
		// Resetting these lets a new view measure JOIN and report PAUSE again.
		lastStatePaused = false;
		joinDispatched = false;
		playTime = -1;

		Runnable checkTask = new Runnable() {

			public void run() {
				checkStreamer();
			}
		};

		// The first check runs one period (200 ms) after scheduling, and later checks follow every
		// 200 ms.
		checkTaskFuture = sched.scheduleAtFixedRate(checkTask,
				CHECK_STREAMER_DELAY, CHECK_STREAMER_DELAY, TimeUnit.MILLISECONDS);
	}

	private void checkStreamer(){
		if(isPlaying()){
			if(playTime < 0 && getPlayhead() >= 0
					&& !startDispateced){
				streamerStarted();
			}else if(!joinDispatched && getPlayhead() > 0 && !isAdPlaying() && playTime > 0){
				joinDispatched = true;
				if(joinTimeEnd == 0){
					joinTimeEnd = System.currentTimeMillis();
				}
				// Example: START at 10,000 ms and the first positive playhead at 12,400 ms give a
				// join time of 2,400.
				long time = joinTimeEnd - playTime;
				dispatchEvent(EVENT_JOIN, time);
			}
			if(lastStatePaused){
				lastStatePaused = false;
				dispatchEvent(EVENT_RESUME);
			}
		}else{
			// PAUSE is reported only after JOIN, so a stall before the first frame is not counted
			// as a pause.
			if(!lastStatePaused && joinDispatched){
				lastStatePaused = true;

				dispatchEvent(EVENT_PAUSE);
			}
		}

		if(playHeadSeekDetection) {
			int curPlayHead = getPlayhead();
			// Example with a threshold of 2000: playheads 10000 then 13000 differ by 3000 and
			// record a seek. The check only stamps lastSeekTime and dispatches nothing.
			if(Math.abs(curPlayHead - lastPlayHead) > seekDetectionThres) {
				lastSeekTime = System.currentTimeMillis();
				YouboraLog.d("SEEK detected @ " + lastSeekTime);
			}
			lastPlayHead = curPlayHead;
		}
	}
	
	public void dispatchError(Object... params){
		dispatchEvent(EVENT_ERROR, params);
	}
	
	protected void dispatchEvent(int event,  Object... params){
		if(event == EVENT_STOP){
			// Marks the player as paused so no PAUSE follows a stop, and so the next playing poll
			// dispatches RESUME.
			lastStatePaused = true;
		}
		// buffer underruns before the join are not reported
		if(!(event == EVENT_BUFFER_UNDERRUN && !isJoinDispatched())){
			super.dispatchEvent(event, params);
		}
	}
	
	/**
	 * Synchronized so the check thread and any other caller cannot both pass the startDispateced
	 * test and dispatch START twice.
	 */
	public synchronized void streamerStarted() {
		if(!startDispateced) {
			setStartDispateced(true);
			YouboraLog.d("Streamer started");
			playTime = System.currentTimeMillis();
			dispatchEvent(EVENT_START);
			startPingTask();
		}
	}

	private void startPingTask() {
		
		Runnable pingTask = new Runnable() {

			public void run() {
				dispatchEvent(EVENT_PING);
			}
		};
		
		// An initial delay of 0 sends the first PING right after START.
		pingTaskFuture = sched.scheduleAtFixedRate(pingTask,
				0,
				PING_DELAY,
				TimeUnit.MILLISECONDS);
	}
	
	public abstract String getType();
	public abstract int getPlayhead();
	public abstract boolean isPlaying();
	public abstract void disableOriginalCallbacks();
	public abstract void enableOriginalCallbacks();
	public abstract void enableErrorListener();
	public abstract void disableErrorListener();
	public abstract boolean isErrorEnabled();
	public abstract void stopPlay();
	public abstract void prepareForNewView();
	/**
	 * The smart-switch tasks pass offset 0 for the first switch and 5000 for a mid-stream switch;
	 * useOriginal tells the player whether uri is the original resource.
	 */
	public abstract void changeResource(Context ctx, Uri uri, int offset, boolean useOriginal);

	public boolean isJoinDispatched(){
		return joinDispatched;
	}

	public void setAdPlaying(boolean isAdPlaying) {
		this.isAdPlaying = isAdPlaying;
	}

	public boolean isAdPlaying() {
		return isAdPlaying;
	}

	public void setStartDispateced(boolean startDispateced) {
		YouboraLog.d("setStartDispateced " + startDispateced);
		this.startDispateced = startDispateced;
	}

	protected long getLastSeekTime() {
		return lastSeekTime;
	}

	public long getJoinTimeEnd() {
		return joinTimeEnd;
	}

	public void setJoinTimeEnd(long joinTimeEnd) {
		this.joinTimeEnd = joinTimeEnd;
	}
}
