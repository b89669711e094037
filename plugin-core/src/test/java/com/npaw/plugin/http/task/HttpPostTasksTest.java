/*
 * Runs the HTTP POST task and the two bulk tasks against the analytics service and checks what
 * reaches it and what is logged. Each test starts the service, sets logging to ERROR so only error
 * lines land in the shadow log, and clears that log so earlier tests leave nothing in it. The
 * tasks finish away from the test thread, so every check goes through await, which keeps draining
 * the main looper until the expected hits or log line appear.
 */
package com.npaw.plugin.http.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.npaw.plugin.utils.YouboraLog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.AnalyticsService;

/**
 * The POST tasks put their parameters in the query; a non-200 answer is only logged, and the
 * bulk tasks go on past it.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpPostTasksTest {

    private AnalyticsService service;

    @Before
    public void setUp() throws Exception {
        service = new AnalyticsService(5).start(0);
        YouboraLog.setLogLevel(YouboraLog.YouboraLogLevel.ERROR);
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // Logging goes back to NONE after each test, so later tests in the same run start quiet.
        YouboraLog.setLogLevel(YouboraLog.YouboraLogLevel.NONE);
        service.stop();
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about ten seconds, idling the main looper each
     * round so work posted to it runs; the final assertTrue fails the test if the condition never
     * held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Matches only ERROR entries under the plugin's log tag whose message contains the text.
     */
    private static boolean errorLogged(String text) {
        return ShadowLog.getLogsForTag("NICE_PEOPLE_BASE").stream()
                .anyMatch(item -> item.type == Log.ERROR && item.msg.contains(text));
    }

    @Test
    public void postTaskSendsItsParametersAndLogsARefusal() throws Exception {
        // The hit's params must equal exactly this one pair, so the space in the value has to
        // arrive intact.
        new HttpPostTask(service.url("pause")).execute(new BasicNameValuePair("code", "a b"));
        await(() -> service.hits("pause").size() == 1);
        assertEquals(Map.of("code", "a b"), service.hits("pause").get(0).params);

        // A path the service does not serve; the test expects only an error log containing Not
        // Found, not an exception.
        new HttpPostTask(service.url("nowhere")).execute(new BasicNameValuePair("code", "x"));
        await(() -> errorLogged("Not Found"));
    }

    @Test
    public void bulkTasksSendInOrderAndGoOnPastARefusal() throws Exception {
        // The third URI is refused, and the fourth must still be sent after it.
        List<String> uris = List.of(service.url("start"), service.url("ping"), service.url("nowhere"), service.url("stop"));
        List<List<NameValuePair>> params = List.of(
                List.of(new BasicNameValuePair("n", "1")), List.of(new BasicNameValuePair("n", "2")),
                List.of(new BasicNameValuePair("n", "3")), List.of(new BasicNameValuePair("n", "4")));
        new BulkHttpPostTask(uris, params).execute();
        // Three hits, not four: the refused request is not recorded, yet stop still arrives after
        // it.
        await(() -> errorLogged("Not Found") && service.hits().size() == 3);
        // Clearing the log makes the next await wait for the GET task's own refusal instead of
        // matching the POST task's line.
        ShadowLog.clear();
        new BulkHttpGetTask(uris, params).execute();
        await(() -> errorLogged("Not Found") && service.hits().size() == 6);

        // The full list in order shows that both tasks kept the list order, paired each URI with
        // its own n, and skipped only the refused entry.
        assertEquals("[start {n=1}, ping {n=2}, stop {n=4}, start {n=1}, ping {n=2}, stop {n=4}]", service.hits().toString());
    }
}
