/*
 * Exercises LocationManagerProxy as an app would, with phone state injected through Robolectric
 * shadows by the static helpers: cell, service state, Wi-Fi scan results and GPS fixes. Ticket
 * tests decrypt requestLbsCipherTicket with the protocol key and search the plain packet for byte
 * runs built by bytes and ints. These follow the layout the stub server parses: a section byte, a
 * count byte, then big-endian ints and length-prefixed strings. The helpers are static and
 * package-visible so that LbsUpdatesTest can reuse them, and tearDown destroys any proxy that a
 * test created.
 */
package com.quarivio.client.lbs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 以应用的方式调用 LocationManagerProxy，手机状态由 Robolectric 的 shadow 提供
 */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerProxyTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private LocationManagerProxy proxy;

	@After
	public void tearDown() {
		if (proxy != null) {
			proxy.destroy();
		}
	}

	@Test
	public void ticketHoldsGsmCellAndWifi() throws Exception {
		setCell(gsmCell(4660, 22136));
		setAccessPoint("00:11:22:33:44:55", "office", -60);
		proxy = LocationManagerProxy.getInstance(app, "key");

		byte[] packet = decrypt(proxy.requestLbsCipherTicket());
		// The packet starts with version 3, and the byte at index 4 is the fixed header value that
		// the stub also checks.
		assertEquals(3, packet[0]);
		assertEquals((byte) 0xc9, packet[4]);
		// Section 1 (GSM) with a count of 1, followed by LAC 4660 and CID 22136 as 4-byte
		// big-endian ints.
		assertTrue(contains(packet, bytes(1, 1), ints(4660, 22136)));
		// Section 3 (Wi-Fi) with a count of 1, then each string after its length byte: 17 for the
		// 17-character MAC and 6 for "office", with RSSI -60 following as an int.
		assertTrue(contains(packet, bytes(3, 1, 17), "00:11:22:33:44:55".getBytes(), bytes(6), "office".getBytes(), ints(-60)));
	}

	@Test
	public void ticketHoldsCdmaCell() throws Exception {
		CdmaCellLocation cdma = new CdmaCellLocation();
		// The arguments are base station id 301, latitude 1000, longitude 2000, system id 13824
		// and network id 7. The packet must hold them as network id, system id, station id,
		// longitude, latitude.
		cdma.setCellLocationData(301, 1000, 2000, 13824, 7);
		setCell(cdma);
		proxy = LocationManagerProxy.getInstance(app);

		byte[] packet = decrypt(proxy.requestLbsCipherTicket());
		assertTrue(contains(packet, bytes(2, 1), ints(7, 13824, 301, 2000, 1000)));
	}

	@Test
	public void outOfServiceAddsBlankCell() throws Exception {
		setCell(gsmCell(1, 2));
		proxy = LocationManagerProxy.getInstance(app);
		ServiceState outOfService = new ServiceState();
		outOfService.setState(ServiceState.STATE_OUT_OF_SERVICE);
		// The service state changes after getInstance, so the proxy must read it at the time the
		// ticket is built.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(outOfService);

		byte[] packet = decrypt(proxy.requestLbsCipherTicket());
		// Out of service, the GSM section holds two entries: the real cell 1/2 plus a blank cell
		// whose LAC and CID are both -1.
		assertTrue(contains(packet, bytes(1, 2)));
		assertTrue(contains(packet, ints(1, 2)));
		assertTrue(contains(packet, ints(-1, -1)));
	}

	@Test
	public void ownGpsFixGoesIntoTicketUntilStopped() throws Exception {
		setCell(gsmCell(1, 2));
		proxy = LocationManagerProxy.getInstance(app);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

		// startLbs registers the proxy's own GPS listener, and idling the looper then delivers the
		// simulated fix to it.
		proxy.startLbs();
		shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.5, 121.25, 12));
		shadowOf(Looper.getMainLooper()).idle();
		// Section 6 with kind 1 (GPS) holds coordinates scaled by 1e6, longitude first: 121.25
		// becomes 121250000 and 31.5 becomes 31500000, followed by accuracy 12.
		assertTrue(contains(decrypt(proxy.requestLbsCipherTicket()), bytes(6, 1), ints(121250000, 31500000, 12)));

		proxy.stopLbs();
		// stopLbs must unregister that GPS listener.
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void getInstanceAfterDestroyGivesWorkingSdk() throws Exception {
		setCell(gsmCell(1, 2));
		LocationManagerProxy first = LocationManagerProxy.getInstance(app);
		WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Each live instance holds exactly one Wi-Fi lock, and destroy must release it.
		assertEquals(1, shadowOf(wifiManager).getActiveLockCount());
		first.destroy();
		assertEquals(0, shadowOf(wifiManager).getActiveLockCount());
		proxy = LocationManagerProxy.getInstance(app);
		// The cell changes after the new instance is built, so finding 3/4 in the ticket shows
		// that the cell is read when the ticket is requested.
		setCell(gsmCell(3, 4));

		assertTrue(contains(decrypt(proxy.requestLbsCipherTicket()), ints(3, 4)));
	}

	@Test
	public void providersIncludeLbs() {
		setCell(gsmCell(1, 2));
		proxy = LocationManagerProxy.getInstance(app);

		assertTrue(proxy.getAllProviders().containsAll(Arrays.asList("lbs", "gps")));
		assertTrue(proxy.getProviders(true).contains("lbs"));
		assertTrue(proxy.getProviders(new Criteria(), false).contains("lbs"));
		assertTrue(proxy.isProviderEnabled("lbs"));
		assertTrue(proxy.isProviderEnabled("gps"));
		// lbs is listed and enabled, yet unlike gps it has no LocationProvider object.
		assertNull(proxy.getProvider("lbs"));
		assertNotNull(proxy.getProvider("gps"));
	}

	@Test
	public void systemProviderUpdatesGoThroughProxy() {
		setCell(gsmCell(1, 2));
		proxy = LocationManagerProxy.getInstance(app);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		RecordingListener listener = new RecordingListener();

		proxy.requestLocationUpdates("gps", 0, 0, listener);
		shadowOf(locationManager).simulateLocation(fix("gps", 48.0, 11.0, 5));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, listener.locations.size());
		// getLastKnownLocation for a system provider must return the fix that passed through the
		// proxy.
		assertEquals(48.0, proxy.getLastKnownLocation("gps").getLatitude(), 0);

		proxy.removeUpdates(listener);
		shadowOf(locationManager).simulateLocation(fix("gps", 49.0, 11.0, 5));
		shadowOf(Looper.getMainLooper()).idle();
		// After removeUpdates, the second fix must not reach the listener, so the count stays at
		// 1.
		assertEquals(1, listener.locations.size());
	}

	/**
	 * Keeps every delivered location in a thread-safe queue, and the thread of the latest
	 * callback, so that tests can check which thread delivered.
	 */
	static class RecordingListener implements LocationListener {
		final BlockingQueue<Location> locations = new LinkedBlockingQueue<Location>();
		/**
		 * Volatile because it is written on the callback thread and read on the test thread.
		 */
		volatile Thread thread;

		@Override
		public void onLocationChanged(Location location) {
			thread = Thread.currentThread();
			locations.add(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	static GsmCellLocation gsmCell(int lac, int cid) {
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		return cell;
	}

	static void setCell(CellLocation cell) {
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
	}

	static void setAccessPoint(String mac, String ssid, int level) {
		ScanResult ap = new ScanResult();
		ap.BSSID = mac;
		ap.SSID = ssid;
		ap.level = level;
		// Replaces the whole scan result list with this single access point.
		shadowOf((WifiManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(ap));
	}

	static Location fix(String provider, double lat, double lon, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** 用客户端协议的密钥解密票据 */
	static byte[] decrypt(String hex) throws Exception {
		// The hex must cover whole 16-byte AES blocks, 32 hex digits each, because NoPadding
		// cannot decrypt a partial block.
		assertEquals(0, hex.length() % 32);
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		// This is the same key the stub server decrypts with.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), "AES"));
		return cipher.doFinal(data);
	}

	static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = (byte) values[i];
		}
		return result;
	}

	static byte[] ints(int... values) {
		// ByteBuffer writes big-endian by default, matching the byte order in which the stub reads
		// with getInt.
		ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
		for (int value : values) {
			buffer.putInt(value);
		}
		return buffer.array();
	}

	static boolean contains(byte[] packet, byte[]... parts) {
		ByteArrayOutputStream needle = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			needle.write(part, 0, part.length);
		}
		// ISO-8859-1 maps each byte to exactly one char, which turns String.contains into a
		// byte-sequence search; a match may start anywhere in the packet, not only at a section
		// boundary.
		String text = new String(packet, StandardCharsets.ISO_8859_1);
		return text.contains(new String(needle.toByteArray(), StandardCharsets.ISO_8859_1));
	}
}
