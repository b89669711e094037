/*
 * Checks how a player error is reported and what the reset-on-error setting does to the next play.
 * Both tests keep the plugin instance so they can call its own error and metadata methods.
 */
package com.npaw.plugin;

import static org.junit.Assert.assertEquals;

import com.ooyala.android.OoyalaException.OoyalaErrorCode;

import org.junit.Test;

import stubs.AnalyticsService.Hit;

/** Errors and the reset after them. */
public class OoyalaErrorsTest extends OoyalaViewTestBase {

    @Test
    public void anErrorIsReportedWithAStopAndOnlyTheFirstSetErrorCounts() throws Exception {
        initKeepingInstance();
        itemChanged();
        play(500);
        await("joinTime", 1);
        playerError();
        // The error hit must be followed by a stop that closes the view.
        Hit error = await("error", 1).get(0);
        await("stop", 1);
        // errorCode carries the Ooyala error code's ordinal and msg its name.
        assertEquals(String.valueOf(OoyalaErrorCode.ERROR_PLAYBACK_FAILED.ordinal()), error.params.get("errorCode"));
        assertEquals("ERROR_PLAYBACK_FAILED", error.params.get("msg"));
        assertEquals("Android-Ooyala", error.params.get("player"));
        assertEquals(ACCOUNT, error.params.get("system"));

        youbora._setError("4001", "license refused");
        // The second code must be dropped; the idle below gives it time to arrive if it were sent.
        youbora._setError("4002", "ignored");
        assertEquals("4001", await("error", 2).get(1).params.get("errorCode"));
        idle(500);
        assertEquals(2, service.hits("error").size());
    }

    @Test
    public void withResetOnErrorTheNextPlayStartsAFreshView() throws Exception {
        initKeepingInstance();
        itemChanged();
        youbora.getMetadata().setPluginResetOnError(true);
        play(500);
        String code = await("joinTime", 1).get(0).params.get("code");
        playerError();
        await("stop", 1);

        // Rewinding and playing again starts a new view whose code is the earlier one with _1
        // added.
        player.setPlayheadTime(0);
        play(500);
        assertEquals(code + "_1", await("start", 2).get(1).params.get("code"));
        assertEquals(code + "_1", await("joinTime", 2).get(1).params.get("code"));
    }
}
