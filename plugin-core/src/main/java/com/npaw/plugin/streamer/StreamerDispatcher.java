/*
 * Routes numbered player events to at most one listener per event type. Subclasses call
 * dispatchEvent() with an EVENT_ code and its parameters, and the matching listener, if set,
 * receives them converted to typed values. Events with no listener, or with a code that has no
 * case, are dropped without reading params. Each setter replaces the previous listener, and
 * passing null turns that event off.
 */
package com.npaw.plugin.streamer;

public class StreamerDispatcher {
		
	/**
	 * Every listener starts null. dispatchEvent checks the listener before parsing params, so an
	 * event nobody listens to cannot throw.
	 */
	private OnStartListener onStartListener;
	private OnJoinListener onJoinListener;
	private OnPauseListener onPauseListener;
	private OnResumeListener onResumeListener;
	private OnBitrateChangeListener onBitrateChangeListener;
	private OnBufferUnderrunListener onBufferUnderrunListener;
	private OnSeekListener onSeekListener;
	private OnStopListener onStopListener;
	private OnStreamerErrorListener onErrorListener;
	private OnPingListener onPingListener;
	private OnCompleteListener onCompleteListener;
	private OnAdListener onAdListener;
	
	/**
	 * Codes are matched by switch; an int not listed here matches no case and is ignored.
	 */
	protected static final int EVENT_START = 1;
	protected static final int EVENT_JOIN = 2;
	protected static final int EVENT_PAUSE = 3;
	protected static final int EVENT_RESUME = 4;
	protected static final int EVENT_STOP = 5;
	protected static final int EVENT_BITRATE_CHANGE = 11;
	protected static final int EVENT_BUFFER_UNDERRUN = 21;
	protected static final int EVENT_SEEK = 22;
	protected static final int EVENT_ERROR = 100;
	protected static final int EVENT_PING = 200;
	protected static final int EVENT_COMPLETE = 500;
	protected static final int EVENT_AD = 501;
			
	/**
	 * params are parsed only when the matching listener is set. Numeric params are read through
	 * toString(), so an Integer, a Long or a numeric String all work. A missing param throws
	 * ArrayIndexOutOfBoundsException (but an error's message, which may be left out), and
	 * non-numeric text throws NumberFormatException.
	 */
	protected void dispatchEvent(int event,  Object... params){
		switch(event) {
		case EVENT_START:
			if(onStartListener != null){
				onStartListener.call();
			}
			break;
		case EVENT_JOIN:
			if(onJoinListener != null) {
				// Example: an Integer 1500 or the String "1500" both give 1500L; a Long larger
				// than int range also works, since the value is read as long.
				long time = Long.valueOf(params[0].toString());
				onJoinListener.call(time);
			}
			break;
		case EVENT_PAUSE:
			if(onPauseListener != null) {
				onPauseListener.call();
			}
			break;
		case EVENT_RESUME:
			if(onResumeListener != null) {
				onResumeListener.call();
			}
			break;
		case EVENT_STOP:
			if(onStopListener != null) {
				onStopListener.call();
			}
			break;
		case EVENT_BITRATE_CHANGE:
			if(onBitrateChangeListener != null) {
				// Read as int, so a value above Integer.MAX_VALUE, such as the Long 3000000000,
				// throws NumberFormatException.
				int bitrate = Integer.valueOf(params[0].toString());
				onBitrateChangeListener.call(bitrate);
			}
			break;
		case EVENT_BUFFER_UNDERRUN:
			if(onBufferUnderrunListener != null) {
				// Two params are needed, in order: duration and then playhead.
				long duration = Long.valueOf(params[0].toString());
				int playhead = Integer.valueOf(params[1].toString());
				onBufferUnderrunListener.call(duration, playhead);
			}
			break;
		case EVENT_SEEK:
			if(onSeekListener != null) {
				// Uses the same shape as a buffer underrun: duration first, playhead second.
				long duration = Long.valueOf(params[0].toString());
				int playhead = Integer.valueOf(params[1].toString());
				onSeekListener.call(duration, playhead);
			}
			break;
		case EVENT_ERROR:
			if(onErrorListener != null) {
				// params[0] may be any object; params[1], when given, must be a String or null, or
				// the cast throws ClassCastException. The players' own errors give only a code.
				onErrorListener.call(params[0].toString(), params.length > 1 ? (String)params[1] : null);
			}
			break;
		case EVENT_PING:
			if(onPingListener != null) {
				onPingListener.call();
			}
			break;
		case EVENT_COMPLETE:
			if(onCompleteListener != null) {
				onCompleteListener.call();
			}
			break;
		case EVENT_AD:
			if(onAdListener != null) {
				// Ads carry a duration and a playhead like seeks do, with the playhead parsed as
				// int.
				long duration = Long.valueOf(params[0].toString());
				int playhead = Integer.valueOf(params[1].toString());
				onAdListener.call(duration, playhead);
			}
			break;
		}
	}
	
	/**
	 * Every setter keeps only the latest listener; setting one again drops the earlier one.
	 */
	public void setOnStartListener(OnStartListener onStartListener) {
		this.onStartListener = onStartListener;
	}
	
	public void setOnJoinListener(OnJoinListener onJoinListener) {
		this.onJoinListener = onJoinListener;
	}
	
	public void setOnPauseListener(OnPauseListener onPauseListener) {
		this.onPauseListener = onPauseListener;
	}
	
	public void setOnResumeListener(OnResumeListener onResumeListener) {
		this.onResumeListener = onResumeListener;
	}
	
	public void setOnBitrateChangeListener(OnBitrateChangeListener onBitrateChangeListener) {
		this.onBitrateChangeListener = onBitrateChangeListener;
	}
	
	public void setOnBufferUnderrunListener(OnBufferUnderrunListener onBufferUnderrunListener) {
		this.onBufferUnderrunListener = onBufferUnderrunListener;
	}

	public void setOnStopListener(OnStopListener onStopListener) {
		this.onStopListener = onStopListener;
	}
	
	public void setOnStreamerErrorListener(OnStreamerErrorListener onErrorListener) {
		this.onErrorListener = onErrorListener;
	}
	
	public void setOnPingListener(OnPingListener onPingListener) {
		this.onPingListener = onPingListener;
	}
	
	public void setOncompleteListener(OnCompleteListener onCompleteListener) {
		this.onCompleteListener = onCompleteListener;
	}
	
	public void setOnSeekListener(OnSeekListener onSeekListener) {
		this.onSeekListener = onSeekListener;
	}

	public void setOnAdListener(OnAdListener onAdListener) {
		this.onAdListener = onAdListener;
	}
	
	/**
	 * Each listener interface has one call method whose parameters match what dispatchEvent parses
	 * for that event.
	 */
	public interface OnStartListener {
		public void call();
	}
	
	/**
	 * time is the value StreamerProxy computes as the join end minus the start time, both taken
	 * from System.currentTimeMillis(), so it is in milliseconds.
	 */
	public interface OnJoinListener {
		public void call(long time);
	}
	
	public interface OnPauseListener {
		public void call();
	}
	
	public interface OnResumeListener {
		public void call();
	}
	
	public interface OnBitrateChangeListener {
		public void call(int bitrate);
	}
	
	/**
	 * duration arrives as a long and playhead as an int.
	 */
	public interface OnBufferUnderrunListener {
		public void call(long duration, int playhead);
	}
	
	public interface OnStopListener {
		public void call();
	}
	
	/**
	 * code is params[0] as text; message is null when the dispatcher was given only one param.
	 */
	public interface OnStreamerErrorListener {
		public void call(String code, String message);
	}
	
	/**
	 * Called on each run of StreamerProxy's ping task, once per PING_DELAY, while that task is
	 * scheduled.
	 */
	public interface OnPingListener {
		public void call();
	}
	
	public interface OnCompleteListener {
		public void call();
	}
	
	public interface OnSeekListener {
		public void call(long duration, int playhead);
	}

	public interface OnAdListener {
		public void call(long duration, int playhead);
	}
}
