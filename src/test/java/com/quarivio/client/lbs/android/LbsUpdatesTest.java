/*
 * Drives LBS location updates end to end against the stub server, which runs once per class as a
 * child JVM on a free loopback port. The client reaches it through the http.proxyHost and
 * http.proxyPort system properties. Status codes from the status listener land in a queue that the
 * tests poll with timeouts, while location callbacks arrive only when next and quiet run
 * Robolectric's main looper. Each test sets the proxy properties before it makes a request, and
 * tearDown clears them and destroys the proxy so that nothing carries into the next test.
 */
package com.quarivio.client.lbs.android;

import static com.quarivio.client.lbs.android.LocationManagerProxyTest.gsmCell;
import static com.quarivio.client.lbs.android.LocationManagerProxyTest.setAccessPoint;
import static com.quarivio.client.lbs.android.LocationManagerProxyTest.setCell;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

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
	/**
	 * Thread-safe and unbounded, so a callback on any thread can add a code while the test thread
	 * waits on it with a timed poll.
	 */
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
		// Port argument 0 lets the stub bind any free port, and stderr is merged so that the
		// single readLine sees the first output line from either stream.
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
		if (proxy != null) {
			proxy.destroy();
		}
		// System properties are JVM-wide, so leaving them set would send the next test's requests
		// to this test's server.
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
		// Waiting for SUCCESS first confirms that the server round trip finished before the looper
		// is pumped for the location.
		assertEquals(LbsStatusListener.SUCCESS, (int) statuses.poll(10, SECONDS));
		Location location = next(listener);
		// Delivery must happen on the main thread, whichever thread performed the request.
		assertSame(Looper.getMainLooper().getThread(), listener.thread);
		// The stub answers these values for the cell and access point set above, and the test
		// expects the accuracy to equal the range in its reply.
		assertEquals(31.235, location.getLatitude(), 1e-6);
		assertEquals(121.48, location.getLongitude(), 1e-6);
		assertEquals(800, location.getAccuracy(), 0);
		assertEquals(31.235, proxy.getLastKnownLocation("lbs").getLatitude(), 1e-6);

		assertTrue(stopped(listener));
		// The pause followed by one looper run catches any callback that was still in flight when
		// removeUpdates returned.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(listener.locations.isEmpty());

		// destroy 结束仍在进行的更新，关闭 GPS 并注销连接监听
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		proxy.requestLocationUpdates(LocationManagerProxy.LBS_PROVIDER, 10, 0, listener);
		assertNotNull(next(listener));
		proxy.destroy();
		proxy = null;
		// After destroy, no LocationManager listener and no broadcast receiver may remain, and
		// quiet then shows that no further LBS callback arrives.
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
		assertTrue(quiet(listener));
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
		// The stub replies err='2' when no section of the packet matches its table, which the
		// client must report as SERVER_ERROR_2.
		assertEquals(LbsStatusListener.SERVER_ERROR_2, firstStatus());

		// Binding port 0 and then closing the socket leaves a loopback port with no listener, so
		// the connection is refused and the client must report the network as unreachable.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		useServer(closed.getLocalPort());
		assertEquals(LbsStatusListener.CLIENT_NETWORK_UNREACHABLE, firstStatus());

		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A one-element array lets the handler lambda read the body that the test swaps in later.
		String[] page = {"<html/>"};
		other.createContext("/", exchange -> {
			byte[] body = page[0].getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		other.start();
		try {
			useServer(other.getAddress().getPort());
			assertEquals(LbsStatusListener.CLIENT_LOCATION_RESULT_PARSE_EXCEPTION, firstStatus());
			page[0] = "<location lat='1' lon='2'/>";
			// A location element without a range is expected to fail parsing as well, rather than
			// yield a partial fix.
			assertEquals(LbsStatusListener.CLIENT_LOCATION_RESULT_PARSE_EXCEPTION, firstStatus());
		} finally {
			other.stop(0);
		}

		try {
			// The cast selects the LocationListener overload, and a null listener must be refused
			// with IllegalArgumentException.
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
		// Clearing first drops codes left by earlier requests, so the poll sees only this
		// request's status; a 10 s timeout leaves null, which fails when it is unboxed on return.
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
		return quiet(listener);
	}

	/** 回调经主线程的 looper 送达：运行 looper，直到 300 ms 内没有回调 */
	private static boolean quiet(RecordingListener listener) throws Exception {
		// Each round clears the queue, sleeps 300 ms and runs the looper, so only callbacks posted
		// in that window count; after 20 busy rounds, about 6 s, it returns false.
		for (int i = 0; i < 20; i++) {
			listener.locations.clear();
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
			if (listener.locations.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/** 运行主线程的 looper，直到送来下一个位置 */
	private static Location next(RecordingListener listener) throws Exception {
		// The looper runs before each poll because callbacks are posted to the main looper and
		// reach the queue only when it runs; 200 polls of 50 ms give about 10 s before null is
		// returned.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Location location = listener.locations.poll(50, MILLISECONDS);
			if (location != null) {
				return location;
			}
		}
		return null;
	}
}
