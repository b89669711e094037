/*
 * Holds the description of one playback that the plugin reports: the resource and live flag, user
 * and transaction, a free-form properties map, a string map of media details, ten custom
 * parameters, network details and several behaviour flags. The constructors chain down to the
 * five-argument one, which turns a null resource into an empty string and stores the rest as
 * given. Bitrate and duration are kept as text in the media map, which is created on first use,
 * and getBitrate reads the bitrate back from it. Other setters store their argument without
 * checks.
 */
package com.npaw.plugin;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class YouboraMetadata {
    /**
     * Key under which setBitrate writes and getBitrate reads the bitrate in mediaMetadata.
     */
    private static final String KEY_BITRATE = "key_bitrate";
    /* Common youbora metadata */
    private String resource;
    private boolean live;
    private String streamerType;
    private Map<String, Object> properties;
    private Map<String, String> mediaMetadata;
    private String user;
    private String transaction;
    /**
     * Title hashing is on by default and stays on until setHashTitle(false) is called.
     */
    private boolean isHashTitle = true;
    private String resourceError;
    private boolean secure = false;
    private Context context;
    /**
     * Starts as an empty string, so getPlayer returns "" rather than null before setPlayer is
     * called.
     */
    private String player = "";
    private String ip;
    private String isp;
    private String cdn;
    /**
     * Both flags default to off.
     */
    private boolean playHeadSeekDetection = false;
    private boolean pluginResetOnError = false;

    /* Param 1-10 */
    private String param1 = "";
    private String param2 = "";
    private String param3 = "";
    private String param4 = "";
    private String param5 = "";
    private String param6 = "";
    private String param7 = "";
    private String param8 = "";
    private String param9 = "";
    private String param10 = "";

    /* MediaRetriever */
    private MediaMetadataRetriever retriever;

    /**
     *  Constructors.
     */
    public YouboraMetadata() {

    }

    /**
     * Creates a playback that is not live, with no properties and with empty user and transaction.
     */
    public YouboraMetadata(String assetUrl) {
        this(assetUrl, false);
    }

    public YouboraMetadata(String resource, boolean live) {
        this(resource, live, null);
    }

    public YouboraMetadata(String resource, boolean live, Map<String, Object> properties) {
        this(resource, live, properties, "", "");
    }

    /**
     * All shorter constructors end here; only a null resource is replaced, by "", while a null
     * properties map or null user stays null.
     */
    public YouboraMetadata(String resource, boolean live, Map<String, Object> properties,
                    String user, String transaction) {
        if (resource == null) {
            setResource("");
        } else {
            setResource(resource);
        }
        setLive(live);
        setUser(user);
        setTransaction(transaction);
        setProperties(properties);
    }

    public String getResource() {
        return resource;
    }
    public void setResource(String resource) {
        this.resource = resource;
    }
    /**
     * Creates the media map if needed, then stores the value as decimal text, e.g. 1500000.0
     * becomes "1500000.0" and replaces any earlier bitrate.
     */
    public void setBitrate(double d) {
        if (mediaMetadata == null)
            mediaMetadata = new HashMap<String, String>();
        mediaMetadata.put(KEY_BITRATE, Double.toString(d));
    }
    /**
     * Stored under "duration" as text, e.g. 120 becomes "120"; shares the map with the bitrate.
     */
    public void setDuration(int duration) {
        if (mediaMetadata == null)
            mediaMetadata = new HashMap<String, String>();
        mediaMetadata.put("duration", Integer.toString(duration));
    }
    public boolean isLive() {
        return live;
    }
    public void setLive(boolean live) {
        this.live = live;
    }
    public String getStreamerType() {
        return streamerType;
    }
    public void setStreamerType(String streamerType) {
        this.streamerType = streamerType;
    }

    public void setUser(String user) {
        this.user = user;
    }
    public String getUser() {
        return user;
    }

    public void setTransaction(String trans) {
        transaction = trans;
    }
    public String getTransaction() {
        return transaction;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public Map<String, String> getMediaMetadata() {
        return mediaMetadata;
    }
    /**
     * Replacing the map drops any bitrate or duration set earlier; passing null makes the next
     * setBitrate or setDuration start a fresh map.
     */
    public void setMediaMetadata(Map<String, String> mediaMetadata) {
        this.mediaMetadata = mediaMetadata;
    }
    /**
     * Returns "" when there is no map at all, but null when the map exists and no bitrate was
     * stored.
     */
    public String getBitrate() {
        return mediaMetadata != null ? mediaMetadata.get(KEY_BITRATE) : "";
    }

    /**
     * Lists only resource, live, streamerType, properties and mediaMetadata; user, params and
     * network fields are left out.
     */
    @Override
    public String toString() {
        return "[resource=" + resource + ", live=" + live + ", streamerType=" + streamerType
                + ", properties=" + properties
                + ", mediaMetadata=" + mediaMetadata + "]";
    }

    public String getParam1() {
        return param1;
    }
    public String getParam10() {
        return param10;
    }
    public String getParam2() {
        return param2;
    }
    public String getParam3() {
        return param3;
    }
    public String getParam4() {
        return param4;
    }
    public String getParam5() {
        return param5;
    }
    public String getParam6() {
        return param6;
    }
    public String getParam7() {
        return param7;
    }
    public String getParam8() {
        return param8;
    }
    public String getParam9() {
        return param9;
    }
    public void setParam1(String param1) {
        this.param1 = param1;
    }
    public void setParam10(String param10) {
        this.param10 = param10;
    }
    public void setParam2(String param2) {
        this.param2 = param2;
    }
    public void setParam3(String param3) {
        this.param3 = param3;
    }
    public void setParam4(String param4) {
        this.param4 = param4;
    }
    public void setParam5(String param5) {
        this.param5 = param5;
    }
    public void setParam6(String param6) {
        this.param6 = param6;
    }
    public void setParam7(String param7) {
        this.param7 = param7;
    }
    public void setParam8(String param8) {
        this.param8 = param8;
    }
    public void setParam9(String param9) {
        this.param9 = param9;
    }
    /**
     * Releases the retriever only when one is held; an IOException is printed, not rethrown, and
     * the field keeps its reference after release.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public void stopRetriever() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setHashTitle(boolean isHashTitle) {
        this.isHashTitle = isHashTitle;
    }
    public boolean isHashTitle() {
        return isHashTitle;
    }

    public String getCdn() {
        return cdn;
    }

    public Context getContext() {
        return context;
    }

    public String getIp() {
        return ip;
    }

    public String getIsp() {
        return isp;
    }

    public void setCdn(String cdn) {
        this.cdn = cdn;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public String getResourceError() {
        return resourceError;
    }
    public void setResourceError(String resourceError) {
        this.resourceError = resourceError;
    }
    public boolean isSecure() {
        return secure;
    }
    public void setSecure(boolean secure) {
        this.secure = secure;
    }
    public void setPlayer(String player) {
        this.player = player;
    }
    public String getPlayer() {
        return this.player;
    }
    public void setPlayHeadSeekDetection(boolean playHeadSeekDetection) {
        this.playHeadSeekDetection = playHeadSeekDetection;
    }
    public boolean isPlayHeadSeekDetection() {
        return playHeadSeekDetection;
    }
    public void setPluginResetOnError(boolean pluginResetOnError) {
        this.pluginResetOnError = pluginResetOnError;
    }
    public boolean isPluginResetOnError() {
        return pluginResetOnError;
    }
}
