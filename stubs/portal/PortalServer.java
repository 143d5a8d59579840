/*
 * Stand-in for the publisher's portal, whose servers can't be had here: sign-in and the lesson,
 * news and message feeds over HTTPS on 127.0.0.1:443, answered from the users file and the feed
 * files beside this class. stubs/hosts points the app's host names here.
 * Runs alone (java stubs/portal/PortalServer.java) or in-process through start().
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public final class PortalServer {

	private static final Path HOME = Paths.get(System.getProperty("portal.home", "stubs/portal"));
	private static final char[] KEYSTORE_PASSWORD = "portal".toCharArray();
	private static final List<String> FEEDS = List.of("lessons", "news_feeds", "messages");

	private static HttpsServer server;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("portal stand-in: sign-in and feeds on https://127.0.0.1:443");
	}

	/**
	 * Starts the server; leaves it be when it already listens.
	 */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(HOME.resolve("portal.p12"))) {
				keyStore.load(in, KEYSTORE_PASSWORD);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, KEYSTORE_PASSWORD);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/user_session.xml", PortalServer::signIn);
			server.createContext("/feeds/", PortalServer::feed);
		} catch (BindException alreadyListening) {
			return;
		}
		server.start();
	}

	/**
	 * Stops the server that start() started here.
	 */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
		}
		server = null;
	}

	/**
	 * POST /user_session.xml: the user whose login, email and password all match, or 422.
	 */
	private static void signIn(HttpExchange exchange) throws IOException {
		String login;
		String email;
		String password;
		try (InputStream in = exchange.getRequestBody()) {
			Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			login = text(request, "login");
			email = text(request, "email");
			password = text(request, "password");
		} catch (Exception badRequest) {
			reply(exchange, 400, "<error>Unreadable request.</error>");
			return;
		}
		for (String line : Files.readAllLines(HOME.resolve("users.txt"), StandardCharsets.UTF_8)) {
			String[] user = line.split("\\|");
			if (line.startsWith("#") || user.length != 6) {
				continue;
			}
			if (user[0].equals(login) && user[1].equals(email) && user[2].equals(password)) {
				reply(exchange, 200, "<user><email>" + xml(user[1]) + "</email><first-name>" + xml(user[4])
						+ "</first-name><last-name>" + xml(user[5]) + "</last-name><feed-key>" + xml(user[3])
						+ "</feed-key><account><name>" + xml(user[0]) + "</name></account></user>");
				return;
			}
		}
		reply(exchange, 422, "<errors><error>Invalid credentials.</error></errors>");
	}

	/**
	 * GET /feeds/{feed key}/{lessons|news_feeds|messages}: that user's feed file.
	 */
	private static void feed(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		if (path.length != 4 || !FEEDS.contains(path[3])) {
			reply(exchange, 404, "<error>Not found.</error>");
			return;
		}
		Path dir = HOME.resolve("feeds");
		Path feedDir = dir.resolve(path[2]).normalize();
		if (!feedDir.getParent().equals(dir) || !Files.isDirectory(feedDir)) {
			reply(exchange, 200, "<error>Unknown feed key.</error>");
			return;
		}
		reply(exchange, 200, Files.readString(feedDir.resolve(path[3] + ".xml")));
	}

	private static String text(Document document, String tag) {
		return document.getElementsByTagName(tag).item(0).getTextContent();
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = (body.startsWith("<?xml") ? body : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
