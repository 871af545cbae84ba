// Stands in for the store's REST server (catalog, accounts, OAuth2 tokens, shelf, card and payment) and for the
// book, extract and cover links it hands out. Catalog from catalog.json; users, tokens, shelves, cards, baskets in memory.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves every request on one loopback HttpServer through serve, which turns any uncaught
 * exception into a 500 JSON error, and route, which merges query fields and, for POST, body form
 * fields into one map (a body field overrides a query field of the same name) before choosing a
 * handler by path. Cover, image and EPUB links, token requests, the shelf and the vendor id are
 * answered without the api-key check that each later route needs. oauth issues access tokens tied
 * to a user and an expiry taken from tokenLifetime, and user() resolves the oauth-token field for
 * the shelf, vendor id and payment routes, answering 401 itself when that fails. A purchase needs
 * updateBasket first, then basket/valid with a totalPrice within half a cent of the basket, which
 * puts the book on the shelf when the price is zero or charge returns true.
 * ensureStarted(replacement) hands the user and token maps on, so a subclass overriding charge or
 * tokenLifetime keeps the existing accounts and sessions.
 */
public class StoreServer {
	public static final int PORT = 18080;
	private static final String API_KEY = "stub-api-key";
	private static final String[] SENTENCES = {
			"The morning came slowly over the roofs, grey and then gold.",
			"Nobody in the village could remember a winter like that one.",
			"She opened the window and listened to the sea for a long while.",
			"There was a letter on the table, folded twice and never sent.",
			"He counted the steps to the door, as he had done every night.",
			"The road turned along the river and disappeared into the trees.",
			"Later, much later, they would talk about that evening as the beginning.",
			"A bell rang somewhere beyond the square, then everything was quiet again." };
	private static StoreServer shared;

	private final int port;
	private final String base;
	private final JsonObject data;
	private final Map<String, JsonObject> books = new LinkedHashMap<>();
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private Map<String, User> users = new ConcurrentHashMap<>();
	private Map<String, Session> tokens = new ConcurrentHashMap<>();
	private Map<String, String> refreshTokens = new ConcurrentHashMap<>();
	private HttpServer server;

	private static class User {
		final String password;
		final Map<String, String> profile;
		final Map<String, Long> shelf = new LinkedHashMap<>();
		JsonObject card;
		Basket basket;

		User(String password, Map<String, String> profile) {
			this.password = password;
			this.profile = profile;
		}
	}

	private static class Session {
		final String user;
		final long expires;

		Session(String user, long expires) {
			this.user = user;
			this.expires = expires;
		}
	}

	/** What /api/payment/basket/valid charges: one book at its price, VAT included. */
	protected static class Basket {
		public final String ean, currency;
		public final double priceTtc, priceHt, tva, discount;

		Basket(String ean, String currency, double priceTtc, double priceHt, double tva, double discount) {
			this.ean = ean;
			this.currency = currency;
			this.priceTtc = priceTtc;
			this.priceHt = priceHt;
			this.tva = tva;
			this.discount = discount;
		}
	}

	public StoreServer(int port) {
		this.port = port;
		base = "http://127.0.0.1:" + port;
		try (Reader r = new InputStreamReader(StoreServer.class.getResourceAsStream("catalog.json"), UTF_8)) {
			data = new JsonParser().parse(r).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (JsonElement b : data.getAsJsonArray("books")) {
			books.put(str(b.getAsJsonObject(), "ean"), b.getAsJsonObject());
		}
	}

	public static void main(String[] a) throws InterruptedException {
		ensureStarted();
		System.out.println("Store server stand-in on http://127.0.0.1:" + PORT);
		Thread.currentThread().join();
	}

	/** Starts the shared instance on 18080 once per JVM. */
	public static synchronized StoreServer ensureStarted() {
		if (shared == null) {
			shared = new StoreServer(PORT);
			shared.start();
		}
		return shared;
	}

	/** Puts the given server (e.g. a subclass with other billing) in place of the shared one, keeping its users and tokens. */
	public static synchronized StoreServer ensureStarted(StoreServer replacement) {
		if (shared != null) {
			replacement.users = shared.users;
			replacement.tokens = shared.tokens;
			replacement.refreshTokens = shared.refreshTokens;
			shared.stop();
		}
		shared = replacement;
		replacement.start();
		return replacement;
	}

	public void start() {
		for (int tries = 0; server == null; tries++) {
			try {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			} catch (IOException e) {
				// Another run on this machine holds the port: wait for it, up to 5 minutes.
				if (tries > 1500) throw new UncheckedIOException(e);
				try { Thread.sleep(200); } catch (InterruptedException i) { throw new UncheckedIOException(e); }
			}
		}
		server.createContext("/", this::serve);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "store-server");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The billing service: true when the amount was taken from the user's card. The stand-in never takes money. */
	protected boolean charge(String user, Basket basket) {
		return false;
	}

	/** Lifetime of an access token in milliseconds. */
	protected long tokenLifetime() {
		return 3600_000L;
	}

	private void serve(HttpExchange x) {
		try {
			route(x);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				json(x, 500, err("server_error"));
			} catch (IOException ignored) {
			}
		} finally {
			x.close();
		}
	}

	private void route(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getRawPath();
		Map<String, String> p = new HashMap<>();
		form(x.getRequestURI().getRawQuery(), p);
		if ("POST".equals(x.getRequestMethod())) {
			form(new String(x.getRequestBody().readAllBytes(), UTF_8), p);
		}
		if (path.startsWith("/cover/") || path.startsWith("/image/")) {
			send(x, 200, "image/png", png(path.hashCode()));
		} else if (path.matches("/(download|extract)/\\d+\\.epub")) {
			JsonObject b = books.get(path.replaceAll("\\D", ""));
			if (b == null) {
				json(x, 404, err("not_found"));
			} else {
				send(x, 200, "application/epub+zip", epub(b, path.startsWith("/extract/")));
			}
		} else if (path.equals("/oauth2/requestAccess")) {
			oauth(x, p);
		} else if (path.equals("/api/user/shelf")) {
			shelf(x, p);
		} else if (path.equals("/api/user/vendorid")) {
			String u = user(x, p);
			if (u != null) {
				Map<String, String> pr = users.get(u).profile;
				send(x, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><vendorid><vid>store-stub</vid><user>"
						+ esc(u) + "</user><label>" + esc(pr.get("firstname") + " " + pr.get("lastname")) + "</label></vendorid>").getBytes(UTF_8));
			}
		} else if (!API_KEY.equals(x.getRequestHeaders().getFirst("api-key")) && !API_KEY.equals(p.get("api-key"))) {
			json(x, 403, err("invalid_api_key"));
		} else if (path.equals("/api/user/create")) {
			create(x, p);
		} else if (path.startsWith("/api/catalog/")) {
			catalog(x, path.substring("/api/catalog/".length()), p);
		} else if (path.equals("/api/home")) {
			json(x, 200, home());
		} else if (path.equals("/api/cgv")) {
			JsonObject o = new JsonObject();
			o.add("content", data.get("cgv"));
			json(x, 200, o);
		} else if (path.startsWith("/api/payment/")) {
			payment(x, path.substring("/api/payment/".length()), p);
		} else {
			json(x, 404, err("not_found"));
		}
	}

	private void oauth(HttpExchange x, Map<String, String> p) throws IOException {
		String grant = p.get("grant_type"), user = null, refresh = p.get("refresh_token");
		if ("password".equals(grant)) {
			User u = users.get(key(p.get("username")));
			if (u != null && u.password.equals(p.get("password"))) {
				user = key(p.get("username"));
				refresh = "RT-" + UUID.randomUUID();
				refreshTokens.put(refresh, user);
			}
		} else if ("refresh_token".equals(grant)) {
			user = refresh == null ? null : refreshTokens.get(refresh);
		} else {
			json(x, 400, err("unsupported_grant_type"));
			return;
		}
		if (user == null) {
			json(x, 400, err("invalid_grant"));
			return;
		}
		String access = "AT-" + UUID.randomUUID();
		tokens.put(access, new Session(user, System.currentTimeMillis() + tokenLifetime()));
		JsonObject o = new JsonObject();
		o.addProperty("access_token", access);
		o.addProperty("refresh_token", refresh);
		o.addProperty("token_type", "bearer");
		o.addProperty("expires_in", tokenLifetime() / 1000);
		json(x, 200, o);
	}

	/** The user of the request's oauth-token, or null after answering 401 with the error the app looks for. */
	private String user(HttpExchange x, Map<String, String> p) throws IOException {
		Session s = tokens.get(String.valueOf(p.get("oauth-token")));
		if (s != null && s.expires > System.currentTimeMillis()) {
			return s.user;
		}
		json(x, 401, err(s == null ? "invalid_access_token" : "expired_access_token"));
		return null;
	}

	private void create(HttpExchange x, Map<String, String> p) throws IOException {
		String email = key(p.get("email"));
		if (!email.matches("[^@\\s]+@[^@\\s]+") || empty(p.get("password")) || empty(p.get("firstname")) || empty(p.get("lastname"))) {
			json(x, 400, err("invalid_parameters"));
		} else if (users.putIfAbsent(email, new User(p.get("password"), p)) != null) {
			json(x, 409, err("already_exists"));
		} else {
			json(x, 200, result("ok"));
		}
	}

	private void shelf(HttpExchange x, Map<String, String> p) throws IOException {
		String u = user(x, p);
		if (u == null) {
			return;
		}
		JsonArray items = new JsonArray();
		User usr = users.get(u);
		synchronized (usr) {
			for (Map.Entry<String, Long> e : usr.shelf.entrySet()) {
				JsonObject b = books.get(e.getKey()), o = new JsonObject();
				o.addProperty("ean", e.getKey());
				o.add("title", b.get("title"));
				o.addProperty("authors", authors(b));
				o.addProperty("acq_status", "ok");
				o.addProperty("status", "valid");
				o.addProperty("created_at", e.getValue());
				o.addProperty("linkToDownload", base + "/download/" + e.getKey() + ".epub");
				o.addProperty("cover_full", base + "/cover/" + e.getKey() + ".png");
				items.add(o);
			}
		}
		if (items.size() == 0) {
			send(x, 204, null, new byte[0]);
			return;
		}
		JsonObject o = new JsonObject();
		o.addProperty("countResults", items.size());
		o.add("items", items);
		json(x, 200, o);
	}

	private void catalog(HttpExchange x, String rest, Map<String, String> p) throws IOException {
		int slash = rest.indexOf('/');
		String name = slash < 0 ? rest : rest.substring(0, slash);
		String arg = slash < 0 ? "" : URLDecoder.decode(rest.substring(slash + 1), UTF_8);
		List<JsonObject> list = new ArrayList<>();
		String sort = "releases";
		switch (name) {
		case "releases":
			list.addAll(books.values());
			break;
		case "free":
		case "discount":
			for (JsonObject b : books.values()) {
				if (name.equals("free") ? str(b, "price").equals("0") : !str(b, "old").isEmpty()) {
					list.add(b);
				}
			}
			sort = name.equals("free") && !empty(p.get("sort")) ? p.get("sort") : sort;
			break;
		case "bestsellers":
			list.addAll(books.values());
			sort = "month".equals(p.get("range")) ? "month" : "week";
			break;
		case "ebook":
			if (!books.containsKey(p.get("ean"))) {
				json(x, 404, err("not_found"));
				return;
			}
			list.add(books.get(p.get("ean")));
			break;
		case "author":
			for (JsonObject b : books.values()) {
				for (JsonElement a : b.getAsJsonArray("authors")) {
					if (a.getAsString().equalsIgnoreCase(arg.trim())) {
						list.add(b);
					}
				}
			}
			break;
		case "search":
			String[] words = fold(arg).trim().split("\\s+");
			for (JsonObject b : books.values()) {
				String text = fold(str(b, "title") + " " + authors(b) + " " + str(b, "publisher"));
				boolean all = !arg.isBlank();
				for (String w : words) {
					all &= text.contains(w);
				}
				if (all) {
					list.add(b);
				}
			}
			break;
		case "categoryTree":
			json(x, 200, data.get("categories"));
			return;
		case "category":
			Set<String> codes = new HashSet<>();
			subtree(data.getAsJsonObject("categories"), arg, false, codes);
			if (codes.isEmpty()) {
				json(x, 404, err("not_found"));
				return;
			}
			for (JsonObject b : books.values()) {
				for (JsonElement c : b.getAsJsonArray("categories")) {
					if (codes.contains(c.getAsString()) && !list.contains(b)) {
						list.add(b);
					}
				}
			}
			sort = empty(p.get("sort")) ? sort : p.get("sort");
			sort = sort.equals("bestsellers") ? "month" : sort;
			break;
		case "selection":
			JsonObject s = selection(arg);
			if (s == null) {
				json(x, 404, err("not_found"));
				return;
			}
			for (JsonElement e : s.getAsJsonArray("books")) {
				list.add(books.get(e.getAsString()));
			}
			sort = null;
			break;
		case "selectionGroup":
			json(x, 200, groups());
			return;
		default:
			json(x, 404, err("not_found"));
			return;
		}
		if (sort != null) {
			list.sort(order(sort));
		}
		json(x, 200, page(list, p));
	}

	private static Comparator<JsonObject> order(String sort) {
		switch (sort) {
		case "a_to_z":
			return Comparator.comparing(b -> fold(str(b, "title")));
		case "z_to_a":
			return Comparator.comparing((JsonObject b) -> fold(str(b, "title"))).reversed();
		case "price_asc":
			return Comparator.comparingDouble(b -> str(b, "price").isEmpty() ? Double.MAX_VALUE : Double.parseDouble(str(b, "price")));
		case "week":
		case "month":
			int i = sort.equals("week") ? 0 : 1;
			return Comparator.comparingInt((JsonObject b) -> b.getAsJsonArray("sales").get(i).getAsInt()).reversed();
		default:
			return Comparator.comparingLong((JsonObject b) -> b.get("publication_date").getAsLong()).reversed();
		}
	}

	/** An ItemsPage: the page asked for (currentPage from 1, maxResults), or every hit when no paging is asked. */
	private JsonObject page(List<JsonObject> list, Map<String, String> p) {
		int max = num(p.get("maxResults"), list.size()), cur = Math.max(1, num(p.get("currentPage"), 1));
		JsonArray items = new JsonArray();
		for (int i = (cur - 1) * max; i < Math.min(list.size(), cur * max); i++) {
			items.add(item(list.get(i)));
		}
		JsonObject o = new JsonObject();
		o.addProperty("maxResults", max);
		o.addProperty("currentPage", cur);
		o.addProperty("countResults", list.size());
		o.add("items", items);
		return o;
	}

	private JsonObject item(JsonObject b) {
		JsonObject o = new JsonObject(), price = new JsonObject(), extract = new JsonObject();
		for (String k : new String[] { "ean", "lang", "title", "authors", "publisher", "pages", "description", "publication_date" }) {
			o.add(k, b.get(k));
		}
		String ean = str(b, "ean"), value = str(b, "price"), old = str(b, "old");
		o.addProperty("drm", "None");
		o.addProperty("format", "epub");
		o.addProperty("has_currently_promotion", !old.isEmpty());
		o.addProperty("cover_thumbnail", base + "/cover/" + ean + ".png");
		o.addProperty("cover_full", base + "/cover/" + ean + ".png");
		price.addProperty("identifier", "P" + ean);
		price.addProperty("value", value);
		price.addProperty("value_ht", ht(value, b));
		price.add("currency", b.get("currency"));
		price.add("tva", b.get("tva"));
		price.addProperty("is_flash", false);
		price.addProperty("is_promotion", old.isEmpty() ? 0 : 1);
		price.addProperty("previous_price_value", old);
		price.addProperty("previous_price_value_ht", ht(old, b));
		o.add("price", price);
		extract.addProperty("url", base + "/extract/" + ean + ".epub");
		o.add("extract", extract);
		return o;
	}

	private JsonArray home() {
		JsonArray home = new JsonArray();
		for (JsonElement e : data.getAsJsonArray("home")) {
			JsonObject h = e.getAsJsonObject(), s = selection(str(h, "selection")), c = new JsonObject(), o = new JsonObject();
			JsonArray ebooks = new JsonArray();
			for (JsonElement ean : s.getAsJsonArray("books")) {
				JsonObject b = new JsonObject();
				b.addProperty("ean", ean.getAsLong());
				b.addProperty("image", base + "/cover/" + ean.getAsString() + ".png");
				ebooks.add(b);
			}
			c.add("selection_id", s.get("id"));
			c.add("title", s.get("name"));
			c.addProperty("image", base + "/image/selection" + str(s, "id") + ".png");
			c.addProperty("nb_books", ebooks.size());
			c.add("ebooks", ebooks);
			o.addProperty("position", home.size() + 1);
			o.add("arrangement", h.get("arrangement"));
			o.add("config", c);
			home.add(o);
		}
		return home;
	}

	private JsonArray groups() {
		JsonArray groups = new JsonArray();
		for (JsonElement e : data.getAsJsonArray("groups")) {
			JsonObject g = e.getAsJsonObject(), o = new JsonObject();
			JsonArray items = new JsonArray();
			for (JsonElement id : g.getAsJsonArray("selections")) {
				JsonObject s = selection(id.getAsString()), i = new JsonObject();
				i.add("title", s.get("name"));
				i.addProperty("image", base + "/image/selection" + id.getAsString() + ".png");
				i.addProperty("countItems", s.getAsJsonArray("books").size());
				items.add(i);
			}
			o.add("id", g.get("id"));
			o.add("name", g.get("name"));
			o.add("itemIds", g.get("selections"));
			o.add("items", items);
			groups.add(o);
		}
		return groups;
	}

	private JsonObject selection(String id) {
		for (JsonElement s : data.getAsJsonArray("selections")) {
			if (str(s.getAsJsonObject(), "id").equals(id)) {
				return s.getAsJsonObject();
			}
		}
		return null;
	}

	/** Adds to codes the category code and every code below it. */
	private static void subtree(JsonObject tree, String code, boolean inside, Set<String> codes) {
		for (Map.Entry<String, JsonElement> e : tree == null ? Set.<Map.Entry<String, JsonElement>>of() : tree.entrySet()) {
			boolean in = inside || e.getKey().equals(code);
			if (in) {
				codes.add(e.getKey());
			}
			subtree(e.getValue().getAsJsonObject().getAsJsonObject("childs"), code, in, codes);
		}
	}

	private void payment(HttpExchange x, String what, Map<String, String> p) throws IOException {
		String email = user(x, p);
		if (email == null) {
			return;
		}
		if (!"3".equals(p.get("store-id"))) {
			json(x, 400, err("invalid_store"));
			return;
		}
		User u = users.get(email);
		synchronized (u) {
			if (what.equals("card") && x.getRequestMethod().equals("GET")) {
				if (u.card == null) {
					json(x, 200, result("no_card"));
				} else {
					JsonObject c = new JsonObject();
					for (Map.Entry<String, JsonElement> e : u.card.entrySet()) {
						c.add(e.getKey(), e.getValue());
					}
					String n = str(u.card, "cardNumber");
					c.addProperty("cardNumber", "X".repeat(n.length() - 4) + n.substring(n.length() - 4));
					json(x, 200, c);
				}
			} else if (what.equals("card") && x.getRequestMethod().equals("POST")) {
				String problem = cardProblem(p);
				if (problem != null) {
					json(x, 200, payError("error", 400, problem));
					return;
				}
				JsonObject c = new JsonObject();
				c.addProperty("cardNumber", p.get("cardNumber"));
				c.addProperty("firstName", p.get("firstname"));
				c.addProperty("lastName", p.get("lastname"));
				c.addProperty("cardType", p.get("cardType"));
				c.addProperty("expirationDateMonth", num(p.get("expirationDateMonth"), 0));
				c.addProperty("expirationDateYear", num(p.get("expirationDateYear"), 0) % 100);
				c.addProperty("country", u.profile.get("country"));
				u.card = c;
				json(x, 200, result("ok"));
			} else if (what.equals("card") && x.getRequestMethod().equals("DELETE")) {
				u.card = null;
				json(x, 200, result("ok"));
			} else if (what.equals("updateBasket")) {
				JsonObject b = books.get(p.get("ean"));
				if (b == null || str(b, "price").isEmpty()) {
					json(x, b == null ? 404 : 403, err(b == null ? "not_found" : "not_for_sale"));
					return;
				}
				double ttc = Double.parseDouble(str(b, "price")), ht = Double.parseDouble(ht(str(b, "price"), b));
				double discount = str(b, "old").isEmpty() ? 0 : Double.parseDouble(str(b, "old")) - ttc;
				u.basket = new Basket(str(b, "ean"), str(b, "currency"), ttc, ht, Double.parseDouble(str(b, "tva")), round(discount));
				JsonObject o = new JsonObject();
				o.addProperty("price_ht", ht);
				o.addProperty("price_ttc", ttc);
				o.addProperty("credit", 0);
				o.addProperty("discount", u.basket.discount);
				o.addProperty("tva", u.basket.tva);
				o.addProperty("tva_amount", round(ttc - ht));
				o.addProperty("currency", u.basket.currency);
				json(x, 200, o);
			} else if (what.equals("basket/valid")) {
				Basket b = u.basket;
				double total = Double.parseDouble(empty(p.get("totalPrice")) ? "-1" : p.get("totalPrice"));
				if (b == null) {
					json(x, 200, payError("error", 404, "empty_basket"));
				} else if (Math.abs(total - b.priceTtc) > 0.005) {
					json(x, 200, payError("error", 409, "price_changed"));
				} else if (b.priceTtc > 0 && (u.card == null || !charge(email, b))) {
					json(x, 200, payError("unpaid", 402, u.card == null ? "no_card" : "payment_declined"));
				} else {
					u.shelf.putIfAbsent(b.ean, System.currentTimeMillis() / 1000);
					u.basket = null;
					json(x, 200, result("ok"));
				}
			} else {
				json(x, 404, err("not_found"));
			}
		}
	}

	private static String cardProblem(Map<String, String> p) {
		int month = num(p.get("expirationDateMonth"), 0), year = num(p.get("expirationDateYear"), 0);
		year = year < 100 ? year + 2000 : year;
		Calendar now = Calendar.getInstance();
		if (empty(p.get("firstname")) || empty(p.get("lastname"))) {
			return "invalid_holder";
		} else if (!String.valueOf(p.get("cardNumber")).matches("\\d{12,19}")) {
			return "invalid_card_number";
		} else if (!String.valueOf(p.get("cardType")).matches("VISA|MASTERCARD|CB")) {
			return "invalid_card_type";
		} else if (month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
			return "invalid_expiration_date";
		}
		return String.valueOf(p.get("cvx")).matches("\\d{3,4}") ? null : "invalid_cvx";
	}

	private static byte[] png(int seed) throws IOException {
		BufferedImage img = new BufferedImage(120, 180, BufferedImage.TYPE_INT_RGB);
		int color = 0x404040 | (seed & 0xBFBFBF);
		for (int y = 0; y < 180; y++) {
			for (int x = 0; x < 120; x++) {
				img.setRGB(x, y, x < 4 || y < 4 || x > 115 || y > 175 ? 0xFFFFFF : color);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** An EPUB 2 of the catalog entry: OPF metadata, NCX table of contents and three chapters (fewer paragraphs in an extract). */
	private static byte[] epub(JsonObject b, boolean extract) throws IOException {
		String ean = str(b, "ean"), title = esc(str(b, "title"));
		StringBuilder creators = new StringBuilder(), manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
		for (JsonElement a : b.getAsJsonArray("authors")) {
			creators.append("<dc:creator>").append(esc(a.getAsString())).append("</dc:creator>");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			byte[] mimetype = "application/epub+zip".getBytes(UTF_8);
			ZipEntry e = new ZipEntry("mimetype");
			CRC32 crc = new CRC32();
			crc.update(mimetype);
			e.setMethod(ZipEntry.STORED);
			e.setSize(mimetype.length);
			e.setCrc(crc.getValue());
			z.putNextEntry(e);
			z.write(mimetype);
			put(z, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			for (int c = 1; c <= 3; c++) {
				StringBuilder text = new StringBuilder();
				for (int i = 0; i < (extract ? 2 : 6); i++) {
					text.append("<p>").append(c == 1 && i == 0 ? "This is the story told in " + title + ". " : "");
					for (int k = 0; k < 5; k++) {
						text.append(SENTENCES[(c * 7 + i * 3 + k) % SENTENCES.length]).append(' ');
					}
					text.append("</p>");
				}
				put(z, "OEBPS/chapter" + c + ".xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Chapter "
						+ c + "</title></head><body><h1>Chapter " + c + "</h1>" + text + "</body></html>");
				manifest.append("<item id=\"c").append(c).append("\" href=\"chapter").append(c).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
				spine.append("<itemref idref=\"c").append(c).append("\"/>");
				nav.append("<navPoint id=\"n").append(c).append("\" playOrder=\"").append(c).append("\"><navLabel><text>Chapter ").append(c)
						.append("</text></navLabel><content src=\"chapter").append(c).append(".xhtml\"/></navPoint>");
			}
			put(z, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">urn:isbn:" + ean + "</dc:identifier><dc:title>" + title
					+ "</dc:title>" + creators + "<dc:publisher>" + esc(str(b, "publisher")) + "</dc:publisher><dc:rights>All rights reserved "
					+ esc(str(b, "publisher")) + "</dc:rights><dc:language>" + str(b, "lang") + "</dc:language></metadata><manifest>"
					+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + manifest + "</manifest><spine toc=\"ncx\">" + spine
					+ "</spine></package>");
			put(z, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head>"
					+ "<meta name=\"dtb:uid\" content=\"urn:isbn:" + ean + "\"/></head><docTitle><text>" + title + "</text></docTitle><navMap>" + nav
					+ "</navMap></ncx>");
		}
		return out.toByteArray();
	}

	private static void put(ZipOutputStream z, String name, String text) throws IOException {
		z.putNextEntry(new ZipEntry(name));
		z.write(text.getBytes(UTF_8));
	}

	private void json(HttpExchange x, int code, JsonElement body) throws IOException {
		send(x, code, "application/json; charset=utf-8", gson.toJson(body).getBytes(UTF_8));
	}

	private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		if (type != null) {
			x.getResponseHeaders().set("Content-Type", type);
		}
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		x.getResponseBody().write(body);
	}

	private static void form(String s, Map<String, String> p) {
		for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
			int eq = pair.indexOf('=');
			p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
		}
	}

	private static JsonObject err(String error) {
		JsonObject o = new JsonObject();
		o.addProperty("error", error);
		return o;
	}

	private static JsonObject result(String result) {
		JsonObject o = new JsonObject();
		o.addProperty("result", result);
		return o;
	}

	private static JsonObject payError(String result, int code, String message) {
		JsonObject o = result(result), e = new JsonObject();
		e.addProperty("code", code);
		e.addProperty("message", message);
		o.add("error", e);
		return o;
	}

	private static String str(JsonObject o, String k) {
		return o.get(k).getAsString();
	}

	private static String authors(JsonObject b) {
		List<String> names = new ArrayList<>();
		for (JsonElement a : b.getAsJsonArray("authors")) {
			names.add(a.getAsString());
		}
		return String.join(", ", names);
	}

	private static String ht(String ttc, JsonObject b) {
		return ttc.isEmpty() ? "" : String.format(Locale.ROOT, "%.2f", Double.parseDouble(ttc) / (1 + Double.parseDouble(str(b, "tva")) / 100));
	}

	private static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}

	private static int num(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String key(String email) {
		return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
	}

	private static String fold(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
