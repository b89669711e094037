package com.npaw.plugin.resume;

/**
 * Settings read by the resume controller: the user and content whose play time is kept, and the
 * callback told where the content can be resumed.
 */
public class YouboraResumeConfiguration {
    private String userId;
    private String contentId;
    private YouboraResumeCallback callback;

    /**
     * The controller copies userId and contentId when it is constructed, so setting them later
     * does not change its requests.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public void setCallback(YouboraResumeCallback callback) {
        this.callback = callback;
    }

    public YouboraResumeCallback getCallback() {
        return callback;
    }
}
