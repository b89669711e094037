/*
 * Drives concurrency and resume through the configuration map given to Youbora.init. Each test
 * starts one session, checks what the module sent to the analytics service, then starts another
 * session on a new player with the same map and checks how the module reacts to the earlier one.
 * The callbacks append to thread-safe lists that the test reads while waiting.
 */
package com.npaw.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.npaw.plugin.concurrency.YouboraConcurrencyConfiguration;
import com.npaw.plugin.http.HttpManager;
import com.npaw.plugin.resume.YouboraResumeConfiguration;
import com.ooyala.android.OoyalaPlayer;
import com.ooyala.android.OoyalaPlayer.State;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.AnalyticsService.Hit;

/** Concurrency and resume, switched on through Youbora.init's configuration map. */
public class ModulesTest extends OoyalaViewTestBase {

    @Test
    public void aSecondSessionOverTheMaximumIsDisconnected() throws Exception {
        List<Boolean> disconnects = new CopyOnWriteArrayList<Boolean>();
        YouboraConcurrencyConfiguration concurrency = new YouboraConcurrencyConfiguration();
        concurrency.setConcurrencyCode("family-42");
        // A maximum of one session, so the second session below is over the limit.
        concurrency.setcMaxCount(1);
        concurrency.setSystemCode(ACCOUNT);
        // Records whether the HTTP manager already counts as disconnected when the callback runs;
        // the test expects true.
        concurrency.setCallback(() -> disconnects.add(HttpManager.getInstance().isDisconnect()));
        HashMap<String, Object> conf = new HashMap<String, Object>();
        conf.put(InnerYoubora.CONCURRENCY_CONF, concurrency);

        OoyalaPlayer first = player;
        Youbora.init(ACCOUNT, USER, context, first, conf);
        itemChanged();
        Hit cping = await("cping", 1).get(0);
        // Half a second more with no callback shows that a single session is not disconnected.
        idle(500);
        assertEquals(List.of(), disconnects);
        assertFalse(HttpManager.getInstance().isDisconnect());
        assertEquals("family-42", cping.params.get("concurrencyCode"));
        assertEquals("1", cping.params.get("concurrencyMaxCount"));
        assertEquals(ACCOUNT, cping.params.get("accountCode"));

        // A second player and init with the same concurrency code make a second session; the two
        // cpings must carry different session ids.
        player = newPlayer();
        Youbora.init(ACCOUNT, USER, context, player, conf);
        itemChanged();
        await("a disconnect", () -> !disconnects.isEmpty());
        assertEquals(List.of(true), disconnects);
        List<Hit> cpings = service.hits("cping");
        assertFalse(cpings.get(0).params.get("concurrencySessionId").equals(cpings.get(1).params.get("concurrencySessionId")));

        // The first player is no longer in the player field, so it is completed here directly.
        first.setState(State.COMPLETED);
        first.sendNotification(OoyalaPlayer.PLAY_COMPLETED_NOTIFICATION_NAME);
    }

    @Test
    public void playTimeIsKeptInSecondsAndOfferedToTheNextSession() throws Exception {
        List<Integer> offers = new CopyOnWriteArrayList<Integer>();
        YouboraResumeConfiguration resume = new YouboraResumeConfiguration();
        resume.setUserId(USER);
        resume.setContentId("embed-1");
        // Each offered resume position, in seconds, is appended to offers.
        resume.setCallback(offers::add);
        HashMap<String, Object> conf = new HashMap<String, Object>();
        conf.put(InnerYoubora.RESUME_CONF, resume);

        Youbora.init(ACCOUNT, USER, context, player, conf);
        itemChanged();
        // A resume query is expected as soon as the view starts, before any play.
        await("resume", 1);
        play(2500);
        await("joinTime", 1);
        player.setState(State.PAUSED);
        await("pause", 1);
        // The second playTime hit is checked: 2500 ms of play must be reported as 2, whole
        // seconds.
        Hit playTime = await("playTime", 2).get(1);
        assertEquals("2", playTime.params.get("playTime"));
        assertEquals(USER, playTime.params.get("userId"));
        // No offer in the first session, since nothing had been played yet for this user and
        // content.
        assertEquals(List.of(), offers);
        Youbora.stopSession();

        player = newPlayer();
        Youbora.init(ACCOUNT, USER, context, player, conf);
        itemChanged();
        await("an offer", () -> !offers.isEmpty());
        // The next session for the same user and content is offered the 2 seconds kept above.
        assertEquals(List.of(2), offers);

        player.setState(State.COMPLETED);
        player.sendNotification(OoyalaPlayer.PLAY_COMPLETED_NOTIFICATION_NAME);
        // Completion is expected to send playTime -1.
        await("completion", () -> service.hits("playTime").stream().anyMatch(hit -> hit.params.get("playTime").equals("-1")));
        Youbora.stopSession();

        player = newPlayer();
        Youbora.init(ACCOUNT, USER, context, player, conf);
        // Counting resume hits before the item changes lets the await below wait for this
        // session's own query.
        int asked = service.hits("resume").size();
        itemChanged();
        await("resume", asked + 1);
        idle(500);
        // After completion the query brings no new offer, so offers still holds only the earlier
        // 2.
        assertEquals(List.of(2), offers);
    }
}
