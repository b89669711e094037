/*
 * Lets the app receive the ordered URI list and switch playback itself.
 */
package com.npaw.plugin.smartswitch;

import android.net.Uri;

import java.util.List;

public interface YouboraSmartSwitchCallback {
	
	public void changeResource(List<Uri> resourcesList);
	
}
