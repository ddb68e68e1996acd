// A small working replacement for the taxi dispatch server, which is not part of this project and
// can't be had. It keeps everything in memory: the drivers by imei (free or busy, last position,
// a car number "indicativ" given in order of first contact, a block, a suspension, queued
// messages), the orders, the stations and what the drivers send. It answers the app's actions as
// the app reads them, the dispatcher's side as admin actions on the same address, and the map
// directions that the app asks for through it as an HTTP proxy.
//
//   java stubs/DispatchServer.java [port]      (8123 by default, the app's WEB_URL)
//
// Admin actions, posted or in the query: add_order (first_name, street, street_no, building,
// details, latitude, longitude, from_web; answers the new id), cancel_order (id),
// block (imei, motiv, minutes), suspend (imei, on 1|0), dispatch_message (imei, mesaj),
// client_message (imei, mesaj), add_station (nume, latitude, longitude) and show (all state).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DispatchServer {
	static class Driver {
		final String imei;
		final int indicativ;
		String status = "0";
		boolean online;
		Double latitude;
		Double longitude;
		String motiv;
		long blockedUntil;
		boolean suspended;
		final Deque<String> dispatchMessages = new ArrayDeque<>();
		final Deque<String> clientMessages = new ArrayDeque<>();

		Driver(String imei, int indicativ) {
			this.imei = imei;
			this.indicativ = indicativ;
		}

		boolean free() {
			return online && !suspended && "0".equals(status);
		}
	}

	static class Order {
		final int id;
		final Map<String, String> fields;
		final double latitude;
		final double longitude;
		final Set<String> skipped = new HashSet<>();
		String driver;
		int minutes;
		String given;
		boolean cancelled;

		Order(int id, Map<String, String> fields) {
			this.id = id;
			this.fields = fields;
			this.latitude = Double.parseDouble(fields.get("latitude"));
			this.longitude = Double.parseDouble(fields.get("longitude"));
		}
	}

	static final String[] ORDER_FIELDS = { "first_name", "street", "street_no", "building", "details", "latitude", "longitude", "from_web" };

	final Map<String, Driver> drivers = new LinkedHashMap<>();
	final List<Order> orders = new ArrayList<>();
	final List<Map<String, Object>> stations = new ArrayList<>();
	final List<Map<String, Object>> messages = new ArrayList<>();
	final List<Map<String, Object>> problems = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8123;
		DispatchServer dispatch = new DispatchServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", dispatch::handle);
		server.start();
		System.out.println("Dispatch server replacement on http://localhost:" + port + "/");
	}

	synchronized void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		String answer;
		try {
			Map<String, String> p = form(exchange);
			answer = exchange.getRequestURI().getPath().startsWith("/maps/api/directions/") ? directions(p) : answer(p);
		} catch (RuntimeException e) {
			code = 400;
			answer = String.valueOf(e.getMessage());
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> form(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String text = (query == null ? "" : query) + "&" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> p = new LinkedHashMap<>();
		for (String pair : text.split("&")) {
			if (!pair.isEmpty()) {
				String[] nameValue = pair.split("=", 2);
				p.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return p;
	}

	String answer(Map<String, String> p) {
		String action = p.getOrDefault("action", "");
		switch (action) {
		case "add_order":
			Map<String, String> fields = new LinkedHashMap<>();
			for (String name : ORDER_FIELDS) {
				fields.put(name, p.getOrDefault(name, name.equals("from_web") ? "0" : ""));
			}
			Order added = new Order(orders.size() + 1, fields);
			orders.add(added);
			return String.valueOf(added.id);
		case "cancel_order":
			order(p).cancelled = true;
			return "ok";
		case "block":
			driver(p).motiv = p.get("motiv");
			driver(p).blockedUntil = System.currentTimeMillis() + (long) (Double.parseDouble(p.get("minutes")) * 60000);
			return "ok";
		case "suspend":
			driver(p).suspended = "1".equals(p.get("on"));
			return "ok";
		case "dispatch_message":
			driver(p).dispatchMessages.add(p.get("mesaj"));
			return "ok";
		case "client_message":
			driver(p).clientMessages.add(p.get("mesaj"));
			return "ok";
		case "add_station":
			stations.add(map("nume", p.get("nume"), "latitude", Double.parseDouble(p.get("latitude")), "longitude", Double.parseDouble(p.get("longitude"))));
			return "ok";
		case "show":
			return show();
		default:
			return driverAction(action, driver(p), p);
		}
	}

	String driverAction(String action, Driver d, Map<String, String> p) {
		switch (action) {
		case "get_requests":
			d.online = true;
			d.status = p.getOrDefault("status", d.status);
			if (p.containsKey("latitude")) {
				d.latitude = Double.valueOf(p.get("latitude"));
				d.longitude = Double.valueOf(p.get("longitude"));
			}
			return d.suspended ? "dezactivat" : offer(d);
		case "get_status":
			double left = (d.blockedUntil - System.currentTimeMillis()) / 60000.0;
			return left <= 0 ? "null" : json(map("motiv", d.motiv, "eta", (int) Math.ceil(left) + " min", "timp_ramas", left));
		case "getmessages":
			return d.dispatchMessages.isEmpty() ? "null" : json(map("mesaj", d.dispatchMessages.poll()));
		case "check_client_messages":
			return d.clientMessages.isEmpty() ? "" : d.clientMessages.poll();
		case "send_message":
			messages.add(map("imei", d.imei, "indicativ", d.indicativ, "mesaj", p.get("mesaj"), "data", now()));
			return "ok";
		case "raporteaza_problema":
			problems.add(map("imei", d.imei, "indicativ", d.indicativ, "mesaj", p.get("mesaj"), "data", now()));
			return "ok";
		case "anuleaza_comanda_la_cerere":
			for (int i = orders.size() - 1; i >= 0; i--) {
				if (d.imei.equals(orders.get(i).driver) && !orders.get(i).cancelled) {
					orders.get(i).cancelled = true;
					break;
				}
			}
			return "ok";
		case "liber":
			d.status = "0";
			return "ok";
		case "ocupat":
			d.status = "1";
			return "ok";
		case "logout":
			d.online = false;
			return "ok";
		case "skip_request":
			order(p).skipped.add(d.imei);
			return "ok";
		case "cancel_request":
			Order withdrawn = order(p);
			withdrawn.skipped.add(d.imei);
			if (d.imei.equals(withdrawn.driver)) {
				withdrawn.driver = null;
			}
			return "ok";
		case "get_command":
			Order taken = find(p.get("id"));
			if (taken == null) {
				return "null";
			}
			if (taken.driver == null && !taken.cancelled) {
				taken.driver = d.imei;
				taken.minutes = Integer.parseInt(p.get("minutes"));
				taken.given = now();
			}
			return "ok";
		case "check_request":
		case "check_request4":
			Order asked = find(p.get("id"));
			if (asked == null || asked.cancelled) {
				return "anulata";
			}
			if (asked.driver == null) {
				return "null";
			}
			Map<String, Object> given = new LinkedHashMap<>(asked.fields);
			given.put("latitude", asked.latitude);
			given.put("longitude", asked.longitude);
			given.put("driver_uuid", asked.driver);
			given.put("indicativ", String.valueOf(drivers.get(asked.driver).indicativ));
			given.put("car_estimated_time", asked.minutes);
			given.put("id", String.valueOf(asked.id));
			return json(given);
		case "comenzi_vechi":
			List<Object> past = new ArrayList<>();
			for (int i = orders.size() - 1; i >= 0; i--) {
				Order o = orders.get(i);
				if (d.imei.equals(o.driver)) {
					past.add(map("data", o.given, "first_name", o.fields.get("first_name"), "street", o.fields.get("street"), "street_no", o.fields.get("street_no")));
				}
			}
			return json(past);
		case "statii":
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> station : stations) {
				int cars = 0;
				for (Driver other : drivers.values()) {
					if (other.free() && other.latitude != null
							&& km(other.latitude, other.longitude, (Double) station.get("latitude"), (Double) station.get("longitude")) <= 1) {
						cars++;
					}
				}
				list.add(map("nume", station.get("nume"), "masini", cars));
			}
			return json(list);
		default:
			throw new IllegalArgumentException("unknown action " + action);
		}
	}

	/** The oldest pending order this free driver hasn't skipped, and how many there are. */
	String offer(Driver d) {
		List<Order> pending = new ArrayList<>();
		for (Order o : orders) {
			if (d.free() && o.driver == null && !o.cancelled && !o.skipped.contains(d.imei)) {
				pending.add(o);
			}
		}
		if (pending.isEmpty()) {
			return json(map("total", "0"));
		}
		Order first = pending.get(0);
		Map<String, Object> offer = new LinkedHashMap<>();
		offer.put("total", String.valueOf(pending.size()));
		offer.put("rid", String.valueOf(first.id));
		offer.put("id", String.valueOf(first.id));
		for (String name : new String[] { "first_name", "street", "street_no", "building", "details" }) {
			offer.put(name, first.fields.get(name));
		}
		String distance = "?";
		String time = "?";
		if (d.latitude != null) {
			double km = km(d.latitude, d.longitude, first.latitude, first.longitude);
			distance = String.format("%.1f km", km);
			time = (int) Math.ceil(km / 30 * 60) + " min";
		}
		offer.put("distanta_reala", distance);
		offer.put("timp_real", time);
		return json(offer);
	}

	/** A route of two steps, along the latitude and then along the longitude. */
	static String directions(Map<String, String> p) {
		// Unlike the Google Directions service, which follows roads, also accepts place names and
		// gives each step a duration and the route an encoded overview polyline, this stub reads
		// origin and destination only as "lat,lng" and answers a right-angled path of two straight
		// steps that carry only their positions and distances.
		String[] from = p.get("origin").split(",");
		String[] to = p.get("destination").split(",");
		double[][] points = { { Double.parseDouble(from[0]), Double.parseDouble(from[1]) },
				{ Double.parseDouble(to[0]), Double.parseDouble(from[1]) },
				{ Double.parseDouble(to[0]), Double.parseDouble(to[1]) } };
		List<Object> steps = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			long meters = Math.round(1000 * km(points[i][0], points[i][1], points[i + 1][0], points[i + 1][1]));
			steps.add(map("start_location", map("lat", points[i][0], "lng", points[i][1]),
					"end_location", map("lat", points[i + 1][0], "lng", points[i + 1][1]),
					"distance", map("value", meters, "text", meters + " m")));
		}
		return json(map("routes", List.of(map("legs", List.of(map("steps", steps)))), "status", "OK"));
	}

	String show() {
		List<Object> driverList = new ArrayList<>();
		for (Driver d : drivers.values()) {
			double left = Math.max(0, (d.blockedUntil - System.currentTimeMillis()) / 60000.0);
			driverList.add(map("imei", d.imei, "indicativ", d.indicativ, "status", d.status, "online", d.online,
					"latitude", d.latitude, "longitude", d.longitude, "blocat_minute", left, "motiv", d.motiv,
					"suspendat", d.suspended, "mesaje_dispecerat", d.dispatchMessages, "mesaje_client", d.clientMessages));
		}
		List<Object> orderList = new ArrayList<>();
		for (Order o : orders) {
			Map<String, Object> order = new LinkedHashMap<>(o.fields);
			order.put("id", o.id);
			order.put("driver", o.driver);
			order.put("minutes", o.minutes);
			order.put("given", o.given);
			order.put("cancelled", o.cancelled);
			order.put("skipped", o.skipped);
			orderList.add(order);
		}
		return json(map("drivers", driverList, "orders", orderList, "stations", stations, "messages", messages, "problems", problems));
	}

	Driver driver(Map<String, String> p) {
		String imei = p.get("imei");
		if (imei == null) {
			throw new IllegalArgumentException("no imei");
		}
		return drivers.computeIfAbsent(imei, i -> new Driver(i, drivers.size() + 1));
	}

	Order find(String id) {
		for (Order o : orders) {
			if (String.valueOf(o.id).equals(id)) {
				return o;
			}
		}
		return null;
	}

	Order order(Map<String, String> p) {
		Order o = find(p.get("id"));
		if (o == null) {
			throw new IllegalArgumentException("no order " + p.get("id"));
		}
		return o;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	/** Great-circle distance in km. */
	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	static String json(Object value) {
		if (value instanceof Map) {
			StringBuilder out = new StringBuilder("{");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				out.append(out.length() > 1 ? "," : "").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
			}
			return out.append('}').toString();
		}
		if (value instanceof Collection) {
			StringBuilder out = new StringBuilder("[");
			for (Object item : (Collection<?>) value) {
				out.append(out.length() > 1 ? "," : "").append(json(item));
			}
			return out.append(']').toString();
		}
		if (value == null || value instanceof Number || value instanceof Boolean) {
			return String.valueOf(value);
		}
		StringBuilder out = new StringBuilder("\"");
		for (char c : value.toString().toCharArray()) {
			out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return out.append('"').toString();
	}
}
