/*
 * Checks that each player logger prints errors at every level, info from INFO up and debug only at
 * DEBUG, each under its own log tag, and that setting a player logger's level also sets the base
 * YouboraLog level. The helpers set a level, make one call of each kind and read back the
 * priorities Robolectric's ShadowLog recorded for the tag.
 */
package com.npaw.plugin;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import com.npaw.plugin.utils.YouboraLog;
import com.npaw.plugin.utils.YouboraLog.YouboraLogLevel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PlayerLoggersTest {

    @After
    public void tearDown() {
        // The level lives in static state that a player logger's setter also changes, so it is
        // reset to NONE after each test to keep one test's level from reaching the next.
        YouboraLog.setLogLevel(YouboraLogLevel.NONE);
    }

    /**
     * Returns the android.util.Log priorities recorded under tag, in call order, after one error,
     * one info and one debug call at the given level; at INFO, for example, the result is [ERROR,
     * INFO].
     */
    private static List<Integer> printed(String tag, YouboraLogLevel level, Consumer<YouboraLogLevel> setLevel,
                                         Consumer<String> e, Consumer<String> i, Consumer<String> d) {
        // Clearing first keeps entries from the previous level's calls, which share the tag, out
        // of the list.
        ShadowLog.clear();
        setLevel.accept(level);
        e.accept("error");
        i.accept("info");
        d.accept("debug");
        List<Integer> types = new ArrayList<Integer>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            types.add(item.type);
        }
        return types;
    }

    /** Errors always print; info at INFO or DEBUG; debug at DEBUG only. */
    private static void assertLevels(String tag, Consumer<YouboraLogLevel> setLevel,
                                     Consumer<String> e, Consumer<String> i, Consumer<String> d) {
        // Even at NONE the error call still prints, so the list is [ERROR] rather than empty.
        assertEquals(tag, List.of(Log.ERROR), printed(tag, YouboraLogLevel.NONE, setLevel, e, i, d));
        assertEquals(tag, List.of(Log.ERROR), printed(tag, YouboraLogLevel.ERROR, setLevel, e, i, d));
        assertEquals(tag, List.of(Log.ERROR, Log.INFO), printed(tag, YouboraLogLevel.INFO, setLevel, e, i, d));
        assertEquals(tag, List.of(Log.ERROR, Log.INFO, Log.DEBUG), printed(tag, YouboraLogLevel.DEBUG, setLevel, e, i, d));
    }

    @Test
    public void eachPlayerLoggerPrintsWhatItsLevelAllows() {
        assertLevels("NICE_PEOPLE_STD", YouboraStdLog::setLogLevel, YouboraStdLog::e, YouboraStdLog::i, YouboraStdLog::d);
        assertLevels("NICE_PEOPLE_OOYALA", YouboraOoyalaLog::setLogLevel, YouboraOoyalaLog::e, YouboraOoyalaLog::i, YouboraOoyalaLog::d);
        assertLevels("NICE_PEOPLE_EXO", YouboraExoLog::setLogLevel, YouboraExoLog::e, YouboraExoLog::i, YouboraExoLog::d);
    }

    @Test
    public void settingAPlayerLoggerLevelSetsTheBaseLogger() {
        ShadowLog.clear();
        YouboraOoyalaLog.setLogLevel(YouboraLogLevel.INFO);
        YouboraLog.i("info");
        YouboraLog.d("debug");
        // With the base logger at INFO, the info call prints and the debug call does not, giving
        // one entry; NONE would give 0 and DEBUG 2.
        assertEquals(1, ShadowLog.getLogsForTag("NICE_PEOPLE_BASE").size());
    }
}
