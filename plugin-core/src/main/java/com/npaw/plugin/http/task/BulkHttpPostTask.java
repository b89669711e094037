/*
 * Sends a batch of HTTP POST requests in the background, one after another, through one client
 * built in the constructor. Each URI is paired by index with its own parameter list, which is
 * encoded into the query string rather than a request body. A failed or non-200 request is logged
 * and the loop moves on to the next URI. The client's connection manager is shut down once the
 * loop ends or an unchecked exception escapes it.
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class BulkHttpPostTask extends AsyncTask<Void, Void, Void> {

    /**
     * Parallel lists: entry i of bulkParams belongs to entry i of uris, so bulkParams needs at
     * least as many entries as uris.
     */
    private List<String> uris;
    private List<List<NameValuePair>> bulkParams;
    private HttpClient httpClient;

    public BulkHttpPostTask(List<String> uris, List<List<NameValuePair>> bulkParams) {
        // initialize http client
        this.httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Android");

        this.uris = uris;
        this.bulkParams = bulkParams;
    }

    @Override
    protected Void doInBackground(Void... args) {
        try
        {
            for (int i = 0; i < this.uris.size(); i++) {
                String uri = this.uris.get(i);
                // Copied so the encoding below works on its own list; an index past the end of
                // bulkParams throws out of the loop, which only the finally block handles.
                List<NameValuePair> params = new ArrayList<NameValuePair>(this.bulkParams.get(i));
                if (params.size() > 0)
                {
                    YouboraLog.i("POST " + uri + " " + params.toString());
                    uri += "?" + URLEncodedUtils.format(params, "utf-8");
                } else {
                    YouboraLog.i("POST " + uri);
                }

                HttpPost httppost = new HttpPost(uri);
                try {
                    HttpResponse response = this.httpClient.execute(httppost);
                    // frees the client's one connection for the next request
                    EntityUtils.consume(response.getEntity());

                    StatusLine statusLine = response.getStatusLine();
                    // Any status other than 200 is turned into an IOException, which is logged
                    // before the next request is sent.
                    if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                        throw new IOException(statusLine.getReasonPhrase());
                    }
                } catch (IOException e) {
                    YouboraLog.e(e.getMessage());
                }
            }
        } finally {
            // Shut down the connection manager to ensure immediate deallocation of all
            // system resources
            this.httpClient.getConnectionManager().shutdown();
        }

        return null;
    }

}
