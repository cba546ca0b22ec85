/*
 * Gathers location inputs on an Android device and turns them into an encrypted hex packet. The
 * inputs are the GSM or CDMA cells the phone sees, Wi-Fi scan results, the last GPS and network
 * fixes, and phone identity data. One instance is built by getInstance and registers with the
 * telephony, location and connectivity services. Their callbacks keep the shared cell lists,
 * last-known fixes and mobile-connected flag current. Each requestLbsLocationUpdates call starts
 * one LbsTimerTask thread per listener, which builds the packet, posts it over HTTP, parses the
 * XML reply into a Location and hands it to the listener's looper. destroy undoes the
 * registrations and ends the tasks.
 */
package com.quarivio.client.lbs.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Holds state that system callbacks write and worker threads read. The cell and Wi-Fi lists are
 * Vectors, so each single add or clear is synchronized, and readers clone a list before iterating
 * it.
 */
class LbsManager 
{
    /**
     * Set by getInstance and cleared by destroy, so a getInstance call after destroy builds a new
     * instance with new registrations.
     */
    private static LbsManager lbsManager;           //lbsManager单例类，只能有一个
    
    /**
     * Starts false. While false, Wi-Fi is scanned only if it is already enabled, and
     * requestLocation never waits for mobile data.
     */
    private static boolean wifiForceOn = false;     //是否打开wifi搜索
    /**
     * Taken from the first getInstance call only; keys passed while an instance exists are
     * ignored. It is sent as the key attribute, and an empty string is sent when it is null.
     */
    private static String apiKey = null;            //API key
	
	/**
	 * Packet counter shared by every task. It is incremented once per packet and only its low 16
	 * bits are written. Tasks do not sleep between rounds until it passes 3.
	 */
	private static int serial = 0;
	
	/**
	 * Filled by requestLbsCipherText only when debug is true; otherwise it keeps its last value or
	 * stays null.
	 */
	private String debugText;

	
	/**
	 * Static, so it is shared by all tasks and outlives destroy. After each round, whichever task
	 * ran that round reports its status code to it.
	 */
	private static LbsStatusListener statusListener = null;
	
	private Context context;
	private ConnectivityManager connManager;
	private LocationManager locationManager;
	private WifiManager wifiManager;
	private TelephonyManager telephonyManager;
	/**
	 * Scan-only lock, acquired in the constructor and released in destroy.
	 */
	private WifiManager.WifiLock wifiLock;
	
	/**
	 * Set by buildLbsCipherText when forced scanning found Wi-Fi disabled and turned it on.
	 * requestLocation and destroy read it to decide whether to wait for mobile data and whether to
	 * switch Wi-Fi off.
	 */
	private boolean wifiOn = false;                  //记录当前wifi状态
	private boolean gpsLocationOn = false;           //记录当前GPS状态
	private boolean networkLocationOn = false;       //记录当前网络定位状态
	
	/**
	 * Hex string of the most recent packet.
	 */
	private String lastLbsCipherText = "";
	
	/**
	 * Last location parsed from a server reply. A successful reply replaces the object rather than
	 * modifying it, so Location references already posted to listeners keep their values.
	 */
	private Location lastLocation = new Location(LocationManager.GPS_PROVIDER);
	
	private static final int CELL_LOCATION_TYPE_UNKNOWN = -1;
	private static final int CELL_LOCATION_TYPE_GSM = 1;
	private static final int CELL_LOCATION_TYPE_CDMA = 2;
	/**
	 * Set by the cell callback. It decides which list receives service-loss markers and which list
	 * debugRender prints.
	 */
	private int phoneType = CELL_LOCATION_TYPE_UNKNOWN;     //基站类型

	
	/**
	 * Reported in place of the device software version.
	 */
	private static final String LBS_VERSION = "3.2.3";
	
	//存储最后已知的GPS位置 
	private PhoneLocation lastKnownGpsLocation = new PhoneLocation();
	//存储最后已知的网络位置 
	private PhoneLocation lastKnownNetworkLocation = new PhoneLocation();
	
	//已搜集的基站信息
	private Telephone phone = new Telephone();
	/**
	 * Each cell list holds at most 10 entries. It is rebuilt after every change from a
	 * deduplicated, sorted copy.
	 */
	private Vector<GsmCell> gsmCells = new Vector<GsmCell>();
	private Vector<CdmaCell> cdmaCells = new Vector<CdmaCell>();
	private Vector<Wifi> wifis = new Vector<Wifi>();
	
	/**
	 * 监听基站位置变化，收集GSM/CDMA基站信息
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {

		// Cells come through two paths. A GSM location with lac or cid equal to -1 is dropped. Any
		// other location type goes down the CDMA path, but only if the CDMA location class can be
		// loaded on this platform.
		@Override
		public void onCellLocationChanged(CellLocation cellLocation) {
			if (cellLocation instanceof GsmCellLocation) {
				phoneType = CELL_LOCATION_TYPE_GSM;
				GsmCell gsmCell = new GsmCell();
				gsmCell.lac = ((GsmCellLocation) cellLocation).getLac();
				gsmCell.cid = ((GsmCellLocation) cellLocation).getCid();

				gsmCell.time = System.currentTimeMillis();
				if (gsmCell.lac == -1 || gsmCell.cid == -1) {
					return;
				}

				// The new cell is inserted at index 0, then the list is rebuilt through a HashSet.
				// The HashSet keeps one entry per cell as GsmCell's equals and hashCode decide.
				// The final order comes from GsmCell's compareTo, not from insertion order.
				gsmCells.add(0, gsmCell);

				/**
				 * 除去重复的基站
				 */
				Vector<GsmCell> gsmCellsT = new Vector<GsmCell>(new HashSet<GsmCell>(gsmCells));

				/**
				 * 排序
				 */
				Collections.sort(gsmCellsT);

				// For example, 12 distinct cells after sorting keep the first 10 and drop the
				// other 2.
				if (gsmCellsT.size() > 10) {
					/**
					 * 最多保留10个Cells
					 */
					gsmCellsT.subList(10, gsmCellsT.size()).clear();
				}

				/**
				 * 更新保留下来的列表
				 */
				gsmCells.clear();
				// clear then addAll replaces the contents in place, so the same Vector object
				// stays shared with readers.
				gsmCells.addAll(gsmCellsT);

			} else {
				try {
					/**
					 * 通过反射检查CdmaCellLocation类是否存在，
					 * 中间代替类：CdmaCellLocationProxy
					 */
					Class.forName("android.telephony.cdma.CdmaCellLocation");
					phoneType = CELL_LOCATION_TYPE_CDMA;
					CdmaCellLocationProxy cellLocationCdma = new CdmaCellLocationProxy(cellLocation);

					CdmaCell cdmaCell = new CdmaCell();
					// A negative id leaves the CdmaCell's own field value in place instead of
					// copying the reported one.
					cdmaCell.stationId = cellLocationCdma.getBaseStationId() < 0 ? cdmaCell.stationId :
						cellLocationCdma.getBaseStationId();
					cdmaCell.networkId = cellLocationCdma.getNetworkId() < 0 ? cdmaCell.networkId :
						cellLocationCdma.getNetworkId();
					cdmaCell.systemId = cellLocationCdma.getSystemId() < 0 ? cdmaCell.systemId :
						cellLocationCdma.getSystemId();
					cdmaCell.time = System.currentTimeMillis();

					/**
					 * 过滤无效的基站坐标
					 */
					int lat = cellLocationCdma.getBaseStationLatitude();
					int lon = cellLocationCdma.getBaseStationLongitude();
					// A coordinate at or above 2147473647 is not copied, and the cell keeps its
					// own lat and lon. For example, Integer.MAX_VALUE is filtered out.
					if (lat < 2147473647 && lon < 2147473647) {
						cdmaCell.lat = lat;
						cdmaCell.lon = lon;
					}
					
					// If any id is still -1 at this point, the reading is discarded and the list
					// is not touched.
					if (cdmaCell.stationId == -1 || cdmaCell.networkId == -1 || cdmaCell.systemId == -1) {
						return;
					}
					cdmaCells.add(0, cdmaCell);

					Vector<CdmaCell> cdmaCellsT = new Vector<CdmaCell>(new HashSet<CdmaCell>(cdmaCells));

					Collections.sort(cdmaCellsT);
					if (cdmaCellsT.size() > 10) {
						cdmaCellsT.subList(10, cdmaCellsT.size()).clear();
					}
					cdmaCells.clear();
					cdmaCells.addAll(cdmaCellsT);
				} catch (ClassNotFoundException e) {
					// Cannot find CDMACellLocation class, do nothing.
				} 
			}
		}

		/**
		 * 手机不在服务状态时，记录一条空白的基站数据
		 */
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			super.onServiceStateChanged(serviceState);
			// When the phone leaves service, a marker cell with every id set to -1 is pushed, so
			// the sent list records the gap. The marker goes through the same dedupe, sort and
			// ten-entry cap as a real cell.
			if (serviceState.getState() != ServiceState.STATE_IN_SERVICE) {
				// Before any cell callback, phoneType is still unknown, so a service loss at that
				// point records nothing.
				if (phoneType == CELL_LOCATION_TYPE_GSM) {
					GsmCell gsmCell = new GsmCell();
					gsmCell.lac = -1;
					gsmCell.cid = -1;
					gsmCell.time = System.currentTimeMillis();
					gsmCells.add(0, gsmCell);
					Vector<GsmCell> gsmCellsT = new Vector<GsmCell>(new HashSet<GsmCell>(gsmCells));

					Collections.sort(gsmCellsT);
					if (gsmCellsT.size() > 10) {
						gsmCellsT.subList(10, gsmCellsT.size()).clear();
					}

					gsmCells.clear();
					gsmCells.addAll(gsmCellsT);
				} else if (phoneType == CELL_LOCATION_TYPE_CDMA) {
					CdmaCell cdmaCell = new CdmaCell();
					cdmaCell.stationId = -1;
					cdmaCell.networkId = -1;
					cdmaCell.systemId = -1;
					cdmaCell.time = System.currentTimeMillis();
					cdmaCell.lat = 0;
					cdmaCell.lon = 0;
					cdmaCells.add(0, cdmaCell);
					Vector<CdmaCell> cdmaCellsT = new Vector<CdmaCell>(new HashSet<CdmaCell>(cdmaCells));

					Collections.sort(cdmaCellsT);
					if (cdmaCellsT.size() > 10) {
						cdmaCellsT.subList(10, cdmaCellsT.size()).clear();
					}

					cdmaCells.clear();
					cdmaCells.addAll(cdmaCellsT);
				}
			}
		}

	};
	
	private LocationListener gpsLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// Overwrites the shared fix that debugRender and the packet builders read.
			lastKnownGpsLocation.lat = location.getLatitude();
			lastKnownGpsLocation.lon = location.getLongitude();
			lastKnownGpsLocation.accuracy = location.getAccuracy();
			lastKnownGpsLocation.time = location.getTime();
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Keeps gpsLocationOn in step with the provider state, so a later startGps registers
			// again.
			if (LocationManager.GPS_PROVIDER.equals(provider)) {
				locationManager.removeUpdates(gpsLocationListener);
				gpsLocationOn = false;
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (LocationManager.GPS_PROVIDER.equals(provider)) {
				// Registering again here uses a 100 m minimum distance, where startGps uses 0.
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 0, 100, gpsLocationListener);
				gpsLocationOn = true;
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}			
	};
	
	
	private LocationListener networkLocationListener = new LocationListener() {

		@Override
        public void onLocationChanged(Location loc) {
            lastKnownNetworkLocation.lat = loc.getLatitude();
            lastKnownNetworkLocation.lon = loc.getLongitude();
            lastKnownNetworkLocation.accuracy = loc.getAccuracy();
            lastKnownNetworkLocation.time = loc.getTime();
        }

		@Override
		public void onProviderDisabled(String provider) {
			if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
				// Same bookkeeping as the GPS listener, applied to the network provider and
				// networkLocationOn.
				locationManager.removeUpdates(networkLocationListener);
				networkLocationOn = false;
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 0, 100, networkLocationListener);
				networkLocationOn = true;
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}			
	};
	
	
	//移动网络是否连接
	private boolean mobileConnected = false;
	/**
	 * Only CONNECTED broadcasts change the flag: Wi-Fi sets it false, any other network type sets
	 * it true. A disconnect leaves the last value in place.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					mobileConnected = false;
				} else {
					mobileConnected = true;
				}
			}
		}
		
	};
	
	
	/**
	 * Maps each listener to its one worker thread. Every access synchronizes on the map itself,
	 * and an empty map is what stops location updates.
	 */
	private HashMap<LocationListener, LbsTimerTask> lbsTasks = new HashMap<LocationListener, LbsTimerTask>();
	
	private boolean debug = false;
	
	/**
	 * Registers the cell and connectivity callbacks and takes the scan lock right away, so every
	 * instance must be released with destroy.
	 */
	private LbsManager(Context context) {
		this.context = context;

		connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "lbs");
		if (!wifiLock.isHeld()) {
			wifiLock.acquire();
		}

		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SERVICE_STATE);
		
		// 获取连接状态
		context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

	}
	
	
	/**
	 * @功能 启动 gps/network 定位
	 */
	void startGps() {
		// The on-flags prevent registering the same listener twice. A provider that is disabled at
		// this moment is skipped.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !gpsLocationOn) {
			// 0 ms and 0 m request every update the provider produces.
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);
			gpsLocationOn = true;
		}
		
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !networkLocationOn) {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);
			networkLocationOn = true;
		}
	}
	
	/**
	 * 关闭GPS/网络定位
	 */
	void stopGps() {
		if (gpsLocationOn) {
			locationManager.removeUpdates(gpsLocationListener);
			gpsLocationOn = false;
		}
		
		if (networkLocationOn) {
			locationManager.removeUpdates(networkLocationListener);
			networkLocationOn = false;
		}
	}
	
	/**
	 * @功能 设置监听LBS API的状态
	 * @param listener
	 */
	void setLbsStatusListener(LbsStatusListener listener) {
		statusListener = listener;
	}
	
	/**
	 * @功能 获取lbs服务实例
	 * @param lbsKey
	 * @return
	 */
	static LbsManager getInstance(Context context, String lbsKey) 
	{
		// The context and key are used only when no instance exists; later calls return the
		// existing instance unchanged.
		if (lbsManager == null) {
		    apiKey = lbsKey;
			lbsManager = new LbsManager(context);
		}
		return lbsManager;
	}
	
	/**
	 * @功能 请求LBS更新
	 */
	boolean requestLbsLocationUpdates(long minTime, float minDistance, 
			LocationListener listener,
			Looper looper) {
		
		// Throws before any provider is started.
		if (listener == null) {
			throw new IllegalArgumentException("Listener==null.");
		}

		// The values are clamped before use. For example, minTime 0 becomes 10 ms and minDistance
		// -5 becomes 0.
		if (minTime < 10) {
			minTime = 10;
		}

		if (minDistance < 0) {
			minDistance = 0;
		}
		// Runs before the duplicate check, so even a refused request leaves GPS and network
		// updates running.
		startGps();

		synchronized (lbsTasks) {
			LbsTimerTask timerTask = lbsTasks.get(listener);
			// A listener that is already registered keeps its existing task and parameters, and
			// the call returns false.
			if (timerTask == null) {
				timerTask	= new LbsTimerTask(minTime, minDistance, listener, looper);
				timerTask.start();
				lbsTasks.put(listener, timerTask);
				return true;
			}
		}
		
		return false;
	}

	
	boolean requestLbsLocationUpdates(long minTime, 
			float minDistance, 
			LocationListener listener) {
		// Delivers callbacks on the main thread.
		return requestLbsLocationUpdates(minTime, minDistance, listener, Looper.getMainLooper());
	}
	
	
	/**
	 * Once no tasks remain, GPS and network updates stop, even when the given listener was never
	 * registered. The cancelled thread may still finish its current round and post one more
	 * callback.
	 */
	boolean removeLbsUpdates(LocationListener listener) {
		synchronized (lbsTasks) {
			LbsTimerTask task = lbsTasks.remove(listener);
			if (lbsTasks.isEmpty()) {
				stopGps();
			}
			if (task != null) {
				task.cancel();
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Refreshes phone and Wi-Fi data first. The same startTime then stamps both the debug text and
	 * the packet, so both describe one snapshot. Each task calls this from its own thread.
	 */
	String requestLbsCipherText() {
		long startTime = System.currentTimeMillis();
		buildLbsCipherText();
		if (debug) {
			debugText = debugRender(startTime);
		}
		lastLbsCipherText = organizeLbsHexData(startTime); 
		return lastLbsCipherText;
	}

	String getDebugText() {
		return debugText;
	}
	
	
	/**
	 * Steps run in this order: cells cleared, callbacks unregistered, location updates and tasks
	 * stopped, Wi-Fi switched off if this class turned it on, lock released, singleton cleared.
	 * Tasks notice cancellation only at their next loop check.
	 */
	void destroy() {
		resetCell();
		
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		context.unregisterReceiver(connectivityReceiver);

		// 结束仍在进行的LBS更新并关闭GPS/网络定位
		stopGps();
		synchronized (lbsTasks) {
			for (LbsTimerTask task : lbsTasks.values()) {
				task.cancel();
			}
			lbsTasks.clear();
		}

		if (wifiOn) {
			wifiManager.setWifiEnabled(false);
			wifiOn = false;
		}
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}

		lbsManager = null;
	}
	
	
	/**
	 * Fills the phone fields and the wifis list. The cell lists are maintained by the callbacks
	 * and are not changed here.
	 */
	private void buildLbsCipherText() {

		updateTelephoneInfo();

		// Cleared each time, so a packet carries only this round's Wi-Fi results. If no scan runs,
		// the packet has no Wi-Fi section.
		wifis.clear();		// 强制刷新Wifi列表

		// 读取当前设备wifi状态：开启/关闭
		wifiOn = false;
		
		// wifiOn marks that this call must turn Wi-Fi on and later off again. Wi-Fi that is
		// already on, or in a transitional state, is left alone.
		if (wifiForceOn && wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
			wifiOn = true;
		}

		/**
		 * finally 块，保证wifiEnabled还原
		 */
		try {
			if (wifiForceOn) {
				if (wifiOn) {				// 如果未开启，则开启状态，并扫描；否则，直接读取ScanResult
					wifiManager.setWifiEnabled(true);
					refreshWifiResult();
				} else {
					// startScan only asks for a scan. refreshWifiResult reads whatever results the
					// system holds at that moment.
					wifiManager.startScan();
					refreshWifiResult();
				}
			} else {
				if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
					wifiManager.startScan();
					refreshWifiResult();
				}
			}
		} finally {
			// Runs even if scanning throws. It pauses one second, then turns Wi-Fi back off; an
			// interrupt only shortens the pause.
			if (wifiForceOn && wifiOn) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				wifiManager.setWifiEnabled(false);			
			}
		}
	}
	
	
	/**
	 * Copies the result list into a Vector before iterating. Any exception is swallowed, and
	 * entries added before it stay in wifis.
	 */
	private void refreshWifiResult() {
		try {
			if (wifiManager.getScanResults() != null) {
				Vector<ScanResult> wifiResult = new Vector<ScanResult>();
				wifiResult.addAll(wifiManager.getScanResults());
				for (ScanResult scanResult : wifiResult) {
					Wifi wifi = new Wifi();
					wifi.mac = scanResult.BSSID;
					wifi.ssid = scanResult.SSID;
					wifi.rssi = scanResult.level;
					wifis.add(wifi);
				}
			}
		} catch (Exception e) {

		}
	}
	
	
	/**
	 * Each field is updated only when the manager returns a non-null value, so a value seen once
	 * is kept if later reads return null. The model is read only once, and networkType is kept
	 * when the current type is unknown.
	 */
	private void updateTelephoneInfo() {
		if (phone.model == null) {
			phone.model = Build.MODEL;
		}
		
		if (telephonyManager.getDeviceId() != null) {
			phone.deviceId = telephonyManager.getDeviceId();
		}
		
		if (telephonyManager.getDeviceSoftwareVersion() != null) {
			// Stores this library's version string. The device's own value only decides whether
			// the field gets set.
			phone.deviceSoftwareVersion = LBS_VERSION;
		}
		
		if (telephonyManager.getLine1Number() != null) {
			phone.line1Number = telephonyManager.getLine1Number();		
		}
		
		if (telephonyManager.getNetworkCountryIso() != null) {
			phone.networkCountryIso = telephonyManager.getNetworkCountryIso();
		}
		
		if (telephonyManager.getNetworkOperator() != null) {
			phone.networkOperator = telephonyManager.getNetworkOperator();
		}
		
		if (telephonyManager.getNetworkOperatorName() != null) {
			phone.networkOperatorName = telephonyManager.getNetworkOperatorName();
		}
		
		if (telephonyManager.getNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
			phone.networkType = telephonyManager.getNetworkType();
		}
		
		if (telephonyManager.getSimCountryIso() != null) {
			phone.simCountryIso = telephonyManager.getSimCountryIso();
		}
		
		if (telephonyManager.getSimOperator() != null) {
			phone.simOperator = telephonyManager.getSimOperator();
		}
		
		if (telephonyManager.getSimOperatorName() != null) {
			phone.SimOperatorName = telephonyManager.getSimOperatorName();
		}
		
		if (telephonyManager.getSimSerialNumber() != null) {
			phone.SimSerialNumber = telephonyManager.getSimSerialNumber();
		}
		
		if (telephonyManager.getSubscriberId() != null) {
			phone.subscriberId = telephonyManager.getSubscriberId();
		}
	
		phone.isNetworkRoaming = telephonyManager.isNetworkRoaming();	

	}
	
	
	/**
	 * Builds a readable dump of the inputs the packet uses. Each cell and fix computes its own age
	 * text from currentTime through its toString.
	 */
	private String debugRender(long currentTime) {
		StringBuffer lbsData = new StringBuffer();
		lbsData.append("TESTING: No."+serial+" GET Location.\n");
		lbsData.append("phone model: " + phone.model + "\n");
		lbsData.append("network type = " + telephonyManager.getNetworkType() + "\n");
		
		List<String> providers = locationManager.getProviders(true);
		Iterator<String> providerIterator = providers.iterator();
		lbsData.append("avaible providers =");
		while (providerIterator.hasNext()) {
			lbsData.append(providerIterator.next().toString() + "; ");
		}
		lbsData.append("\n");
		
		// A fix is printed only when both its coordinates are below 100000.0, the same test that
		// decides whether it goes into the packet.
		if (lastKnownGpsLocation.lat < 100000.0 && lastKnownGpsLocation.lon < 100000.0) {
			lbsData.append("lastKnownGpsLocation: " + lastKnownGpsLocation.toString(currentTime));
		}
		if (lastKnownNetworkLocation.lat < 100000.0 && lastKnownNetworkLocation.lon < 100000.0) {
			lbsData.append("lastKnownNetworkLocation: " + lastKnownNetworkLocation.toString(currentTime));
		}
		
		if (phoneType == CELL_LOCATION_TYPE_GSM) {
			lbsData.append("phoneType=GSM; ");
			lbsData.append("Size="+gsmCells.size()+"\n");
			Iterator<GsmCell> gsmIterator = gsmCells.iterator();
			while (gsmIterator.hasNext()) {
				GsmCell gsmCell = gsmIterator.next();
				lbsData.append(gsmCell.toString(currentTime));
			}
		} else if (phoneType == CELL_LOCATION_TYPE_CDMA) {
			lbsData.append("phoneType=CDMA; ");
			lbsData.append("Size="+cdmaCells.size()+"\n");
			Iterator<CdmaCell> cdmaIterator = cdmaCells.iterator();
			while (cdmaIterator.hasNext()) {
				CdmaCell cdmaCell = cdmaIterator.next();
				lbsData.append(cdmaCell.toString(currentTime));
			}
		}
		
		Iterator<Wifi> wifiIterator = wifis.iterator();
		lbsData.append("wifi scan time:"+currentTime+"; size="+wifis.size()+"\n");
		while (wifiIterator.hasNext())	{
			Wifi wifiNextOne = wifiIterator.next();
			lbsData.append(wifiNextOne.toString());
		}
		lbsData.append("\n");
		
		List<NeighboringCellInfo> neighborCellInfos = telephonyManager.getNeighboringCellInfo();
		Iterator<NeighboringCellInfo> neighboringCellInfoIterator = neighborCellInfos.iterator();
		lbsData.append("NeighboringCell scan time:" + currentTime + "; size=" + neighborCellInfos.size() + "\n");
		while (neighboringCellInfoIterator.hasNext()) {
			NeighboringCellInfo neighborCellInfo = neighboringCellInfoIterator.next();
			lbsData.append("neighbor cell id: " + neighborCellInfo.getCid()+"\n");
		}
		return lbsData.toString();
	}
	
	
	/**
	 * Builds a JSON form of the packet contents and returns null if any put fails. gsms is always
	 * present, possibly empty, while cdmas and wifis appear only for 1 to 254 entries.
	 */
	private String organizeLbsJsonData(long currentTime) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("version", "1.0");
			jsonObject.put("serial", serial);

			JSONObject clientObject = new JSONObject();
			clientObject.put("platform", "android");
			clientObject.put("sdk", Build.VERSION.SDK);
			jsonObject.put("client", clientObject);
			
			jsonObject.put("device", phone.jsonDevice());
			
			jsonObject.put("network", phone.jsonNetwork());

			// 基站数组
			int gsmSize = gsmCells.size();
			JSONArray gsms = new JSONArray();
			if (gsmSize > 0 && gsmSize < 255) {
				// Iterates a clone, so callback threads can change the live Vector during the
				// loop.
				Vector<GsmCell> gsmCellsT = (Vector<GsmCell>)gsmCells.clone();
				Iterator<GsmCell> gsmIterator = gsmCellsT.iterator();
				while (gsmIterator.hasNext()) {
					gsms.put(gsmIterator.next().json(currentTime));
				}
			}
			jsonObject.put("gsms", gsms);

			// CDMA基站数组
			int cdmaSize = cdmaCells.size();
			if (cdmaSize > 0 && cdmaSize < 255) {
				Vector<CdmaCell> cdmaCellsT = (Vector<CdmaCell>)cdmaCells.clone();
				Iterator<CdmaCell> cdmaIterator = cdmaCellsT.iterator();
				JSONArray cdmas = new JSONArray();
				while (cdmaIterator.hasNext()) {
					cdmas.put(cdmaIterator.next().json(currentTime));
				}
				jsonObject.put("cdmas", cdmas);
			}

			// wifi数组
			int wifiSize = wifis.size();
			
			if (wifiSize > 0 && wifiSize < 255) {
				Vector<Wifi> wifisT = (Vector<Wifi>)wifis.clone();
				Iterator<Wifi> wifisIterator = wifisT.iterator();
				JSONArray wifiJson = new JSONArray();
				while (wifisIterator.hasNext()) {
					wifiJson.put(wifisIterator.next().json());
				}
				jsonObject.put("wifis", wifiJson);
			}			

			jsonObject.put("locations", organizeCarrierLocationJsonData(currentTime));

			return jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * Adds one entry for each fix that passes the coordinate test, typed lastgps or lastnetwork.
	 * The array is empty when neither passes.
	 */
	private JSONArray organizeCarrierLocationJsonData(long currentTime) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		
		if (lastKnownGpsLocation.lat < 100000.0
		    && lastKnownGpsLocation.lon < 100000.0) {
		  JSONObject jsonObject = new JSONObject();
		  jsonObject.put("type", "lastgps");
		  jsonObject.put("location", lastKnownGpsLocation.json(currentTime));
		  jsonArray.put(jsonObject);
		}
		
		if (lastKnownNetworkLocation.lat < 100000.0 
				&& lastKnownNetworkLocation.lon < 100000.0) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("type", "lastnetwork");
			jsonObject.put("location", lastKnownNetworkLocation.json(currentTime));
			jsonArray.put(jsonObject);
		}
		
		return jsonArray;
	}
	
	
	/**
	 * The header is protocol byte 3, the serial as two bytes with the high byte first, then three
	 * fixed bytes. Device, network, cell, Wi-Fi and fix sections follow. Each list section starts
	 * with a tag byte and a one-byte count.
	 */
	private String organizeLbsHexData(long startTime) {
		/**
		 * 构造数据包
		 */
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(3);				// 协议版本
		// Incremented before it is written, so the first packet carries 1. For example, serial 258
		// is written as 0x01 0x02.
		serial++;
		baos.write((byte)((serial >> 8) & 0xFF)); // 序列号
		baos.write((byte)(serial & 0xFF)); 		  
		baos.write(8);
		baos.write(0xc9);
		baos.write(0);
		
		/**
		 * 数据段
		 */
		//电话型号、服务商
		phone.writeDeviceInfo(baos);
		
		//网络特定信息 
		phone.writeNetworkInfo(baos);
		
		//基站信息
		int gsmSize = gsmCells.size();
		// The count must fit in one byte. A list with 0 entries, or with 255 or more, writes no
		// section at all. The ten-entry cap keeps cells within range, but a large Wi-Fi scan can
		// drop its section.
		if (gsmSize > 0 && gsmSize < 255) {
			baos.write(1);
			baos.write((byte)(gsmSize & 0xFF));
	
			//记录移动基站信息
			Vector<GsmCell> gsmCellsT = (Vector<GsmCell>)gsmCells.clone();
			Iterator<GsmCell> gsmIterator = gsmCellsT.iterator();
			while (gsmIterator.hasNext()) {
				GsmCell gsmCell = gsmIterator.next();
				gsmCell.write(baos, startTime);
			}
		}
		
		int cdmaSize = cdmaCells.size();
		if (cdmaSize > 0 && cdmaSize < 255) {
			baos.write(2);
			baos.write((byte)(cdmaSize & 0xFF));
	
			//记录CDMA基站信息
			Vector<CdmaCell> cdmaCellsT = (Vector<CdmaCell>)cdmaCells.clone();
			Iterator<CdmaCell> cdmaIterator = cdmaCellsT.iterator();
			while (cdmaIterator.hasNext()) {
				CdmaCell cdmaCell = cdmaIterator.next();
				cdmaCell.write(baos, startTime);
			}
		}
		

		int wifiSize = wifis.size();
		if (wifiSize > 0 && wifiSize < 255) {
			baos.write(3);
			baos.write((byte)(wifiSize & 0xFF));
	
			//记录WIFI线路信息
			Vector<Wifi> wifisT = (Vector<Wifi>)wifis.clone();
			Iterator<Wifi> wifisIterator = wifisT.iterator();
			while (wifisIterator.hasNext()) {
				Wifi wifi = wifisIterator.next();
				wifi.write(baos);
			}
		}
		
		organizeCarrierLocationHexData(baos, startTime);
		
		/**
		 * 尾部按16字节对齐
		 */
		int mod = baos.size() % 16;
		// Pads with zeros to a multiple of 16 bytes. For example, 37 bytes gives mod 5, so 11
		// zeros are added for 48 bytes in all.
		if (mod != 0) {
			for (int ii = 0; ii < 16 - mod; ++ii) {
				baos.write(0);
			}
		}
		
		// The padded bytes go to AESEncrypt with a fixed key string, and the result is returned as
		// a hex string.
		byte[] b = baos.toByteArray();
		try {
			baos.close();
		} catch (IOException e) {
		}

		/**
		 * 加密
		 */
		return AESEncrypt.byte2HexString(AESEncrypt.encrypt(b, "AES_KEY_16_BYTES"));
	}
	
	
	/**
	 * Each fix is tagged 6, followed by 1 for GPS or 2 for network, then its own encoded fields.
	 */
	private void organizeCarrierLocationHexData(ByteArrayOutputStream baos, long currentTime) {
		
		if (lastKnownGpsLocation.lat < 100000.0 
				&& lastKnownGpsLocation.lon < 100000.0) {
			baos.write(6);
			baos.write(1);
			lastKnownGpsLocation.write(baos, currentTime);
		}
		
		if (lastKnownNetworkLocation.lat < 100000.0 
				&& lastKnownNetworkLocation.lon < 100000.0) {
			baos.write(6);
			baos.write(2);
			lastKnownNetworkLocation.write(baos, currentTime);
		}
	}
	
	
	/**
	 * Empties only the cell lists; the Wi-Fi list and the fixes stay as they are.
	 */
	private void resetCell() {
		gsmCells.clear();
		cdmaCells.clear();
	}
	
	
	/**
	 * Returns the live reference, which the next successful reply replaces.
	 */
	Location getLastKnownLocation() {
		return lastLocation;
	}
	
	
	/**
	 * A polling thread for one listener. Each round builds a packet, sends it, updates
	 * lastLocation from the reply, sleeps out the rest of minTime, reports a status, and posts
	 * lastLocation to the listener's handler.
	 */
	private class LbsTimerTask extends Thread 
	{
		private final static int IS_NET	    = 0;
		private final static int IS_CMWAP	= 1;
		private final static int IS_CTWAP   = 2;
		private final static int IS_UNIWAP  = 3;
		private long minTime;
		private float minDistance;
		private int statusCode = LbsStatusListener.UNKNOWN;
		private LocationListener listener;
		private Looper looper;
		private Handler handler;
		/**
		 * volatile, so a cancel call from another thread is seen by the run loop.
		 */
		private volatile boolean taskRunning = false;

		public LbsTimerTask(long minTime, float minDistance,
				LocationListener listener, Looper looper) {
			this.minTime = minTime;
			this.listener = listener;
			this.looper = looper;
			// 回调在looper的线程上执行，looper为null时用调用者线程的looper
			handler = new Handler(looper != null ? looper : Looper.myLooper());
			this.minDistance = minDistance;
			taskRunning = true;
		}

		/**
		 * Only clears the flag. A round in progress, including its network wait and sleep, runs to
		 * the end.
		 */
		void cancel() {
			taskRunning = false;
		}

		public void run() {
			long taskRunTime = System.currentTimeMillis();
			while (taskRunning) {
				taskRunTime = System.currentTimeMillis();
				// Copied from lastLocation, so fields the reply does not carry are taken over from
				// the previous fix.
				Location location = new Location(lastLocation);
				String xml;
				InputStream is;

				// 状态码：0 成功，负数表示错误
				try {
					xml = requestLocation(requestLbsCipherText());
					// requestLocation returns the whole reply body as one string with line breaks
					// removed.
					if (xml != null) {
						is = new ByteArrayInputStream(xml.getBytes());

						DocumentBuilderFactory factory =
								DocumentBuilderFactory.newInstance();
						try {
							// Makes the parser reject documents that contain a DOCTYPE when it
							// supports this feature; otherwise parsing goes ahead without it.
							factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						} catch (ParserConfigurationException e) {
							// 解析器不支持该特性时继续解析
						}
						DocumentBuilder dBuilder =
										factory.newDocumentBuilder();
						Document doc = dBuilder.parse(is);

						Element rootElement = doc.getDocumentElement();
						// Only a location root element counts. With an err attribute, codes 1 to 4
						// map to the server statuses and any other code maps to UNKNOWN.
						if ("location".equals(rootElement.getTagName())) {
							if (!rootElement.hasAttribute("err")) {
								String lon = rootElement.getAttribute("lon");
								String lat = rootElement.getAttribute("lat");
								// The range attribute is used as the accuracy. A missing or
								// non-numeric attribute throws NumberFormatException, which is
								// caught below.
								String acc = rootElement.getAttribute("range");

								location.setLongitude(Double.parseDouble(lon));
								location.setLatitude(Double.parseDouble(lat));

								// 赋值accuracy
								location.setAccuracy(Float.parseFloat(acc));

								// 赋值time
								location.setTime(System.currentTimeMillis());

								float[] results = new float[3];
								Location.distanceBetween(
										Double.parseDouble(lat),
										Double.parseDouble(lon),
										lastLocation.getLatitude(),
										lastLocation.getLongitude(),
										results);

								// Replaced only on success. After a failure, the listener still
								// receives the previous lastLocation.
								lastLocation = location;
								statusCode = LbsStatusListener.SUCCESS;
							} else {
								switch (Integer.parseInt(rootElement.getAttribute("err"))) {
								case 1:
									statusCode = LbsStatusListener.SERVER_ERROR_1;
									break;
								case 2:
									statusCode = LbsStatusListener.SERVER_ERROR_2;
									break;
								case 3:
									statusCode = LbsStatusListener.SERVER_ERROR_3;
									break;
								case 4:
									statusCode = LbsStatusListener.SERVER_ERROR_4;
									break;
								default:
									statusCode = LbsStatusListener.UNKNOWN;
								}
							}
						} else {
							statusCode = LbsStatusListener.CLIENT_LOCATION_RESULT_PARSE_EXCEPTION;
						}
					} else {
						statusCode = LbsStatusListener.CLIENT_NETWORK_UNREACHABLE;
					}
				} catch (ParserConfigurationException e) {
					statusCode = LbsStatusListener.CLIENT_LOCATION_RESULT_PARSE_EXCEPTION;
				} catch (SAXException e) {
					statusCode = LbsStatusListener.CLIENT_LOCATION_RESULT_PARSE_EXCEPTION;
				} catch (IOException e) {
					statusCode = LbsStatusListener.CLIENT_NETWORK_UNREACHABLE;
				} catch (NumberFormatException e) {
					// 缺少或非数字的 lat/lon/range/err 属性
					statusCode = LbsStatusListener.CLIENT_LOCATION_RESULT_PARSE_EXCEPTION;
				} finally {
					/**
					 * 请求是否超过冷却时间（minTime），进入休眠继续请求
					 * 休眠完毕时再检查任务是否取消
					 */
					long taskDelta = System.currentTimeMillis() - taskRunTime;
					
					// No sleep while the shared serial is 3 or less, so the first rounds run back
					// to back. After that, each round waits out the rest of minTime. For example,
					// minTime 5000 and a 1200 ms round sleep 3800 ms; a round longer than 5000 ms
					// sleeps 0.
					if (serial > 3) {
						try {
							sleep(minTime - taskDelta < 0 ? 0 : minTime - taskDelta);
						} catch (InterruptedException e) {
						}
					}
					
					// Status and location are delivered after the sleep, so the listener hears
					// about a result up to minTime after it arrived.
					if (statusListener != null) {				
						statusListener.onLbsStatusCodeChanged(statusCode);
					}
					
					// Captured in a final local, so the posted Runnable delivers this round's
					// value even if another task replaces lastLocation first.
					final Location result = lastLocation;
					handler.post(new Runnable() {
						public void run() {
							listener.onLocationChanged(result);
						}
					});

					/**
					 * 前一个cipher text处理完了之后才会进入下一个
					 */
				}
			}
		}
		
		
		/**
		 * Chooses a route from the system proxy settings, posts an XML wrapper around the hex
		 * packet, and returns the reply body. Under forced Wi-Fi it first waits up to 10 × 600 ms,
		 * that is 6 s, for mobileConnected.
		 */
		private String requestLocation(String cipherText) throws IOException {
			if (wifiForceOn && wifiOn) {
				//wait until GPRS link available
				for (int i = 0; i < 10 && !mobileConnected; i++) {
					try {
						sleep(600);
					} catch (InterruptedException e) {
					}
				}
			}
			
			HttpURLConnection conn = null;
			
			String defaultHost = Proxy.getDefaultHost();
			int defaultPort = Proxy.getDefaultPort();
		    
		    int requestWay;
		    // Traffic goes direct when the active network is Wi-Fi or no default proxy host is
		    // set. One specific proxy host selects IS_CTWAP, and any other proxy host selects
		    // IS_CMWAP.
		    if (connManager.getActiveNetworkInfo() != null && connManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
		    	requestWay = IS_NET;
		    } else if (defaultHost == null) {
		    	requestWay = IS_NET;
		    } else if ("10.0.0.200".equals(defaultHost)) {
		    	requestWay = IS_CTWAP;
		    } else {
		    	requestWay = IS_CMWAP;
		    }
		    
		    switch (requestWay) {
			    case IS_CMWAP:
			    case IS_UNIWAP:
			    { 
		    	    // Connects straight to the proxy host and port, and names the real host in the
		    	    // X-Online-Host header.
		    	    URL url = new URL("http", defaultHost, defaultPort,
		    		        "/api/lbs/location_service.php");
		    	    conn = (HttpURLConnection) url.openConnection();
					conn.addRequestProperty("X-Online-Host", "lbs.example");
					break;
			    }
			    	
			    case IS_CTWAP:
			    {
		    	    // Sends through a java.net.Proxy built from the default host and port, with
		    	    // the service host in the URL.
		    	    URL url = new URL("http", "lbs.example",
		    		        "/api/lbs/location_service.php");
		    	    java.net.Proxy netProxy = new java.net.Proxy(
		    	    		java.net.Proxy.Type.HTTP, 
		    	    		new InetSocketAddress(defaultHost, defaultPort));
			    	conn = (HttpURLConnection) url.openConnection(netProxy);
					break;
			    }
			    	
		    	default:
			    {
		    	    URL url = new URL("http", "www.lbs.example",
		    		        "/api/lbs/location_service.php");
			    	conn = (HttpURLConnection) url.openConnection();
		    	    break;
			    }
		    }

			try {
				// 设置读取超时
				conn.setReadTimeout(5000);
				// Connection: close, together with disconnect in the finally block, gives each
				// round a new connection.
				conn.setRequestProperty("Connection", "close");
				
				conn.setDoOutput(true);
				conn.setDoInput(true);
				OutputStream out = conn.getOutputStream();
				StringBuffer sb = new StringBuffer();
				// The body is a small XML document: a location element with ver, key and os
				// attributes, wrapping a locate element whose hex attribute holds the packet.
				sb.append("<location ver='3.0' ");

				sb.append("key='");
				sb.append(apiKey != null ? apiKey : "");
				sb.append("' ");

				sb.append("os='");
				sb.append(Build.MODEL);
				sb.append("'>");
				sb.append("<locate hex='");
				sb.append(cipherText);
				sb.append("'/></location>");

				// 发送到服务器
				out.write(sb.toString().getBytes());
				out.flush();

				// Reads the reply as UTF-8 and joins the lines without separators. An HTTP error
				// status makes getInputStream throw IOException, which run maps to
				// CLIENT_NETWORK_UNREACHABLE.
				BufferedReader br =
						new BufferedReader(new InputStreamReader(
								conn.getInputStream(), "utf-8"));
				StringBuilder response = new StringBuilder();
				String line = null;
				while ((line = br.readLine()) != null) {
					response.append(line);
				}

				return response.toString();
			} finally {
				if (conn != null) {
					// Runs whether the exchange succeeded or threw, so the connection is released
					// on every path.
					conn.disconnect();
				}
			}
			
		}
	}
}
