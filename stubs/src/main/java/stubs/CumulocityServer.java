/*
 * Stand-in for a Cumulocity IoT server (a plain stand-in, in memory): an embedded Jetty with a CometD server.
 * It serves the REST resources that the transports and the README's curl lines use, and publishes every
 * write as {realtimeAction, data} on /measurements/<source>, /events/<source>, /alarms/<source>,
 * /operations/<device> or /managedobjects/<id>, at both /notification/realtime and /cep/realtime.
 * Requests need Basic authentication as tenant/user:password or user:password; others get 401.
 *
 * Run: stubs.CumulocityServer <port> <tenant> <user> <password>
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.server.CometDServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.svenson.JSON;
import org.svenson.JSONParser;

public class CumulocityServer {
	private final Server server;
	private final String tenant;
	private final String user;
	private final String password;
	private final CometDServlet cometd = new CometDServlet();
	private LocalSession publisher;
	private final AtomicLong ids = new AtomicLong(100);
	/** Stored objects by resource ("managedObjects", "measurements", ...) and id. */
	private final Map<String, Map<String, Map<String, Object>>> store = new HashMap<>();

	public CumulocityServer(int port, String tenant, String user, String password) {
		this.tenant = tenant;
		this.user = user;
		this.password = password;
		server = new Server(port);
		ServletContextHandler context = new ServletContextHandler();
		context.addFilter(new FilterHolder(new Filter() {
			@Override
			public void init(FilterConfig filterConfig) {
			}

			@Override
			public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
				if (authorized(((HttpServletRequest) request).getHeader("Authorization"))) chain.doFilter(request, response);
				else ((HttpServletResponse) response).sendError(401, "Unauthorized");
			}

			@Override
			public void destroy() {
			}
		}), "/*", EnumSet.of(DispatcherType.REQUEST));
		ServletHolder realtime = new ServletHolder(cometd);
		realtime.setInitOrder(1);
		context.addServlet(realtime, "/notification/realtime/*");
		context.addServlet(realtime, "/cep/realtime/*");
		context.addServlet(new ServletHolder(new RestServlet()), "/*");
		server.setHandler(context);
	}

	public CumulocityServer start() throws Exception {
		server.start();
		BayeuxServer bayeux = cometd.getBayeux();
		publisher = bayeux.newLocalSession("server");
		publisher.handshake();
		return this;
	}

	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public void stop() throws Exception {
		server.stop();
	}

	private boolean authorized(String header) {
		if (header == null || !header.startsWith("Basic ")) return false;
		String[] userAndPassword = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		if (userAndPassword.length != 2 || !userAndPassword[1].equals(password)) return false;
		return userAndPassword[0].equals(user) || userAndPassword[0].equals(tenant + "/" + user);
	}

	private static String now() {
		return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
	}

	private void publish(String channel, String action, Object data) {
		Map<String, Object> notification = new LinkedHashMap<>();
		notification.put("realtimeAction", action);
		notification.put("data", data);
		cometd.getBayeux().createChannelIfAbsent(channel).getReference().publish(publisher.getServerSession(), notification);
	}

	@SuppressWarnings("unchecked")
	private static String idOf(Object reference) {
		return reference instanceof Map ? String.valueOf(((Map<String, Object>) reference).get("id")) : String.valueOf(reference);
	}

	/** The realtime channel of an object of a resource. */
	private static String channelOf(String resource, Map<String, Object> object) {
		switch (resource) {
		case "measurements": return "/measurements/" + idOf(object.get("source"));
		case "events": return "/events/" + idOf(object.get("source"));
		case "alarms": return "/alarms/" + idOf(object.get("source"));
		case "operations": return "/operations/" + idOf(object.get("deviceId"));
		default: return "/managedobjects/" + object.get("id");
		}
	}

	private static final Map<String, String> RESOURCES = Map.of("/inventory/managedObjects", "managedObjects",
			"/measurement/measurements", "measurements", "/event/events", "events", "/alarm/alarms", "alarms",
			"/devicecontrol/operations", "operations", "/application/applications", "applications");

	private class RestServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String path = request.getRequestURI();
			String base = path.replaceFirst("/[^/]+$", "");
			String resource = RESOURCES.get(path);
			String id = null;
			if (resource == null && RESOURCES.containsKey(base)) {
				resource = RESOURCES.get(base);
				id = path.substring(base.length() + 1);
			}
			Object result;
			synchronized (store) {
				if ("GET".equals(request.getMethod()) && path.equals("/tenant/currentTenant")) {
					result = Map.of("name", tenant, "domainName", request.getServerName());
				} else if ("GET".equals(request.getMethod()) && path.startsWith("/application/applicationsByName/")) {
					String name = path.substring("/application/applicationsByName/".length());
					List<Object> apps = new ArrayList<>();
					for (Map<String, Object> app : objects("applications").values()) if (name.equals(app.get("name"))) apps.add(app);
					result = Map.of("applications", apps);
				} else if ("GET".equals(request.getMethod()) && "managedObjects".equals(resource) && id == null) {
					result = queryInventory(request);
				} else if ("POST".equals(request.getMethod()) && resource != null && id == null) {
					// Posted objects are stored as they come, with no check of required fields,
					// unlike Cumulocity, which rejects for example an event or measurement without
					// a source.
					result = create(resource, readJson(request));
					response.setStatus(201);
				} else if ("PUT".equals(request.getMethod()) && "managedObjects".equals(resource) && objects(resource).containsKey(id)) {
					Map<String, Object> mo = objects(resource).get(id);
					mo.putAll(readJson(request));
					mo.put("id", id);
					mo.put("lastUpdated", now());
					publish(channelOf(resource, mo), "UPDATE", mo);
					result = mo;
				} else if ("DELETE".equals(request.getMethod()) && resource != null && objects(resource).containsKey(id)) {
					publish(channelOf(resource, objects(resource).remove(id)), "DELETE", id);
					response.setStatus(204);
					return;
				} else {
					response.sendError(404, "No such resource: " + request.getMethod() + " " + path);
					return;
				}
			}
			response.setContentType("application/json");
			response.getOutputStream().write(JSON.defaultJSON().forValue(result).getBytes(StandardCharsets.UTF_8));
		}

		private Map<String, Map<String, Object>> objects(String resource) {
			return store.computeIfAbsent(resource, r -> new LinkedHashMap<>());
		}

		@SuppressWarnings("unchecked")
		private Map<String, Object> readJson(HttpServletRequest request) throws IOException {
			return JSONParser.defaultJSONParser().parse(LinkedHashMap.class, new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		}

		private Map<String, Object> create(String resource, Map<String, Object> object) {
			String id = String.valueOf(ids.incrementAndGet());
			object.put("id", id);
			if (resource.equals("managedObjects")) {
				object.put("owner", user);
				object.put("creationTime", now());
				object.put("lastUpdated", now());
			} else if (resource.equals("applications")) {
				object.putIfAbsent("key", object.get("name") + "-" + UUID.randomUUID());
			} else {
				object.putIfAbsent("time", now());
				object.put("creationTime", now());
			}
			objects(resource).put(id, object);
			if (!resource.equals("applications")) publish(channelOf(resource, object), "CREATE", object);
			return object;
		}

		private Map<String, Object> queryInventory(HttpServletRequest request) {
			String fragmentType = request.getParameter("fragmentType");
			// The default page size of 5 matches Cumulocity, but here any requested size is used
			// as given, unlike Cumulocity, which caps it at 2000.
			int pageSize = request.getParameter("pageSize") == null ? 5 : Integer.parseInt(request.getParameter("pageSize"));
			int currentPage = request.getParameter("currentPage") == null ? 1 : Integer.parseInt(request.getParameter("currentPage"));
			List<Map<String, Object>> matching = new ArrayList<>();
			// Only fragmentType, withParents, withTotalPages and the paging parameters are read,
			// so filters such as type, owner or query are ignored here, whereas Cumulocity applies
			// them.
			for (Map<String, Object> mo : objects("managedObjects").values()) {
				if (fragmentType != null && !mo.containsKey(fragmentType)) continue;
				Map<String, Object> copy = new LinkedHashMap<>(mo);
				if ("true".equals(request.getParameter("withParents"))) {
					copy.put("deviceParents", parents(mo.get("id"), "childDevices"));
					copy.put("assetParents", parents(mo.get("id"), "childAssets"));
				}
				matching.add(copy);
			}
			int from = Math.min(matching.size(), (currentPage - 1) * pageSize);
			Map<String, Object> statistics = new LinkedHashMap<>();
			statistics.put("pageSize", pageSize);
			statistics.put("currentPage", currentPage);
			if ("true".equals(request.getParameter("withTotalPages"))) statistics.put("totalPages", (matching.size() + pageSize - 1) / pageSize);
			Map<String, Object> page = new LinkedHashMap<>();
			page.put("managedObjects", matching.subList(from, Math.min(matching.size(), from + pageSize)));
			page.put("statistics", statistics);
			return page;
		}

		/** References to the managed objects whose references of the given kind hold the id. */
		@SuppressWarnings("unchecked")
		private Map<String, Object> parents(Object id, String childrenKey) {
			List<Object> references = new ArrayList<>();
			for (Map<String, Object> mo : objects("managedObjects").values()) {
				Object children = mo.get(childrenKey);
				Object refs = children instanceof Map ? ((Map<String, Object>) children).get("references") : null;
				if (refs instanceof List) for (Object ref : (List<Object>) refs) {
					if (ref instanceof Map && id.equals(idOf(((Map<String, Object>) ref).get("managedObject"))))
						references.add(Map.of("managedObject", Map.of("id", mo.get("id"), "name", String.valueOf(mo.get("name")))));
				}
			}
			return Map.of("references", references);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("Usage: stubs.CumulocityServer <port> <tenant> <user> <password>");
			System.exit(2);
		}
		CumulocityServer server = new CumulocityServer(Integer.parseInt(args[0]), args[1], args[2], args[3]).start();
		System.out.println("Cumulocity server stand-in listening on http://localhost:" + server.getPort() + " (tenant " + args[1] + ")");
		server.server.join();
	}
}
