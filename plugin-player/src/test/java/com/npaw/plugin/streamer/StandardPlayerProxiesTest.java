/*
 * Tests StandardPlayerProxies.getStreamer. It picks a MediaPlayerProxy for a MediaPlayer and a
 * VideoViewProxy for a VideoView, writes the player's name into the metadata and refuses other
 * objects. The MediaPlayer tests drive a Robolectric player through prepare, start, pause,
 * buffering, completion and error, and check that the proxy's listeners fire. They also check that
 * the app's completion listener still runs unless original callbacks are disabled, and that
 * changeResource switches the source and seeks. Listener calls are recorded as names in events and
 * the app's calls in appCalls.
 */
package com.npaw.plugin.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.VideoView;

import com.npaw.plugin.YouboraMetadata;
import com.npaw.plugin.streamer.listeners.YouboraOnErrorListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StandardPlayerProxiesTest {

    private static final String URL = "http://origin.test/video/a.mp4";

    /**
     * Proxy events can arrive from its polling thread while the test thread reads, hence the
     * copy-on-write lists.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private final List<String> appCalls = new CopyOnWriteArrayList<String>();
    private MediaPlayer mediaPlayer;
    private StreamerProxy proxy;

    @Before
    public void setUp() throws Exception {
        // A 3000 ms duration makes the first test's final 3000 ms idle run past the end, so
        // completion fires.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(3000, 0));
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(URL);
        // ShadowMediaPlayer keeps listeners in the shadow; the platform keeps them in this field,
        // which is where the proxy finds the app's own listener.
        ReflectionHelpers.setField(mediaPlayer, "mOnCompletionListener",
                (MediaPlayer.OnCompletionListener) mp -> appCalls.add("completion"));
    }

    @After
    public void tearDown() {
        // proxy is null when a test fails before assigning it.
        if (proxy != null) {
            proxy.stop();
        }
    }

    /**
     * Each listener appends a short name; the error listener adds its code, as in "error 100", so
     * a test can match a specific error.
     */
    private StreamerProxy listenedProxy(Object player, YouboraMetadata metadata) {
        StreamerProxy proxy = new StandardPlayerProxies().getStreamer(player, metadata);
        proxy.setOnStartListener(() -> events.add("start"));
        proxy.setOnJoinListener(time -> events.add("join"));
        proxy.setOnPauseListener(() -> events.add("pause"));
        proxy.setOnResumeListener(() -> events.add("resume"));
        proxy.setOnBufferUnderrunListener((duration, playhead) -> events.add("buffer"));
        proxy.setOnStreamerErrorListener((code, message) -> events.add("error " + code));
        proxy.setOnStopListener(() -> events.add("stop"));
        return proxy;
    }

    /** Waits for the proxy's polling thread, running the main looper's due tasks meanwhile. */
    private void awaitEvent(String event) throws InterruptedException {
        // Up to 100 passes of 50 ms, about 5 seconds, running due main-looper tasks each pass so
        // callbacks posted there can also produce the event.
        for (int i = 0; i < 100 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(event + " not in " + events, events.contains(event));
    }

    @Test
    public void mediaPlayerProxyReportsTheView() throws Exception {
        YouboraMetadata metadata = new YouboraMetadata(URL);
        proxy = listenedProxy(mediaPlayer, metadata);
        assertTrue(proxy instanceof MediaPlayerProxy);
        assertEquals("Android-MediaPlayer", metadata.getPlayer());

        mediaPlayer.prepareAsync();
        // Idling runs the prepared callback before start is called.
        shadowOf(Looper.getMainLooper()).idle();
        mediaPlayer.start();
        awaitEvent("start");
        // Join is awaited only after 500 ms of playback have been idled through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        awaitEvent("join");
        mediaPlayer.pause();
        awaitEvent("pause");
        mediaPlayer.start();
        awaitEvent("resume");
        // A buffering start followed by its end is reported as a single buffer event, whose
        // listener gets a duration and playhead.
        shadowOf(mediaPlayer).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        shadowOf(mediaPlayer).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        awaitEvent("buffer");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        awaitEvent("stop");
        // The app's completion listener ran exactly once, next to the proxy's stop.
        assertEquals(List.of("completion"), appCalls);
        shadowOf(mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // An error raised after completion still reaches the proxy's error listener with its code.
        awaitEvent("error " + MediaPlayer.MEDIA_ERROR_SERVER_DIED);
    }

    @Test
    public void appListenersAreSkippedOnceOriginalCallbacksAreDisabled() throws Exception {
        proxy = listenedProxy(mediaPlayer, new YouboraMetadata(URL));
        mediaPlayer.prepareAsync();
        shadowOf(Looper.getMainLooper()).idle();
        // After this, completion reaches only the proxy: stop is reported while appCalls stays
        // empty.
        proxy.disableOriginalCallbacks();
        shadowOf(mediaPlayer).invokeCompletionListener();
        awaitEvent("stop");
        assertEquals(List.of(), appCalls);

        // a player without the listener field has no app listener, and errors count as handled
        assertTrue(new YouboraOnErrorListener(new Object()).onError(mediaPlayer, 1, 0));
    }

    @Test
    public void changeResourceSeeksRelativeToThePosition() throws Exception {
        String other = "http://cdn-a.test/video/a.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(other), new ShadowMediaPlayer.MediaInfo(60000, 0));
        proxy = listenedProxy(mediaPlayer, new YouboraMetadata(URL));
        mediaPlayer.prepareAsync();
        shadowOf(Looper.getMainLooper()).idle();
        mediaPlayer.start();
        // Playback runs 1000 ms before the change, so the position is 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        // The 5000 ms offset is added to the current position: 1000 + 5000 gives the 6000 checked
        // below, within the new source's 60000 ms.
        proxy.changeResource(RuntimeEnvironment.getApplication(), android.net.Uri.parse(other), 5000, false);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(DataSource.toDataSource(other), shadowOf(mediaPlayer).getDataSource());
        assertEquals(6000, mediaPlayer.getCurrentPosition());
    }

    @Test
    public void videoViewGetsItsProxyThatStopsItAndOtherPlayersAreRefused() {
        YouboraMetadata metadata = new YouboraMetadata(URL);
        VideoView videoView = new VideoView(RuntimeEnvironment.getApplication());
        proxy = new StandardPlayerProxies().getStreamer(videoView, metadata);
        assertTrue(proxy instanceof VideoViewProxy);
        assertEquals("Android-VideoView", metadata.getPlayer());
        // stopPlay leaves the VideoView in the shadow's STOP state.
        proxy.stopPlay();
        assertEquals(ShadowVideoView.STOP, shadowOf(videoView).getCurrentVideoState());

        // Both null and an object that is neither a MediaPlayer nor a VideoView are refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new StandardPlayerProxies().getStreamer(null, metadata));
        assertThrows(IllegalArgumentException.class, () -> new StandardPlayerProxies().getStreamer("player", metadata));
    }
}
