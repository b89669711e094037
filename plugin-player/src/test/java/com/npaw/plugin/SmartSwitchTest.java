/*
 * Tests the balancer's smart switch in two ways. In passive mode the candidate URIs go to the
 * app's callback and only the original resource's failure becomes an error hit. A session map
 * without a smart switch entry keeps the configuration given to the constructor. In active mode,
 * change and changeOnError move a MediaPlayer from CDN_A to CDN_B and then to the original. The
 * offered list is the state the callback writes and the awaits read.
 */
package com.npaw.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;

import com.npaw.plugin.smartswitch.YouboraSmartSwitch;
import com.npaw.plugin.smartswitch.YouboraSmartSwitchConfiguration;
import com.npaw.plugin.streamer.StandardPlayerProxies;
import com.npaw.plugin.streamer.StreamerProxy;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The balancer's candidates, passively to the app's callback and actively on a MediaPlayer. */
public class SmartSwitchTest extends OoyalaViewTestBase {

    /**
     * The candidates are expected in this order, CDN_A before CDN_B, with the original resource
     * last.
     */
    private static final String CDN_A = "http://cdn-a.test/video/a.m3u8";
    private static final String CDN_B = "http://cdn-b.test/video/a.m3u8";

    /**
     * A copy-on-write list lets the callback add from whatever thread the plugin calls it on while
     * await reads it.
     */
    private final List<List<Uri>> offered = new CopyOnWriteArrayList<List<Uri>>();

    /** A configuration with passive smart switch, whose callback collects what it is offered. */
    private HashMap<String, Object> passiveConf() {
        YouboraSmartSwitchConfiguration smartSwitch = new YouboraSmartSwitchConfiguration();
        smartSwitch.setPassiveIntegration(true);
        // Each candidate list the plugin hands over is appended, so offered.get(0) is the first
        // offer.
        smartSwitch.setCallback(offered::add);
        HashMap<String, Object> conf = new HashMap<String, Object>();
        conf.put(InnerYoubora.SMARTSWITCH_CONF, smartSwitch);
        return conf;
    }

    @Test
    public void passiveIntegrationHandsTheCandidatesToTheAppAndReportsOnlyTheOriginalsError() throws Exception {
        Youbora.init(ACCOUNT, USER, context, player, passiveConf());
        itemChanged();
        await("candidates", () -> !offered.isEmpty());
        // The order is the two CDN URIs as the balancer answered, then the original resource.
        assertEquals(List.of(Uri.parse(CDN_A), Uri.parse(CDN_B), Uri.parse(RESOURCE)), offered.get(0));
        // The first start hit carries param13 as "1" under this configuration.
        assertEquals("1", await("start", 1).get(0).params.get("param13"));
        // The balancer request sends the account code as systemcode.
        assertEquals(ACCOUNT, service.hits("balancer").get(0).params.get("systemcode"));

        Youbora.updateResource(CDN_A);
        Youbora.updateResourceError(CDN_A);
        playerError();
        // Idling 500 ms gives an error hit time to arrive, so the zero count below shows that none
        // was sent for the candidate's failure.
        idle(500);
        assertEquals(0, service.hits("error").size());

        Youbora.updateResource(RESOURCE);
        Youbora.updateResourceError(RESOURCE);
        // The same steps on the original resource do produce one error hit, naming that resource.
        playerError();
        assertEquals(RESOURCE, await("error", 1).get(0).params.get("resource"));
    }

    @Test
    public void aSessionMapWithoutSmartSwitchKeepsTheConfiguredOne() throws Exception {
        youbora = new Youbora(ACCOUNT, USER, context, passiveConf());
        // The empty map passed here has no smart switch entry; the callback still receives
        // candidates, so the configuration from the constructor stays in effect.
        youbora._createSession(player, new YouboraMetadata(RESOURCE), new HashMap<String, Object>(), new StandardPlayerProxies());
        await("candidates", () -> !offered.isEmpty());
    }

    @Test
    public void activeIntegrationMovesAMediaPlayerThroughTheCandidatesThenTheOriginal() throws Exception {
        // Any data source reports a 60000 ms duration, so each candidate URL can be set and
        // prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(RESOURCE);
        YouboraMetadata metadata = new YouboraMetadata(RESOURCE);
        StreamerProxy proxy = new StandardPlayerProxies().getStreamer(mediaPlayer, metadata);
        YouboraSmartSwitch smartSwitch = new YouboraSmartSwitch(ACCOUNT, new YouboraSmartSwitchConfiguration(), metadata);
        try {
            // change moves straight to the first candidate, so the loop checks CDN_A without a
            // changeOnError call; each later URL follows one changeOnError.
            smartSwitch.change(metadata, proxy, context);
            for (String next : List.of(CDN_A, CDN_B, RESOURCE)) {
                if (!next.equals(CDN_A)) {
                    // The analytics error flag stays false while a candidate remains and becomes
                    // true only once the original is reached.
                    assertFalse(smartSwitch.isAnalyticsError());
                    smartSwitch.changeOnError(context, proxy);
                }
                // The switch is not applied at once, so this waits until the shadow's data source
                // matches the expected URL.
                await(next, () -> DataSource.toDataSource(next).equals(shadowOf(mediaPlayer).getDataSource()));
                assertEquals(next, metadata.getResource());
            }
            assertTrue(smartSwitch.isAnalyticsError());
        } finally {
            // Stops the proxy even when an assertion fails, so it does not outlive the test.
            proxy.stop();
        }
    }
}
