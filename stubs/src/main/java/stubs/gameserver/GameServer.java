package stubs.gameserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the game's own servers (game server and invite server), which cannot be reached
 * here: form POSTs to /Controller/method answered with JSON, state kept in memory. Products on
 * sale and notices come from game-data.json beside this class.
 * Run alone: mvn -q compile exec:java -Dexec.mainClass=stubs.gameserver.GameServer [-Dexec.args=PORT]
 */
public class GameServer {

	public static final int REWARD_LIMIT = 10;
	public static final int DEPOSIT_ACCEPTED = 0;
	public static final int DEPOSIT_ALREADY_REGISTERED = 1;
	public static final int DEPOSIT_CANCELLED = 2;

	private final Gson gson = new Gson();
	private final HttpServer server;
	private final GameData data;

	private final Map<String, String> inviteCodeByUser = new HashMap<>();
	private final Map<String, String> userByInviteCode = new HashMap<>();
	private final Set<String> invitedUsers = new HashSet<>();
	private final Map<String, Integer> rewardCount = new HashMap<>();
	private final Map<String, String> productByPayload = new HashMap<>();
	private final Set<String> registeredOrders = new HashSet<>();
	public final List<String> pushRegistrations = Collections.synchronizedList(new ArrayList<>());
	public final List<String> analyticsEvents = Collections.synchronizedList(new ArrayList<>());

	static class GameData {
		List<String> products;
		List<Map<String, Object>> notices;
	}

	public GameServer(int port) throws IOException {
		data = gson.fromJson(new InputStreamReader(GameServer.class.getResourceAsStream("game-data.json"), StandardCharsets.UTF_8), GameData.class);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address the app's setting points at. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		JsonObject answer;
		synchronized (this) {
			answer = answer(exchange.getRequestURI().getPath(), form);
		}
		byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static JsonObject status(boolean ok, String message) {
		JsonObject json = new JsonObject();
		json.addProperty("status", ok);
		json.addProperty("message", message);
		return json;
	}

	private JsonObject answer(String path, Map<String, String> form) {
		String user = form.getOrDefault("user_key", "");
		switch (path) {
		case "/Invite/create": {
			if (user.isEmpty()) return status(false, "user_key is required");
			String code = inviteCodeByUser.computeIfAbsent(user, u -> newInviteCode());
			userByInviteCode.put(code, user);
			JsonObject json = status(true, "");
			json.addProperty("reward_key", code);
			return json;
		}
		case "/Invite/input": {
			String owner = userByInviteCode.get(form.getOrDefault("reward_key", ""));
			if (owner == null) return status(false, "unknown code");
			if (owner.equals(user)) return status(false, "own code");
			if (!invitedUsers.add(user)) return status(false, "already invited");
			rewardCount.merge(owner, 1, Integer::sum);
			return status(true, "");
		}
		case "/Invite/status": {
			JsonObject json = status(true, "");
			json.addProperty("reward_count", rewardCount.getOrDefault(user, 0));
			json.addProperty("reward_limit", REWARD_LIMIT);
			return json;
		}
		case "/Deposit/prepare": {
			String product = form.getOrDefault("product_id", "");
			if (!data.products.contains(product)) return status(false, "not on sale");
			String payload = UUID.randomUUID().toString();
			productByPayload.put(payload, product);
			JsonObject json = status(true, "");
			json.addProperty("item_id", product);
			json.addProperty("payload", payload);
			return json;
		}
		case "/Deposit/post": {
			JsonObject purchase = gson.fromJson(form.getOrDefault("purchase_data", "{}"), JsonObject.class);
			JsonObject json = status(true, "");
			json.addProperty("code", deposit(purchase));
			return json;
		}
		case "/Push/register":
			pushRegistrations.add(form.getOrDefault("registration_id", ""));
			return status(true, "");
		case "/Analytics/track":
			analyticsEvents.add(form.getOrDefault("events", ""));
			return status(true, "");
		case "/Notice/list": {
			List<Map<String, Object>> notices = new ArrayList<>();
			for (Map<String, Object> notice : data.notices) {
				Map<String, Object> served = new HashMap<>(notice);
				served.put("time", System.currentTimeMillis() + 1000 * ((Number) served.remove("afterSeconds")).longValue());
				notices.add(served);
			}
			JsonObject json = status(true, "");
			json.add("notices", gson.toJsonTree(notices));
			return json;
		}
		default:
			return null;
		}
	}

	// A purchase is registered once, and only with a payload this server issued for its product.
	private int deposit(JsonObject purchase) {
		String order = purchase.has("orderId") ? purchase.get("orderId").getAsString() : "";
		if (registeredOrders.contains(order)) return DEPOSIT_ALREADY_REGISTERED;
		String payload = purchase.has("developerPayload") ? purchase.get("developerPayload").getAsString() : "";
		String product = purchase.has("productId") ? purchase.get("productId").getAsString() : "";
		if (order.isEmpty() || !product.equals(productByPayload.remove(payload))) return DEPOSIT_CANCELLED;
		registeredOrders.add(order);
		return DEPOSIT_ACCEPTED;
	}

	private String newInviteCode() {
		String code;
		do {
			code = UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase();
		} while (userByInviteCode.containsKey(code));
		return code;
	}

	public static void main(String[] args) throws IOException {
		GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Game server stand-in at " + server.getUrl() + " (point the app at it: -Dvaldefen.server=" + server.getUrl() + ")");
	}
}
