/*
 * Records one CDMA base station sighting with its coordinates and capture time, and serializes it
 * as JSON or as a fixed 24-byte big-endian record. Identity rests on the three ids alone, so a set
 * of cells collapses repeated sightings of one station. compareTo sorts by time, newest first.
 * Both serializers report age in whole seconds relative to the currentTime passed in.
 */
package com.quarivio.client.lbs.android;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

class CdmaCell implements Comparable<CdmaCell> {
	/**
	 * Coordinates start at Integer.MAX_VALUE and the ids at -1 until a caller assigns them.
	 */
	public int lat = Integer.MAX_VALUE;
	public int lon = Integer.MAX_VALUE;
	public int stationId = -1;
	public int networkId = -1;
	public int systemId = -1;
	public long time = 0;
	
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof CdmaCell))
			return false;
		CdmaCell cell = (CdmaCell)o;
		return stationId == cell.stationId
				&& networkId == cell.networkId
				&& systemId == cell.systemId;
	}
	
	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + stationId;
		result = 31 * result + networkId;
		result = 31 * result + systemId;
		return result;
	}
	
	@Override
	public int compareTo(CdmaCell another) {
		// Returns -1 when this cell is newer, so an ascending sort puts the most recent sighting
		// first.
		return time == another.time ? 0
				: time < another.time ? 1 : -1;
	}
	
	public JSONObject json(long currentTime) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("bsid", stationId);
		json.put("sid", systemId);
		json.put("nid", networkId);
		json.put("lon", lon);
		json.put("lat", lat);
		// Age in seconds, truncated: currentTime 10500 and time 4000 give 6. It is not clamped, so
		// a later time gives a negative age.
		json.put("time", (currentTime - time)/1000);
		return json;
	}
	
	@Deprecated
	public String toString(long currentTime) {
		return "deltaTime=" + (currentTime - time)/1000 + "s" + "; "
			+ "lat=" + lat + "; "
	        + "lon=" + lon + "; "
	        + "stationId=" + stationId + "; "
	        + "networkId=" + networkId + "; "
	        + "systemId=" + systemId
	        + '\n';

	}
	
	/**
	 * Writes six ints of four bytes each, most significant byte first, in the order nid, sid,
	 * bsid, lon, lat, age. Anything reading the record must use the same order.
	 */
	public void write(ByteArrayOutputStream baos, long currentTime) {
		baos.write((byte)(networkId >> 24) & 0xff);
		baos.write((byte)(networkId >> 16) & 0xff);
		baos.write((byte)(networkId >> 8) & 0xff);
		baos.write((byte) networkId & 0xff);

		baos.write((byte)(systemId >> 24) & 0xff);
		baos.write((byte)(systemId >> 16) & 0xff);
		baos.write((byte)(systemId >> 8) & 0xff);
		baos.write((byte) systemId & 0xff);

		baos.write((byte)(stationId >> 24) & 0xff);
		baos.write((byte)(stationId >> 16) & 0xff);
		baos.write((byte)(stationId >> 8) & 0xff);
		baos.write((byte) stationId & 0xff);	
		
		baos.write((byte)(lon >> 24) & 0xff);
		baos.write((byte)(lon >> 16) & 0xff);
		baos.write((byte)(lon >> 8) & 0xff);
		baos.write((byte) lon &0xff);
		
		baos.write((byte)(lat >> 24) & 0xff);
		baos.write((byte)(lat >> 16) & 0xff);
		baos.write((byte)(lat >> 8) & 0xff);
		baos.write((byte) lat & 0xff);
		
        int tmp = (int)((currentTime - time)/1000);
		baos.write((byte)(tmp >> 24) & 0xff);
		baos.write((byte)(tmp >> 16) & 0xff);
		baos.write((byte)(tmp >> 8) & 0xff);
		baos.write((byte) tmp &0xff);
	}
 }
