/*
 * Serves hprose calls and file downloads computed from one catalogue read at start. The
 * constructor turns each four-field line into either the version row or a Rom with a generated zip
 * and its md5. It then registers the four hprose methods on this instance, counts each answered
 * call, and starts an HTTP server whose handler sends every exchange through serve. The static
 * state tests change while handler threads run (down hosts, call counts, latency, cut) is read and
 * written under the class lock. serve checks for a down host first, then treats POST as hprose,
 * then tries the GET routes. download adds Range, delay and cut handling.
 */
package emuroms.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import hprose.common.HproseContext;
import hprose.io.ByteBufferStream;
import hprose.server.HproseService;
import hprose.server.HproseServiceEvent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * A stand-in for the app's server, which can't be had here: one HTTP server on 127.0.0.1 port 80
 * that answers the app's hprose calls (getVersion, list, search, get; POST, any host and path)
 * and the plain downloads (ROM zips and pictures on files.emuroms.example, gba_bios.zip on the
 * server hosts). Every answer is computed from the catalogue file (stubs/catalogue.tsv, or the
 * file named by -Demuroms.catalogue) and the request. The host names reach it through
 * -Djdk.net.hosts.file=stubs/hosts.
 */
public class RomServer {
	/** C.LANGUAGES: index 0 lists every language. */
	static final String[] LANGUAGES = {
		"All", "English", "Japanese", "Chinese", "French", "German", "Spanish", "Italian",
	};
	static final int PAGE_SIZE = 10;
	static final String FILES_HOST = "files.emuroms.example";
	static final String[] SERVER_HOSTS = {
		"api.emuroms.example", "emuroms-plus.gae.example", "backup.emuroms.example",
	};
	/** Fixed entry time, so that a zip's bytes (and md5) depend only on the catalogue. */
	static final LocalDateTime ZIP_TIME = LocalDateTime.of(2011, 6, 1, 12, 0);

	private static final Pattern ROM_PATH = Pattern.compile("/roms/([^/]+)/([^/]+)\\.zip");
	private static final Pattern PIC_PATH = Pattern.compile("/pics/([^/]+)/(title|1|2)\\.png");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

	private static RomServer running;
	private static final Set<String> downHosts = new HashSet<String>();
	private static final HashMap<String, Integer> calls = new HashMap<String, Integer>();
	private static int latency;
	private static boolean cut;

	/** One catalogue line and its zip. */
	static class Rom {
		String id, type, title, lang;
		byte[] zip;
		String md5;
	}

	private final List<Rom> roms = new ArrayList<Rom>();
	private final HashMap<String, Object> version = new HashMap<String, Object>();
	private String versionPackage;
	private final byte[] bios;
	private final Service service = new Service();
	private final HttpServer http;

	/** Hands an hprose request body to hprose and gives back its reply. */
	static class Service extends HproseService {
		byte[] answer(byte[] body) throws IOException {
			ByteBufferStream request = new ByteBufferStream();
			request.write(body);
			request.flip();
			return handle(request, new HproseContext()).toArray();
		}
	}

	private RomServer(String catalogue) throws IOException {
		int n = 0;
		for (String line : Files.readAllLines(Paths.get(catalogue), StandardCharsets.UTF_8)) {
			++n;
			if (line.trim().length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t");
			if (f[0].equals("version") && f.length == 4) {
				versionPackage = f[1];
				version.put("versionCode", Integer.valueOf(f[2]));
				version.put("versionName", f[3]);
			} else if (f.length == 4) {
				Rom rom = new Rom();
				rom.id = f[0];
				rom.type = f[1];
				rom.title = f[2];
				rom.lang = f[3];
				rom.zip = zip(rom.title + "." + rom.type, bytes(rom.id, 6144 + Math.abs(rom.id.hashCode() % 4096)));
				rom.md5 = md5(rom.zip);
				roms.add(rom);
			} else {
				throw new IOException(catalogue + ":" + n + ": expected 4 tab-separated fields");
			}
		}
		bios = zip("gba_bios.bin", bytes("gba_bios", 16384));

		service.add("getVersion", this);
		service.add("list", this);
		service.add("search", this);
		service.add("get", this);
		service.setEvent(new HproseServiceEvent() {
			public void onBeforeInvoke(String name, Object[] args, boolean byRef, HproseContext context) {
			}

			public void onAfterInvoke(String name, Object[] args, boolean byRef, Object result, HproseContext context) {
				synchronized (RomServer.class) {
					Integer count = calls.get(name);
					calls.put(name, count == null ? 1 : count + 1);
				}
			}

			public void onSendError(Throwable e, HproseContext context) {
			}
		});

		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "RomServer");
			t.setDaemon(true);
			return t;
		}));
		http.createContext("/", exchange -> {
			try {
				serve(exchange);
			} finally {
				exchange.close();
			}
		});
		http.start();
	}

	/** Starts the server once per JVM (later calls return the running one). */
	public static synchronized RomServer start() throws IOException {
		if (running == null) {
			running = new RomServer(System.getProperty("emuroms.catalogue", "stubs/catalogue.tsv"));
		}
		return running;
	}

	/** While down, requests whose Host header is that host get HTTP 503. */
	public static synchronized void setDown(String host, boolean down) {
		if (down) {
			downHosts.add(host.toLowerCase(Locale.ROOT));
		} else {
			downHosts.remove(host.toLowerCase(Locale.ROOT));
		}
	}

	/** How many hprose calls of that name were answered. */
	public static synchronized int calls(String method) {
		Integer count = calls.get(method);
		return count == null ? 0 : count;
	}

	/** A delay before a GET download's body starts (after its headers). */
	public static synchronized void setLatency(int millis) {
		latency = millis;
	}

	/** While set, a GET download sends half its body and then drops the connection. */
	public static synchronized void setCut(boolean on) {
		cut = on;
	}

	private static synchronized boolean isDown(String host) {
		return downHosts.contains(host);
	}

	private static synchronized boolean isCut() {
		return cut;
	}

	private static synchronized int latency() {
		return latency;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("RomServer: listening on http://127.0.0.1:80/");
		Thread.currentThread().join();
	}

	// The hprose methods.

	public HashMap<String, Object> getVersion(String packageName) {
		if (!packageName.equals(versionPackage)) {
			throw new IllegalArgumentException("unknown package: " + packageName);
		}
		return new HashMap<String, Object>(version);
	}

	public ArrayList<HashMap<String, Object>> list(String type, int page, int language) {
		return page(type, "", page, language);
	}

	public ArrayList<HashMap<String, Object>> search(String type, String query, int page, int language) {
		return page(type, query == null ? "" : query, page, language);
	}

	public HashMap<String, Object> get(String id) {
		Rom rom = find(id);
		if (rom == null) {
			throw new IllegalArgumentException("unknown ROM: " + id);
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("title", rom.title);
		map.put("title_pic", picUrl(rom, "title"));
		ArrayList<String> pics = new ArrayList<String>();
		pics.add(picUrl(rom, "1"));
		pics.add(picUrl(rom, "2"));
		map.put("content_pics", pics);
		map.put("filename", rom.title + ".zip");
		map.put("filesize", String.valueOf(rom.zip.length));
		map.put("lang", rom.lang);
		map.put("ref", "/roms/" + rom.type + "/" + rom.id + ".html");
		map.put("filemd5", rom.md5);
		map.put("dl_path", "http://" + FILES_HOST + "/roms/" + rom.type + "/" + rom.id + ".zip");
		return map;
	}

	/** One page (PAGE_SIZE, page 0 first) of the type's ROMs in that language whose title holds the query. */
	private ArrayList<HashMap<String, Object>> page(String type, String query, int page, int language) {
		if (language < 0 || language >= LANGUAGES.length) {
			throw new IllegalArgumentException("unknown language: " + language);
		}
		if (page < 0) {
			throw new IllegalArgumentException("bad page: " + page);
		}
		String q = query.toLowerCase(Locale.ROOT);
		ArrayList<HashMap<String, Object>> found = new ArrayList<HashMap<String, Object>>();
		for (Rom rom : roms) {
			if (rom.type.equals(type)
					&& (language == 0 || rom.lang.equals(LANGUAGES[language]))
					&& rom.title.toLowerCase(Locale.ROOT).contains(q)) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", rom.id);
				map.put("title", rom.title);
				map.put("title_pic", picUrl(rom, "title"));
				map.put("lang", rom.lang);
				map.put("filesize", String.valueOf(rom.zip.length));
				found.add(map);
			}
		}
		int from = Math.min(page * PAGE_SIZE, found.size());
		int to = Math.min(from + PAGE_SIZE, found.size());
		return new ArrayList<HashMap<String, Object>>(found.subList(from, to));
	}

	private Rom find(String id) {
		for (Rom rom : roms) {
			if (rom.id.equals(id)) {
				return rom;
			}
		}
		return null;
	}

	private static String picUrl(Rom rom, String name) {
		return "http://" + FILES_HOST + "/pics/" + rom.id + "/" + name + ".png";
	}

	// HTTP.

	private void serve(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (isDown(host)) {
			reply(exchange, 503, "text/plain", ("503 " + host + " is down\n").getBytes(StandardCharsets.UTF_8));
		} else if (method.equals("POST")) {
			byte[] body = exchange.getRequestBody().readAllBytes();
			reply(exchange, 200, "text/plain", service.answer(body));
		} else if (!method.equals("GET")) {
			reply(exchange, 405, "text/plain", "405 method not allowed\n".getBytes(StandardCharsets.UTF_8));
		} else if (host.equals(FILES_HOST) && ROM_PATH.matcher(path).matches()) {
			Matcher m = ROM_PATH.matcher(path);
			m.matches();
			Rom rom = find(m.group(2));
			if (rom != null && rom.type.equals(m.group(1))) {
				download(exchange, rom.zip);
			} else {
				notFound(exchange);
			}
		} else if (host.equals(FILES_HOST) && PIC_PATH.matcher(path).matches()) {
			Matcher m = PIC_PATH.matcher(path);
			m.matches();
			Rom rom = find(m.group(1));
			if (rom != null) {
				reply(exchange, 200, "image/png", png(rom.id + "/" + m.group(2)));
			} else {
				notFound(exchange);
			}
		} else if (path.equals("/gba_bios.zip") && List.of(SERVER_HOSTS).contains(host)) {
			download(exchange, bios);
		} else {
			notFound(exchange);
		}
	}

	/** 200 with the whole file, or 206 with the rest for "Range: bytes=N-". */
	private static void download(HttpExchange exchange, byte[] data) throws IOException {
		int start = 0;
		int status = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = RANGE.matcher(range == null ? "" : range.trim());
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (m.matches()) {
			long first = Long.parseLong(m.group(1));
			if (first >= data.length) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			start = (int) first;
			status = 206;
			exchange.getResponseHeaders().set("Content-Range",
					"bytes " + start + "-" + (data.length - 1) + "/" + data.length);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/zip");
		exchange.sendResponseHeaders(status, data.length - start);
		OutputStream out = exchange.getResponseBody();
		out.flush();
		int delay = latency();
		if (delay > 0) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (isCut()) {
			out.write(data, start, (data.length - start) / 2);
			out.flush();
			throw new IOException("download cut");
		}
		out.write(data, start, data.length - start);
	}

	private static void notFound(HttpExchange exchange) throws IOException {
		reply(exchange, 404, "text/plain", "404 not found\n".getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}

	// Generated files.

	/** Some bytes that depend only on the seed. */
	static byte[] bytes(String seed, int length) {
		byte[] data = new byte[length];
		new Random(seed.hashCode()).nextBytes(data);
		return data;
	}

	/** A zip holding one entry. */
	static byte[] zip(String name, byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		ZipEntry entry = new ZipEntry(name);
		entry.setTimeLocal(ZIP_TIME);
		zip.putNextEntry(entry);
		zip.write(data);
		zip.closeEntry();
		zip.close();
		return out.toByteArray();
	}

	static String md5(byte[] data) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A small picture: stripes in two colours taken from the name. */
	static byte[] png(String name) throws IOException {
		Random random = new Random(name.hashCode());
		int a = random.nextInt(0x1000000);
		int b = random.nextInt(0x1000000);
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 120; ++y) {
			for (int x = 0; x < 160; ++x) {
				image.setRGB(x, y, (x + y) / 20 % 2 == 0 ? a : b);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
