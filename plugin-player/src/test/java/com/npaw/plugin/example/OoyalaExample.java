package com.npaw.plugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.npaw.plugin.Youbora;
import com.npaw.plugin.http.task.LoadApiConfigTask;
import com.ooyala.android.OoyalaPlayer;
import com.ooyala.android.item.Stream;
import com.ooyala.android.item.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AnalyticsService;

/**
 * The example: an app that starts the plugin on an Ooyala player and plays one item, against the
 * analytics service stand-in; then it prints what the service received. It asserts nothing and
 * is left out of the test run (see the README for the command).
 */
@RunWith(RobolectricTestRunner.class)
public class OoyalaExample {

    private OoyalaPlayer player;

    /** The app's main thread: runs the main looper's tasks while the player plays. */
    private void runFor(long millis, boolean playheadMoves) throws InterruptedException {
        // With playheadMoves false the playhead holds still, as a paused or finished player's
        // does.
        for (long t = 0; t < millis; t += 100) {
            if (playheadMoves) {
                player.setPlayheadTime(player.getPlayheadTime() + 100);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The real sleep gives the plugin's background threads and HTTP time, while idle runs
            // the tasks they post.
            Thread.sleep(100);
        }
    }

    @Test
    public void run() throws Exception {
        // Only the configuration endpoint is redirected, since the example uses no other service.
        AnalyticsService service = new AnalyticsService(2).start(0);
        LoadApiConfigTask.CONFIG_URI = service.url("data") + "?outputformat=jsonp";

        player = new OoyalaPlayer();
        player.setCurrentItem(new Video("embed-42", "Sintel", 888000, false,
                new Stream("http://origin.test/sintel/master.m3u8", 2500000)));
        Youbora.init("demoaccount", "demouser", RuntimeEnvironment.getApplication(), player);

        player.sendNotification(OoyalaPlayer.CURRENT_ITEM_CHANGED_NOTIFICATION_NAME);
        player.sendNotification(OoyalaPlayer.METADATA_READY_NOTIFICATION_NAME);
        player.setState(OoyalaPlayer.State.PLAYING);
        // About 3 s of play gives time for the join and a few pings before the pause.
        runFor(3000, true);
        player.setState(OoyalaPlayer.State.PAUSED);
        runFor(1000, false);
        player.setState(OoyalaPlayer.State.PLAYING);
        runFor(2000, true);
        player.setState(OoyalaPlayer.State.COMPLETED);
        player.sendNotification(OoyalaPlayer.PLAY_COMPLETED_NOTIFICATION_NAME);
        // The stop hit needs a second after completion to go out before the session ends.
        runFor(1000, false);
        Youbora.stopSession();

        System.out.println("The analytics service received:");
        for (AnalyticsService.Hit hit : service.hits()) {
            System.out.println("  " + hit);
        }
        // Stopped last, after the received hits have been printed.
        service.stop();
    }
}
