package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in of the operator's WAP gateway (CMWAP, 10.0.0.172:80 on the phone network). In gateway mode
 * HttpTask asks it for the path and names the real host in X-Online-Host; the stand-in logs that host,
 * forwards the request there and relays the answer. The browser finds it through the JAD property
 * "gateway" (run/webnest.jad).
 */
public final class Gateway {
	/** What the gateway was asked: "METHOD X-Online-Host path", one line per request. */
	public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", Gateway::handle);
		server.start();
		System.out.println("Gateway stand-in on port " + port);
		return server;
	}

	static void handle(HttpExchange x) throws IOException {
		try {
			String host = x.getRequestHeaders().getFirst("X-Online-Host");
			String line = x.getRequestMethod() + " " + host + " " + x.getRequestURI();
			REQUESTS.add(line);
			System.out.println("GATEWAY " + line);
			if (host == null) {
				x.sendResponseHeaders(400, -1);
				return;
			}
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + x.getRequestURI()).openConnection();
			c.setInstanceFollowRedirects(false);
			c.setRequestMethod(x.getRequestMethod());
			for (Map.Entry<String, List<String>> h : x.getRequestHeaders().entrySet()) {
				String name = h.getKey();
				if (!name.equalsIgnoreCase("Host") && !name.equalsIgnoreCase("X-Online-Host")
						&& !name.equalsIgnoreCase("Content-Length") && !name.equalsIgnoreCase("Connection")) {
					for (String v : h.getValue()) {
						c.addRequestProperty(name, v);
					}
				}
			}
			byte[] body = read(x.getRequestBody());
			if (body.length > 0) {
				c.setDoOutput(true);
				c.getOutputStream().write(body);
			}
			int status = c.getResponseCode();
			InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
			byte[] answer = in == null ? new byte[0] : read(in);
			for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
				String name = h.getKey();
				if (name != null && !name.equalsIgnoreCase("Transfer-Encoding") && !name.equalsIgnoreCase("Content-Length")
						&& !name.equalsIgnoreCase("Connection")) {
					x.getResponseHeaders().put(name, h.getValue());
				}
			}
			x.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
			if (answer.length > 0) {
				OutputStream out = x.getResponseBody();
				out.write(answer);
			}
		} catch (IOException e) {
			x.sendResponseHeaders(502, -1);
		} finally {
			x.close();
		}
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}
}
