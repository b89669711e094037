/*
 * Holds the state of one smart-switch session: the system code, the configuration, the playback
 * metadata and the list of candidate resource URIs. change() saves the current resource and starts
 * SmartSwitchAsyncTask, which queries the balancer and stores the resulting list. changeOnError()
 * starts SmartSwitchMidStreamSwitchingAsyncTask, which takes the next URI from that same list
 * after a playback error. Both tasks write back the useOriginal, analyticsError and
 * responseReceived flags, so callers should read those only after a response has arrived.
 */
package com.npaw.plugin.smartswitch;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.npaw.plugin.YouboraMetadata;
import com.npaw.plugin.http.HttpManager;
import com.npaw.plugin.smartswitch.task.SmartSwitchAsyncTask;
import com.npaw.plugin.smartswitch.task.SmartSwitchMidStreamSwitchingAsyncTask;
import com.npaw.plugin.streamer.StreamerProxy;
import com.npaw.plugin.utils.YouboraLog;

import java.util.ArrayList;
import java.util.List;

public class YouboraSmartSwitch {
	
	private String system, origin;
	/**
	 * Candidate URIs in switching order. Each switch removes the head, and after a usable response
	 * the last entry is the original resource.
	 */
	private List<Uri> resources;
	private YouboraSmartSwitchConfiguration parameters;
	/**
	 * True when playback stays on, or falls back to, the original resource: after an empty or
	 * unusable response, or when only one entry remains.
	 */
	private boolean useOriginal = false;
	private boolean analyticsError = false;
	private Uri originalUri;
	private YouboraMetadata metadata;
	private boolean responseReceived = false;
	
	public YouboraSmartSwitch(String system, YouboraSmartSwitchConfiguration parameters, YouboraMetadata metadata) {
		this.system = system;
		this.parameters = parameters;
		resources = new ArrayList<Uri>();
		this.metadata = metadata;
	}
	
	public String getSystem() {
		return system;
	}

	public String getOrigin()
	{
		return origin;
	}

	public List<Uri> getResources() {
		return resources;
	}

	public void setResources(List<Uri> resources) {
		this.resources = resources;
	}

	public void change(YouboraMetadata metadata, StreamerProxy streamer, Context ctx){
		YouboraLog.i("Smartswitch: change");
		// Saved before the task runs so getOriginalUri() has a value; the task parses the same
		// resource again for its own fallback.
		originalUri = Uri.parse(metadata.getResource());
		SmartSwitchAsyncTask getAndChangeTask = new SmartSwitchAsyncTask(streamer, ctx, this, metadata);
		getAndChangeTask.execute();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void changeOnError(Context ctx, StreamerProxy streamer){
		YouboraLog.i("Smartswitch: mid stream switch");
		SmartSwitchMidStreamSwitchingAsyncTask task = new SmartSwitchMidStreamSwitchingAsyncTask(streamer, ctx, this, metadata);
		// No mid-stream switch is scheduled while HttpManager reports a disconnect.
		if(!HttpManager.getInstance().isDisconnect())
		{
			// The thread pool avoids waiting behind other AsyncTasks on the serial executor; 10 is
			// the number of milliseconds the task sleeps before taking the next URI.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 10);
		}
	}
	
	public boolean isUseOriginal() {
		return useOriginal;
	}

	public void setUseOriginal(boolean useOriginal) {
		this.useOriginal = useOriginal;
	}

	public YouboraSmartSwitchConfiguration getParameters() {
		return parameters;
	}

	public boolean isAnalyticsError() {
		return analyticsError;
	}

	public void setAnalyticsError(boolean analyticsError) {
		this.analyticsError = analyticsError;
	}

	/**
	 * Valid only after change() has set originalUri.
	 */
	public String getOriginalUri() {
		return originalUri.toString();
	}
	
	public void setResponseReceived(boolean responseReceived){
		this.responseReceived = responseReceived;
	}
	
	public boolean isResponseReceived(){
		return responseReceived;
	}

}
