/*
 * Records one GSM cell sighting (cid and lac) with its capture time, and serializes it as JSON or
 * as a 12-byte big-endian record. Equality uses only cid and lac, and compareTo puts newer
 * sightings first.
 */
package com.quarivio.client.lbs.android;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

class GsmCell implements Comparable<GsmCell> {
	public int cid = -1;
	public int lac = -1;	
	public long time = 0;
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof GsmCell))
			return false;
		GsmCell cell = (GsmCell)o;
		return cid == cell.cid
		    && lac == cell.lac;
	}
	
	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + cid;
		result = 31 * result + lac;
		return result;
	}
	
	@Override
	public int compareTo(GsmCell another) {
		return time == another.time ? 0
				: time < another.time ? 1 : -1;
	}
	
	public JSONObject json(long currentTime) throws JSONException {
	    JSONObject json = new JSONObject();
	    json.put("cid", cid);
	    json.put("lac", lac);
	    // mcc and mnc are always sent as empty strings, since this class holds neither value.
	    json.put("mcc", "");
	    json.put("mnc", "");
	    // Age in whole seconds before currentTime. It is not clamped, so a future time gives a
	    // negative value.
	    json.put("time", (currentTime - time)/1000);
	    return json;
	}
	
	@Deprecated
	public String toString(long currentTime) {
		return "deltaTime=" + (currentTime - time)/1000 + "s" + "; "
			+ "cid=" + cid + "; "
	        + "lac=" + lac
	        + '\n';
	}
	
	/**
	 * Writes lac, cid and age as three four-byte big-endian ints, in that order.
	 */
	public void write(ByteArrayOutputStream baos, long currentTime) {
		baos.write((byte)(lac >> 24) & 0xff);
		baos.write((byte)(lac >> 16) & 0xff);
		baos.write((byte)(lac >> 8) & 0xff);
		baos.write((byte) lac & 0xff);

		baos.write((byte)(cid >> 24) & 0xff);
		baos.write((byte)(cid >> 16) & 0xff);
		baos.write((byte)(cid >> 8) & 0xff);
		baos.write((byte) cid & 0xff);

        int tmp = (int)((currentTime - time)/1000);
		baos.write((byte)(tmp >> 24) & 0xff);
		baos.write((byte)(tmp >> 16) & 0xff);
		baos.write((byte)(tmp >> 8) & 0xff);
		baos.write((byte) tmp &0xff);
	}
 }
