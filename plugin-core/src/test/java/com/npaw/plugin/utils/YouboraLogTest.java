/*
 * Checks that each log level lets through messages at its own level and the more severe ones, by
 * logging one message of each kind and reading back the types recorded under the plugin's tag.
 */
package com.npaw.plugin.utils;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import com.npaw.plugin.utils.YouboraLog.YouboraLogLevel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YouboraLogTest {

    @After
    public void tearDown() {
        YouboraLog.setLogLevel(YouboraLogLevel.NONE);
    }

    /**
     * Clears the shadow log first so each level is judged on its own output; the empty info
     * message must print at no level, since no expected list holds a second INFO.
     */
    private static List<Integer> printedAt(YouboraLogLevel level) {
        ShadowLog.clear();
        YouboraLog.setLogLevel(level);
        YouboraLog.e("error");
        YouboraLog.i("info");
        YouboraLog.d("debug");
        YouboraLog.i("");
        List<Integer> types = new ArrayList<Integer>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NICE_PEOPLE_BASE")) {
            types.add(item.type);
        }
        return types;
    }

    @Test
    public void eachLevelPrintsOnlyWhatItAllows() {
        assertEquals(List.of(), printedAt(YouboraLogLevel.NONE));
        assertEquals(List.of(Log.ERROR), printedAt(YouboraLogLevel.ERROR));
        assertEquals(List.of(Log.ERROR, Log.INFO), printedAt(YouboraLogLevel.INFO));
        assertEquals(List.of(Log.ERROR, Log.INFO, Log.DEBUG), printedAt(YouboraLogLevel.DEBUG));
    }
}
