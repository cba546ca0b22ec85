/*
 * Holds one scanned access point's address, name and signal level, and serializes it as bytes or
 * as JSON, in both cases only when mac and ssid are set.
 */
package com.quarivio.client.lbs.android;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

class Wifi{
	public Wifi(){
		mac=null;
		ssid=null;
		rssi=Integer.MIN_VALUE;
	}

	public String mac;
	public String ssid;
	public int rssi;
	@Override
	public String toString(){
		return "mac="+mac+"; ssid="+ssid+"; rssi="+rssi+"; \n";
	}
	/**
	 * Writes the mac length byte and bytes, the ssid length byte and bytes, then rssi as four
	 * big-endian bytes, so -60 becomes FF FF FF C4. Nothing is written if mac or ssid is null.
	 */
	public void write(ByteArrayOutputStream baos){
		if (mac != null && ssid != null){
			baos.write(mac.getBytes().length);
			baos.write(mac.getBytes(), 0, mac.getBytes().length);
			baos.write(ssid.getBytes().length);
			baos.write(ssid.getBytes(), 0, ssid.getBytes().length);
			baos.write((byte)(rssi >> 24)&0xFF);
			baos.write((byte)(rssi >> 16)&0xFF);
			baos.write((byte)(rssi >> 8)&0xFF);
			baos.write((byte)rssi&0xFF);
		}
	}
	/**
	 * Returns null instead of an empty object when mac or ssid is missing.
	 */
	public JSONObject json() throws JSONException{
		JSONObject wifi = new JSONObject();
		if (mac != null && ssid != null){
			wifi.put("mac", mac);
			wifi.put("ssid", ssid);
			wifi.put("rssi", rssi);
		}else{
			wifi = null;
		}
		return wifi;
	}
}
