// A STAND-IN for the networked music server (the "device") that the app remote-controls; it is NOT the real device.
// A small HTTP server (/, stat.php, plist.php, cover.php, ccom.php, cconf.php) that keeps its own state - queue, playback,
// library, playlists, config, firmware - loaded from stubs/data/device.json and changed only by the requests it gets.
// It announces itself over mDNS (JmDNS) as "nabucco-web-interface" under "_http._tcp.local." on the address it serves.
// Run: java stubs.DeviceStandIn <address> <port> [firmwareVersion]   (data dir: -Dstubs.data=<dir>, else stubs/data)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class DeviceStandIn {

	private static final String SERVICE_TYPE = "_http._tcp.local.", SERVICE_NAME = "nabucco-web-interface";
	private static final long REBOOT_MS = 2500;
	private static final Pattern URL_ENCODED = Pattern.compile("[A-Za-z0-9.*_+%-]*"), PERCENT = Pattern.compile(".*%[0-9A-Fa-f]{2}.*");
	private static final Pattern STATION = Pattern.compile("<NAME>\\s*(.*?)\\s*</NAME>\\s*<URL>\\s*(.*?)\\s*</URL>", Pattern.DOTALL);
	private static final Set<String> NEEDS_ARG = Set.of("delete", "add", "playlist", "playlistadd", "load", "rm", "artistinfo");
	/** JmDNS instances still sending their goodbye; a new announcement waits for them, so no late goodbye withdraws it. */
	private static final List<Thread> CLOSING = new CopyOnWriteArrayList<>();

	private record Entry(String file, int id) {}

	private final String host;
	private int port;
	private HttpServer server;
	private ExecutorService pool;
	private final Object mdnsLock = new Object();
	private JmDNS jmdns;
	private boolean stopped;

	private final Path dataDir;
	private final Map<String, Object> data, firmware, config;
	private final List<Map<String, Object>> library = new ArrayList<>();
	private final Map<String, Map<String, Object>> byFile = new HashMap<>();
	private final Map<String, List<String>> playlists = new LinkedHashMap<>();
	private Map<String, String> stations;
	private String firmwareVersion;
	private long dbUpdate;

	private final List<Entry> queue = new ArrayList<>();
	private final Random rnd = new Random(7);
	private int nextId = 1, cur = -1, queueVersion = 1, volume, repeat, random, single, consume, speakerVolume;
	private boolean speakerOn, sshOn;
	private String state = "stop", lastCommand = "";
	private double elapsed, played;
	private long playSince, bootTime = System.currentTimeMillis(), offlineFrom = Long.MAX_VALUE, offlineUntil;
	private int fwPhase, fwPolls; // 0 idle, 1 downloading, 2 downloaded, 3 installing, 4 installed (takes effect on reboot)

	public DeviceStandIn(String host, int port) {
		this.host = host;
		this.port = port;
		dataDir = findDataDir();
		try {
			data = map(Json.parse(Files.readString(dataDir.resolve("device.json"))));
		} catch (IOException e) {
			throw new IllegalStateException("device stand-in: cannot read " + dataDir.resolve("device.json"), e);
		}
		for (Object o : list(data.get("library"))) {
			library.add(map(o));
			byFile.put(str(map(o).get("file")), map(o));
		}
		map(data.get("playlists")).forEach((name, files) -> playlists.put(name, strings(files)));
		config = map(data.get("config"));
		firmware = map(data.get("firmware"));
		firmwareVersion = str(firmware.get("installed"));
		dbUpdate = ((Number) data.get("db_update")).longValue();
		Map<String, Object> st = map(data.get("status"));
		volume = num(st.get("volume"));
		repeat = num(st.get("repeat"));
		random = num(st.get("random"));
		single = num(st.get("single"));
		consume = num(st.get("consume"));
		strings(st.get("queue")).forEach(this::add);
		cur = queue.isEmpty() ? -1 : 0;
	}

	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 50);
		pool = Executors.newCachedThreadPool(r -> daemon(new Thread(r, "device-stand-in")));
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
		port = server.getAddress().getPort();
		bootTime = System.currentTimeMillis();
		String label = str(config.get("hostname")).replaceAll("[^A-Za-z0-9-]", "-");
		daemon(new Thread(() -> {
			try {
				awaitClosed();
				JmDNS j = JmDNS.create(InetAddress.getByName(host), label.isEmpty() ? "musicserver" : label);
				j.registerService(ServiceInfo.create(SERVICE_TYPE, SERVICE_NAME, port, ""));
				synchronized (mdnsLock) {
					if (stopped) closeLater(j);
					else jmdns = j;
				}
			} catch (IOException e) {
				System.err.println("device stand-in: mDNS announcement failed: " + e);
			}
		}, "device-stand-in-mdns")).start();
	}

	/** Stops serving at once; the mDNS announcement is withdrawn (unregistered, JmDNS closed) in the background. */
	public void stop() {
		synchronized (mdnsLock) {
			stopped = true;
			if (jmdns != null) closeLater(jmdns);
			jmdns = null;
		}
		if (server != null) server.stop(0);
		if (pool != null) pool.shutdownNow();
	}

	private static Thread daemon(Thread t) {
		t.setDaemon(true);
		return t;
	}

	private static void closeLater(JmDNS j) {
		Thread t = new Thread(() -> {
			try { j.close(); } catch (IOException e) { } // close() unregisters the service (sends its goodbye), then closes
		}, "device-stand-in-mdns-close");
		CLOSING.add(t);
		t.start();
	}

	private static void awaitClosed() {
		for (Thread t : CLOSING)
			try {
				t.join();
				CLOSING.remove(t);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
	}

	public synchronized int getPort() { return port; }
	public String getBaseUrl() { return "http://" + host + ":" + getPort() + "/"; }
	/** The installed firmware version getSystem reports (below 1.3.4 the app shows its incompatible-version dialog). */
	public synchronized void setFirmwareVersion(String version) { firmwareVersion = version; }
	public synchronized String getFirmwareVersion() { return firmwareVersion; }
	/** The library's change stamp (stat.php and getSystem "db_update"); a larger one makes the app sync again. */
	public synchronized void setDbUpdate(long stamp) { dbUpdate = stamp; }
	/** What stat.php would answer now. */
	public String getStatusJson() { return Json.write(status()); }
	public synchronized String getConfigJson() { return Json.write(config); }
	public synchronized int getVolume() { return volume; }
	/** The last ccom.php command with its decoded arguments, space-separated, e.g. "add http://host/stream". */
	public synchronized String getLastCommand() { return lastCommand; }

	/** "play", "pause" or "stop". */
	public synchronized String getPlayState() {
		tick();
		return state;
	}

	public synchronized List<String> getQueue() {
		List<String> files = new ArrayList<>();
		queue.forEach(e -> files.add(e.file()));
		return files;
	}

	public synchronized Map<String, List<String>> getPlaylists() {
		Map<String, List<String>> copy = new LinkedHashMap<>();
		playlists.forEach((k, v) -> copy.put(k, new ArrayList<>(v)));
		return copy;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java stubs.DeviceStandIn <address> <port> [firmwareVersion]");
			System.exit(2);
		}
		System.setProperty("java.awt.headless", "true");
		DeviceStandIn device = new DeviceStandIn(args[0], Integer.parseInt(args[1]));
		if (args.length > 2) device.setFirmwareVersion(args[2]);
		device.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			device.stop();
			awaitClosed();
		}));
		System.out.println("device stand-in serving " + device.getBaseUrl() + " (firmware " + device.getFirmwareVersion() + ")");
		Thread.currentThread().join();
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath(), raw = ex.getRequestURI().getRawQuery();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (!isOnline()) send(ex, 503, "text/plain", new byte[0]);
			else if (path.equals("/")) send(ex, 200, "text/html; charset=utf-8", "<html><body>music server stand-in</body></html>".getBytes(UTF_8));
			else if (path.equals("/stat.php")) json(ex, status());
			else if (path.equals("/plist.php")) json(ex, obj("playlist", queueSongs()));
			else if (path.equals("/cconf.php")) json(ex, configCommand(str(query(raw).get("com")), text(body)));
			else if (path.equals("/ccom.php")) json(ex, deviceCommand(raw == null ? "" : raw));
			else if (path.equals("/cover.php")) {
				byte[] img = cover(query(raw));
				send(ex, img == null ? 404 : 200, "image/jpeg", img == null ? new byte[0] : img);
			} else send(ex, 404, "text/plain", new byte[0]);
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void json(HttpExchange ex, Map<String, Object> reply) throws IOException {
		send(ex, reply.containsKey("error") ? 400 : 200, "application/json; charset=utf-8", Json.write(reply).getBytes(UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) ex.getResponseBody().write(body);
	}

	/** The app's setConfig body goes out in ISO-8859-1 (StringEntity's default); UTF-8 is tried first. */
	private static String text(byte[] body) {
		try { return UTF_8.newDecoder().decode(ByteBuffer.wrap(body)).toString(); } catch (CharacterCodingException e) { return new String(body, ISO_8859_1); }
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String part : raw == null ? new String[0] : raw.split("&")) {
			int i = part.indexOf('=');
			q.put(decode(i < 0 ? part : part.substring(0, i)), decode(i < 0 ? "" : part.substring(i + 1)));
		}
		return q;
	}

	private static String decode(String s) {
		try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
	}

	/**
	 * One ccom.php argument: URLEncoder output (PlayerCommands) is decoded; a raw value (Commands.simpleCommand, e.g.
	 * r_start's URL) is kept as sent; a value encoded twice (Hifidelio.addURL, then PlayerCommands) is decoded twice.
	 */
	private static String argument(String v) {
		for (int i = 0; i < 2 && URL_ENCODED.matcher(v).matches() && (i == 0 || PERCENT.matcher(v).matches()); i++)
			v = decode(v);
		return v;
	}

	/** ccom.php?com=<c>[&arg1=argument=<v1>[&arg2=argument=<v2>]]; a raw value may itself hold '&', '=' or '?'. */
	private Map<String, Object> deviceCommand(String raw) {
		String com = "", a1 = null, a2 = null;
		int i1 = raw.indexOf("arg1=argument=");
		for (String part : (i1 < 0 ? raw : raw.substring(0, i1)).split("&"))
			if (part.startsWith("com=")) com = decode(part.substring(4));
		if (i1 >= 0) {
			String rest = raw.substring(i1 + "arg1=argument=".length());
			int i2 = rest.lastIndexOf("&arg2=argument=");
			if (i2 >= 0) {
				a2 = argument(rest.substring(i2 + "&arg2=argument=".length()));
				rest = rest.substring(0, i2);
			}
			a1 = argument(rest);
		}
		return command(com, a1, a2);
	}

	// ---- playback ----

	private synchronized boolean isOnline() {
		long now = System.currentTimeMillis();
		return now < offlineFrom || now >= offlineUntil;
	}

	/** Brings elapsed time up to now and moves on at the end of each song. */
	private void tick() {
		if (state.equals("play")) {
			long now = System.currentTimeMillis();
			elapsed += (now - playSince) / 1000.0;
			played += (now - playSince) / 1000.0;
			playSince = now;
		}
		while (state.equals("play") && current() != null) {
			int time = num(song(current().file()).get("time"));
			if (time <= 0 || elapsed < time) break;
			double over = elapsed - time;
			advance();
			elapsed = state.equals("play") ? over : 0;
		}
	}

	private Entry current() {
		return cur >= 0 && cur < queue.size() ? queue.get(cur) : null;
	}

	/** To the next song (consume drops the one left, random picks any, repeat wraps); stops after the last. */
	private void advance() {
		int n = queue.size(), next = cur + 1;
		if (consume == 1 && current() != null) {
			queue.remove(cur);
			queueVersion++;
			next = cur;
			n--;
		}
		if (random == 1 && n > 0) next = rnd.nextInt(n);
		if (next >= n && repeat == 1 && n > 0) next = 0;
		if (next < n) cur = next;
		else {
			cur = n > 0 ? 0 : -1;
			stopPlayback();
		}
	}

	private void stopPlayback() {
		state = "stop";
		elapsed = 0;
	}

	private void clearQueue() {
		queue.clear();
		queueVersion++;
		cur = -1;
		stopPlayback();
	}

	private void add(String file) {
		queue.add(new Entry(file, nextId++));
		queueVersion++;
	}

	/** pos < 0: resume, or start at the current position; otherwise play that position. */
	private boolean play(int pos) {
		if (queue.isEmpty() || pos >= queue.size()) return false;
		if (pos >= 0 || state.equals("stop")) {
			cur = pos >= 0 ? pos : Math.max(cur, 0);
			elapsed = 0;
		}
		state = "play";
		playSince = System.currentTimeMillis();
		return true;
	}

	private void delete(int pos) {
		queue.remove(pos);
		queueVersion++;
		if (pos < cur) cur--;
		else if (pos == cur) elapsed = 0;
		if (queue.isEmpty()) clearQueue();
		else if (cur >= queue.size()) {
			cur = 0;
			stopPlayback();
		}
	}

	private static boolean isUrl(String file) {
		return file.contains("://");
	}

	/** The library's song for a file, or what the device knows of a file or stream URL outside its library. */
	private Map<String, Object> song(String file) {
		Map<String, Object> s = byFile.get(file);
		if (s != null) return s;
		String title = isUrl(file) ? stationName(file) : file.substring(file.lastIndexOf('/') + 1);
		return isUrl(file) ? obj("file", file, "title", title, "name", title, "time", 0) : obj("file", file, "title", title, "time", 0);
	}

	/** Song objects in plist.php's keys, "pos" their index (and "id" the queue entry's id). */
	private List<Object> songsWithPos(List<String> files, List<Entry> entries) {
		List<Object> out = new ArrayList<>();
		for (int p = 0; p < files.size(); p++) {
			Map<String, Object> s = new LinkedHashMap<>(song(files.get(p)));
			s.put("pos", p);
			if (entries != null) s.put("id", entries.get(p).id());
			out.add(s);
		}
		return out;
	}

	private synchronized List<Object> queueSongs() {
		return songsWithPos(getQueue(), queue);
	}

	private synchronized Map<String, Object> status() {
		tick();
		Map<String, Object> m = obj("volume", volume, "repeat", repeat, "random", random, "single", single, "consume", consume,
				"playlist", queueVersion, "playlistlength", queue.size(), "xfade", 0, "mixrampdb", 0.0, "mixrampdelay", "nan",
				"state", state, "db_update", dbUpdate);
		Entry e = current();
		if (e != null) {
			Map<String, Object> s = song(e.file());
			m.putAll(obj("song", cur, "songid", e.id(), "title", str(s.get("title")), "artist", str(s.get("artist")),
					"album", str(s.get("album")), "totaltime", num(s.get("time")), "elapsed", Math.round(elapsed * 1000) / 1000.0));
			if (isUrl(e.file())) m.putAll(obj("name", stationName(e.file()), "rplay", state.equals("play")));
		}
		return m;
	}

	/** A station's name from the station directory's data (stubs/data/radio: NAME then URL), else the URL itself. */
	private synchronized String stationName(String url) {
		if (stations == null) {
			stations = new HashMap<>();
			if (Files.isDirectory(dataDir.resolve("radio")))
				try (Stream<Path> files = Files.walk(dataDir.resolve("radio"))) {
					for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
						for (Matcher m = STATION.matcher(Files.readString(f)); m.find();)
							stations.put(unXml(m.group(2)), unXml(m.group(1)));
				} catch (IOException | RuntimeException e) {
					System.err.println("device stand-in: station data unreadable: " + e);
				}
		}
		return stations.getOrDefault(url.trim(), url);
	}

	private static String unXml(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	// ---- cconf.php ----

	private synchronized Map<String, Object> configCommand(String com, String body) {
		tick();
		switch (com) {
		case "getSystem":
			Set<String> artists = new HashSet<>(), albums = new HashSet<>();
			int dbPlaytime = 0;
			for (Map<String, Object> s : library) {
				artists.add(str(s.get("artist")));
				albums.add(s.get("albumartist") + "\n" + s.get("album"));
				dbPlaytime += num(s.get("time"));
			}
			Map<String, Object> disk = map(data.get("disk"));
			return obj("temp_cpu", temperature("cpu", 4.5), "temp_brd", temperature("board", 1.5), "hardware_type", data.get("hardware_type"),
					"version", firmwareVersion, "version_new", firmware.get("available"), "ip", host, "disk_free", disk.get("free"),
					"disk_music", disk.get("music"), "disk_system", disk.get("system"), "disk_data", disk.get("data"),
					"serialnumber", data.get("serialnumber"), "artists", artists.size(), "albums", albums.size(), "songs", library.size(),
					"uptime", (System.currentTimeMillis() - bootTime) / 1000, "playtime", (long) played, "db_playtime", dbPlaytime,
					"db_update", dbUpdate);
		case "getConfig": return map(Json.parse(Json.write(config)));
		case "setConfig":
			config.putAll(map(Json.parse(body)));
			return ok();
		case "getFirmwareVersion": return obj("version", firmware.get("available"));
		case "getFirmware":
			fwPhase = 1;
			fwPolls = 0;
			return obj("started", "true");
		case "getFirmwareStatus":
			if ((fwPhase == 1 || fwPhase == 3) && ++fwPolls < 3) return obj("status", fwPhase == 1 ? "Downloading" : "Installing");
			if (fwPhase == 1 || fwPhase == 3) fwPhase++;
			return obj("status", fwPhase == 0 ? "false" : "Done");
		case "getFirmwareInstalled":
			if (fwPhase != 2) return obj("status", "false");
			fwPhase = 3;
			fwPolls = 0;
			return obj("status", "true");
		default: return obj("error", "unknown com " + com);
		}
	}

	private double temperature(String which, double whilePlaying) {
		return ((Number) map(data.get("temps")).get(which)).doubleValue() + (state.equals("play") ? whilePlaying : 0);
	}

	// ---- ccom.php ----

	private synchronized Map<String, Object> command(String com, String a1, String a2) {
		tick();
		lastCommand = com + (a1 != null ? " " + a1 : "") + (a2 != null ? " " + a2 : "");
		boolean hasArg = a1 != null && !a1.isEmpty();
		if (NEEDS_ARG.contains(com) && !hasArg || com.equals("playlistadd") && (a2 == null || a2.isEmpty()))
			return obj("error", "missing argument for " + com);
		switch (com) {
		case "stats": return obj("m/b temp", temperature("board", 1.5), "cpu temp", temperature("cpu", 4.5));
		case "poweroff":
		case "reboot":
			stopPlayback();
			offlineFrom = System.currentTimeMillis() + 200;
			offlineUntil = bootTime = com.equals("poweroff") ? Long.MAX_VALUE : offlineFrom + REBOOT_MS;
			if (fwPhase == 4) firmwareVersion = str(firmware.get("available"));
			fwPhase = 0;
			break;
		case "r_start":
			if (hasArg) {
				clearQueue();
				add(a1);
				play(0);
			} else if (!state.equals("play")) play(-1);
			break;
		case "r_stop":
			if (current() != null && isUrl(current().file())) stopPlayback();
			break;
		case "setSpeakerVol": speakerVolume = Math.max(0, Math.min(100, num(a1))); break;
		case "speaker": speakerOn = flag(a1) == 1; break;
		case "ssh": sshOn = flag(a1) == 1; break;
		case "play":
			if (!play(hasArg ? num(a1) : -1) && hasArg) return obj("error", "no queue position " + a1);
			break;
		case "pause": state = state.equals("play") ? "pause" : state; break;
		case "next":
			if (!queue.isEmpty()) advance();
			elapsed = 0;
			break;
		case "prev":
			if (!queue.isEmpty()) cur = cur > 0 ? cur - 1 : (repeat == 1 ? queue.size() - 1 : 0);
			elapsed = 0;
			break;
		case "volume": volume = Math.max(0, Math.min(100, num(a1))); break;
		case "repeat": repeat = flag(a1); break;
		case "random": random = flag(a1); break;
		case "consume": consume = flag(a1); break;
		case "clear":
		case "eject": clearQueue(); break;
		case "delete":
			if (!a1.trim().matches("\\d+") || num(a1) >= queue.size()) return obj("error", "no queue position " + a1);
			delete(num(a1));
			break;
		case "add": add(a1); break;
		case "library": return obj("songs", new ArrayList<>(library));
		case "playlists": return obj("playlists", new ArrayList<>(playlists.keySet()));
		case "playlist": return obj("playlist", songsWithPos(playlists.getOrDefault(a1, List.of()), null));
		case "playlistadd": playlists.computeIfAbsent(a1, k -> new ArrayList<>()).add(a2); break;
		case "load":
			if (!playlists.containsKey(a1)) return obj("error", "no playlist " + a1);
			playlists.get(a1).forEach(this::add);
			break;
		case "rm":
			if (playlists.remove(a1) == null) return obj("error", "no playlist " + a1);
			break;
		case "artistinfo": return artistInfo(a1);
		default: return obj("error", "unknown com " + com);
		}
		return ok();
	}

	private Map<String, Object> artistInfo(String artist) {
		Map<String, Object> known = map(map(data.get("artists")).get(artist));
		int count = 0;
		String album = null;
		for (Map<String, Object> s : library)
			if (artist.equals(s.get("artist")) || artist.equals(s.get("albumartist"))) {
				count++;
				album = album == null ? str(s.get("album")) : album;
			}
		String image = str(known.get("image"));
		if (image.isEmpty() && album != null)
			image = getBaseUrl() + "cover.php?type=3&artist=" + URLEncoder.encode(artist, UTF_8) + "&album=" + URLEncoder.encode(album, UTF_8);
		return obj("image", image, "name", artist, "details", str(known.get("details")), "url", str(known.get("url")),
				"songcount", count, "summary", str(known.get("summary")));
	}

	// ---- cover.php ----

	/** The current song's album cover, or with type=3 that of the given artist's album; null when there is none. */
	private byte[] cover(Map<String, String> q) {
		String album = null, artist = str(q.get("artist"));
		synchronized (this) {
			tick();
			if ("3".equals(q.get("type"))) {
				for (Map<String, Object> s : library)
					if (s.get("album").equals(q.get("album")) && (artist.equals(s.get("artist")) || artist.equals(s.get("albumartist"))))
						album = q.get("album");
			} else if (current() != null && !isUrl(current().file())) album = str(song(current().file()).get("album"));
		}
		return album == null || album.isEmpty() ? null : drawCover(album);
	}

	/** A 300x300 JPEG: a gradient in colours derived from the album name, a few translucent discs and some grain. */
	private static byte[] drawCover(String album) {
		Random r = new Random(album.hashCode());
		float hue = r.nextFloat();
		BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, 0.65f, 0.85f), 300, 300, Color.getHSBColor((hue + 0.15f) % 1, 0.8f, 0.3f)));
		g.fillRect(0, 0, 300, 300);
		g.setColor(Color.getHSBColor((hue + 0.5f) % 1, 0.5f, 0.9f));
		for (int i = 0, d; i < 6; i++) {
			d = 40 + r.nextInt(160);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f + r.nextFloat() * 0.2f));
			g.fillOval(r.nextInt(300) - d / 2, r.nextInt(300) - d / 2, d, d);
		}
		g.dispose();
		for (int y = 0; y < 300; y++)
			for (int x = 0, rgb, n; x < 300; x++) {
				rgb = img.getRGB(x, y);
				n = r.nextInt(17) - 8;
				img.setRGB(x, y, (channel(rgb >> 16, n) << 16) | (channel(rgb >> 8, n) << 8) | channel(rgb, n));
			}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try { ImageIO.write(img, "jpg", out); } catch (IOException e) { throw new UncheckedIOException(e); }
		return out.toByteArray();
	}

	private static int channel(int v, int noise) {
		return Math.max(0, Math.min(255, (v & 0xff) + noise));
	}

	// ---- helpers ----

	private static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	private static Map<String, Object> ok() { return obj("status", "ok"); }
	private static int flag(String v) { return v != null && v.trim().toLowerCase().matches("1|true|on|yes") ? 1 : 0; }
	private static String str(Object o) { return o == null ? "" : o.toString(); }

	private static int num(Object o) {
		if (o instanceof Number) return ((Number) o).intValue();
		try { return Integer.parseInt(str(o).trim()); } catch (NumberFormatException e) { return 0; }
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

	private static List<String> strings(Object o) {
		List<String> out = new ArrayList<>();
		list(o).forEach(x -> out.add(str(x)));
		return out;
	}

	/** -Dstubs.data, else the first stubs/data/device.json above the working directory or above this class's location. */
	private static Path findDataDir() {
		if (System.getProperty("stubs.data") != null) return Paths.get(System.getProperty("stubs.data"));
		List<Path> starts = new ArrayList<>(List.of(Paths.get("").toAbsolutePath()));
		try { starts.add(Paths.get(DeviceStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI())); } catch (Exception e) { }
		for (Path start : starts)
			for (Path d = start; d != null; d = d.getParent())
				if (Files.exists(d.resolve("stubs/data/device.json"))) return d.resolve("stubs/data");
		return Paths.get("stubs/data");
	}

	/** The little JSON the stand-in reads and writes: objects as LinkedHashMap, arrays as List, numbers as Long or Double. */
	static final class Json {
		private final String s;
		private int i;

		private Json(String s) { this.s = s; }

		static Object parse(String s) {
			Json j = new Json(s);
			Object v = j.value();
			if (j.ws() != s.length()) throw j.error();
			return v;
		}

		private Object value() {
			if (ws() >= s.length()) throw error();
			char c = s.charAt(i);
			if (c == '{' || c == '[') {
				i++;
				Map<String, Object> m = new LinkedHashMap<>();
				List<Object> l = new ArrayList<>();
				if (!eat(c == '{' ? '}' : ']')) {
					do {
						if (c == '[') l.add(value());
						else {
							ws();
							String k = string();
							if (!eat(':')) throw error();
							m.put(k, value());
						}
					} while (eat(','));
					if (!eat(c == '{' ? '}' : ']')) throw error();
				}
				return c == '{' ? m : l;
			}
			if (c == '"') return string();
			for (String word : new String[] { "true", "false", "null" })
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			String n = s.substring(start, i);
			if (n.isEmpty()) throw error();
			return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
		}

		private String string() {
			if (!eat('"')) throw error();
			StringBuilder b = new StringBuilder();
			for (char c; (c = s.charAt(i++)) != '"';) {
				if (c != '\\') b.append(c);
				else if ((c = s.charAt(i++)) == 'u') {
					b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
				} else b.append(c == 'b' ? '\b' : c == 'f' ? '\f' : c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c);
			}
			return b.toString();
		}

		private boolean eat(char c) {
			if (ws() >= s.length() || s.charAt(i) != c) return false;
			i++;
			return true;
		}

		private int ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
			return i;
		}

		private IllegalArgumentException error() { return new IllegalArgumentException("bad JSON at " + i); }

		static String write(Object o) {
			StringBuilder b = new StringBuilder();
			write(b, o);
			return b.toString();
		}

		private static void write(StringBuilder b, Object o) {
			if (o instanceof Map || o instanceof Collection) {
				boolean isMap = o instanceof Map;
				b.append(isMap ? '{' : '[');
				String sep = "";
				for (Object x : isMap ? ((Map<?, ?>) o).entrySet() : (Collection<?>) o) {
					b.append(sep);
					sep = ",";
					if (isMap) {
						quote(b, String.valueOf(((Map.Entry<?, ?>) x).getKey()));
						b.append(':');
						x = ((Map.Entry<?, ?>) x).getValue();
					}
					write(b, x);
				}
				b.append(isMap ? '}' : ']');
			} else if (o == null || o instanceof Number || o instanceof Boolean) b.append(o);
			else quote(b, o.toString());
		}

		private static void quote(StringBuilder b, String s) {
			b.append('"');
			for (char c : s.toCharArray())
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			b.append('"');
		}
	}
}
