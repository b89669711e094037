/*
 * Sends one HTTP POST in the background to the URI given at construction, with the parameters
 * passed to execute encoded into its query string. A 200 response ends the task quietly, while any
 * other status or a transport failure is logged as an error. The finally block shuts the
 * connection manager down on every path, so each instance sends one request.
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class HttpPostTask extends AsyncTask<NameValuePair, Void, Void> {

    private String uri;
    private HttpClient httpClient;


    public HttpPostTask(String uri) {
        this.uri = uri;

        // initialize http client
        this.httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Android");

    }


    @Override
    protected Void doInBackground(NameValuePair... params) {
        // With no parameters, the URI is posted unchanged and no "?" is appended.
        if (params != null && params.length > 0)
        {
            List<NameValuePair> paramsList = Arrays.asList(params);
            YouboraLog.i("POST " + this.uri + " " + paramsList.toString());
            // The field itself is extended, so after the run the stored URI holds the query
            // string.
            this.uri += "?" + URLEncodedUtils.format(paramsList, "utf-8");
        } else {
            YouboraLog.i("POST " + this.uri);
        }

        HttpPost httppost = new HttpPost(uri);
        try
        {
            HttpResponse response = httpClient.execute(httppost);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                return null;
            }

            // Sends a non-200 status down the same logged-error path as a network IOException,
            // with the server's reason phrase as the message.
            throw new IOException(statusLine.getReasonPhrase());

        } catch (IOException e) {
            YouboraLog.e(e.getMessage());
        } finally {
            // Shut down the connection manager to ensure immediate deallocation of all
            // system resources
            httpClient.getConnectionManager().shutdown();
        }

        return null;
    }
}
