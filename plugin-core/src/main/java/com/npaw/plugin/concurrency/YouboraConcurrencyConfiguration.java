/*
 * Holds the settings the concurrency controller reads when it builds each cping request: the
 * system code, sent as accountCode, the concurrency code, the maximum count, and the callback told
 * about a disconnect. Values are plain fields with setters, so they can be changed between pings
 * and each new request uses the current values.
 */
package com.npaw.plugin.concurrency;

public class YouboraConcurrencyConfiguration {
    private String systemCode;
    private String concurrencyCode;
    /**
     * Defaults to 0 when never set, and is then sent as "0".
     */
    private int cMaxCount;
    private String cRedirectURL;
    private boolean cIpMode;

    /**
     * Optional; when null a disconnect only sets the HttpManager flag.
     */
    private YouboraConcurrencyCallback callback;

    public void setcIpMode(boolean cIpMode) {
        this.cIpMode = cIpMode;
    }

    public void setcMaxCount(int cMaxCount) {
        this.cMaxCount = cMaxCount;
    }

    public void setConcurrencyCode(String concurrencyCode) {
        this.concurrencyCode = concurrencyCode;
    }

    public void setcRedirectURL(String cRedirectURL) {
        this.cRedirectURL = cRedirectURL;
    }

    public int getcMaxCount() {
        return cMaxCount;
    }

    public String getConcurrencyCode() {
        return concurrencyCode;
    }

    public String getcRedirectURL() {
        return cRedirectURL;
    }

    public boolean iscIpMode() {
        return cIpMode;
    }

    public void setCallback(YouboraConcurrencyCallback callback) {
        this.callback = callback;
    }

    public YouboraConcurrencyCallback getCallback() {
        return callback;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }

    public String getSystemCode() {
        return systemCode;
    }
}
