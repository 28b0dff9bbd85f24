// Stand-in for the organisation's REST API server: the JSON:API endpoints the app's ApiService calls,
// kept in memory on 127.0.0.1 (accounts and tokens, the organisation's configuration, reports and
// their PDFs, password reset codes, devices and list activities).
package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

/**
 * Serves the app's API at the root of baseUrl(). JSON:API bodies are application/vnd.api+json, the
 * plain ones application/json. Every call but login, refresh, the password reset steps, the PDF files
 * and the users' pictures needs a valid, unexpired "Authorization: Bearer" access token.
 */
public class ApiServer {

    /** The seed user's login. */
    public static final String EMAIL = "inspector@echeckit.test", PASSWORD = "secreto123";

    private static final Gson GSON = new Gson();
    /** Report attributes that the server keeps itself. */
    private static final List<String> KEPT = Arrays.asList("images_attributes", "sequential_id", "created_at",
            "updated_at", "pdf", "pdf_uploaded");

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    private final Map<String, Res> resources = new LinkedHashMap<>();
    /** Reports in creation order. */
    final List<Res> reports = new ArrayList<>();
    final Map<String, String> passwords = new HashMap<>();
    /** Access token to user id and expiry time; refresh token to user id. */
    private final Map<String, String> tokenUsers = new HashMap<>(), refreshTokens = new HashMap<>();
    private final Map<String, Long> expiries = new HashMap<>();
    private final Map<String, String> resetCodes = new HashMap<>();
    private final Map<String, byte[]> pdfs = new HashMap<>();
    /** The users' pictures by file name. */
    final Map<String, byte[]> pictures = new HashMap<>();
    private final List<JsonObject> devices = new ArrayList<>(), activities = new ArrayList<>();
    private int tokenLifetime = 3600;
    private boolean down;
    int sequence = 1000;
    private int counter;

    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        Seed.load(this);
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("API server at " + s.baseUrl() + " (login " + EMAIL + " / " + PASSWORD + ")");
    }

    public ApiServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Lifetime in seconds of the access tokens issued from now on. */
    public synchronized void setTokenLifetime(int seconds) {
        tokenLifetime = seconds;
    }

    /** While true, every request is answered 503, as by a server that is down. */
    public synchronized void setDown(boolean down) {
        this.down = down;
    }

    /** The last reset code made for an email, or null. */
    public synchronized String resetCode(String email) {
        return resetCodes.get(email);
    }

    /** The registered devices as devices resources (with a user_id attribute). */
    public synchronized List<JsonObject> devices() {
        return new ArrayList<>(devices);
    }

    /** The saved activities: report_id, datapart, type and activity (the parsed object). */
    public synchronized List<JsonObject> activities() {
        return new ArrayList<>(activities);
    }

    /** The stored reports as JSON:API resources, newest first. */
    public synchronized List<JsonObject> reports() {
        List<JsonObject> list = new ArrayList<>();
        for (int i = reports.size() - 1; i >= 0; i--) list.add(reports.get(i).json());
        return list;
    }

    /** A JSON:API resource; each relationship holds a Res (to-one) or a List of Res (to-many). */
    static final class Res {
        final String type, id;
        final JsonObject attributes = new JsonObject();
        final Map<String, Object> relationships = new LinkedHashMap<>();

        Res(String type, String id) {
            this.type = type;
            this.id = id;
        }

        String get(String name) {
            return string(attributes, name);
        }

        boolean is(String name) {
            JsonElement e = attributes.get(name);
            return e != null && e.isJsonPrimitive() && e.getAsBoolean();
        }

        @SuppressWarnings("unchecked")
        List<Res> related(String name) {
            Object o = relationships.get(name);
            return o == null ? Collections.<Res>emptyList()
                    : o instanceof Res ? Collections.singletonList((Res) o) : (List<Res>) o;
        }

        JsonObject identifier() {
            return object("type", type, "id", id);
        }

        JsonObject json() {
            JsonObject rels = new JsonObject();
            for (String name : relationships.keySet()) {
                JsonArray data = new JsonArray();
                for (Res r : related(name)) data.add(r.identifier());
                rels.add(name, object("data", relationships.get(name) instanceof Res ? data.get(0) : data));
            }
            return put(identifier(), "attributes", attributes, "relationships", rels);
        }
    }

    static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A resource with attributes given as name, value pairs. */
    Res add(String type, String id, Object... attributes) {
        Res r = new Res(type, id);
        put(r.attributes, attributes);
        resources.put(type + "/" + id, r);
        return r;
    }

    /** A JSON object from name, value pairs. */
    static JsonObject object(Object... pairs) {
        return put(new JsonObject(), pairs);
    }

    /** Sets name, value pairs on the object. */
    static JsonObject put(JsonObject o, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], pairs[i + 1] instanceof JsonElement ? (JsonElement) pairs[i + 1] : GSON.toJsonTree(pairs[i + 1]));
        return o;
    }

    Res find(String type, String id) {
        return resources.get(type + "/" + id);
    }

    /** Appends to a to-many relationship. */
    @SuppressWarnings("unchecked")
    void link(Res from, String name, Res to) {
        if (!from.relationships.containsKey(name)) from.relationships.put(name, new ArrayList<Res>());
        ((List<Res>) from.relationships.get(name)).add(to);
    }

    String date(Date d) {
        return dates.format(d);
    }

    // ---- HTTP

    /** One answer: status, content type and body (null for none). */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply doc(int status, JsonObject document) {
        return new Reply(status, "application/vnd.api+json", document.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String title) {
        JsonArray errors = new JsonArray();
        errors.add(object("status", String.valueOf(status), "title", title));
        return doc(status, object("errors", errors));
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String body = read(ex.getRequestBody());
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            String[] path = ex.getRequestURI().getPath().substring(1).split("/");
            synchronized (this) {
                reply = down ? error(503, "Service Unavailable")
                        : route(ex.getRequestMethod(), path, query, body, ex.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(500, String.valueOf(e));
        }
        if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body == null ? -1 : reply.body.length);
        if (reply.body != null) ex.getResponseBody().write(reply.body);
        ex.close();
    }

    private Reply route(String method, String[] p, Map<String, String> q, String body, String auth) {
        // For example "PATCH reports/*" or "POST auth/password/reset".
        String route = method + " " + p[0] + (p.length > 1 ? "/" + (p[0].equals("auth") ? p[1] : "*") : "")
                + (p.length > 2 ? "/" + p[2] : "");
        switch (route) {
            case "POST auth/login": return login(json(body));
            case "POST auth/refresh": return refresh(json(body));
            case "POST auth/password/reset": return resetPassword(json(body));
            case "GET auth/password/verify": return verify(q.get("email"), q.get("code"));
            case "PUT users/*/password": return changePassword(p[1], json(body));
            case "GET pdfs/*": return pdfs.containsKey(p[1]) ? new Reply(200, "application/pdf", pdfs.get(p[1])) : error(404, "Not found");
            case "GET pictures/*": return pictures.containsKey(p[1]) ? new Reply(200, "image/png", pictures.get(p[1])) : error(404, "Not found");
        }
        String user = user(auth);
        if (user == null) return error(401, "Unauthorized");
        Res found = p.length > 1 ? find(p[0], p[1]) : null;
        switch (route) {
            case "GET users/*": return found == null ? error(404, "Not found") : document(found, null, q.get("include"));
            case "GET reports": return listReports(q);
            case "POST reports": return saveReport(null, json(body), user);
            case "GET reports/*":
                if (found == null) return error(404, "Not found");
                makePdf(found);
                return document(found, null, q.get("include"));
            case "PATCH reports/*": return found == null ? error(404, "Not found") : saveReport(found, json(body), user);
            case "POST reports/*/activities": return saveActivity(p[1], form(body));
            case "POST devices": return registerDevice(json(body), user);
            default: return error(404, "Not found");
        }
    }

    private static JsonObject json(String body) {
        return new JsonParser().parse(body).getAsJsonObject();
    }

    private static String read(InputStream in) {
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /** Decodes a query string or a form body. */
    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        try {
            for (String pair : s.split("&")) {
                String[] kv = pair.split("=", 2);
                m.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return m;
    }

    /** A document of one resource or a list, with the resources that the include paths reach in "included". */
    private Reply document(Res one, List<Res> many, String include) {
        List<Res> primary = one != null ? Collections.singletonList(one) : many;
        JsonArray data = new JsonArray(), array = new JsonArray();
        for (Res r : primary) data.add(r.json());
        Map<String, Res> included = new LinkedHashMap<>();
        for (String path : include == null || include.isEmpty() ? new String[0] : include.split(",")) {
            List<Res> level = primary;
            for (String name : path.trim().split("\\.")) {
                Map<String, Res> next = new LinkedHashMap<>();
                for (Res r : level) for (Res t : r.related(name)) next.put(t.type + "/" + t.id, t);
                included.putAll(next);
                level = new ArrayList<>(next.values());
            }
        }
        for (Res r : primary) included.remove(r.type + "/" + r.id);
        for (Res r : included.values()) array.add(r.json());
        return doc(200, object("data", one != null ? data.get(0) : data, "included", array));
    }

    // ---- accounts

    /** The user id of a valid, unexpired bearer token, else null. */
    private String user(String auth) {
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        Long expiry = expiries.get(auth.substring(7));
        return expiry != null && System.currentTimeMillis() < expiry ? tokenUsers.get(auth.substring(7)) : null;
    }

    private Res userByEmail(String email) {
        for (Res r : resources.values()) if (r.type.equals("users") && r.get("email").equals(email)) return r;
        return null;
    }

    /** New access and refresh tokens for the user, as an access_tokens resource with the user included. */
    private Reply token(Res user) {
        String access = UUID.randomUUID().toString().replace("-", ""), refresh = UUID.randomUUID().toString().replace("-", "");
        tokenUsers.put(access, user.id);
        expiries.put(access, System.currentTimeMillis() + tokenLifetime * 1000L);
        refreshTokens.put(refresh, user.id);
        Res t = new Res("access_tokens", String.valueOf(++counter));
        put(t.attributes, "access_token", access, "token_type", "bearer", "refresh_token", refresh,
                "expires_in", tokenLifetime, "scope", "user");
        t.relationships.put("user", user);
        return document(t, null, "user");
    }

    private Reply login(JsonObject body) {
        Res user = userByEmail(string(body, "email"));
        return user == null || !passwords.get(user.id).equals(string(body, "password"))
                ? error(401, "Invalid email or password") : token(user);
    }

    private Reply refresh(JsonObject body) {
        String userId = refreshTokens.remove(string(body, "refresh_token"));
        return userId == null ? error(401, "Invalid refresh token") : token(find("users", userId));
    }

    private Reply resetPassword(JsonObject body) {
        String email = string(body, "email");
        if (userByEmail(email) == null) return error(404, "Unknown email");
        String code = String.format("%06d", random.nextInt(1000000));
        resetCodes.put(email, code);
        System.out.println("reset code for " + email + ": " + code);
        return new Reply(204, null, null);
    }

    private Reply verify(String email, String code) {
        Res user = userByEmail(email);
        return user == null || code == null || !code.equals(resetCodes.get(email)) ? error(401, "Invalid code") : document(user, null, null);
    }

    private Reply changePassword(String userId, JsonObject body) {
        Res user = find("users", userId);
        String password = string(body, "password");
        if (user == null || resetCodes.get(user.get("email")) == null
                || !resetCodes.get(user.get("email")).equals(string(body, "reset_password_token"))) {
            return error(401, "Invalid code");
        }
        if (password == null || !password.equals(string(body, "password_confirmation"))) {
            return error(422, "Password confirmation does not match");
        }
        passwords.put(userId, password);
        resetCodes.remove(user.get("email"));
        return token(user);
    }

    // ---- reports

    /** A page (page[number] from 1) of the reports assigned to or created by filter[user_id] (all when empty), newest first. */
    private Reply listReports(Map<String, String> q) {
        int number = q.containsKey("page[number]") ? Integer.parseInt(q.get("page[number]")) : 1;
        int size = q.containsKey("page[size]") ? Integer.parseInt(q.get("page[size]")) : 30;
        String userId = q.get("filter[user_id]");
        List<Res> matching = new ArrayList<>();
        for (int i = reports.size() - 1; i >= 0; i--) {
            Res r = reports.get(i);
            if (userId == null || userId.isEmpty() || userId.equals(r.get("assigned_user_id")) || userId.equals(r.get("creator_id"))) {
                matching.add(r);
            }
        }
        List<Res> page = matching.subList(Math.min(matching.size(), (number - 1) * size), Math.min(matching.size(), number * size));
        for (Res r : page) makePdf(r);
        return document(null, page, q.get("include"));
    }

    /**
     * Creates (report null; the id sent, else a new one) or updates a report from a reports resource,
     * keeping state_id as sent. images_attributes become images resources of the report, new ones
     * with the state the report was in before (the report type's initial state for a new report).
     */
    private Reply saveReport(Res report, JsonObject body, String user) {
        JsonObject data = body.getAsJsonObject("data"), attributes = data.getAsJsonObject("attributes");
        String id = string(data, "id"), previousState;
        if (report == null) report = find("reports", id);
        boolean created = report == null;
        if (created) {
            reports.add(report = add("reports", id == null ? UUID.randomUUID().toString() : id, "sequential_id",
                    String.valueOf(++sequence), "created_at", date(new Date()), "creator_id", user, "assigned_user_id", user));
            Res state = find("states", string(attributes, "state_id"));
            previousState = state == null ? null : find("report_types", state.get("report_type_id")).get("initial_state_id");
        } else {
            previousState = report.get("state_id");
        }
        for (Map.Entry<String, JsonElement> e : attributes.entrySet()) {
            // A null id sent does not clear the stored one.
            if (!KEPT.contains(e.getKey()) && !(e.getValue().isJsonNull() && e.getKey().endsWith("_id"))) {
                report.attributes.add(e.getKey(), e.getValue());
            }
        }
        put(report.attributes, "updated_at", date(new Date()), "pdf", null, "pdf_uploaded", false);
        report.relationships.put("state", find("states", report.get("state_id")));
        JsonElement images = attributes.get("images_attributes");
        for (JsonElement element : images != null && images.isJsonArray() ? images.getAsJsonArray() : new JsonArray()) {
            JsonObject sent = element.getAsJsonObject();
            String imageId = string(sent, "id") == null ? UUID.randomUUID().toString() : string(sent, "id");
            Res image = find("images", imageId);
            if (image == null) link(report, "images", image = add("images", imageId, "state_id", previousState));
            put(image.attributes, "url", sent.get("url"), "comment", sent.get("comment"), "selected", sent.get("selected"),
                    "uploaded", true, "report_id", report.id);
        }
        return doc(created ? 201 : 200, object("data", report.json()));
    }

    /** Makes the report's PDF once it is in a state whose show_pdf is true, and points pdf to it. */
    private void makePdf(Res report) {
        Res state = find("states", report.get("state_id"));
        if (state == null || !state.is("show_pdf") || report.is("pdf_uploaded")) return;
        String name = "report-" + report.id + "-" + (++counter) + ".pdf";
        pdfs.put(name, Pdf.make(pages(report, state)));
        put(report.attributes, "pdf", baseUrl() + "pdfs/" + name, "pdf_uploaded", true);
    }

    /** One page per section of the report type that holds something of the report, a line per field. */
    private List<List<String>> pages(Res report, Res current) {
        Res type = find("report_types", current.get("report_type_id"));
        String head = type.get("name") + " N° " + report.get("sequential_id") + " - " + current.get("name");
        JsonElement v = report.attributes.get("dynamic_attributes");
        JsonObject values = v != null && v.isJsonObject() ? v.getAsJsonObject() : new JsonObject();
        List<List<String>> pages = new ArrayList<>();
        for (Res state : type.related("states")) {
            for (Res section : state.related("sections")) {
                List<String> lines = new ArrayList<>();
                String kind = section.get("section_type");
                JsonObject config = section.attributes.getAsJsonObject("config");
                if (kind.equals("gallery")) {
                    for (Res image : report.related("images")) {
                        lines.add("Imagen: " + image.get("comment") + (image.is("selected") ? " (seleccionada)" : ""));
                    }
                } else if (kind.equals("location")) {
                    boolean initial = !config.has("is_initial_location") || config.get("is_initial_location").getAsBoolean();
                    JsonElement l = report.attributes.get(initial ? "initial_location_attributes" : "final_location_attributes");
                    for (String f : l != null && l.isJsonObject() ? new String[]{"address", "commune", "region", "latitude", "longitude"} : new String[0]) {
                        if (string(l.getAsJsonObject(), f) != null) lines.add(f + ": " + string(l.getAsJsonObject(), f));
                    }
                } else {
                    for (Res link : section.related("section_data_parts")) {
                        Res part = link.related("data_part").get(0);
                        String text = text(values.get(part.id), part);
                        if (text != null) lines.add(part.get("name") + ": " + text);
                    }
                }
                if (!lines.isEmpty()) {
                    lines.addAll(0, Arrays.asList(head, section.get("name") + " (" + state.get("name") + ")"));
                    pages.add(lines);
                }
            }
        }
        if (pages.isEmpty()) pages.add(Collections.singletonList(head));
        return pages;
    }

    /** A field's value as text: its value, the names of the items chosen, or the rows of a list. */
    private String text(JsonElement v, Res part) {
        if (v == null || v.isJsonNull()) return null;
        StringBuilder s = new StringBuilder();
        if (v.isJsonArray()) {
            for (JsonElement row : v.getAsJsonArray()) {
                s.append(s.length() > 0 ? "; " : "");
                for (Res child : part.related("data_parts")) {
                    String t = row.isJsonObject() ? text(row.getAsJsonObject().get(child.id), child) : null;
                    if (t != null) s.append(child.get("name")).append(" ").append(t).append(" ");
                }
            }
            return s.toString().trim();
        }
        if (!v.isJsonObject()) return v.getAsString();
        if (v.getAsJsonObject().has("items")) {
            for (JsonElement item : v.getAsJsonObject().getAsJsonArray("items")) {
                s.append(s.length() > 0 ? ", " : "").append(string(item.getAsJsonObject(), "name"));
            }
            return s.toString();
        }
        JsonElement value = v.getAsJsonObject().get("value");
        if (value == null || !value.isJsonPrimitive()) return value == null || value.isJsonNull() ? null : value.toString();
        return value.getAsJsonPrimitive().isBoolean() ? (value.getAsBoolean() ? "Sí" : "No") : value.getAsString();
    }

    // ---- devices and activities

    private Reply registerDevice(JsonObject body, String user) {
        JsonObject attributes = body.getAsJsonObject("data").getAsJsonObject("attributes");
        for (JsonObject d : devices) {
            if (d.getAsJsonObject("attributes").get("endpoint_arn").equals(attributes.get("endpoint_arn"))) {
                return error(422, "Device already registered");
            }
        }
        Res device = new Res("devices", String.valueOf(devices.size() + 1));
        for (Map.Entry<String, JsonElement> e : attributes.entrySet()) device.attributes.add(e.getKey(), e.getValue());
        device.attributes.addProperty("user_id", user);
        devices.add(device.json());
        return doc(201, object("data", device.json()));
    }

    private Reply saveActivity(String reportId, Map<String, String> fields) {
        activities.add(object("report_id", reportId, "datapart", fields.get("datapart"), "type", fields.get("type"),
                "activity", new JsonParser().parse(fields.get("activity"))));
        return new Reply(200, "application/json",
                object("message", "Actividad guardada", "success", true).toString().getBytes(StandardCharsets.UTF_8));
    }
}
