/*
 * Checks how playback events turn into buffer, seek and ad hits, and how a completion during an ad
 * is held back. joinedView brings each test to a view that has started and joined, so later hits
 * are judged against a running view. The tests lean on timing: idle lets wall-clock time pass
 * while the main looper runs, and play moves the playhead 100 ms for each 100 ms of waiting.
 */
package com.npaw.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ooyala.android.OoyalaPlayer;
import com.ooyala.android.OoyalaPlayer.State;

import org.junit.Test;

import stubs.AnalyticsService.Hit;

/** Buffer underruns and seeks, ads, and a completion held during an ad. */
public class OoyalaPlaybackEventsTest extends OoyalaViewTestBase {

    /**
     * Uses the static init and a second of play, so joinTime has been sent before the test goes
     * on.
     */
    private void joinedView() throws Exception {
        Youbora.init(ACCOUNT, USER, context, player);
        itemChanged();
        play(1000);
        await("joinTime", 1);
    }

    @Test
    public void pollingTurnsLoadingAndAStalledPlayheadIntoBufferAndAPromptBufferIntoSeek() throws Exception {
        joinedView();
        player.setState(State.LOADING);
        // 600 ms in LOADING, then play; the reported buffer duration must be at least 500 ms.
        idle(600);
        play(400);
        Hit buffer = await("bufferUnderrun", 1).get(0);
        assertTrue(buffer.toString(), Long.parseLong(buffer.params.get("duration")) >= 500);

        idle(1500); // playing, but the playhead stands still
        play(400);
        // This second buffer hit comes from the stalled playhead alone, with the state PLAYING
        // throughout.
        await("bufferUnderrun", 2);

        // A loading spell right after a seek completes is reported as a seek, so the buffer count
        // stays at 2.
        player.sendNotification(OoyalaPlayer.SEEK_COMPLETED_NOTIFICATION_NAME);
        player.setState(State.LOADING);
        idle(400);
        play(400);
        await("seek", 1);
        assertEquals(2, service.hits("bufferUnderrun").size());
    }

    @Test
    public void customHlsPlayerAnnouncesItsBuffering() throws Exception {
        // With this flag set, buffering is told by the BUFFERING_STARTED and BUFFERING_COMPLETED
        // notifications; setUpService clears the flag for each test.
        OoyalaPlayer.enableCustomHLSPlayer = true;
        joinedView();
        player.sendNotification(OoyalaPlayer.BUFFERING_STARTED_NOTIFICATION_NAME);
        idle(300);
        player.sendNotification(OoyalaPlayer.BUFFERING_COMPLETED_NOTIFICATION_NAME);
        await("bufferUnderrun", 1);

        // The same pair right after a seek is reported as a seek, not as a second buffer hit.
        player.sendNotification(OoyalaPlayer.SEEK_COMPLETED_NOTIFICATION_NAME);
        player.sendNotification(OoyalaPlayer.BUFFERING_STARTED_NOTIFICATION_NAME);
        player.sendNotification(OoyalaPlayer.BUFFERING_COMPLETED_NOTIFICATION_NAME);
        await("seek", 1);
        assertEquals(1, service.hits("bufferUnderrun").size());
    }

    /**
     * Plays a 200 ms ad and ends it with the given notification.
     */
    private void ad(String end) throws Exception {
        player.setAdPlaying(true);
        player.sendNotification(OoyalaPlayer.AD_STARTED_NOTIFICATION_NAME);
        idle(200);
        player.setAdPlaying(false);
        player.sendNotification(end);
    }

    @Test
    public void adsAreTrackedOnceMetadataIsReadyAndHoldTheContentPlayhead() throws Exception {
        joinedView();
        ad(OoyalaPlayer.AD_COMPLETED_NOTIFICATION_NAME);
        idle(300);
        // An ad played before METADATA_READY sends no ads hit.
        assertEquals(0, service.hits("ads").size());

        player.sendNotification(OoyalaPlayer.METADATA_READY_NOTIFICATION_NAME);
        player.setAdPlaying(true);
        player.sendNotification(OoyalaPlayer.AD_STARTED_NOTIFICATION_NAME);
        // Content playhead kept before the ad's playhead replaces it.
        int content = player.getPlayheadTime();
        player.setPlayheadTime(9000); // the ad's own playhead
        int pings = service.hits("ping").size();
        // Waits for the next ping after the ad began.
        Hit ping = await("ping", pings + 1).get(pings);
        // the last content playhead the plugin saw, not the ad's
        assertTrue(ping.toString(), Integer.parseInt(ping.params.get("time")) <= content / 1000);
        player.setAdPlaying(false);
        player.sendNotification(OoyalaPlayer.AD_SKIPPED_NOTIFICATION_NAME);
        Hit ads = await("ads", 1).get(0);
        // An ad ended by a skip still sends an ads hit with a duration above zero.
        assertTrue(ads.toString(), Long.parseLong(ads.params.get("duration")) > 0);
    }

    @Test
    public void completionDuringAnAdIsReportedWhenThePlayerIsReady() throws Exception {
        joinedView();
        player.setAdPlaying(true);
        player.sendNotification(OoyalaPlayer.AD_STARTED_NOTIFICATION_NAME);
        player.sendNotification(OoyalaPlayer.PLAY_COMPLETED_NOTIFICATION_NAME);
        idle(500);
        // Half a second after the completion, still no stop while the ad plays.
        assertEquals(0, service.hits("stop").size());

        player.setAdPlaying(false);
        // Once the ad has ended and the state is READY, the held completion is sent as a stop.
        player.setState(State.READY);
        await("stop", 1);
    }
}
