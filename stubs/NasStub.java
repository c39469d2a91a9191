// NasStub: a stand-in (working replacement) for the home NAS (login, WebDAV share, chunked uploads,
// downloader list) and for the proxy server that knows it, used by the app's Robolectric tests
// (in-process) and for by-hand runs:
//   java stubs/NasStub.java <folder> <user> <password> [port=8080] [device=MyNAS]
// JDK only (no third-party libraries); listens on loopback (127.0.0.1) only.
// Protocol: stubs/README.md, section "NAS protocol".
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

public class NasStub
{
	private static final String XML = "text/xml; charset=UTF-8";
	private static final String TEXT = "text/plain; charset=UTF-8";
	private static final Pattern RANGE = Pattern.compile("bytes\\s+(\\d{1,18})-(\\d{1,18})/(\\d{1,18})");
	private static final Map<String, String> TYPES = Map.ofEntries(Map.entry("jpg", "image/jpeg"),
			Map.entry("jpeg", "image/jpeg"), Map.entry("png", "image/png"), Map.entry("gif", "image/gif"),
			Map.entry("bmp", "image/bmp"), Map.entry("mp4", "video/mp4"), Map.entry("3gp", "video/3gpp"),
			Map.entry("avi", "video/x-msvideo"), Map.entry("mov", "video/quicktime"), Map.entry("mp3", "audio/mpeg"),
			Map.entry("wav", "audio/x-wav"), Map.entry("txt", "text/plain"), Map.entry("pdf", "application/pdf"));

	private final File folder;
	private final String user;
	private final String password;
	private final String device;
	private final Map<String, KeyPair> keys = new ConcurrentHashMap<>();    // hash -> the session's RSA key
	private final Map<String, String> loggedIn = new ConcurrentHashMap<>(); // hash -> user, once logged in
	private final List<String> log = new CopyOnWriteArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;
	private ExecutorService executor;
	private volatile int port;

	public NasStub(File folder, String user, String password, String device)
	{
		this.folder = folder.getAbsoluteFile();
		this.user = user;
		this.password = password;
		this.device = device;
	}

	/** Binds 127.0.0.1 only; port 0 picks a free port. Returns the bound port. */
	public synchronized int start(int port) throws IOException
	{
		if (server != null)
		{
			throw new IllegalStateException("already started on " + address());
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		executor = Executors.newFixedThreadPool(8, r ->
		{
			Thread t = new Thread(r, "nas-stub");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.start();
		this.port = server.getAddress().getPort();
		return this.port;
	}

	public synchronized void stop()
	{
		if (server != null)
		{
			server.stop(0);
			executor.shutdownNow();
			server = null;
			keys.clear();
			loggedIn.clear();
		}
	}

	public String address()
	{
		return "127.0.0.1:" + port;
	}

	/** "METHOD /raw/path?query" per request received, in order; live and thread-safe. */
	public List<String> log()
	{
		return log;
	}

	private void handle(HttpExchange ex)
	{
		log.add(ex.getRequestMethod() + " " + ex.getRequestURI());
		try
		{
			byte[] body = ex.getRequestBody().readAllBytes();
			int code = route(ex, body);
			if (code != 0)
			{
				send(ex, code, TEXT, new byte[0]);
			}
		}
		catch (Exception e)
		{
			try
			{
				send(ex, 500, TEXT, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
			catch (IOException ignored)
			{
				// the answer had already begun
			}
		}
		finally
		{
			ex.close();
		}
	}

	/** Answers the request, or returns the status code of an answer without body (0 = answered). */
	private int route(HttpExchange ex, byte[] body) throws Exception
	{
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		if (path.equals("/dav") || path.startsWith("/dav/"))
		{
			return dav(ex, method, path.substring(4), q, body);
		}
		String lan = "<lanip>" + address() + "</lanip>";
		switch (method + " " + path)
		{
			case "GET /nas/gen/hash":
				return genHash(ex);
			case "GET /nas/login":
				return login(ex, q);
			case "GET /nas/logout":
				keys.remove(q.getOrDefault("hash", ""));
				loggedIn.remove(q.getOrDefault("hash", ""));
				return xml(ex, "logout", "OK", "");
			case "GET /gui/check_device":
				boolean known = device.equalsIgnoreCase(q.getOrDefault("device_name", ""));
				return xml(ex, "check_device", known ? "OK" : "Device non-exist", known ? lan + "<upnp>" + address() + "</upnp>" : "");
			case "GET /gui/device_list":
				return xml(ex, "device_list", "OK", "<device><name>" + esc(device) + "</name>" + lan + "</device>");
			case "GET /submit":
				File tasks = new File(folder, ".downloader");
				return send(ex, 200, TEXT, tasks.isFile() ? Files.readAllBytes(tasks.toPath()) : new byte[0]);
			default:
				return 404;
		}
	}

	// ---- /nas: sessions and login ----

	private int genHash(HttpExchange ex) throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024, random);
		KeyPair pair = generator.generateKeyPair();
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		String hash = HexFormat.of().formatHex(bytes);
		keys.put(hash, pair);
		RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
		return xml(ex, "gen", "OK", "<hash>" + hash + "</hash><pk>" + pub.getModulus().toString(16) + "</pk><exp>"
				+ pub.getPublicExponent().toString(16) + "</exp>");
	}

	private int login(HttpExchange ex, Map<String, String> q) throws IOException
	{
		String hash = q.getOrDefault("hash", "");
		KeyPair pair = keys.get(hash);
		String given = pair == null ? null : decrypt(pair.getPrivate(), q.get("password"));
		if (given == null || !user.equals(q.get("username")) || !password.equals(given))
		{
			return xml(ex, "login", "Wrong Username or Password", "");
		}
		loggedIn.put(hash, user);
		long total = 0;
		long free = 0;
		try
		{
			FileStore store = Files.getFileStore(folder.toPath());
			total = store.getTotalSpace();
			free = store.getUsableSpace();
		}
		catch (IOException e)
		{
			// no figures: report zeros
		}
		long percent = total == 0 ? 0 : Math.round(100.0 * (total - free) / total);
		return xml(ex, "login", "OK", "<device>" + esc(device) + "</device><lanip>" + address() + "</lanip><upnp>"
				+ address() + "</upnp><capacity>" + gb(total) + "</capacity><available>" + gb(free)
				+ "</available><used>" + gb(total - free) + "</used><percent>" + percent + "</percent>");
	}

	/** Hex (2 digits a byte) RSA PKCS#1 v1.5 ciphertext to the UTF-8 text; null if it does not decrypt. */
	private static String decrypt(PrivateKey key, String hex)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			return null; // missing, not hex, or not made with this key
		}
	}

	private static String gb(long bytes)
	{
		return String.format(Locale.US, "%.2f", bytes / (1024.0 * 1024 * 1024));
	}

	// ---- /dav: the share ----

	private int dav(HttpExchange ex, String method, String rel, Map<String, String> q, byte[] body) throws Exception
	{
		if (!List.of("PROPFIND", "GET", "MKCOL", "DELETE", "POST").contains(method))
		{
			return 404;
		}
		String login = q.get("login");
		String session = ex.getRequestHeaders().getFirst("Session");
		boolean allowed = method.equals("GET") ? login != null && loggedIn.containsValue(login)
				: session != null && loggedIn.containsKey(session);
		if (!allowed)
		{
			return 401;
		}
		if (rel.indexOf('\0') >= 0 || Arrays.asList(rel.split("[/\\\\]")).contains(".."))
		{
			return 403;
		}
		File f = new File(folder, rel);
		switch (method)
		{
			case "PROPFIND":
				return propfind(ex, f);
			case "GET":
				return get(ex, f);
			case "MKCOL":
				return f.exists() ? 405 : !f.getParentFile().isDirectory() ? 409 : f.mkdir() ? 201 : 500;
			case "DELETE":
				return delete(f.toPath());
			default:
				return upload(ex, f, body);
		}
	}

	private int propfind(HttpExchange ex, File f) throws IOException
	{
		if (!f.exists())
		{
			return 404;
		}
		String self = ex.getRequestURI().getRawPath();
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\">");
		entry(sb, self, f);
		File[] children = f.isDirectory() && !"0".equals(ex.getRequestHeaders().getFirst("Depth")) ? f.listFiles() : null;
		if (children != null)
		{
			Arrays.sort(children, Comparator.comparing(File::getName));
			String base = self.endsWith("/") ? self : self + "/";
			for (File child : children)
			{
				entry(sb, base + URLEncoder.encode(child.getName(), StandardCharsets.UTF_8).replace("+", "%20"), child);
			}
		}
		sb.append("</D:multistatus>");
		return send(ex, 207, XML, sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void entry(StringBuilder sb, String href, File f)
	{
		boolean dir = f.isDirectory();
		SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		date.setTimeZone(TimeZone.getTimeZone("GMT"));
		sb.append("<D:response><D:href>").append(esc(href)).append("</D:href><D:propstat><D:prop>")
				.append(dir ? "<D:resourcetype><D:collection/></D:resourcetype>" : "<D:resourcetype/>")
				.append("<D:getcontenttype>").append(dir ? "httpd/unix-directory" : mime(f.getName()))
				.append("</D:getcontenttype><D:getlastmodified>").append(date.format(new Date(f.lastModified())))
				.append("</D:getlastmodified><D:getcontentlength>").append(dir ? 0 : f.length())
				.append("</D:getcontentlength></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
	}

	private int get(HttpExchange ex, File f) throws IOException
	{
		File parent = f.getParentFile();
		String kind = parent == null ? "" : parent.getName();
		String name = f.getName();
		File source = new File(parent == null ? f : parent.getParentFile(), name.replaceFirst("\\.jpg$", ""));
		if ((kind.equals(".thumbnail") || kind.equals(".webview")) && name.endsWith(".jpg") && source.isFile())
		{
			// <dir>/.thumbnail/<name>.jpg is the picture <dir>/<name>, scaled down
			boolean thumb = kind.equals(".thumbnail");
			byte[] jpeg = scaledJpeg(source, thumb ? 160 : 800, thumb ? 120 : 600);
			return jpeg == null ? 404 : send(ex, 200, "image/jpeg", jpeg);
		}
		if (!f.isFile())
		{
			return 404;
		}
		ex.getResponseHeaders().set("Content-Type", mime(name));
		ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
		try (OutputStream os = ex.getResponseBody())
		{
			Files.copy(f.toPath(), os);
		}
		return 0;
	}

	/** The picture fitted into width x height (aspect kept, never enlarged) as JPEG; null if not a picture. */
	private static byte[] scaledJpeg(File source, int width, int height) throws IOException
	{
		if (System.getProperty("java.awt.headless") == null)
		{
			System.setProperty("java.awt.headless", "true");
		}
		BufferedImage in = ImageIO.read(source);
		if (in == null)
		{
			return null;
		}
		double scale = Math.min(1.0, Math.min((double) width / in.getWidth(), (double) height / in.getHeight()));
		int w = Math.max(1, (int) Math.round(in.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(in.getHeight() * scale));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(in, 0, 0, w, h, Color.WHITE, null); // transparent parts become white
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", bytes);
		return bytes.toByteArray();
	}

	private int delete(Path p) throws IOException
	{
		if (p.normalize().equals(folder.toPath().normalize()))
		{
			return 403; // never the whole share
		}
		if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS))
		{
			return 404;
		}
		try (Stream<Path> walk = Files.walk(p))
		{
			for (Path each : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator)
			{
				Files.delete(each);
			}
		}
		return 200;
	}

	private int upload(HttpExchange ex, File f, byte[] body) throws IOException
	{
		String range = ex.getRequestHeaders().getFirst("Content-Range");
		Matcher m = RANGE.matcher(range == null ? "" : range.trim());
		boolean ok = m.matches();
		long from = ok ? Long.parseLong(m.group(1)) : 0;
		long to = ok ? Long.parseLong(m.group(2)) : 0;
		if (!ok || from > to || to >= Long.parseLong(m.group(3)) || body.length != to - from + 1)
		{
			return 400;
		}
		if (f.isDirectory())
		{
			return 409;
		}
		f.getParentFile().mkdirs();
		try (RandomAccessFile file = new RandomAccessFile(f, "rw"))
		{
			if (from == 0)
			{
				file.setLength(0);
			}
			file.seek(from);
			file.write(body);
		}
		return xml(ex, "tmp", "OK", "");
	}

	// ---- helpers ----

	private static String mime(String name)
	{
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		return TYPES.getOrDefault(ext, "application/octet-stream");
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> map = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			if (!pair.isEmpty())
			{
				map.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return map;
	}

	private static String decode(String s)
	{
		try
		{
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return s;
		}
	}

	private static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static int xml(HttpExchange ex, String name, String status, String inner) throws IOException
	{
		String body = "<" + name + "><status>" + esc(status) + "</status>" + inner + "</" + name + ">";
		return send(ex, 200, XML, body.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends the whole answer; returns 0 (answered). */
	private static int send(HttpExchange ex, int code, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(body);
		}
		return 0;
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 3 || !new File(args[0]).isDirectory())
		{
			System.err.println("usage: java stubs/NasStub.java <folder> <user> <password> [port=8080] [device=MyNAS]");
			System.exit(2);
		}
		File dir = new File(args[0]).getAbsoluteFile();
		int port = args.length > 3 ? Integer.parseInt(args[3].replaceFirst("^port=", "")) : 8080;
		String device = args.length > 4 ? args[4].replaceFirst("^device=", "") : "MyNAS";
		NasStub stub = new NasStub(dir, args[1], args[2], device);
		stub.start(port);
		System.out.println("NAS stub on " + stub.address() + " serving " + dir);
		Thread.currentThread().join(); // the server runs until the process is stopped
	}
}
