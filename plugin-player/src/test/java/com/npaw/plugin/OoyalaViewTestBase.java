package com.npaw.plugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.npaw.plugin.concurrency.YouboraConcurrencyController;
import com.npaw.plugin.http.task.LoadApiConfigTask;
import com.npaw.plugin.resume.YouboraResumeController;
import com.npaw.plugin.smartswitch.YouboraSmartSwitchConfiguration;
import com.ooyala.android.OoyalaException;
import com.ooyala.android.OoyalaPlayer;
import com.ooyala.android.item.Stream;
import com.ooyala.android.item.Video;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.AnalyticsService;

/**
 * A view the way an app drives it: the analytics service stand-in on loopback, the plugin pointed
 * at it through its settings, and a stand-in Ooyala player with one item.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OoyalaViewTestBase {

    protected static final String ACCOUNT = "acme";
    protected static final String USER = "viewer";
    protected static final String RESOURCE = "http://origin.test/video/a.m3u8";

    protected AnalyticsService service;
    protected OoyalaPlayer player;
    protected Context context;
    protected InnerYoubora youbora;

    @Before
    public void setUpService() throws Exception {
        // These two hosts come back as balancer candidates, in this order, ahead of the original
        // resource.
        service = new AnalyticsService(1, "cdn-a.test", "cdn-b.test").start(0);
        // The endpoints are static, so they are set before every init to keep all requests on the
        // local service.
        LoadApiConfigTask.CONFIG_URI = service.url("data") + "?outputformat=jsonp";
        YouboraConcurrencyController.CPING_URI = service.url("cping");
        YouboraResumeController.PLAYTIME_URI = service.url("playTime");
        YouboraResumeController.RESUME_URI = service.url("resume");
        YouboraSmartSwitchConfiguration.BALANCER_URI = service.url("balancer");
        OoyalaPlayer.enableCustomHLSPlayer = false;
        context = RuntimeEnvironment.getApplication();
        player = newPlayer();
    }

    /** A stand-in player with one item. */
    protected static OoyalaPlayer newPlayer() {
        OoyalaPlayer player = new OoyalaPlayer();
        // 95500 ms becomes duration "95", and 1500000 becomes the pings' bitrate.
        player.setCurrentItem(new Video("embed-1", "Big Buck", 95500, false, new Stream(RESOURCE, 1500000)));
        return player;
    }

    @After
    public void tearDownService() {
        // Both the facade's session and a kept instance are stopped before the service. Otherwise
        // their schedulers would keep sending into the next test or a closed service.
        Youbora.stopSession();
        if (youbora != null) {
            youbora._stopSession();
        }
        service.stop();
    }

    /**
     * What Youbora.init does, with the instance kept, for calls that only the instance offers.
     */
    protected InnerYoubora initKeepingInstance() {
        // No configuration map. Unlike Youbora.init, a second call here adds a second observer.
        youbora = new Youbora(ACCOUNT, USER, context, null);
        player.addObserver(new OoyalaSupportObserver(youbora));
        return youbora;
    }

    /** The player fails and tells its observers. */
    protected void playerError() {
        player.setError(new OoyalaException(OoyalaException.OoyalaErrorCode.ERROR_PLAYBACK_FAILED, "stream died"));
        player.setState(OoyalaPlayer.State.ERROR);
        player.sendNotification(OoyalaPlayer.ERROR_NOTIFICATION_NAME);
    }

    /** The item-changed notification that starts a view. */
    protected void itemChanged() {
        player.sendNotification(OoyalaPlayer.CURRENT_ITEM_CHANGED_NOTIFICATION_NAME);
    }

    /** Plays for a while with the playhead moving, as the player would. */
    protected void play(long millis) throws InterruptedException {
        if (player.getState() != OoyalaPlayer.State.PLAYING) {
            player.setState(OoyalaPlayer.State.PLAYING);
        }
        // The playhead moves 100 ms for each 100 ms idled, so play(500) advances it by 500.
        for (long t = 0; t < millis; t += 100) {
            player.setPlayheadTime(player.getPlayheadTime() + 100);
            idle(100);
        }
    }

    /** Runs the main looper's tasks, as the app's main thread does, for a while. */
    protected static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Runs whatever was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of about 50 ms, roughly 15 s, before failing.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** The hits on a path once there are at least count of them. */
    protected List<AnalyticsService.Hit> await(String path, int count) throws InterruptedException {
        // The message lists every hit received, so a failure shows what did arrive.
        await(count + " " + path + " in " + service.hits(), () -> service.hits(path).size() >= count);
        return service.hits(path);
    }
}
