/*
 * Follows a view through its life on a player: init and observer registration, the start hit and
 * its parameters, join and pings, pause and resume, a change of item, and completion. Codes tie
 * the hits together: every hit of one view shares the start's code, and each view after a
 * completion gets the first code with a counter appended.
 */
package com.npaw.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.npaw.plugin.streamer.StreamerProxy;
import com.ooyala.android.OoyalaPlayer;
import com.ooyala.android.item.Stream;
import com.ooyala.android.item.Video;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.ExecutorService;

import stubs.AnalyticsService.Hit;

public class OoyalaViewTest extends OoyalaViewTestBase {

    @Test
    public void initNeedsAccountUserAndContextThenRegistersOnThePlayer() {
        // A null account, user or context is refused, and nothing is registered on the player.
        assertThrows(IllegalArgumentException.class, () -> Youbora.init(null, USER, context, player));
        assertThrows(IllegalArgumentException.class, () -> Youbora.init(ACCOUNT, null, context, player));
        assertThrows(IllegalArgumentException.class, () -> Youbora.init(ACCOUNT, USER, null, player));
        assertEquals(0, player.countObservers());

        Youbora.init(ACCOUNT, USER, context, player);
        assertTrue(Youbora.isCreated());
        // One observer after the first init.
        assertEquals(1, player.countObservers());
        Youbora.init(ACCOUNT, USER, context, player); // the earlier call's observer leaves
        assertEquals(1, player.countObservers());
    }

    @Test
    public void itemChangedStartsAViewThatJoinsAndPings() throws Exception {
        Youbora.init(ACCOUNT, USER, context, player);
        itemChanged();
        Hit start = await("start", 1).get(0);
        // 1.5 s of play must bring the join and at least two pings.
        play(1500);
        Hit join = await("joinTime", 1).get(0);
        List<Hit> pings = await("ping", 2);

        // start was queued until the configuration came, then sent first, with its code
        assertEquals("start", service.hits().get(0).path);
        String code = start.params.get("code");
        assertFalse(code.isEmpty());
        // Every hit so far, start, join and pings, must carry the same code.
        for (Hit hit : service.hits()) {
            assertEquals(hit.toString(), code, hit.params.get("code"));
        }
        assertEquals(ACCOUNT, start.params.get("system"));
        assertEquals(USER, start.params.get("user"));
        assertEquals(RESOURCE, start.params.get("resource"));
        assertEquals("false", start.params.get("live"));
        // duration is the item's 95500 ms in whole seconds, 95.
        assertEquals("95", start.params.get("duration"));
        assertEquals("1", start.params.get("pingTime"));
        assertEquals("2.0.0_android_newooyala", start.params.get("pluginVersion"));
        JSONObject properties = new JSONObject(start.params.get("properties"));
        assertEquals("embed-1", properties.getString("content_id"));
        assertEquals("Big Buck", properties.getJSONObject("content_metadata").getString("title"));
        // device info: the Build values always; network values only with their permission
        JSONObject deviceInfo = new JSONObject(start.params.get("device_info"));
        assertEquals("ANDROID", deviceInfo.getString("os"));
        assertEquals("35", deviceInfo.getString("os_sdk"));
        assertFalse(deviceInfo.has("network_type"));

        // joinTime's time must be above zero.
        assertTrue(Long.parseLong(join.params.get("time")) > 0);
        // Pings carry the bitrate of the item's stream, 1500000.
        assertEquals("1500000", pings.get(0).params.get("bitrate"));
    }

    @Test
    public void aNewItemLetsThePreviousViewGo() throws Exception {
        initKeepingInstance();
        itemChanged();
        play(500);
        await("joinTime", 1);
        // The first view's streamer proxy, kept to check its scheduler after the item changes.
        StreamerProxy first = youbora.getStreamerProxy();

        // A second item with the playhead back at zero brings a second start.
        player.setCurrentItem(new Video("embed-2", "Sintel", 60000, false, new Stream(RESOURCE, 1500000)));
        player.setPlayheadTime(0);
        itemChanged();
        await("start", 2);
        play(500);
        await("joinTime", 2);
        // the observer and the current view's listener; the first view's scheduler has ended
        assertEquals(2, player.countObservers());
        // sched is read by reflection.
        assertTrue(((ExecutorService) ReflectionHelpers.getField(first, "sched")).isShutdown());

        player.setState(OoyalaPlayer.State.COMPLETED);
        player.sendNotification(OoyalaPlayer.PLAY_COMPLETED_NOTIFICATION_NAME);
        await("stop", 1);
        idle(500);
        // Completion sends one stop, for the current view only.
        assertEquals(1, service.hits("stop").size());
    }

    @Test
    public void pauseAfterJoinThenResume() throws Exception {
        Youbora.init(ACCOUNT, USER, context, player);
        itemChanged();
        play(500);
        await("joinTime", 1);
        player.setState(OoyalaPlayer.State.PAUSED);
        await("pause", 1);
        // Pause alone sends no resume; resume comes only with play again.
        assertEquals(0, service.hits("resume").size());
        play(300);
        await("resume", 1);
    }

    @Test
    public void completionStopsTheViewAndTheNextPlayStartsOneUnderTheNextCode() throws Exception {
        Youbora.init(ACCOUNT, USER, context, player);
        itemChanged();
        play(500);
        String first = await("joinTime", 1).get(0).params.get("code");

        // abc, then abc_1, then abc_2
        for (int view = 1; view <= 2; view++) {
            // COMPLETED plus the notification ends the view, and the stop carries that view's
            // code.
            player.setState(OoyalaPlayer.State.COMPLETED);
            player.sendNotification(OoyalaPlayer.PLAY_COMPLETED_NOTIFICATION_NAME);
            String code = view == 1 ? first : first + "_" + (view - 1);
            assertEquals(code, await("stop", view).get(view - 1).params.get("code"));
            idle(500);
            // No new start after the stop until play resumes.
            assertEquals(view, service.hits("start").size());

            player.setPlayheadTime(0);
            play(300);
            // For view 2 the stop carries the first code with _1 and this start the first code
            // with _2.
            assertEquals(first + "_" + view, await("start", view + 1).get(view).params.get("code"));
        }
    }
}
