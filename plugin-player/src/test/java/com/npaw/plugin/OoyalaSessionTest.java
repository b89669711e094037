/*
 * Checks the metadata override given through Youbora.updateYouboraMetadata, the session calls an
 * app makes through the static facade, and the instance-only calls for bitrate and analytics. The
 * override and resume flag are set before the item changes, so they land in that item's start hit.
 */
package com.npaw.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.npaw.plugin.streamer.StandardPlayerProxies;
import com.ooyala.android.OoyalaPlayer.State;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import stubs.AnalyticsService.Hit;

/** The metadata override and session control. */
public class OoyalaSessionTest extends OoyalaViewTestBase {

    @Test
    public void overrideIsMergedIntoTheNextItemsMetadata() throws Exception {
        // Override properties hold empty strings and a nested content_metadata that must merge key
        // by key with the item's own.
        YouboraMetadata override = new YouboraMetadata();
        override.setParam1("campaign");
        override.setCdn("cdn-x");
        Map<String, Object> contentMetadata = new HashMap<String, Object>();
        // The empty title here must not replace the item's title Big Buck, while the empty quality
        // below is kept as a value.
        contentMetadata.put("title", "");
        contentMetadata.put("genre", "Drama");
        contentMetadata.put("season", "2");
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("content_id", "override-id");
        properties.put("quality", "");
        properties.put("content_metadata", contentMetadata);
        properties.put("channel", "news");
        override.setProperties(properties);

        Youbora.init(ACCOUNT, USER, context, player);
        Youbora.updateYouboraMetadata(override);
        itemChanged();
        Hit start = await("start", 1).get(0);

        assertEquals("campaign", start.params.get("param1"));
        assertEquals("cdn-x", start.params.get("cdn"));
        // resource is not set in the override, so the item's stream URL stays.
        assertEquals(RESOURCE, start.params.get("resource"));
        JSONObject merged = new JSONObject(start.params.get("properties"));
        assertEquals("override-id", merged.getString("content_id"));
        assertEquals("", merged.getString("quality"));
        assertEquals("news", merged.getString("channel"));
        JSONObject content = merged.getJSONObject("content_metadata");
        assertEquals("Big Buck", content.getString("title"));
        assertEquals("Drama", content.getString("genre"));
        assertEquals("2", content.getString("season"));
        // duration 95 comes from the item's 95500 ms, in whole seconds.
        assertEquals("95", content.getString("duration"));
    }

    @Test
    public void appControlsTheSessionThroughTheFacade() throws Exception {
        Youbora.init(ACCOUNT, USER, context, player);
        // Set before the item changes, so the start hit carries isResumed 1.
        Youbora.setResumed(true);
        itemChanged();
        Youbora.updateResource("http://cdn-b.test/video/a.m3u8"); // before the queued start is sent
        Hit start = await("start", 1).get(0);
        assertEquals("1", start.params.get("isResumed"));
        assertEquals("http://cdn-b.test/video/a.m3u8", start.params.get("resource"));
        play(500);
        String code = await("joinTime", 1).get(0).params.get("code");

        // restartSession keeps pinging under the next code, the old one with _1 added.
        Youbora.restartSession();
        int before = service.hits("ping").size();
        assertEquals(code + "_1", await("ping", before + 1).get(before).params.get("code"));

        // After stopSession no further pings must arrive.
        Youbora.stopSession();
        int pings = service.hits("ping").size();
        idle(5500); // longer than any ping interval
        assertEquals(pings, service.hits("ping").size());
    }

    @Test
    public void aSessionOnAPlayerNoProxyTakesIsRefused() {
        // A StandardPlayerProxies with no proxy for a player given as the string player makes
        // _createSession throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> initKeepingInstance()
                ._createSession("player", new YouboraMetadata(RESOURCE), new StandardPlayerProxies()));
    }

    @Test
    public void instanceControlsBitrateAndAnalytics() throws Exception {
        initKeepingInstance();
        itemChanged();
        play(500);
        await("joinTime", 1);
        // The second new ping is read, leaving one ping for the change to take effect.
        youbora._updateBitrate(2000000);
        int pings = service.hits("ping").size();
        assertEquals("2000000", await("ping", pings + 2).get(pings + 1).params.get("bitrate"));
        // A bitrate of 0 is reported as -1.
        youbora._updateBitrate(0);
        pings = service.hits("ping").size();
        assertEquals("-1", await("ping", pings + 2).get(pings + 1).params.get("bitrate"));

        // With analytics off the pause is not reported; after enabling, the resumed play sends
        // resume while no pause hit exists at all.
        youbora._disableAnalytics();
        player.setState(State.PAUSED);
        idle(600);
        youbora._enableAnalytics();
        play(300);
        await("resume", 1);
        assertFalse(service.hits().toString(), service.hits().stream().anyMatch(hit -> hit.path.equals("pause")));
    }
}
