/*
 * Holds one access point from a camera scan reply and builds it from a Bundle in which each
 * field's key carries the entry's index.
 */
package object.chinav.client.settings;

import android.os.Bundle;

import java.io.Serializable;

import object.chinav.client.common.BundleWrapper;

public class WifiAccessPoint implements Serializable {
	private static final long serialVersionUID = 1L;
	public String ssid;
	public String mac;
	public int security;
	public int signal;
	public int mode;
	public int channel;
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("WifiAccessPoint [");
		sb.append("ssid=").append(this.ssid);
		sb.append(", mac=").append(this.mac);
		sb.append(", security=").append(this.security);
		sb.append(", signal=").append(this.signal);
		sb.append(", mode=").append(this.mode);
		sb.append(", channel=").append(this.channel);
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * For index 2 the keys are "ap_ssid[2]", "ap_mac[2]" and so on; signal comes from "ap_dbm0".
	 * Channel is not read, so it stays 0.
	 */
	public static WifiAccessPoint parse(Bundle bundle, int index) {
		String key = "["+index+"]";

		BundleWrapper wrapper = new BundleWrapper(bundle);
		
		WifiAccessPoint ap = new WifiAccessPoint();
		
		ap.ssid = wrapper.getString("ap_ssid" + key);
		ap.mac = wrapper.getString("ap_mac" + key);
		
		ap.security = wrapper.getInt("ap_security" + key);
		ap.signal = wrapper.getInt("ap_dbm0" + key);
		ap.mode = wrapper.getInt("ap_mode" + key);
		
		return ap;
	}
	
}
