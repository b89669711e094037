/*
 * Holds one playback-analytics session for an account and user. It wraps a player in a
 * StreamerProxy, registers listeners that turn player events into HttpManager tracking calls, and
 * runs optional smart-switch, concurrency and resume controllers. The constructors decide which
 * modules are on from flags and from a configuration map read under CONCURRENCY_CONF, RESUME_CONF
 * and SMARTSWITCH_CONF. _createSession then stores the metadata, builds the proxy, opens the HTTP
 * session and calls setupPlugins to build the controllers, and only then calls streamerStarted.
 * The listeners share the enabled flags, metadata, proxy and controllers with the session methods,
 * and _createSession stores metadata before registering listeners that read it without null
 * checks.
 */
package com.npaw.plugin;

import android.content.Context;

import com.npaw.plugin.concurrency.YouboraConcurrencyConfiguration;
import com.npaw.plugin.concurrency.YouboraConcurrencyController;
import com.npaw.plugin.http.HttpManager;
import com.npaw.plugin.resume.YouboraResumeConfiguration;
import com.npaw.plugin.resume.YouboraResumeController;
import com.npaw.plugin.smartswitch.YouboraSmartSwitch;
import com.npaw.plugin.smartswitch.YouboraSmartSwitchConfiguration;
import com.npaw.plugin.streamer.StreamerDispatcher;
import com.npaw.plugin.streamer.StreamerProxy;
import com.npaw.plugin.utils.DeviceInfo;
import com.npaw.plugin.utils.YouboraLog;

import java.util.Map;

public class InnerYoubora {

    protected static InnerYoubora _instance = null;

    /**
     * Module switches that the listeners and session methods check on each call. They start as
     * true, and the constructors clear them when a module has no configuration or when analytics
     * is turned off.
     */
    protected boolean analyticsEnabled = true;
    protected boolean smartSwitchEnabled = true;
    protected boolean resumeEnabled = true;
    protected boolean concurrencyEnabled = true;

    // Plugin Info
    protected static String VERSION;

    // Basic parameters
    protected String username;
    /**
     * Holds the accountCode given to the constructor; it is sent with start and error events and
     * to httpManager.createSession.
     */
    protected String accountId;

    /**
     * Used to build a DeviceInfo on each start event and handed to the smart switch when it
     * changes or retries a resource.
     */
    protected Context context;

    // metadata
    protected  YouboraMetadata metadata;
    /**
     * Set only by _updateYouboraMetadata and returned by its getter; nothing in this class reads
     * it otherwise.
     */
    protected YouboraMetadata metadataOverride;

    //OBject were the requests are created
    protected HttpManager httpManager;

    /**
     * Built by the generator in _createSession; a proxy from an earlier session is released before
     * it is replaced.
     */
    protected StreamerProxy streamerProxy;

    /**
     * Sent as the last argument of trackEventStart; _setResumed changes it.
     */
    protected boolean isResumed = false;

    /**
     * Controller built by setupPlugins. isSmartSwitch records that a smart-switch configuration
     * was accepted, and smartSwitchParameters holds that configuration.
     */
    protected YouboraSmartSwitch smartSwitch;
    protected YouboraSmartSwitchConfiguration smartSwitchParameters;
    protected boolean isSmartSwitch = false;

    protected  YouboraConcurrencyController concurrency;
    protected  YouboraConcurrencyConfiguration concurrencyConf;

    protected YouboraResumeController resume;
    protected YouboraResumeConfiguration resumeConf;

    /**
     * Defaults to false, so ad events are dropped until setEnableAdTracking(true) is called.
     */
    private boolean enableAdTracking;
    private boolean enableLicenseTracking;

    /**
     * Lets _setError forward only the first error of this instance; no method in this class clears
     * it.
     */
    private boolean someErrorReported = false;

    /**
     * A present configuration keeps its module on and stores it. A missing one turns the module
     * off. With no map at all, only analytics stays on. For example, a map holding only
     * RESUME_CONF leaves smartSwitch and concurrency off and resume on, with resumeConf set.
     */
    protected InnerYoubora(String accountCode, String username, Context context, Map<String, Object> receivedPluginConfiguration){
        YouboraLog.i("Creating new pass for "+accountCode+ " - " + username);
        this.accountId = accountCode;
        this.username = username;
        this.context = context;

        this.httpManager = HttpManager.getInstance();

        if(receivedPluginConfiguration != null){
            try{
                // The cast runs before the null check, and null casts without error, so the catch
                // is reached only by a value of the wrong type. That leaves smartSwitchEnabled
                // true but isSmartSwitch false, so setupPlugins builds no controller.
                YouboraSmartSwitchConfiguration config = (YouboraSmartSwitchConfiguration) receivedPluginConfiguration.get(SMARTSWITCH_CONF);

                if(config == null){
                    this.isSmartSwitch = false;
                    this.smartSwitchEnabled = false;
                }else{
                    this.isSmartSwitch = true;
                    this.smartSwitchParameters = config;
                }

            }catch(Exception ex){
                YouboraLog.e(ex);
                YouboraLog.d("smartSwitch configuration is not instance of YouboraSmartSwitchConfiguration");
            }

            try{
                // With a wrong-typed value, concurrencyEnabled stays true while concurrencyConf
                // stays null. The null check in setupPlugins then skips the controller.
                YouboraConcurrencyConfiguration config = (YouboraConcurrencyConfiguration) receivedPluginConfiguration.get(CONCURRENCY_CONF);

                if(config != null){
                    this.concurrencyConf = config;
                }else{
                    this.concurrencyEnabled = false;
                }

            }catch(Exception ex){
                YouboraLog.e(ex);
                YouboraLog.d("Concurrency configuration is not instance of YouboraConcurrencyConfiguration");
            }

            try{
                YouboraResumeConfiguration config = (YouboraResumeConfiguration) receivedPluginConfiguration.get(RESUME_CONF);

                if(config != null){
                    this.resumeConf = config;
                }else{
                    this.resumeEnabled = false;
                }

            }catch(Exception ex){
                YouboraLog.e(ex);
                YouboraLog.d("Resume configuration is not instance of YouboraResumeConfiguration");
            }


        }else{
            // Without a map, analytics is the only module that needs no configuration to run.
            this.analyticsEnabled = true;
            this.smartSwitchEnabled = false;
            this.resumeEnabled = false;
            this.concurrencyEnabled = false;
        }
    }


    /**
     * Joins the names of the enabled modules into one log line. With analytics and resume on, it
     * logs "Enabled modules:  analytics,  resume, ".
     */
    protected void logEnabled(){
        String logsEnabled = "Enabled modules: ";

        if(this.analyticsEnabled)
            logsEnabled+=" analytics, ";
        if(this.smartSwitchEnabled)
            logsEnabled+=" smartSwitch, ";
        if(this.resumeEnabled)
            logsEnabled+=" resume, ";
        if(this.concurrencyEnabled)
            logsEnabled+=" concurrency, ";

        YouboraLog.i(logsEnabled);
    }

    /**
     * The flags come from the arguments, and resume and concurrency follow enableAnalytics. A
     * configuration is stored only when its module is on. A missing smart-switch configuration
     * still turns smartSwitch off, but missing concurrency or resume configurations leave their
     * flags on with no config, so no controller is built. For example, enableAnalytics=false and
     * enablesmartSwitch=true with all three configs keeps only the smart-switch one.
     */
    protected InnerYoubora(String accountCode, String username, Context context, Map<String, Object> receivedPluginConfiguration, boolean enableAnalytics, boolean enablesmartSwitch){
        YouboraLog.i("Creating new pass for "+accountCode+ " - " + username);
        this.accountId = accountCode;
        this.username = username;
        this.context = context;

        this.httpManager = HttpManager.getInstance();
        this.analyticsEnabled = enableAnalytics;
        this.smartSwitchEnabled = enablesmartSwitch;

        if(enableAnalytics){
            this.resumeEnabled = true;
            this.concurrencyEnabled = true;
        }else{
            this.resumeEnabled = false;
            this.concurrencyEnabled = false;
        }

        if(receivedPluginConfiguration != null){
            try{
                YouboraSmartSwitchConfiguration config = (YouboraSmartSwitchConfiguration) receivedPluginConfiguration.get(SMARTSWITCH_CONF);

                if(config == null){
                    this.isSmartSwitch = false;
                    this.smartSwitchEnabled = false;
                }else if(this.smartSwitchEnabled){
                    this.isSmartSwitch = true;
                    this.smartSwitchParameters = config;
                }

            }catch(Exception ex){
                YouboraLog.e(ex);
                YouboraLog.d("smartSwitch configuration is not instance of YouboraSmartSwitchConfiguration");
            }

            try{
                YouboraConcurrencyConfiguration config = (YouboraConcurrencyConfiguration) receivedPluginConfiguration.get(CONCURRENCY_CONF);

                if(config != null && this.concurrencyEnabled )
                    this.concurrencyConf = config;
            }catch(Exception ex){
                YouboraLog.e(ex);
                YouboraLog.d("Concurrency configuration is not instance of YouboraConcurrencyConfiguration");
            }

            try{
                YouboraResumeConfiguration config = (YouboraResumeConfiguration) receivedPluginConfiguration.get(RESUME_CONF);

                if(config != null && this.resumeEnabled)
                    this.resumeConf = config;
            }catch(Exception ex){
                YouboraLog.e(ex);
                YouboraLog.d("Resume configuration is not instance of YouboraResumeConfiguration");
            }
        }
    }

    /**
     * Merges any map values with the configurations already held, then builds a controller for
     * each module that is both on and configured. The smart switch is built with accountId, its
     * parameters and metadata, and change() gets the current proxy and context. So this must run
     * after _createSession has set metadata and streamerProxy. Both _createSession variants call
     * it; a null map builds only from the stored configurations.
     */
    public void setupPlugins(Map<String, Object> receivedPluginConfiguration) {

        if(receivedPluginConfiguration != null){

            try{
                YouboraSmartSwitchConfiguration config = (YouboraSmartSwitchConfiguration) receivedPluginConfiguration.get(SMARTSWITCH_CONF);

                // isSmartSwitch is set from the parameters held before this call. A map value
                // then replaces them; a map without one keeps them.
                if(this.smartSwitchParameters != null && this.smartSwitchEnabled){
                    this.isSmartSwitch = true;

                }
                // Unlike the concurrency and resume branches, this stores a map value even when
                // smartSwitchEnabled is false. The flag check below still decides whether a
                // controller is built.
                if(config != null)
                    this.smartSwitchParameters = config;

            }catch(Exception ex){
                YouboraLog.e(ex);
                YouboraLog.d("smartSwitch configuration is not instance of YouborasmartSwitchConfiguration");
            }

            try{
                YouboraConcurrencyConfiguration config = (YouboraConcurrencyConfiguration) receivedPluginConfiguration.get(CONCURRENCY_CONF);

                if(config != null && this.concurrencyEnabled){
                    this.concurrencyConf = config;
                }

            }catch(Exception ex){
                YouboraLog.e(ex);
                YouboraLog.d("Concurrency configuration is not instance of YouboraConcurrencyConfiguration");
            }

            try{
                YouboraResumeConfiguration config = (YouboraResumeConfiguration) receivedPluginConfiguration.get(RESUME_CONF);

                if(config != null && this.resumeEnabled){
                    this.resumeConf = config;
                }
            }catch(Exception ex){
                YouboraLog.e(ex);
                YouboraLog.d("Resume configuration is not instance of YouboraResumeConfiguration");
            }
        }

        // Both flags must hold. A controller from an earlier call is replaced by a new one, which
        // immediately runs change() against the current proxy.
        if(this.isSmartSwitch && this.smartSwitchEnabled){
            smartSwitch = new YouboraSmartSwitch(this.accountId, this.smartSwitchParameters, metadata);
            smartSwitch.change(metadata,streamerProxy,context);
        }

        // This only constructs the controller. Its periodic cping starts in onStartListener, so
        // with analytics off it never starts.
        if(concurrencyConf != null && this.concurrencyEnabled){
            concurrency = new YouboraConcurrencyController(concurrencyConf);
        }

        if(resumeConf != null && this.resumeEnabled){
            // resume() runs as soon as the controller exists. onStartListener reuses this instance
            // while the reference is not null.
            resume = new YouboraResumeController(resumeConf, streamerProxy);
            resume.resume();
        }

    }

    /**
     * Stops the proxy, logging but not throwing its errors. It then stops and clears the
     * concurrency and resume controllers, so the next start builds a fresh resume controller from
     * resumeConf. Concurrency stays null until setupPlugins runs again, so no cpings are sent in
     * between.
     */
    protected void _stopSession() {
        if(this.streamerProxy != null) {
            try {
                this.streamerProxy.stop();
            } catch (Exception ex) {
                YouboraLog.e(ex);
            }
        }

        if(concurrency != null && this.concurrencyEnabled){
            YouboraLog.d("Stop concurrency");
            concurrency.stop();
            concurrency = null;
        }
        if(resume != null && this.resumeEnabled){
            YouboraLog.d("Stop resume");
            // Play time is reported before the resume controller is stopped and dropped.
            resume.playtime();
            resume.stop();
            resume = null;
        }
        httpManager.setDisconnect(false);
    }

    /**
     * Reopens the HTTP session and, with analytics on, restarts the proxy's check. Any exception
     * from these calls is logged, not thrown.
     */
    protected void _restartSession() {
        try{
            httpManager.restartSession();
            httpManager.setDisconnect(false);

            if(this.analyticsEnabled)
                streamerProxy.startCheck();

        }catch(Exception ex){
            YouboraLog.e(ex);
        }
    }

    /**
     * Registers the twelve listener fields on the given dispatcher; the parameter shadows the
     * field of the same name. If one setter throws, the rest are not registered and the exception
     * is only logged.
     */
    protected void setupListeners(StreamerDispatcher streamerProxy){
        if(streamerProxy != null) {
            try {
                streamerProxy.setOnStartListener(onStartListener);
                streamerProxy.setOnJoinListener(onJoinListener);
                streamerProxy.setOnPauseListener(onPauseListener);
                streamerProxy.setOnResumeListener(onResumeListener);
                streamerProxy.setOnBitrateChangeListener(onBitrateChangeListener);
                streamerProxy.setOnBufferUnderrunListener(onBufferUnderrunListener);
                streamerProxy.setOnStopListener(onStopListener);
                streamerProxy.setOnStreamerErrorListener(onErrorListener);
                streamerProxy.setOnPingListener(onPingListener);
                streamerProxy.setOnSeekListener(onSeekListener);
                streamerProxy.setOnAdListener(onAdListener);
                streamerProxy.setOncompleteListener(onCompleteListener);
            } catch (Exception ex) {
                YouboraLog.e(ex);
            }
        }
    }

    /**
     * Runs only with analytics on. It sends the start event, lazily creates the resume controller
     * if resumeConf exists, then starts periodic play-time reports and concurrency pings. Because
     * of this gate, turning analytics off also stops these periodic tasks from starting.
     */
    private StreamerDispatcher.OnStartListener onStartListener = new StreamerDispatcher.OnStartListener(){
        @Override
        public void call() {
            if(analyticsEnabled){
                YouboraLog.d("InnerYoubora onStartListener");

                final DeviceInfo deviceInfo = new DeviceInfo(context);

                if(isSmartSwitch) {
                    // The fifth argument is true when the smart switch is not using the original
                    // resource; without a smart switch, false is sent.
                    httpManager.trackEventStart(accountId, username, metadata, deviceInfo, !smartSwitch.isUseOriginal(), isResumed);
                }else{
                    httpManager.trackEventStart(accountId, username, metadata, deviceInfo, false, isResumed);
                }

                if(resumeConf != null && resumeEnabled ){
                    if(resume == null){
                        resume = new YouboraResumeController(resumeConf, streamerProxy);
                    }
                    resume.periodicPlayTime();
                }

                if(concurrency != null && concurrencyEnabled){
                    concurrency.cpingPeriodic();
                }

            }
        }
    };

    private StreamerDispatcher.OnJoinListener onJoinListener = new StreamerDispatcher.OnJoinListener(){
        @Override
        public void call(long timeAfterStart) {
            if(analyticsEnabled) {
                YouboraLog.d("InnerYoubora onJoinListener");

                // Integer division drops the milliseconds: a playhead of 12345 ms is sent as 12 s.
                int playhead = streamerProxy.getPlayhead() / 1000; //Parse ms to s
                httpManager.trackEventJoin(timeAfterStart, playhead);
            }
        }
    };

    /**
     * Sends the pause event and, if a resume controller is running, reports play time at the same
     * moment.
     */
    private StreamerDispatcher.OnPauseListener onPauseListener = new StreamerDispatcher.OnPauseListener(){
        @Override
        public void call() {
            if(analyticsEnabled) {
                YouboraLog.d("InnerYoubora onPauseListener");
                httpManager.trackEventPause();

                if(resume != null && resumeEnabled)
                    resume.playtime();
            }
        }
    };

    private StreamerDispatcher.OnResumeListener onResumeListener = new StreamerDispatcher.OnResumeListener(){
        @Override
        public void call() {
            if(analyticsEnabled) {
                YouboraLog.d("InnerYoubora onResumeListener");
                httpManager.trackEventResume();
            }
        }
    };

    /**
     * Does nothing. Bitrate reaches metadata through _updateBitrate instead, and is read from
     * there by the ping listener.
     */
    @Deprecated
    private  StreamerDispatcher.OnBitrateChangeListener onBitrateChangeListener = new StreamerDispatcher.OnBitrateChangeListener(){
        @Override
        public void call(int bitrate) {
            //No action
        }
    };

    /**
     * Forwards duration and playhead exactly as the dispatcher reports them, with no unit change.
     */
    private StreamerDispatcher.OnBufferUnderrunListener onBufferUnderrunListener = new StreamerDispatcher.OnBufferUnderrunListener(){
        @Override
        public void call(long duration, int playhead) {
            if(analyticsEnabled) {
                YouboraLog.d("InnerYoubora onBufferUnderrunListener");
                httpManager.trackEventBufferUnderrun(duration, playhead);
            }
        }
    };

    private StreamerDispatcher.OnAdListener onAdListener = new StreamerDispatcher.OnAdListener(){
        @Override
        public void call(long adEventTimestamp, int adBreak) {
            // Both the analytics flag and the separate ad-tracking switch must be on.
            if(analyticsEnabled && enableAdTracking) {
                YouboraLog.d("InnerYoubora onAdListener");
                httpManager.trackEventAd(adEventTimestamp, adBreak);
            }
        }
    };

    private StreamerDispatcher.OnSeekListener onSeekListener = new StreamerDispatcher.OnSeekListener(){
        @Override
        public void call(long duration, int playhead) {
            if(analyticsEnabled) {
                YouboraLog.d("InnerYoubora onSeekEvent");
                httpManager.trackSeekEvent(duration, playhead);
            }
        }
    };

    /**
     * Only the stop event and setDisconnect depend on analytics. Stopping the proxy, restarting
     * the HTTP session and stopping the metadata retriever run in every case, so the next playback
     * starts in a fresh session.
     */
    private StreamerDispatcher.OnStopListener onStopListener = new StreamerDispatcher.OnStopListener(){
        @Override
        public void call() {
            YouboraLog.d("InnerYoubora onStopListener");

            if(analyticsEnabled) {
                httpManager.trackEventStop();
                httpManager.setDisconnect(false);
            }

            streamerProxy.stop();
            httpManager.restartSession();
            metadata.stopRetriever();
        }
    };

    /**
     * Decides between retrying on another resource and reporting the error. When a retry happens,
     * no error event is sent. When an error is reported, a stop event follows and the proxy is
     * stopped. With analytics off, only the retry path runs.
     */
    private StreamerDispatcher.OnStreamerErrorListener onErrorListener = new StreamerDispatcher.OnStreamerErrorListener(){
        @Override
        public void call(String errorCode, String errorMessage) {

            YouboraLog.d("InnerYoubora on error listener");

            if(analyticsEnabled){

                // Smart switch is active and built. Active integration that has a balancer
                // response and no analytics error moves to the next resource through
                // changeOnError.
                if(isSmartSwitch && smartSwitchEnabled && smartSwitch != null){

                    if (!smartSwitch.isAnalyticsError() && !smartSwitch.getParameters().isPassiveIntegration() && smartSwitch.isResponseReceived()){
                        YouboraLog.d("Active balancer error => change next");
                        smartSwitch.changeOnError(context, streamerProxy);
                    }else{
                        YouboraLog.d("Current resource is: "+metadata.getResource()+", resource error is: "+metadata.getResourceError());
                        // Passive integration reports only when the failing resource is the
                        // original URI and a response was received. For example, an error on the
                        // original URI is reported, while an error on a fallback URI ends in
                        // "Other case".
                        if (smartSwitchParameters != null && smartSwitchParameters.isPassiveIntegration() && metadata.getResourceError()!=null && metadata.getResourceError().equals(smartSwitch.getOriginalUri()) && smartSwitch.isResponseReceived()){
                            YouboraLog.d("Passive balancer error and resource is the original => inform erro");
                            httpManager.trackEventAdvancedError(accountId, username, metadata, errorCode, errorMessage);
                            httpManager.trackEventStop();
                            streamerProxy.stop();
                        }else if(smartSwitchParameters != null && !smartSwitchParameters.isPassiveIntegration() && smartSwitch.isAnalyticsError()){
                            YouboraLog.d("Active balancer error and resource is the original => inform error");
                            httpManager.trackEventAdvancedError(accountId, username, metadata, errorCode, errorMessage);
                            httpManager.trackEventStop();
                            streamerProxy.stop();
                        }else {
                            YouboraLog.d("Other case, do nothing");
                        }

                    }

                }else if(smartSwitchEnabled){
                    YouboraLog.d("Current resource is: "+metadata.getResource()+", resource error is: "+metadata.getResourceError());
                    if (smartSwitchParameters != null && smartSwitchParameters.isPassiveIntegration() && metadata.getResourceError()!=null && metadata.getResourceError().equals(smartSwitch.getOriginalUri()) && smartSwitch.isResponseReceived()){
                        YouboraLog.d("Passive balancer error and resource is the original => inform erro");
                        httpManager.trackEventAdvancedError(accountId, username, metadata, errorCode, errorMessage);
                        httpManager.trackEventStop();
                        streamerProxy.stop();
                    // whithout check error resource case
                    }else if(smartSwitchParameters != null && !smartSwitchParameters.isPassiveIntegration() && smartSwitch.isAnalyticsError()){
                        YouboraLog.d("Active balancer error and resource is the original => inform error");
                        httpManager.trackEventAdvancedError(accountId, username, metadata, errorCode, errorMessage);
                        httpManager.trackEventStop();
                        streamerProxy.stop();
                    }else {
                        YouboraLog.d("Other case, do nothing");
                    }
                }else{

                    // Without the smart switch, every error is reported, followed by a stop event
                    // and a proxy stop.
                    httpManager.trackEventAdvancedError(accountId, username, metadata, errorCode, errorMessage);
                    httpManager.trackEventStop();
                    streamerProxy.stop();

                    // When metadata asks for a reset, the HTTP session restarts, and the start
                    // flag and join time are cleared before checking restarts. This lets a later
                    // start and join be tracked again in the same proxy.
                    if(metadata.isPluginResetOnError()){
                        httpManager.restartSession();
                        streamerProxy.setStartDispateced(false);
                        streamerProxy.setJoinTimeEnd(0);
                        streamerProxy.startCheck();
                    }
                }

            }else{

                // With analytics off, nothing is reported. Only an active-integration retry can
                // happen.
                if(isSmartSwitch && smartSwitchEnabled){
                    if (!smartSwitch.isAnalyticsError() && !smartSwitch.getParameters().isPassiveIntegration()){
                        YouboraLog.d("Active balancer error => change next");
                        smartSwitch.changeOnError(context, streamerProxy);
                    }
                }
            }
        }
    };

    private StreamerDispatcher.OnPingListener onPingListener = new StreamerDispatcher.OnPingListener(){
        @Override
        public void call() {
            if(analyticsEnabled) {
                YouboraLog.d("InnerYoubora onPingListener");

                // Playhead is sent as whole seconds in a string, for example 90500 ms becomes
                // "90", together with the bitrate stored in metadata.
                int playhead = streamerProxy.getPlayhead() / 1000; //parse from ms to s

                httpManager.trackEventPing(metadata.getBitrate(), playhead + "");
            }
        }
    };


    /**
     * Runs whatever the analytics flag. It tells the resume controller the content completed and
     * stops it, and stops and clears concurrency. The resume reference is kept, so a later start
     * calls periodicPlayTime on this same controller.
     */
    private StreamerDispatcher.OnCompleteListener onCompleteListener = new StreamerDispatcher.OnCompleteListener(){

        @Override
        public void call() {
            YouboraLog.d("onCompleteListener!");

            if(resumeEnabled && resume != null){
                YouboraLog.d("resume complete");
                resume.complete();
                resume.stop();
            }
            if(concurrency != null && concurrencyEnabled){
                YouboraLog.d("Stop concurrency");
                concurrency.stop();
                concurrency = null;
            }

            metadata.stopRetriever();
        }
    };

    /**
     * Records the new resource. When it equals the smart switch's original URI, useOriginal is set
     * to true, which makes later start events send false for that flag. This method only ever sets
     * it to true. Exceptions here are printed and ignored.
     */
    protected void _updateResource(String newResource) {
        metadata.setResource(newResource);

        try {
            if(this.smartSwitchEnabled && smartSwitch!=null && smartSwitch.getOriginalUri().equals(newResource)){
                smartSwitch.setUseOriginal(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The onErrorListener compares this value with the smart switch's original URI to decide
     * whether a passive-integration error is reported.
     */
    protected void _updateErrorResource(String newErrorResource){
        metadata.setResourceError(newErrorResource);
    }

    /**
     * Keys under which the constructors and setupPlugins look up configurations in the plugin map;
     * the same map goes to httpManager.createSession.
     */
    final public static String CONCURRENCY_CONF = "CONCURRENCY_CONFIG";

    final public static String RESUME_CONF = "RESUME_CONFIG";

    final public static String SMARTSWITCH_CONF = "smartSwitch_CONFIG";

    /**
     * Takes effect at the next start event, which is where the flag is sent.
     */
    protected void _setResumed(boolean isResumed) {
        this.isResumed = isResumed;
    }

    public StreamerProxy getStreamerProxy() {
        return streamerProxy;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Metadata is required, because listeners and the HTTP manager read it without null checks.
     * Any previous proxy is released before being replaced. If getStreamer throws
     * IllegalArgumentException, the error is logged and thrown on to the caller.
     */
    protected void _createSession(Object streamer, YouboraMetadata metadata, IYouboraProxyGenerator proxyGenerator){

        // Listeners, HttpManager and setupPlugins all use metadata, so a null is rejected before
        // any state changes.
        if(metadata==null){
            throw new IllegalArgumentException("Metadata is mandatory");
        }

        this.metadata = metadata;
        YouboraLog.i(this.metadata.toString());

        this.httpManager.setMetadata(metadata);

        try {

            if(streamerProxy!=null){
                streamerProxy.release();
            }

            // An IllegalArgumentException from getStreamer is logged and rethrown. In that case
            // the old proxy has already been released and metadata already replaced.
            streamerProxy = proxyGenerator.getStreamer(streamer, metadata);
            metadata.setStreamerType(streamerProxy.getType());

            // Listeners are registered only if analytics is on at this moment; enabling analytics
            // later does not register them.
            if(this.analyticsEnabled){
                setupListeners(streamerProxy);
            }

            // Only active, non-passive smart-switch integration disables the player's original
            // callbacks; passive integration leaves them as they are.
            if(this.smartSwitchEnabled && this.smartSwitchParameters!=null && !this.smartSwitchParameters.isPassiveIntegration()){
                streamerProxy.disableOriginalCallbacks();
            }

        } catch (IllegalArgumentException e) {
            YouboraLog.e(e);
            throw e;
        }

        if(this.analyticsEnabled){
            // This variant opens the HTTP session without a plugin map.
            httpManager.createSession(accountId, null);
        }

        logEnabled();
        // With no map, setupPlugins builds controllers only from the configurations stored by the
        // constructor. This variant logs the enabled modules before building them.
        setupPlugins(null);

        // Called last, so the listeners and controllers exist before the streamer reports its
        // start.
        streamerProxy.streamerStarted();
    }

    /**
     * Same steps as the variant above, but the plugin map is passed to httpManager.createSession
     * and to setupPlugins. Here disableOriginalCallbacks runs outside the try block.
     */
    protected void _createSession(Object streamer, YouboraMetadata metadata, Map<String, Object> receivedPluginConfiguration, IYouboraProxyGenerator proxyGenerator){

        if(metadata==null){
            throw new IllegalArgumentException("Metadata is mandatory");
        }

        YouboraLog.i(metadata.toString());

        this.metadata = metadata;

        this.httpManager.setMetadata(metadata);

        try {

            if(streamerProxy!=null){
                streamerProxy.release();
            }

            streamerProxy = proxyGenerator.getStreamer(streamer, metadata);
            metadata.setStreamerType(streamerProxy.getType());

            if(this.analyticsEnabled){
                setupListeners(streamerProxy);
            }

        } catch (IllegalArgumentException e) {
            YouboraLog.e(e);
            throw e;
        }

        if(this.smartSwitchEnabled && this.smartSwitchParameters!=null && !smartSwitchParameters.isPassiveIntegration()){
            streamerProxy.disableOriginalCallbacks();
        }

        if(this.analyticsEnabled){
            httpManager.createSession(accountId, receivedPluginConfiguration);
        }

        // The map's configurations are merged in before the controllers are built, and logEnabled
        // then reports the final flags.
        setupPlugins(receivedPluginConfiguration);
        logEnabled();

        streamerProxy.streamerStarted();
    }

    public static String getVersion(){
        return VERSION;
    }

    /**
     * Only stores the override; the session's current metadata is left unchanged.
     */
    protected void _updateYouboraMetadata(YouboraMetadata metadataOverride) {
        YouboraLog.d("calling update youbora metadata!. current meta is: "+this.metadata);
        this.metadataOverride = metadataOverride;
    }

    public YouboraMetadata getMetadata() {
        return metadata;
    }

    public YouboraMetadata getMetadataOverride() {
        return metadataOverride;
    }


    public void setEnableAdTracking(boolean enableAdTracking) {
        this.enableAdTracking = enableAdTracking;
    }


    public void setEnableLicenseTracking(boolean enableLicenseTracking) {
        this.enableLicenseTracking = enableLicenseTracking;
    }

    /**
     * Routes the error through the proxy's dispatchError. Only the first call on this instance
     * gets through, and later calls are ignored. It needs a proxy from _createSession.
     */
    public void _setError(String errorCode, String errorMessage){
        if(!this.someErrorReported ){
            streamerProxy.dispatchError(errorCode, errorMessage);
            this.someErrorReported = true;
        }
    }

    /**
     * A positive bitrate is stored as given, and zero or a negative value is stored as -1; for
     * example, 0 becomes -1. NaN matches neither branch and leaves metadata unchanged, and nothing
     * happens before metadata is set.
     */
    public void _updateBitrate(double bitrate){
        if (this.metadata != null) {
            if (bitrate > 0) {
                this.metadata.setBitrate(bitrate);
            } else if (bitrate <= 0) {
                this.metadata.setBitrate(-1f);
            }
        }
    }

    /**
     * The listeners read this flag on each event, so turning it off stops tracking, and the
     * periodic start tasks, from the next event onward.
     */
    public void _disableAnalytics(){
        this.analyticsEnabled = false;
    }

    public void _enableAnalytics(){
        this.analyticsEnabled = true;
    }

}
