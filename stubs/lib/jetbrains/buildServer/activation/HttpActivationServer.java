/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.activation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A small HTTP server on the loopback interface through which a browser asks the IDE to open a file, show the
 * tests of a build or download a patch: <code>GET http://127.0.0.1:63330/&lt;any path&gt;?&lt;parameters&gt;</code>
 * (the port can be changed with the system property <code>teamcity.activation.port</code>). The request goes to
 * the {@link ActivatorBase}; the browser gets <code>200 OK</code> with the body <code>true</code> or
 * <code>false</code> once the activator answers, <code>false</code> when it does not answer within a minute.
 */
public class HttpActivationServer {
	public static final String PORT_PROPERTY = "teamcity.activation.port";
	public static final int DEFAULT_PORT = 63330;

	private static final Logger LOG = Logger.getLogger(HttpActivationServer.class.getName());
	private static final HttpActivationServer ourInstance = new HttpActivationServer();
	private static final long RESPONSE_TIMEOUT = 60 * 1000;
	private static final int MAX_HEADER_SIZE = 16 * 1024;

	private ServerSocket mySocket;
	private volatile ActivatorBase myActivator;

	private HttpActivationServer() {
	}

	@NotNull
	public static HttpActivationServer getInstance() {
		return ourInstance;
	}

	/**
	 * Starts listening, or, when listening already, hands the requests to the new activator.
	 *
	 * @throws IOException the port is taken or cannot be opened
	 */
	public synchronized void start(@NotNull ActivatorBase activator) throws IOException {
		myActivator = activator;
		if (mySocket != null && !mySocket.isClosed()) return;
		final int port = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
		final ServerSocket socket = new ServerSocket();
		try {
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		mySocket = socket;
		final Thread acceptor = new Thread(new Runnable() {
			public void run() {
				serve(socket);
			}
		}, "TeamCity activation server on port " + socket.getLocalPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/**
	 * @return the port listened on, -1 when not listening
	 */
	public synchronized int getPort() {
		return mySocket == null || mySocket.isClosed() ? -1 : mySocket.getLocalPort();
	}

	/**
	 * Stops listening.
	 */
	public synchronized void shutdown() {
		myActivator = null;
		if (mySocket != null) {
			try {
				mySocket.close();
			} catch (IOException ignored) {
				// closed anyway
			}
			mySocket = null;
		}
	}

	private void serve(@NotNull ServerSocket serverSocket) {
		while (!serverSocket.isClosed()) {
			final Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (SocketException e) {
				break; // closed by shutdown()
			} catch (IOException e) {
				LOG.log(Level.WARNING, "TeamCity activation server: accept failed", e);
				continue;
			}
			final Thread handler = new Thread(new Runnable() {
				public void run() {
					handle(socket);
				}
			}, "TeamCity activation request");
			handler.setDaemon(true);
			handler.start();
		}
	}

	private void handle(@NotNull Socket socket) {
		final Connection connection = new Connection(socket);
		try {
			socket.setSoTimeout(10 * 1000);
			final String requestLine = readHead(socket.getInputStream());
			final String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
			if (parts.length < 2) {
				connection.writeStatus(400, "Bad Request");
				return;
			}
			if (!"GET".equals(parts[0]) && !"HEAD".equals(parts[0])) {
				connection.writeStatus(405, "Method Not Allowed");
				return;
			}
			final String target = parts[1];
			final int query = target.indexOf('?');
			final String path = query < 0 ? target : target.substring(0, query);
			if (path.endsWith("/favicon.ico")) {
				connection.writeStatus(404, "Not Found");
				return;
			}
			final Map<String, String> params = parseQuery(query < 0 ? "" : target.substring(query + 1));
			final ActivatorBase activator = myActivator;
			if (activator == null) {
				connection.writeResponse(false);
				return;
			}
			try {
				activator.activate(params, connection);
			} catch (RuntimeException e) {
				LOG.log(Level.WARNING, "TeamCity activation server: the request " + target + " failed", e);
				connection.writeResponse(false);
				return;
			}
			if (!connection.await(RESPONSE_TIMEOUT)) {
				connection.writeResponse(false);
			}
		} catch (IOException e) {
			connection.close();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			connection.writeResponse(false);
		}
	}

	/**
	 * Reads the request head and returns its first line.
	 */
	@Nullable
	private static String readHead(@NotNull InputStream in) throws IOException {
		final ByteArrayOutputStream head = new ByteArrayOutputStream();
		int last = -1;
		int previous = -1;
		int beforePrevious = -1;
		int c;
		while ((c = in.read()) != -1) {
			head.write(c);
			if (c == '\n' && (last == '\n' || (last == '\r' && previous == '\n') || (last == '\r' && previous == '\r' && beforePrevious == '\n'))) {
				break;
			}
			if (head.size() > MAX_HEADER_SIZE) {
				throw new IOException("Request head too long");
			}
			beforePrevious = previous;
			previous = last;
			last = c;
		}
		final String text = new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
		final int end = text.indexOf('\n');
		final String firstLine = end < 0 ? text : text.substring(0, end);
		return firstLine.trim().length() == 0 ? null : firstLine.trim();
	}

	@NotNull
	static Map<String, String> parseQuery(@NotNull String query) {
		final Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : query.split("&")) {
			if (pair.length() == 0) continue;
			final int eq = pair.indexOf('=');
			final String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			final String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			if (!params.containsKey(name)) {
				params.put(name, value);
			}
		}
		return params;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/**
	 * The browser's pending request; answered once.
	 */
	public static class Connection {
		private final Socket mySocket;
		private final CountDownLatch myAnswered = new CountDownLatch(1);
		private boolean myWritten;

		Connection(@NotNull Socket socket) {
			mySocket = socket;
		}

		/**
		 * Answers the browser: whether the IDE did what it was asked. Later answers are ignored.
		 */
		public void writeResponse(boolean success) {
			write(200, "OK", String.valueOf(success));
		}

		void writeStatus(int status, String reason) {
			write(status, reason, reason);
		}

		private synchronized void write(int status, String reason, String body) {
			if (myWritten) return;
			myWritten = true;
			try {
				final byte[] content = body.getBytes(StandardCharsets.UTF_8);
				final String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
						+ "Content-Type: text/plain; charset=UTF-8\r\n"
						+ "Content-Length: " + content.length + "\r\n"
						+ "Access-Control-Allow-Origin: *\r\n"
						+ "Cache-Control: no-cache\r\n"
						+ "Connection: close\r\n\r\n";
				final OutputStream out = mySocket.getOutputStream();
				out.write(head.getBytes(StandardCharsets.ISO_8859_1));
				out.write(content);
				out.flush();
			} catch (IOException e) {
				// the browser went away
			} finally {
				close();
				myAnswered.countDown();
			}
		}

		boolean await(long timeout) throws InterruptedException {
			return myAnswered.await(timeout, TimeUnit.MILLISECONDS);
		}

		void close() {
			try {
				mySocket.close();
			} catch (IOException ignored) {
				// closed anyway
			}
		}
	}
}
