/*
 * Holds phone and SIM details in public fields that callers fill in, and serializes them in two
 * forms: tag-length-value byte records appended to a caller's stream, and JSON objects. Network
 * and SIM fields go to writeNetworkInfo and jsonNetwork, and device identity fields go to
 * writeDeviceInfo and jsonDevice. Both forms skip any string that is null, empty, or 255 or more
 * bytes long in the platform default encoding. reset puts the fields it assigns back to their
 * constructor defaults so the instance can be refilled.
 */
package com.quarivio.client.lbs.android;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

class Telephone {
	public Telephone(){
		model = null;
		deviceId = null;
		deviceSoftwareVersion = null;
		line1Number = null;
		networkCountryIso = null;
		networkOperator = null;
		networkOperatorName = null;
		networkType = 0;
		simCountryIso = null;
		simOperator = null;
		SimOperatorName = null;
		SimSerialNumber = null;
		subscriberId = null;
		isNetworkRoaming = false;
	}
	
	public String model;
	public String deviceId;
	public String deviceSoftwareVersion;
	public String line1Number;
	public String networkCountryIso;
	public String networkOperator;
	public String networkOperatorName;
	/**
	 * Sent in both forms whatever its value, so the default 0 is serialized too.
	 */
	public int networkType;
	public String simCountryIso;
	public String simOperator;
	public String SimOperatorName;
	public String SimSerialNumber;
	public String subscriberId;
	/**
	 * Like networkType, this is always serialized, including its default false.
	 */
	public boolean isNetworkRoaming;
	
	/**
	 * Appends one network record: byte 7, the entry count, then each entry as a tag byte, a length
	 * byte and the value's bytes. Entries are built in baosTemp first because the count must come
	 * before them and is known only after every field has been checked.
	 */
	public void writeNetworkInfo(ByteArrayOutputStream baos){
		int number = 0;
		ByteArrayOutputStream baosTemp = new ByteArrayOutputStream();
		
		// The upper bound keeps the length within one byte, because write(int) stores only the low
		// 8 bits.
		if (networkCountryIso != null && networkCountryIso.getBytes().length > 0 && networkCountryIso.getBytes().length < 255) {
			baosTemp.write(3);
			baosTemp.write(networkCountryIso.getBytes().length);
			baosTemp.write(networkCountryIso.getBytes(), 0, networkCountryIso.getBytes().length);
			number++;
		}
		if (networkOperator != null && networkOperator.getBytes().length > 0 && networkOperator.getBytes().length < 255) {
			baosTemp.write(4);
			baosTemp.write(networkOperator.getBytes().length);
			baosTemp.write(networkOperator.getBytes(), 0, networkOperator.getBytes().length);
			number++;
		}
		if (networkOperatorName != null && networkOperatorName.getBytes().length > 0 && networkOperatorName.getBytes().length < 255) {
			baosTemp.write(5);
			baosTemp.write(networkOperatorName.getBytes().length);
			baosTemp.write(networkOperatorName.getBytes(), 0, networkOperatorName.getBytes().length);
			number++;
		}
		{
			// networkType is always sent as decimal text, so a value of 13 gives tag 6, length 2,
			// then the bytes for '1' and '3'.
			baosTemp.write(6);
			baosTemp.write(String.valueOf(networkType).getBytes().length);
			baosTemp.write(String.valueOf(networkType).getBytes(), 0, String.valueOf(networkType).getBytes().length);
			number++;
		}
		if (simCountryIso != null && simCountryIso.getBytes().length > 0 && simCountryIso.getBytes().length < 255) {
			baosTemp.write(7);
			baosTemp.write(simCountryIso.getBytes().length);
			baosTemp.write(simCountryIso.getBytes(), 0, simCountryIso.getBytes().length);
			number++;
		}
		if (simOperator != null && simOperator.getBytes().length > 0 && simOperator.getBytes().length < 255) {
			baosTemp.write(8);
			baosTemp.write(simOperator.getBytes().length);
			baosTemp.write(simOperator.getBytes(), 0, simOperator.getBytes().length);
			number++;
		}
		if (SimOperatorName != null && SimOperatorName.getBytes().length > 0 && SimOperatorName.getBytes().length < 255) {
			baosTemp.write(9);
			baosTemp.write(SimOperatorName.getBytes().length);
			baosTemp.write(SimOperatorName.getBytes(), 0, SimOperatorName.getBytes().length);
			number++;
		}
		{
			// Roaming is always sent as text, so false gives tag 10, length 5 and the five bytes
			// of "false".
			baosTemp.write(10);
			baosTemp.write(String.valueOf(isNetworkRoaming).getBytes().length);
			baosTemp.write(String.valueOf(isNetworkRoaming).getBytes(), 0, String.valueOf(isNetworkRoaming).getBytes().length);
			number++;
		}
		// The count fits in one byte because at most eight entry blocks can add to it.
		if (number != 0){
			baos.write(7);
			baos.write(number);
			baos.write(baosTemp.toByteArray(), 0, baosTemp.size());
		}
	}
	/**
	 * Appends a device record in the same layout under header byte 5, with entry tags 4 to 8.
	 * Every entry here is optional, so when all five strings are absent or out of range, nothing
	 * at all is written to baos.
	 */
	public void writeDeviceInfo(ByteArrayOutputStream baos){
		int number = 0;
		ByteArrayOutputStream baosTemp = new ByteArrayOutputStream();
		
		if (deviceId != null && deviceId.getBytes().length > 0 && deviceId.getBytes().length < 255) {
			baosTemp.write(4);
			baosTemp.write(deviceId.getBytes().length);
			baosTemp.write(deviceId.getBytes(), 0, deviceId.getBytes().length);
			number++;
		}
		if (deviceSoftwareVersion != null && deviceSoftwareVersion.getBytes().length > 0 && deviceSoftwareVersion.getBytes().length < 255) {
			baosTemp.write(5);
			baosTemp.write(deviceSoftwareVersion.getBytes().length);
			baosTemp.write(deviceSoftwareVersion.getBytes(), 0, deviceSoftwareVersion.getBytes().length);
			number++;
		}
		if (line1Number != null && line1Number.getBytes().length > 0 && line1Number.getBytes().length < 255) {
			baosTemp.write(6);
			baosTemp.write(line1Number.getBytes().length);
			baosTemp.write(line1Number.getBytes(), 0, line1Number.getBytes().length);
			number++;
		}
		if (subscriberId != null && subscriberId.getBytes().length > 0 && subscriberId.getBytes().length < 255) {
			baosTemp.write(7);
			baosTemp.write(subscriberId.getBytes().length);
			baosTemp.write(subscriberId.getBytes(), 0, subscriberId.getBytes().length);
			number++;
		}
		if (model != null && model.getBytes().length > 0 && model.getBytes().length < 255) {
			baosTemp.write(8);
			baosTemp.write(model.getBytes().length);
			baosTemp.write(model.getBytes(), 0, model.getBytes().length);
			number++;
		}
		if (number != 0){
			baos.write(5);
			baos.write(number);
			baos.write(baosTemp.toByteArray(), 0, baosTemp.size());
		}
	}
	
	/**
	 * Builds the JSON counterpart of writeNetworkInfo with short keys. Strings pass the same
	 * 1-to-254-byte filter, while ntype and roaming are always present.
	 */
	public JSONObject jsonNetwork() throws JSONException{
		JSONObject json = new JSONObject();

		if (networkCountryIso != null && networkCountryIso.getBytes().length > 0 && networkCountryIso.getBytes().length < 255) {
			json.put("nci", networkCountryIso);
		}
		if (networkOperator != null && networkOperator.getBytes().length > 0 && networkOperator.getBytes().length < 255) {
			json.put("no",networkOperator);
		}
		if (networkOperatorName != null && networkOperatorName.getBytes().length > 0 && networkOperatorName.getBytes().length < 255) {
			json.put("non",networkOperatorName);
		}
		json.put("ntype", networkType);

		if (simCountryIso != null && simCountryIso.getBytes().length > 0 && simCountryIso.getBytes().length < 255) {
			json.put("sci", simCountryIso);
		}
		if (simOperator != null && simOperator.getBytes().length > 0 && simOperator.getBytes().length < 255) {
			json.put("so", simOperator);
		}
		if (SimOperatorName != null && SimOperatorName.getBytes().length > 0 && SimOperatorName.getBytes().length < 255) {
			json.put("son", SimOperatorName);
		}

		json.put("roaming", isNetworkRoaming);

		return json;
	}
	/**
	 * JSON counterpart of writeDeviceInfo; an instance with no usable strings yields an empty
	 * object, not null.
	 */
	public JSONObject jsonDevice() throws JSONException{
		JSONObject json = new JSONObject();
		if (deviceId != null && deviceId.getBytes().length > 0 && deviceId.getBytes().length < 255) {
			json.put("id", deviceId);
		}
		if (deviceSoftwareVersion != null && deviceSoftwareVersion.getBytes().length > 0 && deviceSoftwareVersion.getBytes().length < 255) {
			json.put("dsv",deviceSoftwareVersion);
		}
		if (line1Number != null && line1Number.getBytes().length > 0 && line1Number.getBytes().length < 255) {
			json.put("line",line1Number);
		}
		if (subscriberId != null && subscriberId.getBytes().length > 0 && subscriberId.getBytes().length < 255) {
			json.put("sid", subscriberId);
		}
		if (model != null && model.getBytes().length > 0 && model.getBytes().length < 255) {
			json.put("model", model);
		}
		return json;
	}
	/**
	 * Restores the constructor defaults for the fields assigned below.
	 */
	public void reset(){
		deviceId=null;
		deviceSoftwareVersion=null;
		line1Number=null;
		networkCountryIso=null;
		networkOperator=null;
		networkOperatorName=null;
		networkType=0;
		simCountryIso=null;
		simOperator=null;
		SimOperatorName=null;
		SimSerialNumber=null;
		subscriberId=null;
		isNetworkRoaming=false;
	}
}
