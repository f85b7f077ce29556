package stubs;

import com.cybozu.remote.common.license.LicenseUtil;
import com.cybozu.remote.protocol.Chunk;
import com.cybozu.remote.protocol.ChunkCommandType;
import com.cybozu.remote.protocol.ChunkSerializer;
import com.cybozu.remote.protocol.TerminalType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * STAND-IN for the relay server, on the shared protocol classes (ChunkSerializer frames) of 002_common.
 * <ul>
 * <li>TLS port (localhost): a key pair with CN=localhost made at start by the JDK's keytool in a temporary PKCS12;
 * its certificate is written as the client's trust store {@code <confDir>/clientTrust} (PKCS12, store password
 * {@code <TRUST_STORE_PASSWORD>}, as RelayClientImpl reads it) when a conf folder is given.
 * CLIENT_REQUEST_CONNECT and CLIENT_REQUEST_LICENSE are answered SERVER_REQUEST_LICENSE carrying NO licence
 * (like a licence server that always refuses), CLIENT_REQUEST_HEARTBEAT with SERVER_RESPONSE_HEARTBEAT.</li>
 * <li>User HTTP port (localhost): each request becomes chunk 0 (the head) and 8192-byte body chunks, sent as
 * NORMAL_CHUNKs (terminal type PC); the client's answer chunks are put back together and returned.
 * The user's own X-CYBOZU-REMOTE-* headers are dropped; a path {@code /R1234567/<auth>/...} adds
 * X-CYBOZU-REMOTE-AUTH: &lt;auth&gt; (master certificate access; no personal certificate UUID over plain HTTP).</li>
 * <li>{@code GET /__stub/command?type=RECONNECT|STOPCLIENT|LICENSEOVER[&body=...]} on the user port sends that
 * server command (RECONNECT body: sleep ms, default 10000; LICENSEOVER: no licence).</li>
 * </ul>
 * Usage: RelayServerStub [tlsPort] [userPort] [confDir] (default 9443, 9080, no trust store written).
 */
public class RelayServerStub {

	public static final String TRUST_STORE_PASSWORD = "<TRUST_STORE_PASSWORD>";
	static final int CHUNK_SIZE = 8192;
	static final String COMMAND_PATH = "/__stub/command";

	private final SSLServerSocket serverSocket;
	private final HttpServer userServer;
	private volatile Socket client;
	private volatile String remoteId = "";
	private final AtomicInteger requestNo = new AtomicInteger();
	private final Map<ChunkCommandType, AtomicInteger> received = new ConcurrentHashMap<>();
	private final Map<String, TreeMap<Integer, byte[]>> answers = new ConcurrentHashMap<>();
	private final Map<String, Integer> lastChunkNo = new ConcurrentHashMap<>();
	private final Map<String, CompletableFuture<byte[]>> waiting = new ConcurrentHashMap<>();

	private RelayServerStub(int tlsPort, int userPort, File confDir) throws Exception {
		File dir = Files.createTempDirectory("relay-stub").toFile();
		File keyStoreFile = new File(dir, "server.p12");
		char[] password = "changeit".toCharArray();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "relay-stub", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
				"-keystore", keyStoreFile.getPath(), "-storepass", "changeit", "-keypass", "changeit")
				.inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (var in = Files.newInputStream(keyStoreFile.toPath())) {
			keyStore.load(in, password);
		}
		keyStoreFile.delete();
		dir.delete();
		if (confDir != null) {
			KeyStore trust = KeyStore.getInstance("PKCS12");
			trust.load(null, null);
			trust.setCertificateEntry("relay-stub", keyStore.getCertificate("relay-stub"));
			confDir.mkdirs();
			try (OutputStream out = new FileOutputStream(new File(confDir, "clientTrust"))) {
				trust.store(out, TRUST_STORE_PASSWORD.toCharArray());
			}
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		serverSocket = (SSLServerSocket) context.getServerSocketFactory()
				.createServerSocket(tlsPort, 50, InetAddress.getLoopbackAddress());
		userServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), userPort), 0);
		userServer.createContext("/", this::handleUser);
		userServer.setExecutor(Executors.newCachedThreadPool());
	}

	/** Starts the stand-in (port 0: any free port); confDir null writes no trust store. */
	public static RelayServerStub start(int tlsPort, int userPort, File confDir) throws Exception {
		RelayServerStub stub = new RelayServerStub(tlsPort, userPort, confDir);
		Thread acceptor = new Thread(stub::acceptLoop, "relay-stub-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		stub.userServer.start();
		return stub;
	}

	public int getTlsPort() {
		return serverSocket.getLocalPort();
	}

	public int getUserPort() {
		return userServer.getAddress().getPort();
	}

	/** How many chunks of this command type the client has sent. */
	public int received(ChunkCommandType type) {
		return received.computeIfAbsent(type, t -> new AtomicInteger()).get();
	}

	/** Waits until the client has sent at least count chunks of this type. */
	public boolean awaitReceived(ChunkCommandType type, int count, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (received(type) < count) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}

	public void stop() {
		userServer.stop(0);
		close(serverSocket);
		close(client);
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				close(client);
				client = socket;
				log("client connected from " + socket.getRemoteSocketAddress());
				Thread reader = new Thread(() -> readLoop(socket), "relay-stub-reader");
				reader.setDaemon(true);
				reader.start();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					log("accept failed: " + e);
				}
			}
		}
	}

	private void readLoop(Socket socket) {
		try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
			while (true) {
				if (in.readInt() != ChunkSerializer.MAGIC_NUMBER) {
					throw new IOException("bad magic number");
				}
				byte[] payload = new byte[in.readInt()];
				in.readFully(payload);
				onChunk(ChunkSerializer.toChunk(ByteBuffer.wrap(payload)));
			}
		} catch (Exception e) {
			log("client connection closed: " + e);
		} finally {
			close(socket);
		}
	}

	private void onChunk(Chunk chunk) throws IOException {
		ChunkCommandType type = chunk.getHeader().getCommandType();
		received.computeIfAbsent(type, t -> new AtomicInteger()).incrementAndGet();
		switch (type) {
		case CLIENT_REQUEST_CONNECT:
			remoteId = chunk.getHeader().getRemoteId();
			log("CONNECT from " + remoteId + ": " + describeConnect(new String(chunk.getBody(), UTF_8)));
			sendLicense(ChunkCommandType.SERVER_REQUEST_LICENSE);
			break;
		case CLIENT_REQUEST_LICENSE:
			log("LICENSE request");
			sendLicense(ChunkCommandType.SERVER_REQUEST_LICENSE);
			break;
		case CLIENT_REQUEST_HEARTBEAT:
			send(control(ChunkCommandType.SERVER_RESPONSE_HEARTBEAT, null));
			break;
		case NORMAL_CHUNK:
			String requestId = chunk.getHeader().getRequestId();
			TreeMap<Integer, byte[]> parts = answers.computeIfAbsent(requestId, id -> new TreeMap<>());
			parts.put(chunk.getHeader().getChunkNo(), chunk.getBody());
			if (chunk.getHeader().isLastFlag()) {
				lastChunkNo.put(requestId, chunk.getHeader().getChunkNo());
			}
			if (lastChunkNo.containsKey(requestId) && parts.size() == lastChunkNo.get(requestId) + 1) {
				ByteArrayOutputStream all = new ByteArrayOutputStream();
				parts.values().forEach(all::writeBytes);
				answers.remove(requestId);
				lastChunkNo.remove(requestId);
				CompletableFuture<byte[]> future = waiting.remove(requestId);
				if (future != null) {
					future.complete(all.toByteArray());
				}
			}
			break;
		default:
			log("unexpected chunk " + chunk);
		}
	}

	private static String describeConnect(String body) {
		StringBuilder sb = new StringBuilder();
		for (String pair : body.split(",")) {
			String[] kv = pair.split("=", 2);
			sb.append(kv[0]).append('=');
			sb.append("client_env".equals(kv[0]) && kv.length == 2
					? new String(Base64.getDecoder().decode(kv[1]), UTF_8) : kv.length == 2 ? kv[1] : "").append(' ');
		}
		return sb.toString();
	}

	/**
	 * Sends a licence message carrying no licence (the stand-in always refuses): the XML package that
	 * LicenseUtil.serialize writes (which returns "" for no licence), with an empty license_list.
	 */
	private void sendLicense(ChunkCommandType type) throws IOException {
		String license = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><params><param><value><struct>"
				+ "<member><name>" + LicenseUtil.REMOTE_ID_KEY + "</name><value><string>" + remoteId + "</string></value></member>"
				+ "<member><name>" + LicenseUtil.MAGIC_WORD_KEY + "</name><value><string></string></value></member>"
				+ "<member><name>" + LicenseUtil.LICENSE_LIST_KEY + "</name><value><array><data></data></array></value></member>"
				+ "</struct></value></param></params></methodResponse>";
		send(control(type, ("license=" + license).getBytes(UTF_8)));
	}

	/** Sends a server command: RECONNECT (body: sleep ms), STOPCLIENT or LICENSEOVER (no licence). */
	public void command(ChunkCommandType type, String body) throws IOException {
		log("command " + type);
		if (type == ChunkCommandType.SERVER_REQUEST_LICENSEOVER) {
			sendLicense(type);
		} else {
			send(control(type, body == null ? null : body.getBytes(UTF_8)));
		}
	}

	private Chunk control(ChunkCommandType type, byte[] body) {
		Chunk chunk = new Chunk();
		chunk.getHeader().setCommandType(type);
		chunk.getHeader().setRemoteId(remoteId);
		chunk.getHeader().setLastFlag(true);
		chunk.setBody(body);
		return chunk;
	}

	private void send(Chunk chunk) throws IOException {
		Socket socket = client;
		if (socket == null) {
			throw new IOException("no client connected");
		}
		synchronized (this) {
			socket.getOutputStream().write(ChunkSerializer.toByteBuffer(chunk).array());
			socket.getOutputStream().flush();
		}
	}

	private void handleUser(HttpExchange exchange) throws IOException {
		try {
			String uri = exchange.getRequestURI().getRawPath()
					+ (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
			if (exchange.getRequestURI().getPath().equals(COMMAND_PATH)) {
				Map<String, String> query = new TreeMap<>();
				for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
					query.put(pair.split("=", 2)[0], pair.contains("=") ? pair.split("=", 2)[1] : "");
				}
				String type = query.getOrDefault("type", "");
				command(ChunkCommandType.valueOf("SERVER_REQUEST_" + type), query.getOrDefault("body",
						"RECONNECT".equals(type) ? "10000" : null));
				respond(exchange, 200, ("sent SERVER_REQUEST_" + type + "\n").getBytes(UTF_8));
				return;
			}
			byte[] body = exchange.getRequestBody().readAllBytes();
			StringBuilder head = new StringBuilder(exchange.getRequestMethod() + " " + uri + " HTTP/1.1\r\n");
			exchange.getRequestHeaders().forEach((name, values) -> {
				if (!name.toUpperCase().startsWith("X-CYBOZU-REMOTE-") && !name.equalsIgnoreCase("Content-Length")
						&& !name.equalsIgnoreCase("Transfer-Encoding")) {
					values.forEach(value -> head.append(name).append(": ").append(value).append("\r\n"));
				}
			});
			java.util.regex.Matcher auth = java.util.regex.Pattern.compile("^/R\\d{7}/([^/?]+)/").matcher(uri);
			if (auth.find()) {
				head.append("X-CYBOZU-REMOTE-AUTH: ").append(auth.group(1)).append("\r\n");
			}
			boolean entity = !Arrays.asList("GET", "HEAD", "OPTIONS", "DELETE").contains(exchange.getRequestMethod());
			if (entity) {
				head.append("Content-Length: ").append(body.length).append("\r\n");
			}
			head.append("\r\n");
			String requestId = exchange.getRemoteAddress() + ":" + requestNo.incrementAndGet();
			CompletableFuture<byte[]> future = new CompletableFuture<>();
			waiting.put(requestId, future);
			int chunks = entity ? (body.length + CHUNK_SIZE - 1) / CHUNK_SIZE : 0;
			send(normal(requestId, 0, head.toString().getBytes(UTF_8), chunks == 0));
			for (int i = 1; i <= chunks; i++) {
				send(normal(requestId, i, Arrays.copyOfRange(body, (i - 1) * CHUNK_SIZE,
						Math.min(i * CHUNK_SIZE, body.length)), i == chunks));
			}
			respondRaw(exchange, future.get(120, TimeUnit.SECONDS));
		} catch (Exception e) {
			log("user request failed: " + e);
			respond(exchange, 502, ("relay stand-in: " + e + "\n").getBytes(UTF_8));
		} finally {
			exchange.close();
		}
	}

	private Chunk normal(String requestId, int chunkNo, byte[] body, boolean last) {
		Chunk chunk = new Chunk();
		chunk.getHeader().setCommandType(ChunkCommandType.NORMAL_CHUNK);
		chunk.getHeader().setRemoteId(remoteId);
		chunk.getHeader().setRequestId(requestId);
		chunk.getHeader().setChunkNo(chunkNo);
		chunk.getHeader().setLastFlag(last);
		chunk.getHeader().setTerminalType(TerminalType.PC);
		chunk.setBody(body);
		return chunk;
	}

	/** Returns the client's raw HTTP/1.1 answer (head + body) to the user. */
	private void respondRaw(HttpExchange exchange, byte[] raw) throws IOException {
		String text = new String(raw, ISO_8859_1);
		int end = text.indexOf("\r\n\r\n");
		String[] lines = text.substring(0, end < 0 ? text.length() : end).split("\r\n");
		byte[] body = end < 0 ? new byte[0] : Arrays.copyOfRange(raw, end + 4, raw.length);
		boolean chunked = false;
		for (int i = 1; i < lines.length; i++) {
			String[] nv = lines[i].split(":", 2);
			String name = nv[0].trim();
			if (name.equalsIgnoreCase("Transfer-Encoding")) {
				chunked = nv[1].trim().equalsIgnoreCase("chunked");
			} else if (!name.equalsIgnoreCase("Content-Length") && !name.equalsIgnoreCase("Connection")) {
				exchange.getResponseHeaders().add(name, nv.length > 1 ? nv[1].trim() : "");
			}
		}
		respond(exchange, Integer.parseInt(lines[0].split(" ")[1]), chunked ? dechunk(body) : body);
	}

	private static byte[] dechunk(byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		while (true) {
			int lineEnd = new String(body, pos, body.length - pos, ISO_8859_1).indexOf("\r\n") + pos;
			int size = Integer.parseInt(new String(body, pos, lineEnd - pos, ISO_8859_1).split(";")[0].trim(), 16);
			if (size == 0) {
				return out.toByteArray();
			}
			out.write(body, lineEnd + 2, size);
			pos = lineEnd + 2 + size + 2;
		}
	}

	private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}

	private static void log(String message) {
		System.out.println("[relay stand-in] " + message);
	}

	public static void main(String[] args) throws Exception {
		int tlsPort = args.length > 0 ? Integer.parseInt(args[0]) : 9443;
		int userPort = args.length > 1 ? Integer.parseInt(args[1]) : 9080;
		RelayServerStub stub = start(tlsPort, userPort, args.length > 2 ? new File(args[2]) : null);
		log("TLS on localhost:" + stub.getTlsPort() + ", users on http://localhost:" + stub.getUserPort()
				+ "/, commands: http://localhost:" + stub.getUserPort() + COMMAND_PATH + "?type=RECONNECT|STOPCLIENT|LICENSEOVER");
	}
}
