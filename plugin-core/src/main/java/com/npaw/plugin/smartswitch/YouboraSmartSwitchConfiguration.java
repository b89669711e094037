/*
 * Holds the settings used to query the balancer and builds the query URL from them. generateURL()
 * URL-encodes the resource and appends the system and origin codes, the nva and nvb values, the
 * token, the plugin version and the live flag. It returns an empty string when the resource is not
 * a valid URL. The passive-integration flag and the callback decide whether the first task hands
 * the list to the app or switches the player itself.
 */
package com.npaw.plugin.smartswitch;

import com.npaw.plugin.InnerYoubora;
import com.npaw.plugin.utils.YouboraLog;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class YouboraSmartSwitchConfiguration {

	public static String BALANCER_URI = "https://smartswitch.example/";
	
	private String originCode, zoneCode;
	private long youboraNVA, youboraNVB;
	private String token;
	private boolean passiveIntegration;
	private YouboraSmartSwitchCallback callback;
	
	public String getOriginCode() {
		return originCode;
	}

	public void setOriginCode(String originCode) {
		this.originCode = originCode;
	}

	public String getZoneCode() {
		return zoneCode;
	}

	public YouboraSmartSwitchConfiguration(){
		// zoneCode has no setter, so it keeps this value.
		zoneCode = "default";
		passiveIntegration = false;
	}
	
	public String generateURL(String systemCode, String resourceURL, boolean live){
		
		String origincode = getOriginCode();
		String resource = "";
		
		try {
			// validates the resource before encoding it
			new URL(resourceURL);
			resource = URLEncoder.encode(resourceURL, "UTF-8");
		}
		catch (MalformedURLException e) {
		    YouboraLog.e(e);
		    YouboraLog.i("URL is not valid: " + resourceURL);
		    // With an empty URL, the task's new URL() throws and its response stays empty, so the
		    // original resource is kept.
		    return "";
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
				
		String adapterVersion = InnerYoubora.getVersion();
		
		// Only the resource is encoded; every other value is appended as it stands.
		String niceCall = BALANCER_URI + "?"
				+ "type=balance"
				+ "&systemcode="+systemCode
				+ "&origincode="+origincode
				+ "&resource="+resource
				+ "&niceNva=" + youboraNVA
				+ "&niceNvb=" + youboraNVB
				+ "&token=" + token
				+ "&pluginVersion=" + adapterVersion
				+ "&live=" + live;
		
		return niceCall;
	}

	public void setToken(String token)
	{
		this.token = token;
	}

	public String getToken()
	{
		return token;
	}

	public void setYouboraNVA(long nva){
		youboraNVA = nva;
	}

	public void setYouboraNVB(long nvb){
		youboraNVB = nvb;
	}

	public long getYouboraNVA()
	{
		return youboraNVA;
	}

	public long getYouboraNVB()
	{
		return youboraNVB;
	}

	public void setPassiveIntegration(boolean bool){
		passiveIntegration = bool;
	}
	
	public boolean isPassiveIntegration(){
		return passiveIntegration;
	}
	
	public void setCallback(YouboraSmartSwitchCallback cb){
		callback = cb;
	}
	
	public YouboraSmartSwitchCallback getCallback(){
		return callback;
	}
}
