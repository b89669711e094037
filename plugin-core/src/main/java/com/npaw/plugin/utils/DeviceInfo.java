/*
 * Collects a snapshot of the Android build, the active network and the Wi-Fi connection into a
 * string-to-string map, filled once when the object is built. The constructor runs the three
 * fillers in turn, and each one catches its own exceptions. A failure in one filler keeps the keys
 * it already put and still lets the later fillers run. Network and Wi-Fi keys are added only when
 * the app holds the matching permission and the system returns a non-null info object, so callers
 * must treat those keys as optional.
 */
package com.npaw.plugin.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class DeviceInfo extends HashMap<String, String> {
	
	private static final long serialVersionUID = 1L;

	public DeviceInfo(Context context) {
		this.setBuildInfo();
		this.setNetworkInfo(context);
		this.setWifiInfo(context);
	}
	
	/**
	 * Fills device values
	 */
	private void setBuildInfo() {
		try {
			put("os", "ANDROID");
			put("os_sdk", String.valueOf(Build.VERSION.SDK_INT));
			String codeName = Build.VERSION.CODENAME;
			
			// A release build reports the codename "REL", so the map holds either os_release or
			// os_code, never both.
			if ("REL".equals(codeName)) {
				put("os_release", Build.VERSION.RELEASE);
			} else {
				put("os_code", codeName);
			}
			
			put("board", Build.BOARD);
			put("bootloader", Build.BOOTLOADER);
			put("brand", Build.BRAND);
			put("cpu_abi", Build.CPU_ABI);
			put("cpu_abi2", Build.CPU_ABI2);
			put("device", Build.DEVICE);
			put("display", Build.DISPLAY);
			put("hardware", Build.HARDWARE);
			put("host", Build.HOST);
			put("id", Build.ID);
			put("manufacturer", Build.MANUFACTURER);
			put("model", Build.MODEL);
			put("product", Build.PRODUCT);
			put("serial", Build.SERIAL);
			put("type", Build.TYPE);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Gets network info and fills it on the map
	 * @param context
	 */
	private void setNetworkInfo(Context context) {
		try {
			if (checkPermissionGranted(context, "ACCESS_NETWORK_STATE")) {
				ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo network = mgr.getActiveNetworkInfo();
				if (network != null) {
					// HashMap stores null values, so if a getter returns null the key is still
					// present, with a null value.
					put("network_extra_info", network.getExtraInfo());
					put("is_roaming", String.valueOf(network.isRoaming()));
					put("network_type", network.getTypeName());
					put("network_subtype", network.getSubtypeName());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Gets wifi info and fills it on the map
	 * @param context
	 */
	private void setWifiInfo(Context context) {
		try {
			if (checkPermissionGranted(context, "ACCESS_WIFI_STATE")) {
				WifiManager mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifi = mgr.getConnectionInfo();
				if (wifi != null) {
					put("ip", getIpString(wifi.getIpAddress()));
					// Link speed keeps its unit as a suffix, so a speed of 54 is stored as
					// "54Mbps", unlike the other numeric values, which are stored bare.
					put("link_speed", wifi.getLinkSpeed() + "Mbps");
					put("mac", wifi.getMacAddress());
					put("bssid", wifi.getBSSID());
					put("hidden_ssid", String.valueOf(wifi.getHiddenSSID()));
					put("rssi", String.valueOf(wifi.getRssi()));
					put("ssid", wifi.getSSID());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks if the needed permission has been granted
	 * @param context
	 * @param permissionName The permission without the prefix "android.permission."
	 * @return true if it has been granted
	 */
	private boolean checkPermissionGranted(Context context, String permissionName) {
		try {
			// Callers pass the short name, so "ACCESS_WIFI_STATE" becomes
			// "android.permission.ACCESS_WIFI_STATE"; any exception while checking falls through
			// to return false.
			permissionName = "android.permission." + permissionName;
			return (context.checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Converts an int ip into a String
	 * @param ip
	 * @return ip String
	 */
	private String getIpString(int ip) {
		return ((ip & 0xFF) + "." +
		          ((ip >> 8) & 0xFF) + "." +
		          ((ip >> 16) & 0xFF) + "." +
		          ((ip >> 24) & 0xFF ));
	}
	
}
