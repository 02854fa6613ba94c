/*
 * Stand-in for the update server that autoupdate.Checker reads from, and for the web servers that
 * util.ToolBox fetches from, neither of which can be reached here. Built on the JDK's own HTTP
 * server: it serves the files of a folder over HTTP, or over HTTPS when given a key store, and
 * answers 404 for a file that isn't there. It also takes the absolute request form that a proxy
 * receives ("GET http://host/path"), so an app reaches it for any host through the JVM's
 * http.proxyHost / http.proxyPort settings.
 *
 * Run: java stubs/webserver/WebServer.java FOLDER [PORT [KEYSTORE PASSWORD]]
 */
package webserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServer {
	private final HttpServer mServer;

	/**
	 * Serves pFolder on 127.0.0.1:pPort (0 picks a free port); over HTTPS when pKeyStore (PKCS12)
	 * is not null.
	 */
	public WebServer(final File pFolder, int pPort, File pKeyStore, char[] pPassword) throws Exception {
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", pPort);
		if (pKeyStore == null) {
			mServer = HttpServer.create(address, 0);
		}
		else {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(pKeyStore)) {
				keyStore.load(in, pPassword);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, pPassword);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);
			HttpsServer server = HttpsServer.create(address, 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			mServer = server;
		}
		// getPath() is the same for "/path" and for the proxy form "http://host/path".
		mServer.createContext("/", (HttpExchange exchange) -> {
			File file = new File(pFolder, exchange.getRequestURI().getPath());
			boolean found = file.isFile();
			byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found".getBytes();
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws Exception {
		WebServer server = new WebServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080,
				args.length > 3 ? new File(args[2]) : null, args.length > 3 ? args[3].toCharArray() : null);
		System.out.println("Serving " + args[0] + " on 127.0.0.1:" + server.getPort());
	}
}
