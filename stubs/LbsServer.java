/*
 * Stand-in for the LBS location server, which can't be had here.
 * It answers the SDK's POST to /api/lbs/location_service.php: it decrypts the cipher ticket,
 * reads the packet as the SDK writes it and answers a position from the packet's own fixes,
 * or from the cells and access points that its table knows.
 *
 * Run: java stubs/LbsServer.java PORT TABLE   (PORT 0 picks a free one; the port taken is printed)
 * The SDK reaches it through Android's proxy setting: http.proxyHost=127.0.0.1, http.proxyPort=PORT.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LbsServer {

	// the client's protocol key (AESEncrypt, AES/ECB/NoPadding)
	private static final String KEY = "AES_KEY_16_BYTES";
	private static final Pattern HEX = Pattern.compile("<locate\\s+hex=['\"]([^'\"]*)['\"]");

	/** 表中的一个已知位置 */
	static class Place {
		final double lat, lon, range;

		Place(double lat, double lon, double range) {
			this.lat = lat;
			this.lon = lon;
			this.range = range;
		}
	}

	/** 数据包无法读取 */
	static class BadPacket extends Exception {
		BadPacket(String message) {
			super(message);
		}
	}

	private final Map<String, Place> table = new HashMap<String, Place>();

	/**
	 * Table lines: "gsm LAC CID LAT LON RANGE", "cdma SID NID BSID LAT LON RANGE",
	 * "wifi MAC LAT LON RANGE"; '#' starts a comment.
	 */
	LbsServer(String tableFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(tableFile), StandardCharsets.UTF_8)) {
			line = line.replaceAll("#.*", "").trim();
			if (line.isEmpty()) {
				continue;
			}
			String[] f = line.split("\\s+");
			int n = f.length;
			String key = String.join(" ", Arrays.copyOfRange(f, 0, n - 3)).toLowerCase(Locale.ROOT);
			table.put(key, new Place(Double.parseDouble(f[n - 3]), Double.parseDouble(f[n - 2]),
					Double.parseDouble(f[n - 1])));
		}
	}

	/** 请求体 → 应答 XML */
	String answer(String body) {
		Matcher m = HEX.matcher(body);
		if (!m.find()) {
			return "<location err='1'/>";
		}
		try {
			Place place = locate(decrypt(m.group(1)));
			if (place == null) {
				return "<location err='2'/>";
			}
			return String.format(Locale.ROOT, "<location lon='%.6f' lat='%.6f' range='%.1f'/>",
					place.lon, place.lat, place.range);
		} catch (BadPacket e) {
			return "<location err='1'/>";
		}
	}

	static byte[] decrypt(String hex) throws BadPacket {
		if (hex.isEmpty() || hex.length() % 32 != 0 || !hex.matches("[0-9a-fA-F]+")) {
			throw new BadPacket("bad hex");
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new BadPacket(e.toString());
		}
	}

	/**
	 * Reads the packet section by section as LbsManager.organizeLbsHexData writes it and
	 * gives the GPS fix, else the network fix, else the mean of the known cells, stations and
	 * access points; null when nothing in it can be located.
	 */
	Place locate(byte[] packet) throws BadPacket {
		ByteBuffer in = ByteBuffer.wrap(packet);
		try {
			// header: version 3, serial (2 bytes), 8, 0xc9, 0
			if (in.get() != 3) {
				throw new BadPacket("version");
			}
			in.getShort();
			if (in.get() != 8 || in.get() != (byte) 0xc9 || in.get() != 0) {
				throw new BadPacket("header");
			}
			Place gps = null, network = null;
			double lat = 0, lon = 0, range = 0;
			int known = 0;
			while (in.hasRemaining()) {
				int section = in.get() & 0xff;
				if (section == 0) {
					break;		// 尾部的 16 字节对齐
				}
				if (section == 6) {
					int kind = in.get();
					double fixLon = in.getInt() / 1E6;
					double fixLat = in.getInt() / 1E6;
					Place fix = new Place(fixLat, fixLon, in.getInt());
					in.getInt();	// age
					if (kind == 1) {
						gps = fix;
					} else if (kind == 2) {
						network = fix;
					} else {
						throw new BadPacket("fix kind " + kind);
					}
					continue;
				}
				int count = in.get() & 0xff;
				for (int i = 0; i < count; i++) {
					String key;
					switch (section) {
					case 5:		// device
					case 7:		// network
						in.get();	// tag
						string(in);
						continue;
					case 1:		// GSM: lac, cid, age
						key = "gsm " + in.getInt() + " " + in.getInt();
						in.getInt();
						break;
					case 2:		// CDMA: nid, sid, bsid, lon, lat, age
						int nid = in.getInt();
						int sid = in.getInt();
						key = "cdma " + sid + " " + nid + " " + in.getInt();
						in.position(in.position() + 12);
						break;
					case 3:		// Wi-Fi: mac, ssid, rssi
						key = "wifi " + string(in).toLowerCase(Locale.ROOT);
						string(in);
						in.getInt();
						break;
					default:
						throw new BadPacket("section " + section);
					}
					Place place = table.get(key);
					if (place != null) {
						lat += place.lat;
						lon += place.lon;
						range = Math.max(range, place.range);
						known++;
					}
				}
			}
			if (gps != null) {
				return gps;
			}
			if (network != null) {
				return network;
			}
			return known == 0 ? null : new Place(lat / known, lon / known, range);
		} catch (RuntimeException e) {	// 数据包被截断
			throw new BadPacket(e.toString());
		}
	}

	private static String string(ByteBuffer in) {
		byte[] b = new byte[in.get() & 0xff];
		in.get(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	/** 直接请求（带 X-Online-Host）和经代理的绝对 URL 请求都落到同一路径 */
	void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		byte[] reply = answer(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java stubs/LbsServer.java PORT TABLE");
			System.exit(2);
		}
		LbsServer lbs = new LbsServer(args[1]);
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/api/lbs/location_service.php", lbs::handle);
		server.start();
		System.out.println("LbsServer listening on 127.0.0.1:" + server.getAddress().getPort());
		System.out.flush();
	}
}
