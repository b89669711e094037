package com.npaw.plugin.streamer.listeners;

import com.npaw.plugin.YouboraOoyalaLog;

import java.lang.reflect.Field;

/**
 * Base class for the listener classes that provides a method to recover the
 * original listener set on the VideoView or the MediaPlayer.
 * Also allows to enable or disable the callback.
 */
public class YouboraListener{

	protected static final String LISTENER_ON_PREPARED   = "mOnPreparedListener";
	protected static final String LISTENER_ON_INFO       = "mOnInfoListener";
	protected static final String LISTENER_ON_COMPLETION = "mOnCompletionListener";
	protected static final String LISTENER_ON_ERROR      = "mOnErrorListener";

	/**
	 * Subclasses read this flag to decide whether to pass events on to the listener found by
	 * getOrigin.
	 */
	private boolean enableClientCallback = true;

	/**
	 * Reads the listener held in a private field named fieldName, searching up the class
	 * hierarchy. Returns null if the field is missing or cannot be read.
	 */
	protected Object getOrigin(Object streamer, String fieldName){
		Object result = null;
		try {
			Field field = null;

			Class c = streamer.getClass();

			// getDeclaredField only sees fields of the exact class, so each superclass is tried in
			// turn until one declares the field.
			while (field == null && c != null) {
				try {
					YouboraOoyalaLog.d("Searching "+fieldName+" in " + c.getName());
					field = c.getDeclaredField(fieldName);
				} catch (NoSuchFieldException e) {
					c = c.getSuperclass();
				}
			}

			// If no class declares the field, c is null here; the catch below logs it.
			if (c == null) throw new NoSuchFieldException(fieldName);
			YouboraOoyalaLog.d("Found "+fieldName+" on "+c.getName());

			field = c.getDeclaredField(fieldName);

			field.setAccessible(true);

			result = field.get(streamer);

		} catch (NoSuchFieldException e) {
			YouboraOoyalaLog.e(e);
		} catch (IllegalArgumentException e) {
			YouboraOoyalaLog.e(e);
		} catch (IllegalAccessException e) {
			YouboraOoyalaLog.e(e);
		}


		if (fieldName.equals(LISTENER_ON_COMPLETION))
			YouboraOoyalaLog.d("onCompletion listener => "+result);

		if (fieldName.equals(LISTENER_ON_ERROR))
			YouboraOoyalaLog.d("onError listener => "+result);

		if (fieldName.equals(LISTENER_ON_INFO))
			YouboraOoyalaLog.d("onInfo listener => "+result);

		if (fieldName.equals(LISTENER_ON_PREPARED))
			YouboraOoyalaLog.d("onPrepared listener => "+result);

		return result;
	}

	public void setEnableClientCallback(boolean enableClientCallback) {
		this.enableClientCallback = enableClientCallback;
	}

	public boolean isEnableClientCallback() {
		return enableClientCallback;
	}

}
