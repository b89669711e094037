/*
 * Switches playback to the next stored resource after a playback error. doInBackground() sleeps
 * for the delay in its first parameter and then removes the head of the shared resource list. When
 * only that last entry (the original) remains, it sets useOriginal and re-enables the error
 * listener. onPostExecute() starts the player on that URI with offset 5000, keeps errors disabled
 * while more entries remain, and sets analyticsError once the list is used up or was already
 * empty.
 */
package com.npaw.plugin.smartswitch.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.npaw.plugin.YouboraMetadata;
import com.npaw.plugin.smartswitch.YouboraSmartSwitch;
import com.npaw.plugin.streamer.StreamerProxy;
import com.npaw.plugin.utils.YouboraLog;

public class SmartSwitchMidStreamSwitchingAsyncTask extends AsyncTask<Integer, Void, Uri> {

	private StreamerProxy streamer;
	private YouboraSmartSwitch nicess;
	private Uri uri;
	private Context ctx;
	private YouboraMetadata metadata;
	
	public SmartSwitchMidStreamSwitchingAsyncTask(StreamerProxy streamer, Context ctx, YouboraSmartSwitch smartswitch,
			YouboraMetadata metadata)
	{
		this.streamer = streamer;
		this.ctx = ctx;
		nicess = smartswitch;
		this.metadata = metadata;
	}

	@Override
	protected Uri doInBackground(Integer... params) {
		// params[0] must be present; changeOnError passes 10.
		int sleep = params[0];
		try {
			Thread.sleep(sleep);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(nicess.getResources().size() > 0) {
			// the last remaining resource is the original one
			if(nicess.getResources().size() == 1)
			{
				YouboraLog.i("SmartSwitch: use original resource");
				nicess.setUseOriginal(true);
				streamer.enableErrorListener();
			}
			uri = nicess.getResources().remove(0);
			YouboraLog.i("Active SmartSwitch: Switching to (MSS) " + uri);
		}
		// uri stays null when the list was empty, which sends onPostExecute to its error branch.
		return uri;
	}

	@Override
	protected void onPostExecute(Uri result) {
		super.onPostExecute(result);
		if(result == null || result.equals(Uri.EMPTY))
		{
			streamer.enableErrorListener();
			nicess.setAnalyticsError(true);
		}
		else
		{
			if(nicess.isUseOriginal())
				streamer.changeResource(ctx, result, 5000, true);
			else
				streamer.changeResource(ctx, result, 5000, false);
			metadata.setResource(result.toString());
			if(nicess.getResources().size() > 0)
				streamer.disableErrorListener();
			else
				nicess.setAnalyticsError(true);
		}
	}
	
	

}
