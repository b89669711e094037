package com.npaw.plugin.resume;

/**
 * Called when a resume is available.
 */
public interface YouboraResumeCallback {
	/**
	 * Called when the resume request has finished with resumeTime.
	 * 
	 * @param resumeTime The time in seconds of where the video can be resumed
	 */
	public void resume(int resumeTime);
}
