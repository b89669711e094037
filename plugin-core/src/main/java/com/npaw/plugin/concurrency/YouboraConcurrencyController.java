/*
 * Runs a periodic concurrency check for one session. cpingPeriodic starts a thread that, every ten
 * seconds, launches an AsyncTask sending an HTTP GET with the concurrency code, maximum count,
 * session id and account code. A first response line of "1" makes onPostExecute set the
 * HttpManager disconnect flag and call the configured callback; every other outcome lets the loop
 * continue. stop() sets a volatile flag that ends the loop and makes pending tasks skip their
 * request. The session id is drawn once per controller and reused in every ping.
 */
package com.npaw.plugin.concurrency;

import android.os.AsyncTask;

import com.npaw.plugin.http.HttpManager;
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

public class YouboraConcurrencyController {
    /**
     * Public and not final, so a new value applies to every task created afterwards, since each
     * task copies it when constructed.
     */
    public static String CPING_URI = "http://pc.analytics.example/cping";
    private YouboraConcurrencyConfiguration conf;
    /**
     * Milliseconds the loop sleeps between launching pings.
     */
    private final long period = 10000;
    /**
     * Volatile because stop() writes it on the caller's thread while the loop thread and task
     * background threads read it.
     */
    private volatile boolean stop = false;
    /**
     * Time in milliseconds when the last cping answer was read.
     */
    private long tLast;
    /**
     * Drawn once here and sent unchanged in every request of this controller.
     */
    private long sessionId;

    public YouboraConcurrencyController(YouboraConcurrencyConfiguration conf) {
        this.conf = conf;
        sessionId = JsonHelper.rndAvoidCache();

    }

    /**
     * Each call starts another thread, so calling it twice runs two loops pinging at the same
     * time.
     */
    public void cpingPeriodic() {
        Thread th = new Thread(cPingProcess);
        th.start();
    }

    private void cping() {
        // The request runs in a new task, so this thread sleeps on schedule no matter how long the
        // request takes.
        new CPingAsyncTask().execute();
    }

    private Runnable cPingProcess = new Runnable() {
        @Override
        public void run() {
            YouboraLog.d("Start cping");
            // The flag is checked only between rounds, so after stop() the thread may sleep up to
            // ten more seconds before ending; any exception, including an interrupted sleep, is
            // printed and the loop continues.
            while (!stop) {
                try {
                    cping();
                    Thread.sleep(period);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            YouboraLog.d("End cping");
        }
    };

    /**
     * One-way: nothing resets the flag, so a later cpingPeriodic would start a thread that exits
     * at once.
     */
    public void stop() {
        stop = true;
    }

    class CPingAsyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Each task is new, so the query string is appended to this copy only once.
         */
        private String cpinguri = CPING_URI;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Checked again so tasks launched just before stop() send nothing and return true,
            // which triggers no disconnect.
            if (!stop) {
                HttpClient httpClient = new DefaultHttpClient();
                httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Android");
                List<NameValuePair> httpParameters = new ArrayList<NameValuePair>();
                httpParameters.add(new BasicNameValuePair("concurrencyCode", conf.getConcurrencyCode()));
                httpParameters.add(new BasicNameValuePair("concurrencyMaxCount", Integer.toString(conf.getcMaxCount())));
                httpParameters.add(new BasicNameValuePair("concurrencySessionId", Long.toString(sessionId)));
                // Encoded as e.g.
                // "?concurrencyCode=abc&concurrencyMaxCount=3&concurrencySessionId=42&accountCode=xyz".
                httpParameters.add(new BasicNameValuePair("accountCode", conf.getSystemCode()));

                cpinguri += "?" + URLEncodedUtils.format(httpParameters, "utf-8");

                YouboraLog.i("Concurrency =>  " + cpinguri);

                HttpGet httpGet = new HttpGet(cpinguri);

                try {
                    HttpResponse resp = httpClient.execute(httpGet);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
                    // Only the first line of the body is used as the answer.
                    String respNo = reader.readLine();

                    YouboraLog.i("Concurrency <= CPing " + respNo);

                    reader.close();

                    // "0" gives true and "1" gives false; any other line, or an empty body giving
                    // null, also gives true, so only "1" leads to a disconnect.
                    tLast = System.currentTimeMillis();
                    if (respNo != null && respNo.equals("0")) {
                        return true;    // ok
                    } else if (respNo != null && respNo.equals("1")) {
                        return false;
                    }
                    return true;

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    //esperamos sin hacer nada
                } catch (IOException e) {
                    e.printStackTrace();
                    //esperamos sin hacer nada
                } finally {
                    // Runs after every attempt, including the early returns above, so each task's
                    // client is shut down.
                    httpClient.getConnectionManager().shutdown();
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // AsyncTask runs this on the main thread; a false result sets the shared disconnect
            // flag first, then notifies the callback if one is set.
            if (!result) {
                HttpManager.getInstance().setDisconnect(true); //ponemos el disconnect a true directamente
                if (conf.getCallback() != null) {
                    conf.getCallback().concurrencyDisconnect(); //avisamos al client integrador.
                }
            }
        }
    }
}
