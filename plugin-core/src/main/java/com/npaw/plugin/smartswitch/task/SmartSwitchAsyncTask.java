/*
 * Runs the first balancer query off the main thread and applies its answer on the main thread.
 * doInBackground() builds the URL from the configuration and reads the whole response into one
 * string; on an I/O failure it returns whatever was read before the failure, which is empty if the
 * failure came first. onPostExecute() parses that text into a URI list, appends the original
 * resource last and stores the list on the smart-switch object. It then either hands the list to
 * the app's callback or, when passive integration is off, switches the player to the first URI.
 */
package com.npaw.plugin.smartswitch.task;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.npaw.plugin.YouboraMetadata;
import com.npaw.plugin.http.HttpManager;
import com.npaw.plugin.smartswitch.YouboraSmartSwitch;
import com.npaw.plugin.smartswitch.YouboraSmartSwitchConfiguration;
import com.npaw.plugin.streamer.StreamerProxy;
import com.npaw.plugin.utils.JsonHelper;
import com.npaw.plugin.utils.YouboraLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SmartSwitchAsyncTask extends AsyncTask<Void, Void, String> {

	private StreamerProxy streamer;
	private YouboraSmartSwitch nicess;
	private Context ctx;
	/**
	 * Used for both the connect and read timeouts, in milliseconds.
	 */
	private final int TIMEOUT = 10000;
	private Uri uri;
	private YouboraSmartSwitchConfiguration nicessConfiguration;
	private YouboraMetadata metadata;
	
	public SmartSwitchAsyncTask(StreamerProxy streamer, Context ctx, YouboraSmartSwitch smartSwitch, YouboraMetadata metadata)
	{
		this.streamer = streamer;
		this.ctx = ctx;
		nicess = smartSwitch;
		this.metadata = metadata;
		// Parsed once on the calling thread and reused as the fallback in onPostExecute.
		uri = Uri.parse(metadata.getResource());
		nicessConfiguration = nicess.getParameters();
	}
	
	@Override
	protected String doInBackground(Void... params) {
		String smartSwitchURL = nicessConfiguration.generateURL(nicess.getSystem(), metadata.getResource(), metadata.isLive());
		StringBuilder response = new StringBuilder();
        try {
        	YouboraLog.i("SmartSwitch call: " + smartSwitchURL);
        	URL url = new URL(smartSwitchURL);

        	URLConnection urlConnection = url.openConnection();
        	urlConnection.setReadTimeout(TIMEOUT);
        	urlConnection.setConnectTimeout(TIMEOUT);
        	BufferedReader in = new BufferedReader(
        			new InputStreamReader(urlConnection.getInputStream()));

        	String inputLine;
        	// readLine strips line breaks, so the lines are joined with no separator.
        	while ((inputLine = in.readLine()) != null) 
        		response.append(inputLine);
        	in.close();  
        } catch (IOException e) {
        	YouboraLog.e(e.toString());
        }
        return response.toString();
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onPostExecute(String result) {
		List<Uri> urls = null;
		
		YouboraLog.i("Smartswitch response: " + result);
		
		nicess.setResponseReceived(true);
		// On an empty response urls stays null, so a passive callback receives null rather than a
		// list.
		if(result.isEmpty())
		{
			nicess.setUseOriginal(true);
		}
		else
		{
			try {
				urls = JsonHelper.parseSmartSwitchResult(result);
			} catch (JSONException e) {
				// After a parse error urls stays null, and the else branch below falls back to the
				// original.
				e.printStackTrace();
			}
			if(urls != null && urls.size() > 0)
			{
				// the original resource is kept as the last fallback
				urls.add(uri);
				nicess.setResources(urls);
				nicess.setUseOriginal(false);
			}
			else{
				// This one-entry list goes only to the passive callback; the stored resources list
				// is not replaced.
				urls = new ArrayList<Uri>();
				urls.add(uri);
				nicess.setUseOriginal(true);
			}
		}
		
		if(nicess.getParameters().isPassiveIntegration()) {
			nicess.getParameters().getCallback().changeResource(urls);
		}
		else if (!HttpManager.getInstance().isDisconnect()) {
			
			Uri uriToChange;
			
			if(nicess.isUseOriginal())
			{
				uriToChange = uri;
			}
			else {
				// Removing the head leaves the rest of the list, which ends with the original, for
				// mid-stream switching.
				uriToChange = nicess.getResources().remove(0);
				YouboraLog.i("Active Smartswitch: Switching to: " + uriToChange);
			}

			metadata.setResource(uriToChange.toString());
			streamer.changeResource(ctx, uriToChange, 0, nicess.isUseOriginal());
			// The error listener is disabled after either kind of switch; the mid-stream task
			// turns it back on when it reaches the last entry.
			streamer.disableErrorListener();
		}
		super.onPostExecute(result);
	}
	
	
}
