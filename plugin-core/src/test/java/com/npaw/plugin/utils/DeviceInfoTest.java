/*
 * Builds DeviceInfo three times on the same application, granting one more permission before each
 * build, to check that os is always present while network_type appears only with
 * ACCESS_NETWORK_STATE and ssid only once ACCESS_WIFI_STATE is granted as well.
 */
package com.npaw.plugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void networkAndWifiValuesNeedTheirPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceInfo without = new DeviceInfo(app);
        assertEquals("ANDROID", without.get("os"));
        assertFalse(without.containsKey("network_type"));
        assertFalse(without.containsKey("ssid"));

        // Permissions granted on the shadow application stay for the rest of the test, so the
        // third build has both.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        DeviceInfo network = new DeviceInfo(app);
        assertTrue(network.containsKey("network_type"));
        assertFalse(network.containsKey("ssid"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        assertTrue(new DeviceInfo(app).containsKey("ssid"));
    }
}
