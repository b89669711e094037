/*
 * Fetches the remote plugin configuration in the background and returns it as a map. The request
 * URL is the configuration endpoint plus a system parameter taken from the first string passed to
 * execute. The first line of the reply is parsed as JSON after any JSONP wrapper is stripped, and
 * the object under key q is converted by JsonHelper. Returns null when the request, the status or
 * the parsing fails, and an empty map when the first line is empty or missing.
 */
package com.npaw.plugin.http.task;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.npaw.plugin.InnerYoubora;
import com.npaw.plugin.utils.JsonHelper;
import com.npaw.plugin.utils.YouboraLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class LoadApiConfigTask extends AsyncTask<String, Void, Map<String, Object>> {
	public static String CONFIG_URI = "http://config.tracker.example/data?pluginVersion="+ InnerYoubora.getVersion()+"&outputformat=jsonp";
	private static final String MAIN_CONFIG_TAG = "q";

	private HttpClient httpClient;

	public LoadApiConfigTask() {
		httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Android");
	}

	@SuppressLint("NewApi")
	@Override
	protected Map<String, Object> doInBackground(String... systemCode) {
		Map<String, Object> result = null;
		// Only the first argument is read, and execute must be given at least one.
		String urlConfig = CONFIG_URI+"&system="+systemCode[0];

		HttpGet httpGet = new HttpGet(urlConfig);
		try {
			YouboraLog.i("Load configuration asynchronously: " + urlConfig);
			HttpResponse resp = httpClient.execute(httpGet);
			StatusLine statusLine = resp.getStatusLine();
			// Closes the body stream before throwing so the failed response does not keep holding
			// the connection.
			if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
				//close connection
				resp.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
			String json = reader.readLine();
			if (json == null || json.isEmpty()) {
				result = new HashMap<String, Object>();
			}
			else {
				// Strips a JSONP wrapper: for cb({...}) the brace is at index 3, and the substring
				// runs from there to one character before the end, dropping the closing
				// parenthesis to leave {...}.
				int index = json.indexOf('{');
				if (index > 0) {
					json = json.substring(index, json.length()-1);
				}

				JSONObject jObject = new JSONObject(json);
				JSONObject jb = jObject.getJSONObject(MAIN_CONFIG_TAG);
				result = JsonHelper.toMap(jb);
				YouboraLog.i("Configuration: " + result);
			}
		}
		catch(IOException e) {
			YouboraLog.e("1. "+e.getMessage());
		}
		catch (JSONException e) {
			YouboraLog.e("2. "+e.getMessage());
		}
	    finally {
			httpClient.getConnectionManager().shutdown();
		}

		return result;
	}
}
