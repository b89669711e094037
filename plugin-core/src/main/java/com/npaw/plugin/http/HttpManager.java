/*
 * Builds query-parameter lists for playback analytics hits (start, join, pause, resume, buffer,
 * seek, ad, error, ping, stop) and sends each as an HTTP GET through a single shared instance.
 * `createSession` clears the state and loads an API configuration in the background. Until that
 * configuration arrives with a non-empty code, every hit is queued in `pendingTrackingEvents`.
 * Once the code arrives, the queue is sent in one bulk request, and later hits go out one by one.
 * The path for each hit is the same: the `trackEvent` overloads wrap it in a `TrackingEvent`, add
 * `pingTime` and `code`, and build the URL from the configured host and the event key.
 * `setMetadata` must be called before anything is sent, because the URL scheme is read from that
 * metadata.
 */
package com.npaw.plugin.http;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.npaw.plugin.InnerYoubora;
import com.npaw.plugin.YouboraMetadata;
import com.npaw.plugin.http.task.BulkHttpGetTask;
import com.npaw.plugin.http.task.HttpGetTask;
import com.npaw.plugin.http.task.LoadApiConfigTask;
import com.npaw.plugin.streamer.StreamerProxy;
import com.npaw.plugin.utils.JsonHelper;
import com.npaw.plugin.utils.YouboraLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * This entity manages all the HTTP processes of the plugin.
 */
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class HttpManager {

    /**
     * Created on the first `getInstance` call and then reused, so the session, queue and timing
     * fields are shared by all callers.
     */
    private static HttpManager _instance = null;
    /**
     * Session code sent as `code` on every hit. It is null until a configuration loads, set to ""
     * if the load yields nothing, and changed later by `restartSession`.
     */
    private String code;
    /**
     * Configuration map from the last `createSession`. It stays null while loading, and hits are
     * queued until it is set. Entries are read under `KEY_CODE`, `KEY_HOST` and `KEY_PING_TIME`.
     */
    private Map<String, Object> apiConfig;

    /**
     * Hits held back while there is no config or code. It is null until `createSession` runs, and
     * before then, held-back hits are discarded.
     */
    private List<TrackingEvent> pendingTrackingEvents;

	/**
	 * Only stored and returned here.
	 */
	private boolean disconnect;

	public void setDisconnect(boolean disconnect){
		this.disconnect = disconnect;
	}

	public boolean isDisconnect() {
		return disconnect;
	}

	/**
	 * Returns the current app name.
	 * @param context
	 * @return appName
	 */
	@SuppressLint("NewApi")
    public static String getApplicationName(Context context) {
        // Uses the label the package manager reports for the app, which becomes the `referer`
        // value on start and error hits.
        return (String) context.getApplicationInfo().loadLabel(context.getPackageManager());
    }

    private YouboraMetadata metadata;

    /**
     * Keys into `apiConfig`.
     */
    private static final String KEY_CODE = "c";
    private static final String KEY_HOST = "h";
    private static final String KEY_PING_TIME = "pt";
    private static final String KEY_SMARTSWITCH = "b";
    /**
     * Path segments appended after the host to form each hit's URL.
     */
    private static final String KEY_URL_START = "start";
    private static final String KEY_URL_JOIN = "joinTime";
    private static final String KEY_URL_STOP = "stop";
    private static final String KEY_URL_PAUSE = "pause";
    private static final String KEY_URL_RESUME = "resume";
    private static final String KEY_URL_BUFFER_UNDERRUN = "bufferUnderrun";
    private static final String KEY_URL_SEEK = "seek";
    private static final String KEY_URL_ERROR = "error";
    private static final String KEY_URL_PING = "ping";
    private static final String KEY_URL_AD = "ads";
    
    /**
     * Wall-clock milliseconds of the last ping hit, or 0 if no ping has been sent. It is written
     * only by `trackEventPing` and read by ping and stop to compute `diffTime`.
     */
    private long lastDiffTime = 0;

    protected HttpManager() {
    }

    /**
     * Access to the unique instance.
     *
     * @return HTTPManager instance.
     */
    public static HttpManager getInstance() {
        // Lazily created on first use.
        if (_instance == null) {
            _instance = new HttpManager();
        }
        return _instance;
    }

    /**
     * Create a new session.
     *
     * @param account system code used to load the API configuration.
     * @param pluginConf
     */
    public void createSession(String account, Map<String, Object> pluginConf) {
        // Clears the old config and queue first, so hits made while the new config loads are
        // queued rather than sent with the previous code or host.
        this.apiConfig = null;
        this.pendingTrackingEvents = new LinkedList<TrackingEvent>();
        new LoadApiConfigTask() {
            @SuppressLint("NewApi")
            @Override
            protected void onPostExecute(Map<String, Object> result) {
                // The result is stored even when null, which keeps later hits queued.
                HttpManager.this.apiConfig = result;
                if (result != null && !result.isEmpty()) {
                    // Assumes a non-empty result contains both `c` and `pt`. A missing entry
                    // throws here.
                    code = apiConfig.get(KEY_CODE).toString();
                    
                    String pt = (String) apiConfig.get(KEY_PING_TIME);
                    YouboraLog.i("Ping time /data => "+pt);
                    // `pt` is in seconds. For example, "10" sets `PING_DELAY` to 10000 ms.
                    int ipt = Integer.parseInt(pt);
                    StreamerProxy.PING_DELAY = ipt*1000;
                    
                    YouboraLog.i("New code: " + code);
                    YouboraLog.i("PING DELAY: "+StreamerProxy.PING_DELAY);
                    // Flushes queued hits only once a usable code exists.
                    if (!code.isEmpty()) {
                        YouboraLog.d("Will send " + pendingTrackingEvents);
                        trackEventsDelayed(pendingTrackingEvents);
                    }
                } else {
                    // An empty result leaves the code empty, so hits keep queueing.
                    code = "";
                }
            }
        }.execute(account);
    }

    public void restartSession() {
        // Derives the next session code from the current one (see `genNewCode`) without reloading
        // the config.
        code = genNewCode(code);
    }

    /**
     * Send an EVENT_START hit.
     */
    @SuppressLint("NewApi")
    public void trackEventStart(String account, String infinityUser, YouboraMetadata options, Map<String, String> deviceInfo, boolean isSmartSwitch, boolean isResumed) {

        // Parameters are sent in insertion order. `pingTime` is added here only if the config is
        // already loaded, and otherwise `trackEvent` adds it when sending.
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        
        params.add(new BasicNameValuePair("system", account));

        // Falls back to `infinityUser` when the metadata user is empty.
        if (options.getUser().equals("")) {
            params.add(new BasicNameValuePair("user", infinityUser));
        } else {
            params.add(new BasicNameValuePair("user", options.getUser()));
        }
        params.add(new BasicNameValuePair("transcode", options.getTransaction()));
        params.add(new BasicNameValuePair("live", String.valueOf(options.isLive())));

        params.add(new BasicNameValuePair("resource", options.getResource()));

        //streamer
        params.add(new BasicNameValuePair("streamer_type", options.getStreamerType()));

        // If the properties cannot be converted to JSON, the error is logged and the `properties`
        // parameter is left out.
        try {
            String json = JsonHelper.toJSON(options.getProperties()).toString();
            params.add(new BasicNameValuePair("properties", json));
        } catch (JSONException e) {
            YouboraLog.e(e.getMessage());
        }

        params.add(new BasicNameValuePair("param1", options.getParam1()));
        params.add(new BasicNameValuePair("param2", options.getParam2()));
        params.add(new BasicNameValuePair("param3", options.getParam3()));
        params.add(new BasicNameValuePair("param4", options.getParam4()));
        params.add(new BasicNameValuePair("param5", options.getParam5()));
        params.add(new BasicNameValuePair("param6", options.getParam6()));
        params.add(new BasicNameValuePair("param7", options.getParam7()));
        params.add(new BasicNameValuePair("param8", options.getParam8()));
        params.add(new BasicNameValuePair("param9", options.getParam9()));
        params.add(new BasicNameValuePair("param10", options.getParam10()));

        Map<String, String> mediaMetadata = options.getMediaMetadata();

        if (mediaMetadata != null) {
            try {
                String json = JsonHelper.toJSON(mediaMetadata).toString();
                params.add(new BasicNameValuePair("media_metadata", json));
            } catch (JSONException e) {
                YouboraLog.e(e.getMessage());
            }

            // Metadata duration is in milliseconds and is sent in whole seconds, e.g. "90500"
            // becomes 90. A missing, empty, non-positive or non-numeric value sends 0.
            String msecDuration = mediaMetadata.get("duration");
            int sec = 0;
            try {
            	if (msecDuration!=null && !msecDuration.isEmpty() && Integer.parseInt(msecDuration) > 0) {
                	sec = Integer.parseInt(msecDuration) / 1000;
                } else {
                    sec = 0;
                }
            } catch (NumberFormatException nfe) {

            }
            params.add(new BasicNameValuePair("duration", "" + sec));
        } else {
            // Without media metadata, both fields are still sent, with empty values.
            params.add(new BasicNameValuePair("media_metadata", ""));
            params.add(new BasicNameValuePair("duration", ""));
        }
        params.add(new BasicNameValuePair("pluginVersion", InnerYoubora.getVersion()));
        try{
            String json = JsonHelper.toJSON(deviceInfo).toString();
            params.add(new BasicNameValuePair("device_info", json));
        }catch (JSONException e){
            YouboraLog.e(e.getMessage());
        }
        // Booleans are sent as "1"/"0" here, while `live` and `hashTitle` use "true"/"false".
        params.add(new BasicNameValuePair("param13", isSmartSwitch ? "1" : "0"));
        params.add(new BasicNameValuePair("isResumed", isResumed ? "1" : "0"));
        params.add(new BasicNameValuePair("hashTitle", "" + options.isHashTitle()));
        params.add(new BasicNameValuePair("totalBytes", "0"));
        String referer = "";
        // With no `Context` in the metadata, `referer` is sent as an empty string.
        if (options.getContext()!=null) {
            referer = getApplicationName(options.getContext());
        }
        params.add(new BasicNameValuePair("referer", referer));
        String pingTime = "";
        if (this.apiConfig!=null && this.apiConfig.get(KEY_PING_TIME)!=null) {
        	pingTime = (String) this.apiConfig.get(KEY_PING_TIME);
        	params.add(new BasicNameValuePair("pingTime", pingTime));
        }
        // `cdn`, `isp` and `ip` are sent only when non-null and non-empty.
        if (options.getCdn()!=null && !options.getCdn().isEmpty()) params.add(new BasicNameValuePair("cdn", options.getCdn()));
        if (options.getIsp()!=null && !options.getIsp().isEmpty()) params.add(new BasicNameValuePair("isp", options.getIsp()));
        if (options.getIp()!=null && !options.getIp().isEmpty()) params.add(new BasicNameValuePair("ip", options.getIp()));
        
        
        // A new random long on each start hit.
        params.add(new BasicNameValuePair("randomNumber", ""+new Random().nextLong()));

        trackEvent(KEY_URL_START, params);
    }

    /**
     * Track an EVENT_JOIN.
     *
     * @param time, time to join.
     * @param currentPlayHead
     */
    public void trackEventJoin(long time, int currentPlayHead) {
        // `time` is the join time and `eventTime` the playhead.
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("time", String.valueOf(time)));
        params.add(new BasicNameValuePair("eventTime", String.valueOf(currentPlayHead)));
        // Reads the metadata set by `setMetadata`, so that must be called first. A duration such
        // as "12000" adds `mediaDuration` 12. Empty or "0" adds nothing.
        if ((this.metadata.getMediaMetadata() != null)&&(this.metadata.getMediaMetadata().containsKey("duration"))) {
            String duration = metadata.getMediaMetadata().get("duration").toString();
            if (!duration.equals("") && !duration.equals("0")) {
                int sec = Integer.parseInt(duration) / 1000;
                params.add(new BasicNameValuePair("mediaDuration", "" + sec));
            }
        }
        trackEvent(KEY_URL_JOIN, params);
    }
    
    /**
     * The ad number is sent under `time` and the time value under `duration`.
     */
    public void trackEventAd(long time, int adNumber) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("time", String.valueOf(adNumber)));
        params.add(new BasicNameValuePair("duration", String.valueOf(time)));
        trackEvent(KEY_URL_AD, params);
    }

    /**
     * Track an EVENT_PAUSE.
     */
    public void trackEventPause() {
        // Sent with no parameters. `TrackingEvent` supplies an empty list so that `pingTime` and
        // `code` can still be appended.
        trackEvent(KEY_URL_PAUSE);
    }

    /**
     * Track an EVENT_RESUME.
     */
    public void trackEventResume() {
        trackEvent(KEY_URL_RESUME);
    }
    
    /**
     * Track an EVENT_BUFFERUNDERRUN.
     * @param time, time buffering.
     * @param currentPlayHead
     */
    public void trackEventBufferUnderrun(long time, int currentPlayHead) {
        // Buffer length goes under `duration` and the playhead under `time`. Seek uses the same
        // layout.
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("duration", String.valueOf(time)));
        params.add(new BasicNameValuePair("time", String.valueOf(currentPlayHead)));
        trackEvent(KEY_URL_BUFFER_UNDERRUN, params);
    }
    
    /**
     * Track a Seek.
     * @param time, time seeking.
     * @param currentPlayHead
     */
    public void trackSeekEvent(long time, int currentPlayHead) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("duration", String.valueOf(time)));
        params.add(new BasicNameValuePair("time", String.valueOf(currentPlayHead)));
        trackEvent(KEY_URL_SEEK, params);
    }

    /**
     * Send an EVENT_STOP hit.
     */
    public void trackEventStop() {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        
        // Before any ping has been sent, `diffTime` is a fixed value. After that, it is the
        // milliseconds since the last ping.
        if (lastDiffTime==0) {
        	params.add(new BasicNameValuePair("diffTime", "5000"));
        } else {
        	long timeReturn = System.currentTimeMillis() - lastDiffTime;
        	params.add(new BasicNameValuePair("diffTime", ""+timeReturn));
        }
        
        trackEvent(KEY_URL_STOP, params);
    }


    /**
     * Send an EVENT_ERROR hit.
     *
     * @param errCode, error code.
     * @param errorMessage, error message.
     */
    @SuppressLint("NewApi")
    public void trackEventAdvancedError(String account, String infinityUser, YouboraMetadata options, String errCode, String errorMessage) {
        // Carries the same metadata fields as the start hit, without device info, the smart-switch
        // flag or `isResumed`, plus `errorCode`, `msg` and `player`.
        List<NameValuePair> params = new LinkedList<NameValuePair>();

        params.add(new BasicNameValuePair("errorCode", String.valueOf(errCode)));
        params.add(new BasicNameValuePair("msg", errorMessage));
        params.add(new BasicNameValuePair("player", options.getPlayer()));

        // from metadata
        params.add(new BasicNameValuePair("system", account));

        if (options.getUser().equals("")) {
            params.add(new BasicNameValuePair("user", infinityUser));
        } else {
            params.add(new BasicNameValuePair("user", options.getUser()));
        }
        params.add(new BasicNameValuePair("transcode", options.getTransaction()));
        params.add(new BasicNameValuePair("live", String.valueOf(options.isLive())));

        params.add(new BasicNameValuePair("resource", options.getResource()));

        params.add(new BasicNameValuePair("streamer_type", options.getStreamerType()));

        try {
            String json = JsonHelper.toJSON(options.getProperties()).toString();
            params.add(new BasicNameValuePair("properties", json));
        } catch (JSONException e) {
            YouboraLog.e(e.getMessage());
        }

        params.add(new BasicNameValuePair("param1", options.getParam1()));
        params.add(new BasicNameValuePair("param2", options.getParam2()));
        params.add(new BasicNameValuePair("param3", options.getParam3()));
        params.add(new BasicNameValuePair("param4", options.getParam4()));
        params.add(new BasicNameValuePair("param5", options.getParam5()));
        params.add(new BasicNameValuePair("param6", options.getParam6()));
        params.add(new BasicNameValuePair("param7", options.getParam7()));
        params.add(new BasicNameValuePair("param8", options.getParam8()));
        params.add(new BasicNameValuePair("param9", options.getParam9()));
        params.add(new BasicNameValuePair("param10", options.getParam10()));

        Map<String, String> mediaMetadata = options.getMediaMetadata();

        if (mediaMetadata != null) {
            try {
                String json = JsonHelper.toJSON(mediaMetadata).toString();
                params.add(new BasicNameValuePair("media_metadata", json));
            } catch (JSONException e) {
                YouboraLog.e(e.getMessage());
            }

            String msecDuration = mediaMetadata.get("duration");
            int sec = 0;
            try {
                if (msecDuration!=null && !msecDuration.isEmpty() && Integer.parseInt(msecDuration) > 0) {
                    sec = Integer.parseInt(msecDuration) / 1000;
                } else {
                    sec = 0;
                }
            } catch (NumberFormatException nfe) {
                // A non-numeric duration is sent as 0.
                sec = 0;
            }
            params.add(new BasicNameValuePair("duration", "" + sec));
        } else {
            params.add(new BasicNameValuePair("media_metadata", ""));
            params.add(new BasicNameValuePair("duration", ""));
        }
        params.add(new BasicNameValuePair("pluginVersion", InnerYoubora.getVersion()));
        params.add(new BasicNameValuePair("hashTitle", "" + options.isHashTitle()));
        params.add(new BasicNameValuePair("totalBytes", "0"));
        String referer = "";
        if (options.getContext()!=null) {
            referer = getApplicationName(options.getContext());
        }
        params.add(new BasicNameValuePair("referer", referer));
        String pingTime = "";
        if (this.apiConfig!=null && this.apiConfig.get(KEY_PING_TIME)!=null) {
        	pingTime = (String) this.apiConfig.get(KEY_PING_TIME);
        	params.add(new BasicNameValuePair("pingTime", pingTime));
        }
        
        if (options.getCdn()!=null && !options.getCdn().isEmpty()) params.add(new BasicNameValuePair("cdn", options.getCdn()));
        if (options.getIsp()!=null && !options.getIsp().isEmpty()) params.add(new BasicNameValuePair("isp", options.getIsp()));
        if (options.getIp()!=null && !options.getIp().isEmpty()) params.add(new BasicNameValuePair("ip", options.getIp()));
        
        // A fresh random long per error hit.
        params.add(new BasicNameValuePair("randomNumber", ""+new Random().nextLong()));
        
        trackEvent(KEY_URL_ERROR, params);
    }    

    /**
     * Send an EVENT_PING hit.
     *
     * @param bitrateS, bitrate measure.
     * @param currentPlayHead
     */
    @SuppressLint("NewApi")
	public void trackEventPing(String bitrateS, String currentPlayHead) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        
        // Bitrate is truncated to an integer, e.g. "1234.7" becomes "1234". A null or empty value
        // sends "-1".
        if (bitrateS!=null && !bitrateS.isEmpty()) {
	        Double bitrateDouble = Double.parseDouble(bitrateS);
	        int bitrateInt = bitrateDouble.intValue();
	        params.add(new BasicNameValuePair("bitrate", ""+bitrateInt));
        } else {
        	params.add(new BasicNameValuePair("bitrate", "-1"));
        }
        
        // The first ping reports the configured `PING_DELAY`. Later pings report the milliseconds
        // elapsed since the previous ping.
        if (lastDiffTime==0) {
        	params.add(new BasicNameValuePair("diffTime", ""+StreamerProxy.PING_DELAY));
        } else {
        	long timeReturn = System.currentTimeMillis() - lastDiffTime;
        	params.add(new BasicNameValuePair("diffTime", ""+timeReturn));
        }
        
        params.add(new BasicNameValuePair("time", currentPlayHead));
        
        if (this.apiConfig!=null && this.apiConfig.get(KEY_PING_TIME)!=null) {
        	params.add(new BasicNameValuePair("pingTime", (String) this.apiConfig.get(KEY_PING_TIME)));
        }
        
        // Updated after `diffTime` is computed, so the next ping or stop measures from this ping.
        lastDiffTime = System.currentTimeMillis();
        
        trackEvent(KEY_URL_PING, params);
    }

    /**
     * Call trackEvent() with null.
     * @param key
     */
    private void trackEvent(String key) {
        // A null list is replaced with an empty one inside `TrackingEvent`.
        trackEvent(key, null);
    }

    /**
     * Call trackEvent().
     * @param key, object id on the server.
     * @param list, parameter list.
     */
    private void trackEvent(String key, List<NameValuePair> list) {
        TrackingEvent e = new TrackingEvent(key, list);
        trackEvent(e);
    }

    /**
     * Method used to send an HTTP request.
     * @param e TrackingEvent object.
     */
    @SuppressLint("NewApi")
    private void trackEvent(TrackingEvent e) {
        // Sends immediately only when a config is loaded and the code is non-empty. Otherwise the
        // hit is queued.
        if (this.apiConfig!=null && code != null && !code.isEmpty()) {
            try {
    			List<NameValuePair> params = e.getParams();
    			// Requires `pt` in the config. A missing value throws, and the exception is
    			// logged, so the hit is lost.
    			String pingTime = this.apiConfig.get(KEY_PING_TIME).toString();
    			
    			// Only ping, error and start hits carry the ping time
    			if ((e.getKey().equals(KEY_URL_PING) || e.getKey().equals(KEY_URL_ERROR) || e.getKey().equals(KEY_URL_START))
    					&& !isSetParameter("pingTime", params)) {
    				// Appending mutates the event's own list.
    				params.add(new BasicNameValuePair("pingTime", pingTime));
    			}
    			// The code is appended at send time, so queued hits get the code that was current
    			// when they are flushed.
    			params.add(new BasicNameValuePair("code", code));
                String host = this.apiConfig.get(KEY_HOST).toString();

                String method = "http";

                // The scheme is chosen per hit from the current metadata, which must be set or
                // this throws.
                if (metadata.isSecure()) {
                    method = "https";
                }

    			String uri = method +"://" + host + "/" + e.getKey();
    			
    			// The parameters are handed to the task as an array. A task is started for each
    			// hit.
    			new HttpGetTask(uri).execute(params.toArray(new NameValuePair[0]));
    			
            } catch (Exception ex) {
            	ex.printStackTrace();
                YouboraLog.e(ex.getMessage());
            }

        } else {
            // Before `createSession` the queue is null, and the hit is dropped after logging.
            YouboraLog.d("Save it to send it later! " + e);
            if (pendingTrackingEvents != null) {
                pendingTrackingEvents.add(e);
            }
        }
    }

    @SuppressLint("NewApi")
    private void trackEventsDelayed(List<TrackingEvent> tEvents) {
        try {
        	
        	// Parallel lists: the URI at index i is sent with the parameter list at index i.
        	List<String> uris = new ArrayList<String>();
            List<List<NameValuePair>> params = new ArrayList<List<NameValuePair>>();
            
            for (TrackingEvent e : tEvents) {
            	
                List<NameValuePair> param = e.getParams();
                String pingTime = this.apiConfig.get(KEY_PING_TIME).toString();
                
                // Only ping, error and start hits carry the ping time
                if ((e.getKey().equals(KEY_URL_PING) || e.getKey().equals(KEY_URL_ERROR) || e.getKey().equals(KEY_URL_START))
                        && !isSetParameter("pingTime", param)) {
                    param.add(new BasicNameValuePair("pingTime", pingTime));
                }
                
                param.add(new BasicNameValuePair("code", code));
                
                // Queued start hits are updated to the resource and duration in the current
                // metadata, because these may have changed while the config was loading.
                if (e.getKey().equals(KEY_URL_START)) {
                    //check resource and duration
                    if (isSetParameter("resource", param)) {
                        int index = getParameter("resource", param);
                        if (index!=-1) {
                            param.set(index, new BasicNameValuePair("resource", metadata.getResource()));
                        }
                    }
                    
                    //check duration
                    if (isSetParameter("duration", param)) {
                        int index = getParameter("duration", param);
                        if (index!=-1) {
                            Map<String, String> mediaMetadata = metadata.getMediaMetadata();
                            if (mediaMetadata != null) {
                                String msecDuration = mediaMetadata.get("duration");
                                int sec = 0;
                                // Unlike the per-hit builders, a non-numeric duration here throws.
                                // The catch below then abandons the whole batch.
                                if (msecDuration!=null && !msecDuration.isEmpty() && Integer.parseInt(msecDuration) > 0) {
                                    sec = Integer.parseInt(msecDuration) / 1000;
                                } else {
                                    sec = 0;
                                }
                                param.set(index, new BasicNameValuePair("duration", "" + sec));
                            }
                        }
                    }
                    
                }
                
                String host = this.apiConfig.get(KEY_HOST).toString();
                
                String method = "http";
                
                if (metadata.isSecure()) {
                    method = "https";
                }
                
                String uri = method +"://" + host + "/" + e.getKey();
                
                uris.add(uri);
                params.add(param);
            }
            
            // All queued hits go out together in one bulk task.
            new BulkHttpGetTask(uris, params).execute();

        } catch (Exception ex) {
            // Any failure while building the batch means none of the queued hits are sent.
            ex.printStackTrace();
            YouboraLog.e(ex.getMessage());
        }
    }

    /**
     * True if any pair in the list has exactly this name. The list must not be null.
     */
    private boolean isSetParameter(String key, List<NameValuePair> list) {
        for (NameValuePair nvp: list) {
            if (nvp.getName().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return the index of the parameter of the provided key if exists.
     * @param key
     * @param list
     * @return index
     */
    private int getParameter(String key, List<NameValuePair> list) {
        // Returns the first match, or -1 if the name is absent.
        for (int i=0; i < list.size(); i++) {
            String name = list.get(i).getName();
            if (key.equals(name)) {
                return i;
            }
        }
        return -1;
    }


    /***
     * Generate a new code.
     * @param code
     * @return the new code.
     */
    private String genNewCode(String code) {
        // The result depends only on the last two characters of the code.
        if (code != null) {
            try {
                String suffix;
                boolean shouldAddSeparator = false;
                int suffixNumber = 0;
                
                // A code shorter than two characters throws here. The catch below logs it and the
                // code is returned unchanged.
                suffix = code.substring(code.length() - 2);
                if (suffix.charAt(0) == '_') {
                    shouldAddSeparator = false;
                } else {
                    shouldAddSeparator = true;
                }
                try {
                    // A non-digit final character leaves suffixNumber at 0, so "_1" is appended.
                    suffixNumber = Integer.parseInt("" + suffix.charAt(1));
                } catch (Exception e) {}

                // For example, "abc" becomes "abc_1", "abc_1" becomes "abc_2", and "x7" becomes
                // "x_8", because a digit without a preceding underscore gets one inserted.
                if (suffixNumber == 0) {
                    code += "_1";
                } else {
                    code = code.substring(0,code.length()-1);
                    if (shouldAddSeparator) code += "_";
                    suffixNumber++;
                    code +=suffixNumber;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        YouboraLog.d("New code => " + code);
        return code;
    }
    
    /**
     * Supplies the scheme, resource and duration used when sending hits, and must be set before
     * any hit is sent.
     */
    public void setMetadata(YouboraMetadata metadata) {
        this.metadata = metadata;
    }
}
