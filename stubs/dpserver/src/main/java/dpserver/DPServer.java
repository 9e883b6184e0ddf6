package dpserver;

import com.ibm.dse.base.Tag;
import com.obmerex.echannels.dp.btt.DPService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Stand-in for the remote DP server that DPService posts to in remote mode. It listens on
 * loopback and answers each form-encoded request through a DPService of its own in local mode, on
 * its own database: action=genPassIdx gives "OK" and the challenge, action=validateUser gives "OK"
 * for a right password and "FAILED" otherwise; an error gives "ERROR" and its message.
 * Start: DPServer PORT [dbResource [dbResourceVersion]].
 */
public class DPServer implements HttpHandler {
	private DPService service;

	public DPServer(String dbResource, String dbResourceVersion) {
		Tag tag = new Tag();
		tag.addAttr("remoteAccess", "false");
		tag.addAttr("dbResource", dbResource);
		tag.addAttr("dbResourceVersion", dbResourceVersion);
		service = new DPService();
		service.initializeFrom(tag);
	}

	public static HttpServer start(int port, String dbResource, String dbResourceVersion) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new DPServer(dbResource, dbResourceVersion));
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		for (int n; (n = in.read(b)) != -1;) {
			body.write(b, 0, n);
		}
		Hashtable form = new Hashtable();
		StringTokenizer st = new StringTokenizer(new String(body.toByteArray(), "UTF-8"), "&");
		while (st.hasMoreTokens()) {
			String pair = st.nextToken();
			int idx = pair.indexOf('=');
			if (idx > 0) {
				form.put(pair.substring(0, idx), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
			}
		}
		String reply;
		try {
			String userId = (String) form.get("userId");
			String key = (String) form.get("key");
			if ("genPassIdx".equals(form.get("action"))) {
				reply = "OK" + service.generateUserPasswordIdx(userId, key);
			} else if ("validateUser".equals(form.get("action"))) {
				reply = service.validateUserPassword(userId, key, (String) form.get("password")) ? "OK" : "FAILED";
			} else {
				reply = "ERROR unknown action";
			}
		} catch (Exception e) {
			reply = "ERROR " + e.getMessage();
		}
		byte[] out = reply.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		start(port, args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null);
		System.out.println("DP server stand-in on http://127.0.0.1:" + port + "/");
	}
}
