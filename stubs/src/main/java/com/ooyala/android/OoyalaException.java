// Stand-in for the Ooyala player SDK's exception (not the real SDK): a code and a message.
package com.ooyala.android;

public class OoyalaException extends Exception {

    public enum OoyalaErrorCode { ERROR_UNKNOWN, ERROR_PLAYBACK_FAILED, ERROR_AUTHORIZATION_FAILED, ERROR_CONTENT_TREE_FAILED }

    private final OoyalaErrorCode code;

    public OoyalaException(OoyalaErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public OoyalaErrorCode getCode() {
        return code;
    }
}
