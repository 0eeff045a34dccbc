package cmstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in of the CM server, for development and tests: a small working replacement of the
 * content management server that the GUI talks to through the XML API over HTTP. It parses the
 * request payloads (POST /xmlapi), keeps the streams sent by ticket (/xmlapi/stream), and does the
 * work on an in-memory store seeded from
 * cmstub/seed.xml. It is not the CM: it holds only what the GUI uses, grants no licence, and binds
 * to localhost only.
 * <p>
 * Start: <code>java -cp stubs/target/classes cmstub.CMStandIn [port]</code> (or the system
 * property cmstub.port; default 3011). Tests start it in-process with {@link #start(int)}.
 */
public class CMStandIn {

	/** The port used when none is given. */
	public static final int DEFAULT_PORT = 3011;

	private final HttpServer _server;

	private CMStandIn(HttpServer server) {
		_server = server;
	}

	/**
	 * Starts the stand-in on a port of localhost, with a fresh store from the seed.
	 *
	 * @param port the port; 0 takes a free one
	 * @return the running stand-in
	 * @throws IOException if the port cannot be bound or the seed cannot be read
	 */
	public static CMStandIn start(int port) throws IOException {
		Map entities = createEntities();
		Store store = new Store();
		InputStream seed = CMStandIn.class.getResourceAsStream("seed.xml");
		try {
			store.load(seed, entities);
		} catch (ApiException e) {
			throw new IOException("cannot read the seed: " + e.getMessage());
		} finally {
			seed.close();
		}
		final Api api = new Api(store, entities);
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/xmlapi", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(api, exchange);
			}
		});
		server.start();
		return new CMStandIn(server);
	}

	/**
	 * Registers the entities the stand-in serves, by wire name.
	 */
	private static Map createEntities() {
		Entity[] all = {
			new UserEntity("user", false),
			new UserEntity("userProxy", true),
			new GroupEntity("group", null),
			new GroupEntity("groupProxy", Boolean.FALSE),
			new GroupEntity("secondaryGroupProxy", Boolean.TRUE),
			new SystemConfigEntity("systemConfig"),
			new UserConfigEntity("userConfig"),
			new AppEntity("app"),
			new AuthCodeEntity("authCode"),
			new LicenseEntity("license"),
			new ObjClassEntity("objClass"),
			new AttributeEntity("attribute"),
			new AttributeGroupEntity("attributeGroup"),
			new ChannelEntity("channel"),
			new WorkflowEntity("workflow"),
			new JobEntity("job"),
			new TaskEntity("task"),
			new ReminderEntity("reminder"),
			new LinkCheckerEntity("linkChecker"),
			new CustomCommandEntity("customCommand"),
			new ContentServiceEntity("contentService"),
			new UserAttributeEntity("userAttribute"),
			new ObjEntity("obj", new ContentEntity("content")),
			new ContentEntity("content"),
			new LinkEntity("link"),
		};
		Map entities = new HashMap();
		for (int i = 0; i < all.length; i++) {
			entities.put(all[i].getName(), all[i]);
		}
		return entities;
	}

	/**
	 * Serves POST /xmlapi (a payload), POST /xmlapi/stream (stores the body, answers its ticket)
	 * and GET /xmlapi/stream/{ticket}; the stream requests carry login and password as query
	 * parameters.
	 */
	private static void serve(Api api, HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			Map query = query(exchange.getRequestURI().getRawQuery());
			String login = (String)query.get("login");
			String password = (String)query.get("password");
			if (method.equals("POST") && path.equals("/xmlapi")) {
				send(exchange, 200, "text/xml; charset=UTF-8", Codec.serialize(api.process(exchange.getRequestBody())));
			} else if (method.equals("POST") && path.equals("/xmlapi/stream")) {
				String type = exchange.getRequestHeaders().getFirst("Content-Type");
				String ticket = api.upload(login, password, readAll(exchange.getRequestBody()), type);
				send(exchange, 200, "text/plain; charset=UTF-8", ticket.getBytes("UTF-8"));
			} else if (method.equals("GET") && path.startsWith("/xmlapi/stream/")) {
				Object[] stream = api.download(login, password, path.substring("/xmlapi/stream/".length()));
				send(exchange, 200, (String)stream[1], (byte[])stream[0]);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} catch (ApiException e) {
			int status = e.getStatus() == ApiException.NO_ENTRY ? 404 : 403;
			send(exchange, status, "text/plain; charset=UTF-8", e.getMessage().getBytes("UTF-8"));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body)
			throws IOException {
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static Map query(String rawQuery) throws IOException {
		Map result = new HashMap();
		String[] pairs = rawQuery == null ? new String[0] : rawQuery.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0) {
				result.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
						URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
			}
		}
		return result;
	}

	/**
	 * Returns the port the stand-in listens on.
	 *
	 * @return the port
	 */
	public int getPort() {
		return _server.getAddress().getPort();
	}

	/**
	 * Stops the stand-in at once.
	 */
	public void stop() {
		_server.stop(0);
	}

	/**
	 * Starts the stand-in and keeps it running.
	 *
	 * @param args optional: the port (else the system property cmstub.port, else 3011)
	 * @throws IOException if it cannot start
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0])
				: Integer.getInteger("cmstub.port", DEFAULT_PORT).intValue();
		CMStandIn standIn = start(port);
		System.out.println("CM stand-in listening on http://localhost:" + standIn.getPort() + "/xmlapi");
	}
}
