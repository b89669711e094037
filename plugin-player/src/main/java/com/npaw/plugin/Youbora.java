/*
 * Keeps one process-wide plugin instance bound to one OoyalaPlayer through static fields, and
 * exposes static entry points that forward to it. init validates its arguments, tears down any
 * earlier binding, then builds the instance and an observer that reacts to the player's
 * notifications. The other static methods act on whatever instance init last stored, so init must
 * run first.
 */
package com.npaw.plugin;

import android.content.Context;

import com.ooyala.android.OoyalaPlayer;

import java.util.HashMap;
import java.util.Map;

public class Youbora extends InnerYoubora {

    /**
     * Set by init and replaced on each later call; every static method below reads it.
     */
    private static InnerYoubora _instance = null;
    private static OoyalaPlayer _player = null;
    private static OoyalaSupportObserver _observer = null;
    /**
     * Copied into VERSION by both constructors, so either way of building an instance reports the
     * same value.
     */
    private final String versionCode = "2.0.0_android_newooyala";


    protected Youbora(String accountId, String username, Context context, Map<String, Object> pluginConfiguration) {
        super(accountId, username, context, pluginConfiguration);
        YouboraOoyalaLog.i("Instantiate NicePass " + versionCode);
        VERSION = versionCode;
    }

    protected Youbora(String accountId, String username, Context context, Map<String, Object> mapParams, boolean enableAnalytics, boolean enableBalancer) {
        super(accountId, username, context, mapParams, enableAnalytics, enableBalancer);
        YouboraOoyalaLog.i("Instantiate NicePass " + versionCode);
        VERSION = versionCode;
    }

    public static void init(String accountId,String username,Context context, OoyalaPlayer player){
        // Delegates with a null configuration map.
        Youbora.init(accountId, username, context, player, null);
    }

    public static void init(String accountId,String username,Context context, OoyalaPlayer player, HashMap<String,Object> conf){

        if(accountId == null || username == null)
            throw new IllegalArgumentException("Both account and username are mandatory");

        if(context == null)
            throw new IllegalArgumentException("Context is mandatory");

        // Each call replaces the instance. The earlier call's observer leaves its player and its
        // session ends, so the old instance neither starts sessions nor reports.
        if (_player != null) {
            _player.deleteObserver(_observer);
            _instance._stopSession();
            if (_instance.getStreamerProxy() != null) _instance.getStreamerProxy().release();
        }
        // player must be non-null, because the new observer is added to it before it is stored as
        // the current player.
        _instance = new Youbora(accountId, username, context, conf);
        _observer = new OoyalaSupportObserver(_instance);
        player.addObserver(_observer);
        _player = player;
    }


    /**
     * True once init has run; nothing in this class sets the instance back to null.
     */
    public static boolean isCreated(){
        return _instance!= null;
    }

    public static void stopSession() {
        YouboraOoyalaLog.d("Stop session");
        if (_instance != null) {
            _instance._stopSession();
        } else {
            YouboraOoyalaLog.e("Couldn't stop session: Instance has to be initialized first");
        }
    }

    public static void restartSession() {
        YouboraOoyalaLog.d("Restart session");
        if (_instance != null) {
            _instance._restartSession();
        } else {
            YouboraOoyalaLog.e("Couldn't restart session: Instance has to be initialized first");
        }
    }

    /**
     * Unlike stopSession and restartSession, this method and the three below check nothing, so
     * they rely on init having run.
     */
    public static void updateResource(String resource) {
        _instance._updateResource(resource);
    }

    public static void updateResourceError(String errorResource) {
        _instance._updateErrorResource(errorResource);
    }

    public static void updateYouboraMetadata(YouboraMetadata metadata) {
        _instance._updateYouboraMetadata(metadata);
    }
    public static void setResumed(boolean resumed) {
        _instance._setResumed(resumed);
    }
}
