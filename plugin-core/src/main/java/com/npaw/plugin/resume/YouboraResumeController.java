/*
 * Reports playback progress to a resume service and asks it where a user left off in a content
 * item. A background thread started by periodicPlayTime launches a playtime request every period
 * milliseconds until stop is set. complete sends a final playtime of -1 and sets stop. resume
 * requests the saved position and, when it is positive, stores it and passes it to the configured
 * callback. The user and content IDs come from the configuration at construction, and the thread
 * and the tasks share the stop flag and the last sent position.
 */
package com.npaw.plugin.resume;

import android.os.AsyncTask;

import com.npaw.plugin.streamer.StreamerProxy;
import com.npaw.plugin.utils.JsonHelper;
import com.npaw.plugin.utils.YouboraLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;

public class YouboraResumeController  {

	public static String PLAYTIME_URI = "http://resume.tracker.example/playTime";
	public static String RESUME_URI = "http://resume.tracker.example/resume";

	/**
	 * Interval between playtime reports, in milliseconds (6 seconds).
	 */
	private long period = 6000;
	private String userId;
	private String contentId;
	private StreamerProxy streamer;
	private YouboraResumeConfiguration conf;
	private volatile boolean stop = false;
	/**
	 * Last nonzero playhead in seconds, which is reported instead whenever the playhead reads
	 * zero.
	 */
	private int lastSent = 0;
	private long resumeTime = 0;
	
	public YouboraResumeController(YouboraResumeConfiguration conf, StreamerProxy streamer) {
		userId = conf.getUserId();
		contentId = conf.getContentId();
		this.streamer = streamer;
		this.conf = conf;
	}

	private Runnable playtimeRunnable = new Runnable() {

		@Override
		public void run() {
			YouboraLog.d("start resume periodic stop: " + stop);
			// The loop exits only when stop is set; an exception from one iteration is printed and
			// the loop continues.
			while (!stop) {
				try {
					if (!stop) {
						playtime();
						Thread.sleep(period);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			YouboraLog.d("end resume periodic");	
		}
	};

	public void periodicPlayTime() {
		Thread pPlayThread = new Thread(playtimeRunnable);
		pPlayThread.start();
	}

	public void playtime() {
		if (!stop) {
			new PlaytimeAsyncTask().execute();
		}
	}

	public void complete() {
		new PlaytimeAsyncTask().execute(-1);
	}

	public void resume() {
		new ResumeAsyncTask().execute((Void) null);
	}

	public void stop() {
		stop = true;
	}

	@SuppressWarnings("unchecked")
	class PlaytimeAsyncTask extends AsyncTask<Integer, Void, Void> {

		private String playtimeUri = PLAYTIME_URI;

		@Override	
		protected Void doInBackground(Integer... params) {
			int curSeconds = 0;
			// Periodic reports end once stop is set, but the final report from complete carries an
			// argument and still goes out.
			if (stop && params.length == 0) return null;
			// Converts milliseconds to whole seconds: a playhead of 12500 sends 12.
			curSeconds = streamer.getPlayhead() / 1000;

			if (curSeconds == 0) {
				curSeconds = lastSent;
			}
			else {
				lastSent = curSeconds;
			}

			// -1 marks completion; it overrides the playhead and also ends the periodic loop.
			if (params.length > 0 && params[0] == -1) {
				curSeconds = -1;
				stop();
			}
			
			long rnd = JsonHelper.rndAvoidCache();
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Android");
			
			List<NameValuePair> httpParameters = new ArrayList<NameValuePair>();
			httpParameters.add(new BasicNameValuePair("contentId", contentId));
			httpParameters.add(new BasicNameValuePair("playTime", Integer.toString(curSeconds)));
			httpParameters.add(new BasicNameValuePair("random", Long.toString(rnd)));
			httpParameters.add(new BasicNameValuePair("userId", userId));
			// Each task instance runs only once, so the query is appended to the base URI only
			// once.
			playtimeUri = playtimeUri +"?"+ URLEncodedUtils.format(httpParameters, "utf-8");

			HttpGet httpGet = new HttpGet(playtimeUri);

			try {
				httpClient.execute(httpGet);
				YouboraLog.i("Resume: Playtime => " + playtimeUri);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}

			return null;
		}
	}

	@SuppressWarnings("unchecked")
	class ResumeAsyncTask extends AsyncTask<Void, Void, Integer> {

		private String resumeUri = RESUME_URI;
		
		@Override
		protected Integer doInBackground(Void... params) {
			long rnd = JsonHelper.rndAvoidCache();
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Android");
			
			List<NameValuePair> httpParameters = new ArrayList<NameValuePair>();
			httpParameters.add(new BasicNameValuePair("contentId", contentId));
			httpParameters.add(new BasicNameValuePair("random", Long.toString(rnd)));
			httpParameters.add(new BasicNameValuePair("userId", userId));
			resumeUri = resumeUri +"?"+ URLEncodedUtils.format(httpParameters, "utf-8");

			YouboraLog.i("Resume: resume => " + resumeUri);
			HttpGet httpGet = new HttpGet(resumeUri);

			try {
				HttpResponse resp = httpClient.execute(httpGet);
				BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
				String respNo = reader.readLine();
				YouboraLog.i("Resume: <= " + respNo);
				reader.close();
				try {
					// A literal null reply from the service, or no reply line at all, means there
					// is no saved position and yields 0, which onPostExecute ignores.
					if (respNo == null || respNo.equals("null")) { 
						return 0;
					}
					else {
						return Integer.parseInt(respNo);
					}
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			// Reached after a request, read or parse failure; the null result also leaves the
			// callback uncalled.
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result != null && result.intValue() > 0) {
				resumeTime = result.intValue();
				conf.getCallback().resume(result.intValue());
			}
		}
	}

	public long getResumeTime() {
		return resumeTime;
	}
}
