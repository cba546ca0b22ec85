/*
 * Holds one phone position fix in degrees, with accuracy and capture time, and serializes it as a
 * 16-byte big-endian record or as a JSON object. The MAX_VALUE fields mark an empty fix. Both
 * serializers emit something only when latitude and longitude are each below 1,000,000 in
 * magnitude, so an empty fix writes no bytes and its json returns null.
 */
package com.quarivio.client.lbs.android;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

class PhoneLocation {
	public double lat = Double.MAX_VALUE;
	public double lon = Double.MAX_VALUE;
	public float accuracy = Float.MAX_VALUE;
	public long time = 0;
	
	public void write(ByteArrayOutputStream baos, long currentTime) {
		// Record order is lon, lat, accuracy, age, each four bytes with the most significant byte
		// first.
		if(Math.abs(lat)<1000000d && Math.abs(lon)<1000000d ){
			// Degrees are scaled to millionths and truncated: lon 120.5 becomes 120500000.
			int temp = (int)(lon * 1E6);
			baos.write((byte)(temp>>24) & 0xff);
			baos.write((byte)(temp>>16) & 0xff);
			baos.write((byte)(temp>>8)  & 0xff);
			baos.write((byte)(temp&0xff));
			
			temp = (int)(lat * 1E6);
			baos.write((byte)(temp>>24) & 0xff);
			baos.write((byte)(temp>>16) & 0xff);
			baos.write((byte)(temp>>8)  & 0xff);
			baos.write((byte)(temp&0xff));
			
			// Accuracy is truncated to whole units, so 12.9 gives 12.
			temp = (int)accuracy;
			baos.write((byte)(temp>>24) & 0xff);
			baos.write((byte)(temp>>16) & 0xff);
			baos.write((byte)(temp>>8)  & 0xff);
			baos.write((byte)(temp&0xff));
			
			// 距当前时间的秒数，负值按0处理
			temp = (int)((currentTime - time)/1000);
			if(temp<0) {
				temp = 0;
			}
			baos.write((byte)(temp>>24) & 0xff);
			baos.write((byte)(temp>>16) & 0xff);
			baos.write((byte)(temp>>8)  & 0xff);
			baos.write((byte)(temp&0xff));
		}
	}
	
	/**
	 * Restores the empty-fix markers, so later write calls add nothing and json returns null until
	 * new values are set.
	 */
	public void reset() {
		lat = Double.MAX_VALUE;
		lon = Double.MAX_VALUE;
		accuracy = Float.MAX_VALUE;
		time = 0;
	}
	
	public JSONObject json(long currentTime) throws JSONException {
	    int temp = 0;
	    JSONObject location = new JSONObject();
	    
	    if (Math.abs(lat) < 1000000d && Math.abs(lon) < 1000000d) {
	        location.put("lon", (int)(lon * 1E6));
	        location.put("lat", (int)(lat * 1E6));
	        location.put("acc", (int)accuracy);
	        
	        // 距当前时间的秒数，负值按0处理
	        temp = (int)((currentTime - time)/1000);
	        if (temp < 0) {
	            temp = 0;
	        }
	        location.put("time", temp);
	    } else {
	        location = null;
	    }
	    
	    return location;
	}
	
	@Deprecated
	public String toString(long currentTime) {
		StringBuilder builder = new StringBuilder();
		builder.append("lat=").append(lat).append("; ");
		builder.append("lon=").append(lon).append("; ");
		builder.append("accuracy =").append(accuracy).append("; ");
		// The deprecated text form also clamps a negative age to 0.
		builder.append("deltaTime=").append(((currentTime - time)/1000>=0)?(currentTime - time)/1000: 0).append("s\n");
		return builder.toString();
	}
 }
