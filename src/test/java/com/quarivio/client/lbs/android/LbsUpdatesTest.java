package com.quarivio.client.lbs.android;

import static com.quarivio.client.lbs.android.LocationManagerProxyTest.gsmCell;
import static com.quarivio.client.lbs.android.LocationManagerProxyTest.setAccessPoint;
import static com.quarivio.client.lbs.android.LocationManagerProxyTest.setCell;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quarivio.client.lbs.android.LocationManagerProxyTest.RecordingListener;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * LBS 定位更新：向 stubs/LbsServer.java（LBS 定位服务器的替身）请求位置
 */
@RunWith(RobolectricTestRunner.class)
public class LbsUpdatesTest {

	private static Process stub;
	private static int stubPort;

	private final Application app = RuntimeEnvironment.getApplication();
	private final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<Integer>();
	private final LbsStatusListener statusListener = new LbsStatusListener() {
		@Override
		public void onLbsStatusCodeChanged(int statusCode) {
			statuses.add(statusCode);
		}
	};
	private LocationManagerProxy proxy;

	@BeforeClass
	public static void startStub() throws Exception {
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/LbsServer.java", "0", "stubs/lbs-table.txt").redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		stubPort = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	@After
	public void tearDown() {
		proxy.destroy();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void lbsUpdatesDeliverServerPosition() throws Exception {
		useServer(stubPort);
		setCell(gsmCell(4660, 22136));
		setAccessPoint("00:11:22:33:44:55", "office", -60);
		proxy = LocationManagerProxy.getInstance(app, "key", statusListener);
		RecordingListener listener = new RecordingListener();

		proxy.requestLocationUpdates(LocationManagerProxy.LBS_PROVIDER, 10, 0, listener);
		assertEquals(LbsStatusListener.SUCCESS, (int) statuses.poll(10, SECONDS));
		Location location = listener.locations.poll(10, SECONDS);
		assertEquals(31.235, location.getLatitude(), 1e-6);
		assertEquals(121.48, location.getLongitude(), 1e-6);
		assertEquals(800, location.getAccuracy(), 0);
		assertEquals(31.235, proxy.getLastKnownLocation("lbs").getLatitude(), 1e-6);

		assertTrue(stopped(listener));
		assertNull(listener.locations.poll(500, MILLISECONDS));
	}

	@Test
	public void lbsErrorsReachStatusListener() throws Exception {
		setCell(gsmCell(9, 9));
		proxy = LocationManagerProxy.getInstance(app);
		proxy.setLbsStatusListener(statusListener);

		// 表中没有的基站；经 Wi-Fi 时以代理方式请求绝对 URL
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		useServer(stubPort);
		assertEquals(LbsStatusListener.SERVER_ERROR_2, firstStatus());

		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		useServer(closed.getLocalPort());
		assertEquals(LbsStatusListener.CLIENT_NETWORK_UNREACHABLE, firstStatus());

		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		other.createContext("/", exchange -> {
			byte[] page = "<html/>".getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		other.start();
		try {
			useServer(other.getAddress().getPort());
			assertEquals(LbsStatusListener.CLIENT_LOCATION_RESULT_PARSE_EXCEPTION, firstStatus());
		} finally {
			other.stop(0);
		}

		try {
			proxy.requestLocationUpdates(LocationManagerProxy.LBS_PROVIDER, 10, 0, (LocationListener) null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	/** 通过 Android 的代理设置把客户端指向本机端口 */
	static void useServer(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	private int firstStatus() throws Exception {
		statuses.clear();
		RecordingListener listener = new RecordingListener();
		proxy.requestLocationUpdates(LocationManagerProxy.LBS_PROVIDER, 10, 0, listener);
		Integer status = statuses.poll(10, SECONDS);
		assertTrue(stopped(listener));
		return status;
	}

	/** removeUpdates 之后，等到这个任务不再回调 */
	private boolean stopped(RecordingListener listener) throws Exception {
		proxy.removeUpdates(listener);
		for (int i = 0; i < 20; i++) {
			if (listener.locations.poll(300, MILLISECONDS) == null) {
				return true;
			}
		}
		return false;
	}
}
