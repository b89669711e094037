/*
 * Sends a batch of GET requests one after another on a background thread. Each URI is paired with
 * the parameter list at the same index in a parallel list. All requests share one HTTP client
 * built in the constructor, and that client is shut down once the loop ends, so an instance serves
 * a single execution. Responses are discarded, and only I/O failures and non-200 statuses are
 * logged.
 */
package com.npaw.plugin.http.task;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.npaw.plugin.utils.YouboraLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class BulkHttpGetTask extends AsyncTask<Void, Void, Void> {
	private HttpClient httpClient;
	private List<String> uris;
	private List<List<NameValuePair>> bulkParams;

	public BulkHttpGetTask(List<String> uris, List<List<NameValuePair>> params) {
		httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Android");

		this.uris = uris;
		this.bulkParams = params;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			for (int i = 0; i < uris.size(); i++) {
				String uri = uris.get(i);

				// Parameters are matched to URIs by position, so the parameter list must hold at
				// least as many entries as the URI list.
				List<NameValuePair> list = new ArrayList<NameValuePair>(bulkParams.get(i));
				if (list.size() > 0) {
					YouboraLog.i("GET " + uri + " " + list.toString());
					// Form-encodes the pairs as UTF-8; for example, a=1 and b=x y become
					// ?a=1&b=x+y.
					uri += "?" + URLEncodedUtils.format(list, "utf-8");
				}
				else {
					YouboraLog.i("GET " + uri);
				}

				// a failed request is logged and the rest are still sent
				try {
					HttpGet httpget = new HttpGet(uri);
					HttpResponse response = httpClient.execute(httpget);
					// frees the client's one connection for the next request
					EntityUtils.consume(response.getEntity());

					StatusLine statusLine = response.getStatusLine();
					// Any status other than 200 is turned into an IOException so the catch below
					// logs its reason phrase.
					if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
						throw new IOException(statusLine.getReasonPhrase());
					}
				} catch(IOException e) {
					YouboraLog.e(e.getMessage());
				}
			}
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return null;
	}
}
