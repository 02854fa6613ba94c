/*
 * Stand-in for an HTTPS proxy on the way to the update server, which can't be reached here. It
 * answers any CONNECT request and then joins the connection to one local port, where WebServer
 * serves over HTTPS, so an app reaches it for any host through the JVM's https.proxyHost /
 * https.proxyPort settings. The TLS runs end to end between the app and WebServer.
 *
 * Run: java stubs/webserver/TunnelProxy.java TARGET_PORT [PORT]
 */
package webserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TunnelProxy {
	private final ServerSocket mSocket;

	/**
	 * Listens on 127.0.0.1:pPort (0 picks a free port) and tunnels to 127.0.0.1:pTargetPort.
	 */
	public TunnelProxy(final int pTargetPort, int pPort) throws IOException {
		mSocket = new ServerSocket(pPort, 50, InetAddress.getLoopbackAddress());
		start(() -> {
			while (!mSocket.isClosed()) {
				try {
					final Socket client = mSocket.accept();
					start(() -> tunnel(client, pTargetPort));
				}
				catch (IOException e) {
					// stop() closed the socket.
				}
			}
		});
	}

	private static void start(Runnable pRunnable) {
		Thread thread = new Thread(pRunnable);
		thread.setDaemon(true);
		thread.start();
	}

	private static void tunnel(Socket pClient, int pTargetPort) {
		try (Socket client = pClient; Socket target = new Socket(InetAddress.getLoopbackAddress(), pTargetPort)) {
			// The request line and headers end with an empty line.
			InputStream in = client.getInputStream();
			String end = "\r\n\r\n";
			for (int matched = 0; matched < end.length(); ) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				matched = b == end.charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
			start(() -> {
				try {
					in.transferTo(target.getOutputStream());
					target.shutdownOutput();
				}
				catch (IOException e) {
					// Either side closed.
				}
			});
			target.getInputStream().transferTo(client.getOutputStream());
		}
		catch (IOException e) {
			// Either side closed.
		}
	}

	public int getPort() {
		return mSocket.getLocalPort();
	}

	public void stop() throws IOException {
		mSocket.close();
	}

	public static void main(String[] args) throws Exception {
		TunnelProxy proxy = new TunnelProxy(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 3128);
		System.out.println("Tunnelling 127.0.0.1:" + proxy.getPort() + " to 127.0.0.1:" + args[0]);
		Thread.currentThread().join();
	}
}
