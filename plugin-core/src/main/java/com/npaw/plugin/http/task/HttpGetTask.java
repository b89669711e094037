/*
 * Performs one GET request in the background. The parameters passed to execute are added as a
 * UTF-8 form-encoded query string on the URI given to the constructor. The response body is
 * ignored, and a non-200 status or an I/O failure is only logged. The client is shut down
 * afterwards, so an instance serves one request.
 */
package com.npaw.plugin.http.task;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.npaw.plugin.utils.YouboraLog;

import java.io.IOException;
import java.util.Arrays;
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

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class HttpGetTask extends AsyncTask<NameValuePair, Void, Void> {
	private HttpClient httpClient;
	private String uri;

	public HttpGetTask(String uri) {
		this.uri = uri;
		this.httpClient = new DefaultHttpClient();
		this.httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Android");
	}

	@Override
	protected Void doInBackground(NameValuePair... params) {
		if (params != null && params.length > 0) {
			List<NameValuePair> list = Arrays.asList(params);
			YouboraLog.i("GET " + uri + " " + list.toString());
			// Appends to the stored URI itself, so the query is built once per execution; with no
			// parameters the URI is requested as given.
			uri += "?" + URLEncodedUtils.format(list, "utf-8");
		}
		else {
			YouboraLog.i("GET " + uri);
		}

		HttpGet httpget = new HttpGet(uri);

		try {
			HttpResponse response = httpClient.execute(httpget);

			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch(IOException e) {
			YouboraLog.e(e.getMessage());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return null;
	}
}
