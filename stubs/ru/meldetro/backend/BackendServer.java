// Stand-in for the app's backend server: GET /app/1.1/<task> answered in JSON and /static/images/<path>,
// on a free loopback port, seeded from data.json beside this class. No SMS, no billing: see the test methods.
package ru.meldetro.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves the app's JSON API and images over HTTP on the loopback interface, and keeps every user,
 * session, order and bonus balance in memory, seeded from a JSON resource. Each request goes
 * through serve, which merges query and form-body parameters, logs the task and sets the reply
 * language. It then dispatches through answer to a per-task handler and localizes the reply with
 * loc, all under the instance lock. Test code plays the outside parties through the public
 * synchronized methods (the one-time code, bank confirmations, support messages), which share that
 * lock and the same maps. An order starts at 50, awaiting payment, and markPaid moves it to 101.
 * Each plain status poll then advances it one entry of STEPS until 0, when settle moves the bonus
 * points; cancelling or replacing an order sets 255.
 */
public class BackendServer {

    /**
     * Classpath folder that holds data.json and the images served under /static/images/.
     */
    private static final String RES = "/ru/meldetro/backend/";
    /**
     * These tasks need a matching authId/authKey pair, and answer replies unauthorized without
     * one. A task in neither this list nor answer's first switch gives 404.
     */
    private static final List<String> SIGNED_IN_TASKS = Arrays.asList("auth/check", "auth/logout", "messages/counter",
            "messages/new", "profile/get", "profile/save", "profile/full", "profile/send", "profile/attach",
            "profile/detach", "history/get", "history/receipt", "bonus/get", "bonus/details");
    // Order progress after payment, one step per status poll.
    private static final int[] STEPS = {101, 102, 102, 0};

    private final HttpServer http;
    private final String base;
    /**
     * The parsed seed data: setSupport changes it at run time, and the handlers read stations,
     * fuels, countries, statuses and texts from it.
     */
    private final JSONObject data;
    /**
     * Users by id, in creation order; newUser numbers ids by this map's size and nothing removes
     * entries, so ids run 1, 2, 3 and so on.
     */
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    /**
     * Orders by transaction id, in creation order; history lists them in reverse, and auth/check
     * keeps the last active one.
     */
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    /**
     * Log of each API request as the task plus its raw query; form-body parameters are not
     * recorded.
     */
    private final List<String> requests = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * One counter serves thread ids (t…), pending card ids (c…) and order ids, so the first id
     * handed out is 1001 and no two share a number.
     */
    private int nextId = 1000;
    /**
     * Language of the request being handled; serve sets it under the lock before answer and loc
     * read it, so one request never sees another's.
     */
    private String lng = "ru";

    /** Starts on a free loopback port and points the app at it (System property meldetro.server). */
    public static BackendServer start() {
        try {
            BackendServer server = new BackendServer();
            System.setProperty("meldetro.server", server.base);
            return server;
        } catch (Exception e) {
            // Any failure, such as a missing data.json (a null stream) or a bind error, surfaces
            // unchecked, so callers need no throws clause.
            throw new IllegalStateException("backend stand-in did not start", e);
        }
    }

    private BackendServer() throws Exception {
        // Read as UTF-8 from beside this class on the classpath.
        try (InputStream in = BackendServer.class.getResourceAsStream(RES + "data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Port 0 lets the system pick a free port, and backlog 0 means the system default; binding
        // to loopback keeps the server reachable from this machine only.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String host = http.getAddress().getAddress().getHostAddress();
        base = "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + http.getAddress().getPort();
        // One handler takes every path, and serve tells the routes apart by prefix.
        http.createContext("/", this::serve);
        http.start();
        System.out.println("[backend] serving at " + base);
    }

    /** After this, every request fails to connect. */
    public void stop() {
        // A delay of 0 closes the listener and ends open exchanges without waiting.
        http.stop(0);
    }

    public String url() {
        return base;
    }

    // ---- test-facing state: what an SMS, a bank or the support team would do ----

    /** The last one-time code auth/login made for this phone (digits only, e.g. "79161234567"), or null. */
    public synchronized String codeFor(String phone) {
        // Matches the exact phone string that login stored; once auth/confirm removes the code,
        // this gives null again.
        JSONObject u = byPhone(phone);
        return u == null ? null : u.optString("code", null);
    }

    /** Signs in as auth/login and auth/confirm do; returns {authId, authKey}. */
    public synchronized String[] signIn(String phone) throws Exception {
        // The phone must be 10 to 15 digits; otherwise the failure reply has no id and getString
        // throws.
        String id = login(Map.of("phone", phone)).getString("id");
        JSONObject answer = confirm(Map.of("id", id, "phrase", codeFor(phone)));
        return new String[]{answer.getString("id"), answer.getString("key")};
    }

    /** The bank's confirmation: an order awaiting payment starts its filling. */
    public synchronized boolean markPaid(String transactionId) throws Exception {
        JSONObject o = orders.get(transactionId);
        // Only an order still at 50 can be paid; an unknown id or a cancelled, replaced, filling
        // or finished order gives false and changes nothing.
        if (o == null || o.getInt("code") != 50) return false;
        // step restarts at 0, so the STEPS walk in status begins with its first entry.
        o.put("code", 101).put("step", 0);
        System.out.println("[backend] order " + transactionId + " paid");
        return true;
    }

    /** The bank's confirmation of this user's latest card binding (from profile/attach); returns the card id or null. */
    public synchronized String bindCard(String authId, String mask) throws Exception {
        JSONObject u = users.get(authId);
        // Bindings are confirmed last in, first out: the most recent profile/attach id comes off
        // the end of pending.
        if (u == null || u.getJSONArray("pending").length() == 0) return null;
        JSONArray pending = u.getJSONArray("pending");
        String id = (String) pending.remove(pending.length() - 1);
        // The saved card's name is the mask, whose first digit later picks the logo in pay.
        u.getJSONArray("cards").put(new JSONObject().put("id", id).put("name", mask).put("valid", "1").put("country", ""));
        return id;
    }

    /** A new unread thread from support to this user; returns its id. */
    public synchronized String postMessage(String authId, String title, String body) throws Exception {
        // Shares nextId with orders and cards, so the first call on a fresh server gives t1001.
        String id = "t" + (++nextId);
        // Unlike messages/new, this thread starts unread (new 1), so messages/counter counts it,
        // and canAnswer 1 lets the user reply.
        users.get(authId).getJSONArray("threads").put(new JSONObject().put("id", id).put("title", title).put("new", "1")
                .put("canAnswer", "1").put("items", new JSONArray().put(new JSONObject().put("title", title).put("date", day(now())).put("body", body))));
        return id;
    }

    /** The operator's change to a field about/support sends, e.g. ("auth_on_start", "1"). */
    public synchronized void setSupport(String key, String value) throws Exception {
        // Takes effect on the next request: about/support, the near_km radius of station/get and
        // bonus/near, messages/new titles and show's full_description all read this object live.
        data.getJSONObject("support").put(key, value);
    }

    /** Each request received, as "task?query". */
    public synchronized List<String> requests() {
        // Returns a copy, so later requests do not change a list a test is checking; queries stay
        // raw, with their percent-encoding.
        return new ArrayList<>(requests);
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String type = "application/json; charset=utf-8";
        int code = 200;
        byte[] body;
        try {
            if (path.startsWith("/app/1.1/")) {
                String task = path.substring("/app/1.1/".length()), query = ex.getRequestURI().getRawQuery();
                Map<String, String> p = params(query);
                // Form-body parameters are merged over the query ones, so a name sent in both
                // takes the body's value.
                p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                // The whole API step, loc included, runs under the same lock as the test methods,
                // since it reads and writes the shared maps and the lng field.
                synchronized (this) {
                    requests.add(task + (query == null ? "" : "?" + query));
                    // A missing lng falls back to ru, as loc does for a language that a text
                    // lacks.
                    lng = p.getOrDefault("lng", "ru");
                    JSONObject reply;
                    try {
                        reply = answer(task, p);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        reply = fail("invalid_params");
                    }
                    // A null reply means an unknown task: 404 with an empty body.
                    if (reply == null) code = 404;
                    body = (reply == null ? "" : loc(reply).toString()).getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.startsWith("/static/images/") && !path.contains("..")) {
                // The check above keeps lookups inside the images folder; the content type is
                // image/png whatever the file holds.
                InputStream in = BackendServer.class.getResourceAsStream(RES + "images/" + path.substring("/static/images/".length()));
                type = "image/png";
                // A missing resource gives 404 with no body; try (in) closes the stream once it is
                // read.
                if (in == null) { code = 404; body = new byte[0]; } else try (in) { body = in.readAllBytes(); }
            } else if (path.startsWith("/pay/") || path.startsWith("/attach/")) {
                // The pages the redirects lead to; the payment itself is a test's call.
                type = "text/html; charset=utf-8";
                // Payment pages and card-binding pages link back to different return addresses.
                String back = path.startsWith("/pay/") ? "https://shop.example/return" : "https://fuelpay.example/return";
                body = ("<html><body><p>Payment " + path + "</p><a href=\"" + back + "\">Return</a></body></html>").getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
                body = new byte[0];
            }
        } catch (Exception e) {
            // Anything else, such as a JSON error from the data, is printed and answered 500 with
            // no body.
            e.printStackTrace();
            code = 500;
            body = new byte[0];
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer there is no body; 0 would announce a chunked one, so
        // empty replies must use -1.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        // Closing the exchange completes the response.
        ex.close();
    }

    private static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        // Null or empty input gives an empty map, so callers can always merge the result.
        if (query == null || query.isEmpty()) return p;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without '=' or with an empty name are skipped, and only values are decoded,
            // with '+' becoming a space: name=A%20B+C gives A B C. A repeated name keeps its last
            // value.
            if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private JSONObject answer(String task, Map<String, String> p) throws Exception {
        // Resolved once for every task; tasks in the first switch accept a null user and answer
        // the signed-out version.
        JSONObject u = user(p);
        switch (task) {
            case "check": return ok();
            case "about/support": return support();
            case "about/get": return ok().put("about", data.getJSONArray("about"));
            case "auth/login": return login(p);
            case "auth/confirm": return confirm(p);
            case "station/get": return stations(p);
            case "station/show": return show(p, u);
            case "station/pay": return pay(p, u);
            case "station/status": return status(p, u);
            case "bonus/info": return bonusInfo(p);
            case "bonus/near": return bonusNear(p);
            case "messages/get": return messages(u);
            case "messages/show": return thread(p, u);
        }
        // Tasks in neither switch give null, which serve turns into 404.
        if (!SIGNED_IN_TASKS.contains(task)) return null;
        if (u == null) return fail("unauthorized");
        switch (task) {
            case "auth/check": {
                JSONObject r = ok();
                // With several active orders, each match overwrites transactionId, so the one
                // created last wins.
                for (JSONObject o : orders.values()) if (o.getString("user").equals(u.getString("id")) && active(o)) r.put("transactionId", o.getString("id"));
                return r;
            }
            case "auth/logout": {
                JSONArray keys = u.getJSONArray("keys");
                // Walks backwards so that removing an entry does not shift the ones still to
                // check; every copy of the key is removed.
                for (int i = keys.length() - 1; i >= 0; i--) if (keys.getString(i).equals(p.get("authKey"))) keys.remove(i);
                return ok();
            }
            case "messages/counter": {
                int unread = 0;
                JSONArray threads = u.getJSONArray("threads");
                // Counts threads whose new flag is 1; the count goes out as a string.
                for (int i = 0; i < threads.length(); i++) if (threads.getJSONObject(i).getString("new").equals("1")) unread++;
                return ok().put("counter", String.valueOf(unread));
            }
            case "messages/new": {
                String text = p.getOrDefault("message", "").trim();
                // Text that is blank after trimming is refused.
                if (text.isEmpty()) return fail("invalid_params");
                Object title = data.getJSONObject("support").get("support_title");
                // The user's own thread starts read (new 0) and answerable, titled with the
                // support title from data.
                u.getJSONArray("threads").put(new JSONObject().put("id", "t" + (++nextId)).put("title", title).put("new", "0").put("canAnswer", "1")
                        .put("items", new JSONArray().put(new JSONObject().put("title", title).put("date", day(now())).put("body", text))));
                return ok();
            }
            case "profile/get": return profile(u);
            case "profile/save": {
                // The country must be an id from data's countries; an empty or unknown one is
                // refused before anything changes.
                if (country(p.getOrDefault("country", "")) == null) return fail("invalid_params");
                String email = p.getOrDefault("email", "");
                // A changed email needs confirming again (1) unless it was cleared, which sets 0;
                // an unchanged email keeps its flag.
                if (!email.equals(u.getString("email"))) u.put("emailNeedAuth", email.isEmpty() ? "0" : "1");
                // Every listed field is overwritten, so one the request omits becomes empty; full
                // also becomes empty here, not 0.
                for (String k : new String[]{"country", "name", "surname", "email", "fuelType", "fuelValue", "full"}) u.put(k, p.getOrDefault(k, ""));
                return ok();
            }
            case "profile/full":
                // Only the fill preferences change, and a missing full resets to 0.
                u.put("fuelValue", p.getOrDefault("fuelValue", "")).put("full", p.getOrDefault("full", "0"));
                return ok();
            case "profile/send":
                // Needs an email on the profile; nothing is sent, the link is only logged.
                if (u.getString("email").isEmpty()) return fail("invalid_params");
                System.out.println("[backend] confirmation link mailed to " + u.getString("email"));
                return ok();
            case "profile/attach": {
                String id = "c" + (++nextId);
                // The id waits in pending until a test calls bindCard, which turns it into a saved
                // card.
                u.getJSONArray("pending").put(id);
                System.out.println("[backend] card binding " + id + " waits for the bank");
                return ok().put("redirect", base + "/attach/" + id);
            }
            case "profile/detach": {
                JSONArray cards = u.getJSONArray("cards");
                for (int i = 0; i < cards.length(); i++) {
                    // Removes the first card with that id; an unknown id gives not_found.
                    if (cards.getJSONObject(i).getString("id").equals(p.get("card"))) {
                        cards.remove(i);
                        return ok();
                    }
                }
                return fail("not_found");
            }
            case "history/get": return history(u);
            case "history/receipt": return receipt(p, u);
            case "bonus/get": {
                JSONArray list = new JSONArray();
                // Lists only the programs the user belongs to, in data order, with the user's
                // balance as total.
                for (JSONObject b : list(data, "bonuses")) {
                    JSONObject m = u.getJSONObject("bonuses").optJSONObject(b.getString("id"));
                    if (m != null) list.put(pick(b, "id", "name").put("total", m.getString("balance")).put("word", b.get("word")).put("logo", b.get("logo")));
                }
                return ok().put("bonuses", list);
            }
            // Only bonus/details gets here, the one signed-in task this switch does not name.
            default: return bonusDetails(p, u);
        }
    }

    // ---- start, sign-in ----

    private JSONObject support() throws Exception {
        JSONObject r = pick(data.getJSONObject("support"), "phone", "phone_value", "login_description", "auth", "auth_on_start",
                "bonus", "android_nopay", "dist_value", "dist_alert", "navigation").put("status", "ok");
        JSONArray countries = new JSONArray();
        // Each country is cut to these fields, so its id and its tax and receipt fields stay on
        // the server.
        for (JSONObject c : list(data, "countries")) countries.put(pick(c, "prefix", "codeiso", "length", "format", "logo", "mobile"));
        return r.put("splashes", data.getJSONArray("splashes")).put("countries", countries);
    }

    private JSONObject login(Map<String, String> p) throws Exception {
        String phone = p.getOrDefault("phone", "");
        // Digits only, 10 to 15 of them, as in 79161234567; a leading + or spaces give
        // invalid_params.
        if (!phone.matches("\\d{10,15}")) return fail("invalid_params");
        // A known phone reuses its user, so signing in again keeps the profile, cards and orders.
        JSONObject u = byPhone(phone);
        if (u == null) u = newUser(phone);
        // A token, when sent, is stored on the user.
        if (p.containsKey("token")) u.put("token", p.get("token"));
        // Each login makes a fresh four-digit code, zero-padded (42 gives 0042), replacing any
        // earlier one.
        u.put("code", String.format(Locale.ROOT, "%04d", random.nextInt(10000)));
        System.out.println("[backend] one-time code for +" + phone + ": " + u.getString("code"));
        // expiration is in Unix seconds, 60 s from now.
        return ok().put("id", u.getString("id")).put("phone", phone).put("expiration", String.valueOf(now() / 1000 + 60));
    }

    private JSONObject confirm(Map<String, String> p) throws Exception {
        JSONObject u = users.get(p.get("id"));
        // The id is the one login returned; a user with no pending code, such as one who already
        // confirmed, fails as well.
        if (u == null || !u.has("code") || !u.getString("code").equals(p.get("phrase"))) return fail("invalid_code");
        // Removing the code makes it single-use.
        u.remove("code");
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        // %02x on a Byte prints its unsigned value, so each of the 16 bytes gives two hex digits
        // and the key is 32 characters.
        for (byte b : bytes) key.append(String.format("%02x", b));
        // Keys accumulate, so several sessions stay signed in at once; auth/logout removes one.
        u.getJSONArray("keys").put(key.toString());
        return ok().put("id", u.getString("id")).put("key", key.toString());
    }

    private JSONObject newUser(String phone) throws Exception {
        String country = "ru";
        // The first country in data order whose prefix starts the phone wins; with no match the
        // country stays ru.
        for (JSONObject c : list(data, "countries")) {
            if (phone.startsWith(c.getString("prefix"))) { country = c.getString("id"); break; }
        }
        JSONArray threads = new JSONArray();
        for (JSONObject m : list(data, "messages")) {
            // Each user gets private, unread copies of data's messages, which cannot be answered.
            threads.put(pick(m, "id", "title").put("new", "1").put("canAnswer", "0").put("items", new JSONArray().put(pick(m, "title", "date", "body", "image"))));
        }
        JSONObject bonuses = new JSONObject();
        for (JSONObject b : list(data, "bonuses")) {
            // Membership is seeded from the program's members map, keyed by phone; a phone not in
            // it gets no entry for that program.
            String balance = b.getJSONObject("members").optString(phone, "");
            if (!balance.isEmpty()) {
                // The welcome balance is also the first operation, so a balance of 150.00 shows as
                // +150.00.
                bonuses.put(b.getString("id"), new JSONObject().put("balance", balance).put("ops", new JSONArray()
                        .put(new JSONObject().put("value", "+" + balance).put("description", b.get("welcome")).put("fill", "0").put("time", now()))));
            }
        }
        // The id comes from the map size before insertion, so the first user is 1.
        JSONObject u = new JSONObject().put("id", String.valueOf(users.size() + 1)).put("phone", phone).put("keys", new JSONArray())
                .put("name", "").put("surname", "").put("email", "").put("emailNeedAuth", "0").put("fuelType", "").put("fuelValue", "")
                .put("full", "0").put("country", country).put("cards", new JSONArray()).put("pending", new JSONArray())
                .put("threads", threads).put("bonuses", bonuses);
        users.put(u.getString("id"), u);
        return u;
    }

    private JSONObject user(Map<String, String> p) throws Exception {
        // Needs both authId and an authKey among that user's keys; if either is missing, the
        // result is null.
        JSONObject u = users.get(p.get("authId"));
        if (u == null) return null;
        JSONArray keys = u.getJSONArray("keys");
        for (int i = 0; i < keys.length(); i++) if (keys.getString(i).equals(p.get("authKey"))) return u;
        return null;
    }

    private JSONObject byPhone(String phone) {
        // Linear scan by exact string; login creates a user only when this finds none, so a phone
        // has at most one user.
        for (JSONObject u : users.values()) if (u.optString("phone").equals(phone)) return u;
        return null;
    }

    // ---- stations ----

    private JSONObject stations(Map<String, String> p) throws Exception {
        // A box needs all four corners and a point needs both coordinates; with neither, the
        // request is refused.
        boolean box = p.containsKey("x1") && p.containsKey("x2") && p.containsKey("y1") && p.containsKey("y2");
        boolean point = p.containsKey("position_x") && p.containsKey("position_y");
        if (!box && !point) return fail("invalid_params");
        JSONArray list = new JSONArray();
        for (JSONObject s : list(data, "stations")) {
            double x = s.getDouble("position_x"), y = s.getDouble("position_y");
            // A box, when given, decides even if a point is also sent; otherwise stations farther
            // than support's near_km from the point are dropped.
            if (box ? !(between(x, p.get("x1"), p.get("x2")) && between(y, p.get("y1"), p.get("y2")))
                    : km(x, y, p) > data.getJSONObject("support").getDouble("near_km")) continue;
            StringBuilder fuels = new StringBuilder();
            for (Iterator<String> it = s.getJSONObject("prices").keys(); it.hasNext(); ) {
                // The names of the fuels this station prices, joined with ", ".
                fuels.append(fuels.length() > 0 ? ", " : "").append(fuel(it.next()).getString("name"));
            }
            JSONObject o = pick(s, "id", "name", "address", "position_x", "position_y", "logo", "logo_w").put("fuels", fuels.toString());
            // Distance goes out whenever a point was sent, even with a box, as one decimal in
            // Locale.ROOT, so 12.34 km gives 12.3 followed by the unit.
            if (point) o.put("distance", String.format(Locale.ROOT, "%.1f \u043a\u043c", km(x, y, p)));
            list.put(o);
        }
        return ok().put("stations", list);
    }

    private JSONObject show(Map<String, String> p, JSONObject u) throws Exception {
        JSONObject s = station(p.get("id"));
        // An unknown station id gives not_found.
        if (s == null) return fail("not_found");
        JSONObject c = country(s.getString("country"));
        JSONArray pumps = new JSONArray();
        for (JSONObject pump : list(s, "pumps")) {
            JSONObject o = activeOrder(s.getString("id"), pump.getString("id"));
            // Without an active order, the pump shows the status seeded in data, or idle.
            String status = pump.optString("status", "idle");
            if (o != null) {
                boolean mine = u != null && o.getString("user").equals(u.getString("id"));
                // An order past 50 means filling for everyone; an unpaid order shows as unpaid to
                // its owner and busy to others.
                status = o.getInt("code") != 50 ? "filling" : mine ? "unpaid" : "busy";
            }
            JSONArray fuels = new JSONArray();
            for (int i = 0; i < pump.getJSONArray("fuels").length(); i++) {
                String id = pump.getJSONArray("fuels").getString(i);
                boolean inUse = status.equals("filling") && o.getString("fuel").equals(id);
                fuels.put(pick(fuel(id), "name", "m3", "liters_min", "liters_max", "step_liters", "step_total").put("id", id)
                        .put("price", s.getJSONObject("prices").getString(id)).put("status", inUse ? "inuse" : ""));
            }
            JSONObject q = new JSONObject().put("id", pump.getString("id")).put("status", status).put("fuels", fuels);
            // Only the owner of the unpaid order sees its fuel id and liters.
            if (status.equals("unpaid")) q.put("unpaid", new JSONObject().put("id", o.getString("fuel")).put("liters", o.getString("liters")));
            pumps.put(q);
        }
        String fuelType = "";
        if (u != null) {
            for (Iterator<String> it = s.getJSONObject("prices").keys(); it.hasNext(); ) {
                String id = it.next();
                // The user's preferred fuel is stored by name and matched against this station's
                // fuel ids; the last match wins, and the value stays empty when none matches.
                if (fuel(id).getString("name").equals(u.getString("fuelType"))) fuelType = id;
            }
        }
        JSONArray paysystems = new JSONArray();
        if (u != null) {
            // Signed-in users see their saved cards first, with fixed values such as odo 0 and
            // bonus 1, then the station's other paysystems; signed-out users see none.
            for (JSONObject card : list(u, "cards")) {
                paysystems.put(pick(card, "id", "name").put("logo", "").put("liters", "").put("available", "").put("connected", "")
                        .put("odo", "0").put("bonus", "1").put("fuels_values", new JSONArray()));
            }
            for (int i = 0; i < s.getJSONArray("paysystems").length(); i++) {
                paysystems.put(pick(paysystem(s.getJSONArray("paysystems").getString(i)), "id", "name", "logo", "liters", "available", "connected", "odo", "bonus", "fuels_values"));
            }
        }
        // Currency and currency code come from the station's country; signed-out callers get an
        // empty bonus and default fill settings.
        return ok().put("station", pick(s, "id", "name", "address", "logo").put("currency", c.getString("currency")))
                .put("bonus", u == null ? new JSONObject() : stationBonus(s, u)).put("pumps", pumps)
                .put("fuelType", fuelType).put("fuelValue", u == null ? "" : u.getString("fuelValue")).put("full", u == null ? "0" : u.getString("full"))
                .put("full_description", data.getJSONObject("support").get("full_description")).put("paysystems", paysystems)
                .put("cardpay", s.getString("cardpay"))
                .put("androidpay", new JSONObject().put("enabled", s.getString("androidpay")).put("androidpay_currency_code", c.getString("currency_code")));
    }

    private JSONObject stationBonus(JSONObject s, JSONObject u) throws Exception {
        JSONObject b = program(s.getString("id"));
        // A station outside every program gets an empty object.
        if (b == null) return new JSONObject();
        JSONObject m = u.getJSONObject("bonuses").optJSONObject(b.getString("id"));
        // A non-member sees 0.00 while the program still shows as enabled; balance and balance_raw
        // carry the same string.
        String balance = m == null ? "0.00" : m.getString("balance");
        return pick(b, "id").put("enabled", "1").put("balance", balance).put("balance_raw", balance)
                .put("word", b.get("word")).put("status", b.get("status")).put("logo", b.get("logo"))
                .put("minimum", b.get("minimum")).put("percent", b.get("percent")).put("maximum", b.get("maximum"));
    }

    // ---- orders ----

    private JSONObject pay(Map<String, String> p, JSONObject u) throws Exception {
        JSONObject s = station(p.get("station_id"));
        JSONObject pump = null;
        // An unknown station leaves the list empty, so pump stays null and the check below fails.
        for (JSONObject q : s == null ? new ArrayList<JSONObject>() : list(s, "pumps")) if (q.getString("id").equals(p.get("filler_id"))) pump = q;
        String fuelId = p.getOrDefault("fuel_id", "");
        // The pump must offer the fuel and must have no status seeded in data.
        if (pump == null || !has(pump.getJSONArray("fuels"), fuelId) || pump.has("status")) return fail("invalid_params");
        JSONObject f = fuel(fuelId);
        // A missing price, liters or total throws, and serve answers invalid_params.
        BigDecimal price = new BigDecimal(p.get("price")), liters = new BigDecimal(p.get("liters")), total = new BigDecimal(p.get("total"));
        BigDecimal bonus = new BigDecimal(p.getOrDefault("bonus", "0"));
        // compareTo ignores scale, so 51.4 equals 51.40. Liters must lie in the fuel's range and
        // be a multiple of its step, and total must equal liters × price floored to two places and
        // be a multiple of step_total. For example, 10.5 at 51.37 gives 539.385, so the total must
        // be 539.38; bonus must be at least 0 and below the total.
        if (price.compareTo(new BigDecimal(s.getJSONObject("prices").getString(fuelId))) != 0
                || liters.compareTo(new BigDecimal(f.getString("liters_min"))) < 0 || liters.compareTo(new BigDecimal(f.getString("liters_max"))) > 0
                || liters.remainder(new BigDecimal(f.getString("step_liters"))).signum() != 0
                || total.compareTo(liters.multiply(price).setScale(2, RoundingMode.FLOOR)) != 0
                || total.remainder(new BigDecimal(f.getString("step_total"))).signum() != 0
                || bonus.signum() < 0 || bonus.compareTo(total) >= 0) return fail("invalid_params");
        if (bonus.signum() > 0) {
            JSONObject b = program(s.getString("id"));
            // Spending points needs a signed-in member of the station's program with at least that
            // balance.
            JSONObject m = u == null || b == null ? null : u.getJSONObject("bonuses").optJSONObject(b.getString("id"));
            if (m == null || bonus.compareTo(new BigDecimal(m.getString("balance"))) > 0) return fail("invalid_params");
        }
        String paysystem = p.getOrDefault("paysystem_id", "0"), mask = "", logo = "";
        if ("1".equals(p.get("android_pay"))) {
            // Needs a non-empty payment_token and a station with androidpay 1.
            if (p.getOrDefault("payment_token", "").isEmpty() || !s.getString("androidpay").equals("1")) return fail("invalid_params");
            paysystem = "androidpay";
            logo = "icon_androidpay.png";
        } else if (paysystem.equals("0")) {
            // paysystem 0 means the payment page, which is allowed only where cardpay is 1; only
            // these orders get a redirect below.
            if (!s.getString("cardpay").equals("1")) return fail("invalid_params");
        } else {
            JSONObject card = null;
            // A saved card of this user is tried first, and the id is tried as one of the
            // station's paysystems only when no card matches.
            for (JSONObject k : u == null ? new ArrayList<JSONObject>() : list(u, "cards")) if (k.getString("id").equals(paysystem)) card = k;
            JSONObject ps = has(s.getJSONArray("paysystems"), paysystem) ? paysystem(paysystem) : null;
            if (card != null) {
                mask = card.getString("name");
                // The mask's first digit, 2 to 6, indexes the five icon names in order, so a mask
                // starting with 4 gets the third; any other start, or an empty mask, gives no
                // logo.
                int brand = "23456".indexOf(mask.isEmpty() ? 'x' : mask.charAt(0));
                logo = brand < 0 ? "" : new String[]{"icon_mir.png", "icon_amex.png", "icon_visa.png", "icon_mc.png", "icon_union.png"}[brand];
            } else if (ps != null && u != null && !(ps.getString("odo").equals("1") && p.getOrDefault("odo_value", "").isEmpty())) {
                // A station paysystem needs a signed-in user and, when its odo is 1, a non-empty
                // odo_value.
                logo = ps.getString("logo");
            } else {
                return fail("invalid_params");
            }
        }
        JSONObject old = activeOrder(s.getString("id"), pump.getString("id"));
        if (old != null) {
            // Only the same user's unpaid order on this pump gives way to the new one.
            if (old.getInt("code") != 50 || u == null || !old.getString("user").equals(u.getString("id"))) return fail("invalid_params");
            // The replaced order is closed as 255, so activeOrder finds only the new one from now
            // on.
            old.put("code", 255);
        }
        String id = String.valueOf(++nextId);
        // Amounts are stored as strings floored to two places. An anonymous order has an empty
        // user, which lets any caller read it through status and makes settle skip it.
        orders.put(id, new JSONObject().put("id", id).put("user", u == null ? "" : u.getString("id")).put("station", s.getString("id"))
                .put("filler", pump.getString("id")).put("fuel", fuelId).put("price", money(price)).put("liters", money(liters))
                .put("total", money(total)).put("bonus", money(bonus)).put("full", p.getOrDefault("full", "0"))
                .put("paysystem", paysystem).put("mask", mask).put("logo", logo).put("odo", p.getOrDefault("odo_value", ""))
                .put("code", 50).put("step", 0).put("time", now()).put("details", ""));
        System.out.println("[backend] order " + id + " awaits payment");
        JSONObject r = ok().put("transaction", id);
        // Only payment-page orders (paysystem 0) get a redirect, to /pay/<id>, which serve
        // answers.
        return paysystem.equals("0") ? r.put("redirect", base + "/pay/" + id) : r;
    }

    private JSONObject status(Map<String, String> p, JSONObject u) throws Exception {
        JSONObject o = orders.get(p.get("transaction_id"));
        String action = p.getOrDefault("action", "");
        // The payment page polls by the transaction id alone, without credentials.
        boolean byId = action.isEmpty() && !p.containsKey("authId");
        // Callers sending an action or an authId must own the order unless it is anonymous; an
        // unknown id fails the same way.
        if (o == null || !(byId || o.getString("user").isEmpty() || (u != null && o.getString("user").equals(u.getString("id"))))) return fail("invalid_params");
        int code = o.getInt("code");
        if (action.equals("paycancel")) {
            // paycancel withdraws only an order still at 50; in any other state the call just
            // reports the order.
            if (code == 50) o.put("code", 255);
        } else if (action.equals("cancel")) {
            // A pump already filling can no longer be stopped from the app.
            if (code == 50 || code == 101) o.put("code", 255);
        } else if (!action.isEmpty()) {
            // Any other action is refused.
            return fail("invalid_params");
        }
        // The reply is built before the step below, so each poll reports the state it found. For
        // 30.00 liters, successive polls after markPaid show 101, then 102 with 10.00 poured, then
        // 102 with 20.00, then 0 with the payment fields.
        JSONObject r = orderStatus(o);
        // Only plain polls advance, and only while filling; step runs from 1 to 3, so STEPS is
        // never read past its end.
        if (action.isEmpty() && (code == 101 || code == 102)) {
            int step = o.getInt("step") + 1;
            o.put("step", step).put("code", STEPS[step]);
            // Reaching 0 settles the points once, since code 0 takes no further steps.
            if (STEPS[step] == 0) settle(o);
        }
        return r;
    }

    private JSONObject orderStatus(JSONObject o) throws Exception {
        // The status name and description come from data's statuses, keyed by the numeric code.
        JSONObject s = station(o.getString("station")), f = fuel(o.getString("fuel")), st = data.getJSONObject("statuses").getJSONObject(String.valueOf(o.getInt("code")));
        String currency = country(s.getString("country")).getString("currency");
        int code = o.getInt("code");
        String description = text(st.get("description"));
        if (code == 102) {
            // Poured volume is liters × step / 3, floored to two places, so 45.00 at step 2 gives
            // 30.00; it fills the status text's format placeholder.
            BigDecimal poured = new BigDecimal(o.getString("liters")).multiply(BigDecimal.valueOf(o.getInt("step"))).divide(BigDecimal.valueOf(3), 2, RoundingMode.FLOOR);
            description = String.format(description, quantity(poured.toPlainString(), f));
        }
        JSONObject r = ok().put("code", String.valueOf(code)).put("name", st.get("name")).put("description", description)
                .put("brand", s.get("name")).put("address", s.get("address")).put("logo", s.get("logo")).put("filler", o.get("filler"))
                .put("fuel", f.get("name")).put("total", o.getString("total") + " " + currency).put("liters", quantity(o.getString("liters"), f));
        // Orders at code 1 or below, or 200 and above (cancelled is 255), also carry payment
        // details; total_ps is total minus bonus, so 500.00 with 50.00 gives 450.00.
        if (code <= 1 || code >= 200) {
            BigDecimal paid = new BigDecimal(o.getString("total")).subtract(new BigDecimal(o.getString("bonus")));
            r.put("bonus", o.getString("bonus")).put("total_ps", money(paid) + " " + currency).put("date", day(o.getLong("time")) + " " + time(o.getLong("time")))
                    .put("transaction", o.getString("id")).put("mask", o.getString("mask")).put("details", o.get("details"));
        }
        return r;
    }

    /** A finished filling: spends the points it used and adds the points it earned. */
    private void settle(JSONObject o) throws Exception {
        // Anonymous orders and stations outside every program change nothing.
        JSONObject u = users.get(o.getString("user")), b = program(o.getString("station"));
        if (u == null || b == null) return;
        JSONObject s = station(o.getString("station")), texts = data.getJSONObject("texts");
        BigDecimal used = new BigDecimal(o.getString("bonus"));
        // Points are earned on the amount left after points: total 1000.00, bonus 100.00 and
        // percent 3 give 900.00 × 3 / 100 = 27.00.
        BigDecimal earned = new BigDecimal(o.getString("total")).subtract(used).multiply(new BigDecimal(b.getString("percent"))).divide(BigDecimal.valueOf(100), 2, RoundingMode.FLOOR);
        // A positive maximum caps the earnings, so 20 turns 27.00 into 20.00; a maximum of 0 or
        // less means no cap.
        if (new BigDecimal(b.getString("maximum")).signum() > 0) earned = earned.min(new BigDecimal(b.getString("maximum")));
        JSONObject m = u.getJSONObject("bonuses").optJSONObject(b.getString("id"));
        // A non-member who earns something becomes a member with a balance of 0.00.
        if (m == null && earned.signum() > 0) u.getJSONObject("bonuses").put(b.getString("id"), m = new JSONObject().put("balance", "0.00").put("ops", new JSONArray()));
        if (m == null) return;
        if (used.signum() > 0) {
            m.getJSONArray("ops").put(new JSONObject().put("value", "-" + money(used)).put("description", texts.get("spend_op")).put("fill", "1").put("time", now()));
        }
        if (earned.signum() > 0) {
            m.getJSONArray("ops").put(new JSONObject().put("value", "+" + money(earned)).put("fill", "1").put("time", now())
                    .put("description", format(texts.get("fill_op"), s.getString("address"))));
            o.put("details", format(texts.get("earned"), money(earned)));
        }
        // The new balance is old − used + earned: 150.00 − 100.00 + 20.00 gives 70.00.
        m.put("balance", money(new BigDecimal(m.getString("balance")).subtract(used).add(earned)));
    }

    private JSONObject history(JSONObject u) throws Exception {
        JSONArray list = new JSONArray();
        List<JSONObject> all = new ArrayList<>(orders.values());
        // Walks backwards so the newest order comes first.
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject o = all.get(i);
            if (!o.getString("user").equals(u.getString("id"))) continue;
            JSONObject s = station(o.getString("station")), f = fuel(o.getString("fuel"));
            String currency = " " + country(s.getString("country")).getString("currency");
            // Codes of 1 and below count as successful and have a receipt; pending, filling and
            // cancelled orders do not.
            boolean done = o.getInt("code") <= 1;
            list.put(new JSONObject().put("id", o.getString("id")).put("success", done ? "1" : "0").put("logo", o.getString("logo"))
                    .put("receipt", done ? "1" : "0").put("status", data.getJSONObject("statuses").getJSONObject(String.valueOf(o.getInt("code"))).get("name"))
                    .put("total", o.getString("total") + currency).put("short_total", "<b>" + o.getString("total") + "</b>" + currency)
                    .put("date", day(o.getLong("time"))).put("time", time(o.getLong("time"))).put("bonus", o.getString("bonus"))
                    .put("total_preauth", o.getString("total") + currency).put("liters", quantity(o.getString("liters"), f))
                    .put("price", o.getString("price") + currency).put("brand", s.get("name")).put("address", s.get("address")));
        }
        return ok().put("history", list);
    }

    private JSONObject receipt(Map<String, String> p, JSONObject u) throws Exception {
        JSONObject o = orders.get(p.get("id"));
        // Only the owner's successful orders (code 1 or below) have a receipt; anything else gives
        // not_found.
        if (o == null || !o.getString("user").equals(u.getString("id")) || o.getInt("code") > 1) return fail("not_found");
        JSONObject s = station(o.getString("station")), c = country(s.getString("country")), f = fuel(o.getString("fuel"));
        BigDecimal total = new BigDecimal(o.getString("total")), rate = new BigDecimal(c.getString("tax_rate"));
        // Tax is the part already inside the total, total × rate / (100 + rate) rounded half-up,
        // so 1200.00 at a rate of 20 gives 200.00.
        BigDecimal tax = total.multiply(rate).divide(rate.add(BigDecimal.valueOf(100)), 2, RoundingMode.HALF_UP);
        // A ten-digit number derived from the order id, so 1001 gives 1001 × 7919 = 7926919,
        // written 0007926919; it also ends the receipt link.
        String fpd = String.format(Locale.ROOT, "%010d", Long.parseLong(o.getString("id")) * 7919L);
        return ok().put("country", c.getString("id")).put("receipt_link", c.getString("receipt_link") + fpd).put("header", c.get("receipt_header"))
                .put("operation", data.getJSONObject("texts").get("operation")).put("brand", s.get("name")).put("address", s.get("address"))
                .put("logo", s.get("logo")).put("name", c.get("receipt_name")).put("filler", o.getString("filler")).put("fuel", f.get("name"))
                .put("price", o.getString("price")).put("liters", quantity(o.getString("liters"), f)).put("total", o.getString("total"))
                .put("tax_name", c.get("tax_name")).put("tax_value", money(tax)).put("totalE", money(total.subtract(new BigDecimal(o.getString("bonus")))))
                .put("shift", "1").put("shiftReceipt", o.getString("id")).put("transaction", o.getString("id")).put("mask", o.getString("mask"))
                .put("fpd", fpd).put("kkt", c.get("kkt")).put("fn", c.get("fn")).put("receipt_operator", c.get("receipt_operator"))
                .put("receipt_site", c.get("receipt_site"));
    }

    private boolean active(JSONObject o) throws Exception {
        // Codes 50, 101 and 102 hold a pump; every other code, such as 0 or 255, does not.
        int code = o.getInt("code");
        return code == 50 || code == 101 || code == 102;
    }

    private JSONObject activeOrder(String station, String pump) throws Exception {
        // Returns the earliest matching order in creation order.
        for (JSONObject o : orders.values()) if (o.getString("station").equals(station) && o.getString("filler").equals(pump) && active(o)) return o;
        return null;
    }

    // ---- profile ----

    private JSONObject profile(JSONObject u) throws Exception {
        JSONArray fuels = new JSONArray(), countries = new JSONArray(), cards = new JSONArray(), others = new JSONArray();
        // Fuels go out as names only, for every fuel in data rather than one station's.
        for (Iterator<String> it = data.getJSONObject("fuels").keys(); it.hasNext(); ) fuels.put(fuel(it.next()).getString("name"));
        for (JSONObject c : list(data, "countries")) countries.put(pick(c, "id", "name"));
        for (JSONObject card : list(u, "cards")) cards.put(pick(card, "id", "name", "valid", "country"));
        // Other paysystems come from the data as a whole, not from any station, and carry no ids.
        for (JSONObject ps : list(data, "paysystems")) others.put(pick(ps, "name", "logo", "valid", "liters", "available", "connected", "country"));
        return ok().put("profile", pick(u, "phone", "name", "surname", "email", "emailNeedAuth", "fuelType", "fuelValue", "full", "country")
                .put("fuels", fuels).put("countries", countries).put("cards", cards).put("additional_paysystems", others));
    }

    // ---- messages ----

    private JSONObject messages(JSONObject u) throws Exception {
        // Signed-out callers see data's messages, all marked read; signed-in users see their own
        // threads.
        List<JSONObject> threads = u == null ? list(data, "messages") : list(u, "threads");
        JSONArray list = new JSONArray();
        // Reversed so the newest thread comes first.
        for (int i = threads.size() - 1; i >= 0; i--) {
            list.put(pick(threads.get(i), "id", "title").put("new", u == null ? "0" : threads.get(i).getString("new")));
        }
        return ok().put("messages", list);
    }

    private JSONObject thread(Map<String, String> p, JSONObject u) throws Exception {
        String action = p.getOrDefault("action", "");
        if (u == null) {
            for (JSONObject m : list(data, "messages")) {
                // Signed-out callers may only read a data message: any action gives unauthorized,
                // and an unknown id gives not_found.
                if (m.getString("id").equals(p.get("id")) && action.isEmpty()) {
                    return ok().put("id", m.getString("id")).put("canAnswer", "0").put("messages", new JSONArray().put(pick(m, "title", "date", "body", "image")));
                }
            }
            return fail(action.isEmpty() ? "not_found" : "unauthorized");
        }
        JSONArray threads = u.getJSONArray("threads");
        int index = -1;
        for (int i = 0; i < threads.length(); i++) if (threads.getJSONObject(i).getString("id").equals(p.get("id"))) index = i;
        if (index < 0) return fail("not_found");
        JSONObject t = threads.getJSONObject(index);
        if (action.equals("delete")) {
            threads.remove(index);
            // Delete answers with status deleted rather than ok.
            return new JSONObject().put("status", "deleted");
        } else if (action.equals("answer")) {
            String text = p.getOrDefault("answer", "").trim();
            // Replies need canAnswer 1: threads seeded from data have 0, while user-started and
            // support-posted threads have 1.
            if (text.isEmpty() || !t.getString("canAnswer").equals("1")) return fail("invalid_params");
            // A reply is marked out and dated with day and time, unlike incoming items, which
            // carry the day only.
            t.getJSONArray("items").put(new JSONObject().put("out", "1").put("date", day(now()) + " " + time(now())).put("body", text));
        } else if (action.isEmpty()) {
            // Opening a thread marks it read, which lowers messages/counter.
            t.put("new", "0");
        } else {
            return fail("invalid_params");
        }
        return ok().put("id", t.getString("id")).put("canAnswer", t.getString("canAnswer")).put("messages", t.getJSONArray("items"));
    }

    // ---- bonus ----

    private JSONObject bonusDetails(Map<String, String> p, JSONObject u) throws Exception {
        JSONObject b = null;
        for (JSONObject x : list(data, "bonuses")) if (x.getString("id").equals(p.get("id"))) b = x;
        // An unknown program and one the user does not belong to both give not_found.
        JSONObject m = b == null ? null : u.getJSONObject("bonuses").optJSONObject(b.getString("id"));
        if (m == null) return fail("not_found");
        JSONArray stats = new JSONArray();
        List<JSONObject> ops = list(m, "ops");
        String month = null;
        BigDecimal plus = BigDecimal.ZERO, minus = BigDecimal.ZERO;
        JSONObject header = null;
        // The stand-alone month name plus the year, in the request's language, names each group.
        SimpleDateFormat monthFormat = new SimpleDateFormat("LLLL yyyy", new Locale(lng));
        // Newest operation first; a header opens each run of operations from one month, so a month
        // whose operations are not adjacent would get two headers.
        for (int i = ops.size() - 1; i >= 0; i--) {
            JSONObject op = ops.get(i);
            String name = monthFormat.format(new Date(op.getLong("time")));
            if (!name.equals(month)) {
                // A month's header gets its totals once the month changes; the last header is
                // filled after the loop.
                if (header != null) header.put("description", String.format(text(data.getJSONObject("texts").get("month")), money(plus), money(minus)));
                month = name;
                plus = minus = BigDecimal.ZERO;
                // The month name is capitalized in the request's locale.
                stats.put(header = new JSONObject().put("mode", "0").put("month", name.substring(0, 1).toUpperCase(new Locale(lng)) + name.substring(1)));
            }
            BigDecimal value = new BigDecimal(op.getString("value"));
            // BigDecimal reads the sign, including a leading + as in +27.00; negative values are
            // added to minus as magnitudes.
            if (value.signum() > 0) plus = plus.add(value); else minus = minus.add(value.negate());
            stats.put(pick(op, "value", "description", "fill").put("mode", "1").put("word", b.get("word"))
                    .put("date", day(op.getLong("time"))).put("date2", time(op.getLong("time"))));
        }
        if (header != null) header.put("description", String.format(text(data.getJSONObject("texts").get("month")), money(plus), money(minus)));
        return ok().put("bonus", pick(b, "id", "word", "status", "logo").put("balance", m.getString("balance"))).put("stats", stats);
    }

    private JSONObject bonusInfo(Map<String, String> p) throws Exception {
        // Needs no sign-in; the program's info array goes out as stored and is localized by loc.
        for (JSONObject b : list(data, "bonuses")) if (b.getString("id").equals(p.get("id"))) return ok().put("description", b.getJSONArray("info"));
        return fail("not_found");
    }

    private JSONObject bonusNear(Map<String, String> p) throws Exception {
        if (!p.containsKey("position_x") || !p.containsKey("position_y")) return fail("invalid_params");
        JSONArray list = new JSONArray();
        for (JSONObject b : list(data, "bonuses")) {
            JSONArray near = new JSONArray();
            for (int i = 0; i < b.getJSONArray("stations").length(); i++) {
                JSONObject s = station(b.getJSONArray("stations").getString(i));
                if (km(s.getDouble("position_x"), s.getDouble("position_y"), p) <= data.getJSONObject("support").getDouble("near_km")) {
                    near.put(pick(s, "name", "address", "position_x", "position_y", "logo"));
                }
            }
            // counts is the number of the program's stations within support's near_km; programs
            // with none are left out.
            if (near.length() > 0) list.put(pick(b, "id", "name", "logo").put("counts", String.valueOf(near.length())).put("stations", near));
        }
        return ok().put("bonuses", list);
    }

    // ---- data and helpers ----

    private JSONObject station(String id) throws Exception {
        // Linear scan over data's array; an unknown id gives null, as in country and paysystem.
        for (JSONObject s : list(data, "stations")) if (s.getString("id").equals(id)) return s;
        return null;
    }

    private JSONObject country(String id) throws Exception {
        for (JSONObject c : list(data, "countries")) if (c.getString("id").equals(id)) return c;
        return null;
    }

    private JSONObject paysystem(String id) throws Exception {
        for (JSONObject ps : list(data, "paysystems")) if (ps.getString("id").equals(id)) return ps;
        return null;
    }

    private JSONObject fuel(String id) throws Exception {
        // Fuels form an object keyed by id, so an unknown id throws instead of giving null.
        return data.getJSONObject("fuels").getJSONObject(id);
    }

    /** The bonus program a station belongs to, or null. */
    private JSONObject program(String stationId) throws Exception {
        // The first program in data order that lists the station wins.
        for (JSONObject b : list(data, "bonuses")) if (has(b.getJSONArray("stations"), stationId)) return b;
        return null;
    }

    /**
     * Every element must be an object, or getJSONObject throws.
     */
    private static List<JSONObject> list(JSONObject o, String key) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        JSONArray array = o.getJSONArray(key);
        for (int i = 0; i < array.length(); i++) items.add(array.getJSONObject(i));
        return items;
    }

    private static boolean has(JSONArray array, String value) throws Exception {
        // Elements are compared as strings.
        for (int i = 0; i < array.length(); i++) if (array.getString(i).equals(value)) return true;
        return false;
    }

    /** A new object with those of the keys that src has. */
    private static JSONObject pick(JSONObject src, String... keys) throws Exception {
        JSONObject r = new JSONObject();
        for (String k : keys) if (src.has(k)) r.put(k, src.get(k));
        return r;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "ok");
    }

    private static JSONObject fail(String status) throws Exception {
        // Failures are still sent with HTTP 200; only status carries the error word.
        return new JSONObject().put("status", status);
    }

    /** A text of the data in the asked language: {"ru": ..., "en": ...} objects become the lng one, else ru. */
    private Object loc(Object v) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v, r = new JSONObject();
            // An object is a text only if it has ru and every key is ru, en or kk:
            // {"ru":"A","en":"B"} gives B for en and A for kk. Any other object is rebuilt key by
            // key.
            boolean texts = o.has("ru");
            for (Iterator<String> it = o.keys(); it.hasNext(); ) texts &= Arrays.asList("ru", "en", "kk").contains(it.next());
            // The chosen value is localized again, so nested texts resolve too.
            if (texts) return loc(o.has(lng) ? o.get(lng) : o.get("ru"));
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                r.put(k, loc(o.get(k)));
            }
            return r;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v, r = new JSONArray();
            for (int i = 0; i < a.length(); i++) r.put(loc(a.get(i)));
            return r;
        }
        // Strings, numbers and other leaves pass through unchanged.
        return v;
    }

    /** String.format for each language of a text, so the result still follows the asked lng. */
    private static Object format(Object template, Object... args) throws Exception {
        // A plain template is formatted once; a per-language object is formatted in each language
        // and left for loc to choose with the request's lng.
        if (!(template instanceof JSONObject)) return String.format(String.valueOf(template), args);
        JSONObject texts = (JSONObject) template, r = new JSONObject();
        for (Iterator<String> it = texts.keys(); it.hasNext(); ) {
            String k = it.next();
            r.put(k, String.format(texts.getString(k), args));
        }
        return r;
    }

    private String text(Object v) throws Exception {
        // Resolves the language now, for values that are formatted or joined before the reply is
        // localized.
        return String.valueOf(loc(v));
    }

    private String quantity(String liters, JSONObject fuel) throws Exception {
        // The unit comes from data's units, keyed by the fuel's m3 value, so 30.00 becomes 30.00,
        // a space and the unit text.
        return liters + " " + text(data.getJSONObject("units").get(fuel.getString("m3")));
    }

    private static String money(BigDecimal value) {
        // Floors to two places: 12.345 gives 12.34, 5 gives 5.00, and -1.005 goes down to -1.01.
        return value.setScale(2, RoundingMode.FLOOR).toPlainString();
    }

    private static boolean between(double v, String a, String b) {
        double x = Double.parseDouble(a), y = Double.parseDouble(b);
        // The corners may come in either order, so between(5, "10", "0") is true.
        return v >= Math.min(x, y) && v <= Math.max(x, y);
    }

    /** Great-circle distance in km from the asked position_x/position_y (latitude/longitude). */
    private static double km(double lat, double lng, Map<String, String> p) {
        double lat2 = Double.parseDouble(p.get("position_x")), lng2 = Double.parseDouble(p.get("position_y"));
        // Haversine formula with an Earth radius of 6371 km; points one degree of latitude apart
        // are about 111.2 km apart.
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat) / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng) / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String day(long time) {
        // Formats as dd.MM.yyyy in the JVM's default time zone.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(new Date(time));
    }

    private static String time(long time) {
        // 24-hour HH:mm in the default time zone.
        return new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(time));
    }
}
