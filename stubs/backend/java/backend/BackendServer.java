/*
 * Stand-in for the hospital's backend server (the "emergencybutton" API with its antrian_v1,
 * homecare_v1 and master_v1 services), which can't be had here. It answers every endpoint of
 * Routing that the app calls, computing each answer from the request and the state it keeps in
 * memory (users, sessions, devices, addresses, phones, KTP, insurance cards, incident reports, bus
 * requests, clinic bookings, homecare requests); master data comes from stubs/backend/data.json
 * (system property backend.data overrides the path). Routes under /operator/ are never called by
 * the app: they move reports, bookings and homecare visits on as the call centre would, and record
 * the push messages the real server would send through Firebase in the "pushes" table.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class BackendServer {
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Request fields that change on Volley's retry of the same request. */
    static final Set<String> VOLATILE = Set.of("request_timestamp", "tgl_request", "logout_at", "language", "fulllanguage");
    /** Creating endpoints: an identical repeat within 10 s gets the first answer again. */
    static final Set<String> CREATES = Set.of("v1/authentication/register", "v1/ktp/upload", "asuransi/upload",
            "laporan_kejadian/create", "bus-tayo/request", "alamat/create", "telepon/create",
            "antrian_v1/pendaftaran-layanan/create", "antrian_v1/pendaftaran-layanan/reschedule", "homecare_v1/pendaftaran/create");
    static final List<String> ACTIVE_BOOKING = List.of("1", "2", "3", "4", "6", "7", "10");

    private final HttpServer http;
    private final String base;
    private JSONObject master, state;
    private final Map<String, byte[]> files = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, Object[]> recent = new HashMap<>();
    private final Map<String, Integer> broken = new java.util.concurrent.ConcurrentHashMap<>();

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        base = "http://localhost:" + http.getAddress().getPort() + "/";
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; }));
        reset();
        http.start();
    }

    /** Starts the stand-in on the port (0 = any free port). */
    public static BackendServer start(int port) {
        try { return new BackendServer(port); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Backend stand-in listening on " + s.baseUrl());
    }

    public void stop() { http.stop(0); }

    public String baseUrl() { return base; }

    public int port() { return http.getAddress().getPort(); }

    /** Back to the state data.json describes. */
    public synchronized void reset() {
        try {
            String text = new String(Files.readAllBytes(Paths.get(System.getProperty("backend.data", "stubs/backend/data.json"))), StandardCharsets.UTF_8);
            master = new JSONObject(text.replace("{base}", base));
            state = new JSONObject();
            for (String t : new String[]{"users", "sessions", "devices", "alamat", "telepon", "asuransi", "kejadian", "bus",
                    "pendaftaran", "homecare", "mails", "pushes", "files"}) state.put(t, new JSONArray());
            state.put("dokumen", new JSONArray(master.getJSONArray("dokumen").toString()));
            state.put("seq", new JSONObject());
            files.clear();
            recent.clear();
            broken.clear();
            for (JSONObject u : list(master.getJSONArray("users"))) {
                JSONObject n = new JSONObject(u.toString());
                n.put("password", hash(u.getString("password")));
                n.remove("hp");
                add("users", n);
                if (!u.optString("hp").isEmpty()) add("telepon", phone(n.getString("id"), n.getString("nama"), u.getString("hp")));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("backend data: " + e, e);
        }
    }

    /** Makes an endpoint (its path after "emergencybutton/", e.g. "bus-tayo/request") answer with the HTTP
     * status (500: a server error, 401: a refused session) until reset(), as a failing server does. */
    public void breakRoute(String key, int status) { broken.put(key, status); }

    /** Changes one site setting (data.json "site"), as the hospital's administrator does; null clears it (JSON null). */
    public synchronized void setSite(String key, String value) throws JSONException {
        master.getJSONObject("site").put(key, value == null ? JSONObject.NULL : value);
    }

    /** Replaces the contact numbers (data.json "master_telepon"), as the hospital's administrator does. */
    public synchronized void setContacts(JSONArray contacts) throws JSONException {
        master.put("master_telepon", contacts);
    }

    /** A copy of every state table, so tests can check what the app sent. */
    public synchronized JSONObject snapshot() {
        try { return new JSONObject(state.toString()); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        java.net.URI uri = ex.getRequestURI();
        // A request line "//antrian_v1/x" parses as authority "antrian_v1": put it back into the path.
        String raw = uri.getScheme() == null && uri.getRawAuthority() != null ? "/" + uri.getRawAuthority() + uri.getRawPath() : uri.getRawPath();
        String path = raw.replaceAll("/{2,}", "/");
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        Map<String, String> p = new HashMap<>();
        Map<String, List<String>> multi = new HashMap<>();
        parse(uri.getRawQuery(), p, multi);
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (body.length > 0 && (ct == null || ct.contains("x-www-form-urlencoded"))) parse(new String(body, StandardCharsets.UTF_8), p, multi);
        byte[] out;
        String type = "application/json; charset=utf-8";
        int code = 200;
        Integer brokenStatus = broken.get(path.replaceFirst("^/(emergencybutton/)?", ""));
        try {
            if (path.startsWith("/files/")) {
                out = file(path.substring(7));
                type = out == null ? type : (path.endsWith(".png") ? "image/png" : "image/jpeg");
                if (out == null) { code = 404; out = fail("File tidak ditemukan").toString().getBytes(StandardCharsets.UTF_8); }
            } else if (path.matches("/(berita|monitor|halaman)/[^/]+")) {
                type = "text/html; charset=utf-8";
                out = page(path.substring(1, path.lastIndexOf('/')), path.substring(path.lastIndexOf('/') + 1)).getBytes(StandardCharsets.UTF_8);
            } else if (brokenStatus != null) {
                code = brokenStatus;
                out = fail("Server error").toString().getBytes(StandardCharsets.UTF_8);
            } else {
                out = route(path, new Req(p, multi)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            out = fail("Terjadi kesalahan pada server: " + e).toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static void parse(String s, Map<String, String> p, Map<String, List<String>> multi) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = dec(i < 0 ? kv : kv.substring(0, i)), v = i < 0 ? "" : dec(kv.substring(i + 1));
            p.put(k, v);
            multi.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private synchronized String route(String path, Req r) throws JSONException {
        if (path.startsWith("/operator/")) return operator(path.substring(10), r).toString();
        String key = path.startsWith("/emergencybutton/") ? path.substring(17) : path.substring(1);
        String idem = null;
        if (CREATES.contains(key)) {
            TreeMap<String, String> sorted = new TreeMap<>(r.p);
            sorted.keySet().removeAll(VOLATILE);
            idem = key + sorted;
            Object[] hit = recent.get(idem);
            if (hit != null && System.currentTimeMillis() - (Long) hit[0] < 10_000) return (String) hit[1];
        }
        String out = dispatch(key, r).toString();
        if (idem != null) {
            recent.values().removeIf(v -> System.currentTimeMillis() - (Long) v[0] >= 10_000);
            recent.put(idem, new Object[]{System.currentTimeMillis(), out});
        }
        return out;
    }

    /** A row filter that may read fields with org.json's checked getters. */
    interface Where { boolean test(JSONObject o) throws JSONException; }

    static final class Req {
        final Map<String, String> p;
        final Map<String, List<String>> multi;
        Req(Map<String, String> p, Map<String, List<String>> multi) { this.p = p; this.multi = multi; }
        String s(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
    }

    private JSONObject dispatch(String key, Req r) throws JSONException {
        switch (key) {
            case "v1/authentication/device-check": return deviceCheck(r);
            case "device/check": return deviceFind(r);
            case "v1/authentication/login": return login(r);
            case "v1/authentication/login-other": return loginOther(r);
            case "v1/authentication/register": return register(r);
            case "authentication/logout": return logout(r);
            case "forgot_password": return mailLink(r, true);
            case "resend_activation_link": return mailLink(r, false);
            case "berita/get-berita": return berita(r, false);
            case "berita/get-tajuk": return berita(r, true);
            case "master_v1/faskes/all": return faskes(r);
            case "master_v1/hubungan/all": return ok("", master.getJSONArray("hubungan"));
            case "asuransi/get-list": return dokumenList();
            case "bus-tayo/faskes": return busFaskes(r);
            case "antrian_v1/layanan-faskes/all": case "master_v1/layanan-faskes/all": return layananFaskes(r);
            case "antrian_v1/layanan-faskes/monthly-list": return monthly(r);
            case "antrian_v1/layanan-faskes/jadwal-detail": return jadwalDetail(r);
            case "homecare_v1/layanan/all": return homecareLayanan();
            case "laporan_kejadian/list-petugas": return petugas(r);
        }
        JSONObject u = auth(r);
        if (u == null) return fail("Sesi login tidak valid, silakan login kembali");
        String uid = u.getString("id");
        switch (key) {
            case "v1/authentication/savetelepon-other": return verifyPhone(u, r);
            case "v1/ktp": return ktp(u);
            case "v1/ktp/upload": return ktpUpload(u, r);
            case "alamat/get": return alamatList(uid);
            case "alamat/find": return alamatFind(uid, r);
            case "alamat/create": case "alamat/update": return alamatSave(uid, r, key.endsWith("update"));
            case "alamat/utama": return makeMain("alamat", uid, r.s("id_alamat"));
            case "alamat/delete": return remove("alamat", uid, r.s("id"));
            case "telepon/get": return teleponList(uid, r);
            case "telepon/find": return teleponFind(uid, r);
            case "telepon/create": case "telepon/update": return teleponSave(uid, r, key.endsWith("update"));
            case "telepon/utama": return makeMain("telepon", uid, r.s("id_telepon"));
            case "telepon/delete": return remove("telepon", uid, r.s("id"));
            case "asuransi/get": return asuransiList(uid);
            case "asuransi/edit": return asuransiFind(uid, r);
            case "asuransi/upload": return asuransiSave(uid, r);
            case "asuransi/delete": return asuransiDelete(uid, r);
            case "laporan_kejadian/create": return kejadianCreate(u, r);
            case "laporan_kejadian/list-kejadian": return kejadianList(uid);
            case "bus-tayo/request": return busRequest(uid, r);
            case "antrian_v1/pasien/check": return pasienCheck(r);
            case "antrian_v1/pasien/rujukan": return rujukan(r, false);
            case "antrian_v1/pasien/rujukan-rs": return rujukan(r, true);
            case "antrian_v1/pendaftaran-layanan/create": return bookingCreate(u, r);
            case "antrian_v1/pendaftaran-layanan/schedule-pendaftaran": return bookingList(uid, r, ACTIVE_BOOKING, false);
            case "antrian_v1/pendaftaran-layanan/histori-pendaftaran": return bookingList(uid, r, null, true);
            case "antrian_v1/pendaftaran-layanan/accept": case "antrian_v1/pendaftaran-layanan/cancel":
            case "antrian_v1/pendaftaran-layanan/reschedule": return bookingUpdate(uid, r, key.substring(key.lastIndexOf('/') + 1));
            case "homecare_v1/pendaftaran/create": return homecareCreate(u, r);
            case "homecare_v1/pendaftaran/all": return homecareList(uid, r, false);
            case "homecare_v1/pendaftaran-layanan/all": return homecareList(uid, r, true);
        }
        return fail("Endpoint tidak dikenal: " + key);
    }

    // ---------------------------------------------------------------- helpers

    static JSONObject ok(String message, Object data) throws JSONException {
        JSONObject o = new JSONObject().put("success", true).put("message", message);
        if (data != null) o.put("data", data);
        return o;
    }

    static JSONObject fail(String message) {
        try { return new JSONObject().put("success", false).put("message", message); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    static JSONObject invalid(List<String> reasons) throws JSONException {
        return fail(reasons.get(0)).put("error_code", "ValidationException").put("validation", new JSONArray(reasons));
    }

    static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    private List<JSONObject> rows(String table, Where f) throws JSONException {
        JSONArray a = state.has(table) ? state.getJSONArray(table) : master.getJSONArray(table);
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : list(a)) if (f.test(o)) l.add(o);
        return l;
    }

    private JSONObject row(String table, String key, String value) throws JSONException {
        List<JSONObject> l = rows(table, o -> o.optString(key).equals(value));
        return l.isEmpty() ? null : l.get(0);
    }

    private JSONObject add(String table, JSONObject o) throws JSONException {
        JSONObject seq = state.getJSONObject("seq");
        if (!o.has("id")) {
            int max = seq.optInt(table);
            for (JSONObject x : list(state.getJSONArray(table))) max = Math.max(max, x.optInt("id"));
            if (table.equals("dokumen")) max = Math.max(max, 100);
            o.put("id", String.valueOf(max + 1));
        }
        seq.put(table, Math.max(seq.optInt(table), o.optInt("id")));
        state.getJSONArray(table).put(o);
        return o;
    }

    private void delete(String table, JSONObject o) throws JSONException {
        JSONArray a = state.getJSONArray(table);
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i) == o) { a.remove(i); return; }
    }

    static String now() { return LocalDateTime.now().format(TS); }

    static String hash(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static LocalDate date(String s) {
        try {
            String[] d = s.trim().split("[ T]")[0].split("-");
            return LocalDate.of(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2]));
        } catch (Exception e) { return null; }
    }

    static boolean number(String s) {
        try { Double.parseDouble(s); return true; } catch (Exception e) { return false; }
    }

    private JSONObject auth(Req r) throws JSONException {
        JSONObject s = row("sessions", "token", r.s("token"));
        return s == null || r.s("token").isEmpty() ? null : row("users", "id", s.getString("user_id"));
    }

    /** Stores a Base64 image (line breaks allowed) and gives its absolute URL, or null if it is no image. */
    private String store(String base64, String prefix) throws JSONException {
        byte[] b;
        try { b = Base64.getMimeDecoder().decode(base64); } catch (IllegalArgumentException e) { return null; }
        boolean png = b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P';
        boolean jpg = b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
        if (!png && !jpg) return null;
        String name = prefix + "-" + (files.size() + 1) + "-" + UUID.randomUUID().toString().substring(0, 8) + (png ? ".png" : ".jpg");
        files.put(name, b);
        state.getJSONArray("files").put(new JSONObject().put("name", name).put("bytes", b.length));
        return base + "files/" + name;
    }

    /** Uploaded bytes, or a plain placeholder picture (one solid colour per name) for master-data images. */
    private byte[] file(String name) throws IOException {
        if (files.containsKey(name)) return files.get(name);
        if (!name.matches("[A-Za-z0-9_-]+\\.png")) return null;
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = (name.hashCode() & 0x7f7f7f) | 0x404040;
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }

    private String img(String name) { return base + "files/" + name; }

    private synchronized String page(String kind, String id) throws JSONException {
        String title = kind, body = "Halaman tidak ditemukan";
        if (kind.equals("berita") && row("berita", "id", id) != null) {
            JSONObject b = row("berita", "id", id);
            title = b.getString("judul");
            body = "<img src=\"" + img(b.getString("image")) + "\"/><p>" + b.optString("tanggal") + "</p><p>" + b.optString("isi", b.optString("preview")) + "</p>";
        } else if (kind.equals("monitor") && row("kejadian", "id", id) != null) {
            JSONObject k = row("kejadian", "id", id);
            title = "Monitor Ambulans " + k.getString("ccn");
            body = "<p>Status: " + response(k) + "</p><p>Tujuan: " + k.optString("alamat") + "</p>";
        } else if (kind.equals("halaman") && master.getJSONObject("halaman").has(id)) {
            body = "<p>" + master.getJSONObject("halaman").getString(id) + "</p>";
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    // ---------------------------------------------------------------- device and session

    private JSONObject device(Req r) throws JSONException {
        JSONObject d = row("devices", "device_id", r.s("device_id"));
        if (d == null) d = add("devices", new JSONObject().put("device_id", r.s("device_id")).put("registered_at", now()));
        if (!r.s("token_fcm").isEmpty()) d.put("token_fcm", r.s("token_fcm"));
        d.put("last_seen", now());
        return d;
    }

    private JSONObject site() throws JSONException {
        JSONObject d = new JSONObject(master.getJSONObject("site").toString());
        JSONArray sosmed = new JSONArray();
        for (JSONObject s : list(master.getJSONArray("sosmed"))) sosmed.put(new JSONObject(s.toString()).put("icon", img(s.getString("icon"))));
        d.put("masterSosmed", sosmed.toString());
        d.put("master_telepon", master.getJSONArray("master_telepon"));
        return d;
    }

    private JSONObject deviceCheck(Req r) throws JSONException {
        if (r.s("device_id").isEmpty()) return invalid(List.of("device_id wajib diisi"));
        device(r);
        JSONObject d = site();
        JSONObject dev = row("devices", "device_id", r.s("device_id"));
        if (row("sessions", "device_id", r.s("device_id")) != null || dev.has("user_id")) d.put("status", "registered");
        else if (dev.has("hp")) d.put("status", "incomplete").put("hp", dev.getString("hp")).put("nama", dev.getString("nama"));
        else d.put("status", "unregistered");
        return ok("Perangkat dikenali", d);
    }

    private JSONObject deviceFind(Req r) throws JSONException {
        if (r.s("device_id").isEmpty()) return invalid(List.of("device_id wajib diisi"));
        device(r);
        JSONObject d = site();
        JSONObject s = row("sessions", "device_id", r.s("device_id"));
        JSONObject k = latestReport(r.s("device_id"));
        String st = k == null ? "0" : k.getString("status");
        d.put("state", List.of("1", "2", "3", "4").contains(st) ? st : "0");
        d.put("message", k == null ? "" : response(k));
        if (s == null) return ok("Perangkat belum login", d.put("online", "0"));
        JSONObject u = row("users", "id", s.getString("user_id"));
        d.put("online", "1").put("token", s.getString("token")).put("user", userJson(u));
        contactInto(d, u.getString("id"));
        JSONObject pd = row("pasien", "nik", u.optString("ktp"));
        if (pd != null) d.put("penduduk", new JSONObject().put("nik", pd.getString("nik")).put("tgl_lahir", pd.getString("tgl_lahir")).put("jenis_kelamin", pd.getString("jenis_kelamin")));
        JSONObject b = currentBooking(u.getString("id"));
        if (b != null) d.put("pendaftaran", bookingJson(b));
        return ok("Perangkat online", d);
    }

    private JSONObject userJson(JSONObject u) throws JSONException {
        return new JSONObject().put("id", u.getString("id")).put("nama", u.getString("nama")).put("username", u.getString("username"))
                .put("email", u.getString("email")).put("status", u.getString("status")).put("ktp", u.optString("ktp"))
                .put("tanggalLahir", u.optString("tanggalLahir")).put("jenisKelamin", u.optString("jenisKelamin"));
    }

    /** Puts the user's main phone ("telepon") and main address ("alamat") when they exist. */
    private void contactInto(JSONObject d, String uid) throws JSONException {
        for (JSONObject t : rows("telepon", o -> o.getString("user_id").equals(uid) && o.getString("utama").equals("1")))
            d.put("telepon", new JSONObject().put("id", t.getString("id")).put("nomor", t.getString("nomor")));
        for (JSONObject a : rows("alamat", o -> o.getString("user_id").equals(uid) && o.getString("utama").equals("1")))
            d.put("alamat", new JSONObject().put("id", a.getString("id")).put("alamat", a.getString("alamat")).put("lat", a.getString("lat")).put("lng", a.getString("lng")));
    }

    private JSONObject startSession(JSONObject u, Req r) throws JSONException {
        String dev = r.s("device_id");
        if (dev.isEmpty()) return invalid(List.of("device_id wajib diisi"));
        for (JSONObject s : rows("sessions", o -> o.getString("user_id").equals(u.getString("id")) && !o.getString("device_id").equals(dev)))
            return fail("Akun ini sedang login di perangkat lain. Silakan logout dari perangkat tersebut terlebih dahulu.").put("error_code", "LoginException");
        for (JSONObject s : rows("sessions", o -> o.getString("device_id").equals(dev))) delete("sessions", s);
        device(r).put("user_id", u.getString("id")).remove("hp");
        JSONObject s = add("sessions", new JSONObject().put("token", UUID.randomUUID().toString().replace("-", ""))
                .put("user_id", u.getString("id")).put("device_id", dev).put("login_at", now()));
        JSONObject login = new JSONObject().put("nama", u.getString("nama")).put("username", u.getString("username"))
                .put("email", u.getString("email")).put("user_id", u.getString("id")).put("token", s.getString("token")).put("status", u.getString("status"));
        contactInto(login, u.getString("id"));
        JSONObject site = master.getJSONObject("site");
        return ok("Login berhasil", new JSONObject().put("dataLogin", login).put("telp_psc1", site.getString("telp_psc1")).put("telp_psc2", site.getString("telp_psc2")));
    }

    private JSONObject login(Req r) throws JSONException {
        List<String> v = new ArrayList<>();
        if (r.s("username").isEmpty()) v.add("Username wajib diisi");
        if (r.s("password").isEmpty()) v.add("Password wajib diisi");
        if (!v.isEmpty()) return invalid(v);
        List<JSONObject> us = rows("users", o -> o.getString("username").equalsIgnoreCase(r.s("username")) || o.getString("email").equalsIgnoreCase(r.s("username")));
        if (us.isEmpty() || !us.get(0).optString("password").equals(hash(r.p.get("password")))) return fail("Username atau password salah");
        return startSession(us.get(0), r);
    }

    /** The account is the one the Google ID token names (idOther and email as posted are not trusted). */
    private JSONObject loginOther(Req r) throws JSONException {
        List<String> v = new ArrayList<>();
        JSONObject g = googleClaims(r.s("idToken"));
        if (g == null || g.optString("sub").isEmpty()) v.add("Akun " + r.s("tipeOther") + " tidak dikenali");
        else if (g.optString("email").isEmpty()) v.add("Email wajib diisi");
        if (!v.isEmpty()) return invalid(v);
        String gid = g.getString("sub"), email = g.getString("email");
        JSONObject u = row("users", "google_id", gid);
        if (u == null) u = rows("users", o -> o.getString("email").equalsIgnoreCase(email)).stream().findFirst().orElse(null);
        if (u == null) {
            String name = r.s("username").isEmpty() ? email.split("@")[0] : r.s("username");
            String uname = name;
            for (int i = 2; row("users", "username", uname) != null; i++) uname = name + i;
            u = add("users", new JSONObject().put("nama", r.s("nama").isEmpty() ? uname : r.s("nama")).put("username", uname)
                    .put("email", email).put("status", "verified").put("registered_at", now()));
        }
        u.put("google_id", gid);
        return startSession(u, r);
    }

    /** The claims of an unexpired Google ID token for the app's client id (its default_web_client_id),
     * signed as the sign-in stand-in signs them (HS256 with its key, in place of Google's key pair); else null. */
    static JSONObject googleClaims(String token) {
        try {
            int dot = token.lastIndexOf('.');
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec("google-sign-in-stand-in".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            if (!MessageDigest.isEqual(mac.doFinal(token.substring(0, dot).getBytes(StandardCharsets.UTF_8)),
                    Base64.getUrlDecoder().decode(token.substring(dot + 1)))) return null;
            JSONObject c = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
            return c.optString("aud").equals("000000000000-placeholder.apps.googleusercontent.com")
                    && c.optLong("exp") > System.currentTimeMillis() / 1000 ? c : null;
        } catch (Exception e) { return null; }
    }

    private JSONObject register(Req r) throws JSONException {
        List<String> v = new ArrayList<>();
        for (String k : new String[]{"nama", "email", "hp", "username", "password"}) if (r.s(k).isEmpty()) v.add("Kolom " + k + " wajib diisi");
        if (!r.s("username").isEmpty() && !r.s("username").matches("[A-Za-z0-9-]*[_A-Za-z0-9]")) v.add("Username hanya boleh huruf, angka dan tanda hubung");
        if (!r.s("email").isEmpty() && !r.s("email").matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")) v.add("Format email tidak valid");
        if (!r.s("password").equals(r.s("retype_password"))) v.add("Ulangi password tidak sama");
        if (!r.s("ktp").isEmpty() && !r.s("ktp").matches("\\d{16}")) v.add("Nomor KTP harus 16 digit angka");
        if (!r.s("tanggalLahir").isEmpty() && date(r.s("tanggalLahir")) == null) v.add("Format tanggal lahir harus yyyy-MM-dd");
        if (!r.s("hp").isEmpty() && !r.s("hp").matches("\\+?[0-9]{6,15}")) v.add("Nomor HP tidak valid");
        if (!r.s("username").isEmpty() && !rows("users", o -> o.getString("username").equalsIgnoreCase(r.s("username"))).isEmpty()) v.add("Username sudah digunakan");
        if (!r.s("email").isEmpty() && !rows("users", o -> o.getString("email").equalsIgnoreCase(r.s("email"))).isEmpty()) v.add("Email sudah terdaftar");
        if (!v.isEmpty()) return invalid(v);
        JSONObject u = add("users", new JSONObject().put("nama", r.s("nama")).put("username", r.s("username")).put("email", r.s("email"))
                .put("password", hash(r.p.get("password"))).put("ktp", r.s("ktp")).put("tanggalLahir", r.s("tanggalLahir"))
                .put("status", "unverified").put("device_id", r.s("device_id")).put("registered_at", now()));
        add("telepon", phone(u.getString("id"), u.getString("nama"), r.s("hp")));
        if (!r.s("alamat").isEmpty() && number(r.s("lat")) && number(r.s("lng")))
            add("alamat", new JSONObject().put("user_id", u.getString("id")).put("nama", u.getString("nama")).put("jenis_alamat", "rumah")
                    .put("alamat", r.s("alamat")).put("lat", r.s("lat")).put("lng", r.s("lng")).put("keterangan", r.s("keterangan_alamat"))
                    .put("hp", r.s("hp_alamat")).put("utama", "1"));
        mail(u, "Aktivasi akun", base + "operator/verify?username=" + u.getString("username"));
        return ok("Registrasi berhasil. Silakan cek email " + u.getString("email") + " untuk mengaktifkan akun anda.", userJson(u));
    }

    /** Account verification from the app: the confirmed number becomes the main phone and the account verified. */
    private JSONObject verifyPhone(JSONObject u, Req r) throws JSONException {
        String uid = u.getString("id"), no = r.s("telepon");
        if (!no.matches("\\+?[0-9]{6,15}")) return invalid(List.of("Nomor telepon tidak valid"));
        JSONObject t = rows("telepon", o -> o.getString("user_id").equals(uid) && o.getString("nomor").equals(no)).stream().findFirst().orElse(null);
        if (t == null) t = add("telepon", phone(uid, u.getString("nama"), no));
        makeMain("telepon", uid, t.getString("id"));
        u.put("status", "verified");
        return ok("Akun berhasil diverifikasi", userJson(u));
    }

    private JSONObject phone(String uid, String nama, String nomor) throws JSONException {
        boolean first = rows("telepon", o -> o.getString("user_id").equals(uid)).isEmpty();
        return new JSONObject().put("user_id", uid).put("nama", nama).put("jenis_perangkat", "handphone").put("jenis_telepon", "1")
                .put("nomor", nomor).put("utama", first ? "1" : "0");
    }

    private void mail(JSONObject u, String subject, String link) throws JSONException {
        add("mails", new JSONObject().put("to", u.getString("email")).put("subject", subject).put("link", link).put("sent_at", now()));
    }

    private JSONObject logout(Req r) throws JSONException {
        for (JSONObject s : rows("sessions", o -> o.getString("token").equals(r.s("token")))) {
            delete("sessions", s);
            row("devices", "device_id", s.getString("device_id")).remove("user_id");
        }
        return ok("Logout berhasil", null);
    }

    private JSONObject mailLink(Req r, boolean reset) throws JSONException {
        if (!r.s("email").matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")) return invalid(List.of("Format email tidak valid"));
        JSONObject u = rows("users", o -> o.getString("email").equalsIgnoreCase(r.s("email"))).stream().findFirst().orElse(null);
        if (u == null) return fail("Email " + r.s("email") + " tidak terdaftar");
        if (reset) {
            mail(u, "Reset password", base + "operator/reset-password?username=" + u.getString("username"));
            return ok("Link reset password sudah dikirim ke " + u.getString("email"), null);
        }
        if (u.getString("status").equals("verified")) return fail("Akun dengan email " + u.getString("email") + " sudah aktif");
        mail(u, "Aktivasi akun", base + "operator/verify?username=" + u.getString("username"));
        return ok("Link aktivasi sudah dikirim ke " + u.getString("email"), null);
    }

    // ---------------------------------------------------------------- master data

    private JSONObject berita(Req r, boolean tajuk) throws JSONException {
        List<JSONObject> l = rows("berita", o -> tajuk ? o.optString("tajuk").equals("1") : r.s("jenis_post").isEmpty() || o.getString("jenis_post").equals(r.s("jenis_post")));
        l.sort(Comparator.comparing((JSONObject o) -> o.optString("tanggal")).reversed());
        JSONArray a = new JSONArray();
        for (JSONObject b : l)
            a.put(new JSONObject().put("id", b.getString("id")).put("judul", b.getString("judul")).put("preview", b.getString("preview"))
                    .put("tanggal", b.getString("tanggal")).put("image_url", img(b.getString("image"))).put("detail_url", base + "berita/" + b.getString("id"))
                    .put("jenis_post", b.getString("jenis_post")));
        return ok("", a).put("isAllowSlideshow", master.getJSONObject("site").optString("isAllowSlideshow", "0"));
    }

    private JSONObject faskes(Req r) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject f : rows("faskes", o -> !r.s("isHomecare").equals("1") || o.getInt("isHomecare") == 1))
            a.put(new JSONObject().put("id_rs", f.getString("id_rs")).put("nama", f.getString("nama")).put("alamat", f.optString("alamat"))
                    .put("lat", f.optString("lat")).put("lng", f.optString("lng")).put("isHomecare", f.getInt("isHomecare")).put("tipe_faskes", f.optString("tipe_faskes")));
        return ok("", a);
    }

    private JSONObject busFaskes(Req r) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject f : rows("faskes", o -> (r.s("tipe_faskes").isEmpty() || o.optString("tipe_faskes").equals(r.s("tipe_faskes")))
                && (o.optString("is_asal").equals("1") || o.optString("is_tujuan").equals("1"))))
            a.put(new JSONObject().put("id_rs", f.getString("id_rs")).put("nama", f.getString("nama")).put("is_asal", f.optString("is_asal", "0")).put("is_tujuan", f.optString("is_tujuan", "0")));
        return ok("", a);
    }

    private JSONObject dokumenList() throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject d : list(state.getJSONArray("dokumen")))
            a.put(new JSONObject().put("id", d.getString("id")).put("nama_dokumen", d.getString("nama_dokumen")).put("is_asuransi", d.getBoolean("is_asuransi")));
        return ok("", a);
    }

    private JSONObject petugas(Req r) throws JSONException {
        JSONObject f = row("faskes", "id_rs", r.s("id_rs"));
        if (f == null) return fail("Faskes tidak ditemukan");
        String t = LocalTime.now().toString().substring(0, 5);
        JSONArray a = new JSONArray();
        for (JSONObject p : rows("petugas", o -> o.getString("id_rs").equals(r.s("id_rs")) && onDuty(o, t))) a.put(p);
        return a.length() == 0 ? fail("Tidak ada petugas yang bertugas di " + f.getString("nama") + " saat ini.") : ok("", a);
    }

    static boolean onDuty(JSONObject p, String t) throws JSONException {
        String a = p.getString("jam_mulai"), b = p.getString("jam_selesai");
        return a.compareTo(b) < 0 ? t.compareTo(a) >= 0 && t.compareTo(b) < 0 : t.compareTo(a) >= 0 || t.compareTo(b) < 0;
    }

    private JSONObject subJson(String idSub) throws JSONException {
        JSONObject s = row("sub_layanan", "id", idSub), l = row("layanan", "id", s.getString("id_layanan"));
        return new JSONObject().put("id", s.getString("id")).put("nama", s.getString("nama")).put("icon_url", img(s.getString("icon")))
                .put("layanan", new JSONObject().put("id", l.getString("id")).put("nama", l.getString("nama")));
    }

    private JSONObject lfJson(JSONObject lf) throws JSONException {
        JSONObject sub = subJson(lf.getString("id_sub_layanan")), f = row("faskes", "id_rs", lf.getString("id_faskes"));
        return new JSONObject().put("id", lf.getString("id")).put("nama", sub.getString("nama")).put("id_faskes", lf.getString("id_faskes")).put("kode", lf.getString("kode"))
                .put("icon_url", sub.getString("icon_url")).put("subLayanan", sub).put("faskes", new JSONObject().put("id_rs", f.getString("id_rs")).put("nama", f.getString("nama")));
    }

    private JSONObject layananFaskes(Req r) throws JSONException {
        // id_tipe 0 is the homecare screen's ask (with homecare_v1/layanan/all): a facility's homecare services.
        String tipe = r.s("id_tipe_layanan").isEmpty() ? (r.s("id_tipe").equals("0") ? "2" : r.s("id_tipe")) : r.s("id_tipe_layanan");
        JSONArray a = new JSONArray();
        for (JSONObject lf : rows("layanan_faskes", o -> (tipe.isEmpty() || o.getString("id_tipe_layanan").equals(tipe))
                && (r.s("id_faskes").isEmpty() || o.getString("id_faskes").equals(r.s("id_faskes"))))) a.put(lfJson(lf));
        return ok("", a);
    }

    private JSONObject homecareLayanan() throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject s : rows("sub_layanan", o -> o.getString("id_layanan").equals("2"))) {
            JSONObject sub = subJson(s.getString("id"));
            a.put(new JSONObject().put("id", s.getString("id")).put("nama", s.getString("nama")).put("icon_url", sub.getString("icon_url")).put("subLayanan", sub));
        }
        return ok("", a);
    }

    private List<JSONObject> slots(String idLf, LocalDate d) throws JSONException {
        int dow = d.getDayOfWeek().getValue();
        return rows("jadwal", o -> {
            if (!o.getString("id_layanan_faskes").equals(idLf)) return false;
            for (int i = 0; i < o.getJSONArray("hari").length(); i++) if (o.getJSONArray("hari").getInt(i) == dow) return true;
            return false;
        });
    }

    private JSONObject monthly(Req r) throws JSONException {
        LocalDate a = date(r.s("start")), b = date(r.s("end"));
        if (row("layanan_faskes", "id", r.s("id_layanan_faskes")) == null) return fail("Layanan tidak ditemukan");
        if (a == null || b == null) return invalid(List.of("Tanggal awal dan akhir wajib diisi (yyyy-MM-dd)"));
        JSONArray out = new JSONArray();
        for (LocalDate d = a; !d.isAfter(b) && d.isBefore(a.plusDays(62)); d = d.plusDays(1)) {
            int n = slots(r.s("id_layanan_faskes"), d).size();
            if (n > 0) out.put(new JSONObject().put("tanggal", d.toString()).put("jumlah_jadwal", n));
        }
        return ok("", out);
    }

    private JSONObject jadwalDetail(Req r) throws JSONException {
        LocalDate d = date(r.s("tanggal"));
        if (row("layanan_faskes", "id", r.s("id_layanan_faskes")) == null) return fail("Layanan tidak ditemukan");
        if (d == null) return invalid(List.of("Tanggal wajib diisi (yyyy-MM-dd)"));
        List<JSONObject> l = slots(r.s("id_layanan_faskes"), d);
        if (l.isEmpty()) return ok("Layanan tutup pada tanggal " + d, null);
        JSONArray a = new JSONArray();
        for (JSONObject j : l) a.put(slotJson(j, d));
        return ok("", a);
    }

    private JSONObject slotJson(JSONObject j, LocalDate d) throws JSONException {
        JSONObject dr = row("dokter", "id", j.getString("id_dokter"));
        int used = d == null ? 0 : taken(j.getString("id"), d.toString());
        return new JSONObject().put("id", j.getString("id")).put("jam_mulai", j.getString("jam_mulai")).put("jam_selesai", j.getString("jam_selesai"))
                .put("kuota", j.getInt("kuota")).put("sisa_kuota", Math.max(0, j.getInt("kuota") - used))
                .put("dokter", new JSONObject().put("id", dr.getString("id")).put("personil", new JSONObject().put("nama", dr.getString("nama"))));
    }

    private int taken(String idSlot, String tanggal) throws JSONException {
        return rows("pendaftaran", o -> o.getString("id_operasional_layanan").equals(idSlot) && o.getString("tanggal_periksa").equals(tanggal)
                && !List.of("0", "9").contains(o.getString("status_pendaftaran"))).size();
    }

    // ---------------------------------------------------------------- KTP, addresses, phones, insurance

    private JSONObject ktp(JSONObject u) throws JSONException {
        JSONObject o = ok("", u.optString("ktp_file").isEmpty() ? JSONObject.NULL
                : new JSONObject().put("nama", "KTP").put("jenis_file", "ktp").put("file", u.getString("ktp_file")));
        return o.put("noKtp", u.optString("ktp").isEmpty() ? JSONObject.NULL : u.getString("ktp"));
    }

    private JSONObject ktpUpload(JSONObject u, Req r) throws JSONException {
        if (!r.s("noktp").matches("\\d{16}")) return invalid(List.of("Nomor KTP harus 16 digit angka"));
        String url = u.optString("ktp_file");
        if (!r.s("file").isEmpty() && (url = store(r.s("file"), "ktp")) == null) return invalid(List.of("File foto KTP tidak valid"));
        if (url.isEmpty()) return invalid(List.of("Foto KTP wajib diunggah"));
        u.put("ktp", r.s("noktp")).put("ktp_file", url);
        return ok("Data KTP berhasil disimpan", new JSONObject().put("noKtp", u.getString("ktp")).put("file", url));
    }

    private JSONObject own(String table, String uid, String id) throws JSONException {
        JSONObject o = row(table, "id", id);
        return o != null && o.getString("user_id").equals(uid) ? o : null;
    }

    private JSONObject alamatJson(JSONObject a) throws JSONException {
        return new JSONObject(a.toString()).put("teleponUtama", JSONObject.NULL)
                .put("hpUtama", a.optString("hp").isEmpty() ? JSONObject.NULL : new JSONObject().put("nomor", a.getString("hp")));
    }

    private JSONObject alamatList(String uid) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject o : rows("alamat", x -> x.getString("user_id").equals(uid))) a.put(alamatJson(o));
        return ok("", a);
    }

    private JSONObject alamatFind(String uid, Req r) throws JSONException {
        JSONObject a = own("alamat", uid, r.s("id"));
        return a == null ? fail("Alamat tidak ditemukan") : ok("", alamatJson(a));
    }

    private JSONObject alamatSave(String uid, Req r, boolean update) throws JSONException {
        JSONObject a = update ? own("alamat", uid, r.s("id")) : new JSONObject().put("user_id", uid);
        if (a == null) return fail("Alamat tidak ditemukan");
        List<String> v = new ArrayList<>();
        for (String k : new String[]{"nama", "jenis_alamat", "alamat"}) if (r.s(k).isEmpty()) v.add("Kolom " + k + " wajib diisi");
        if (!number(r.s("lat")) || !number(r.s("lng")) || Double.parseDouble(r.s("lat")) == 0 && Double.parseDouble(r.s("lng")) == 0) v.add("Titik lokasi alamat belum dipilih");
        if (!r.s("hp_alamat").isEmpty() && !r.s("hp_alamat").matches("\\+?[0-9]{6,15}")) v.add("Nomor telepon alamat tidak valid");
        if (!v.isEmpty()) return invalid(v);
        a.put("nama", r.s("nama")).put("jenis_alamat", r.s("jenis_alamat")).put("alamat", r.s("alamat")).put("lat", r.s("lat")).put("lng", r.s("lng"))
                .put("keterangan", r.s("keterangan_alamat")).put("hp", r.s("hp_alamat"));
        if (!update) add("alamat", a.put("utama", rows("alamat", x -> x.getString("user_id").equals(uid)).isEmpty() ? "1" : "0"));
        return ok(update ? "Alamat berhasil diubah" : "Alamat berhasil disimpan", alamatJson(a));
    }

    private JSONObject makeMain(String table, String uid, String id) throws JSONException {
        JSONObject o = own(table, uid, id);
        if (o == null) return fail("Data tidak ditemukan");
        for (JSONObject x : rows(table, y -> y.getString("user_id").equals(uid))) x.put("utama", x == o ? "1" : "0");
        return ok("Data utama berhasil diubah", null);
    }

    private JSONObject remove(String table, String uid, String id) throws JSONException {
        JSONObject o = own(table, uid, id);
        if (o == null) return fail("Data tidak ditemukan");
        delete(table, o);
        List<JSONObject> rest = rows(table, y -> y.getString("user_id").equals(uid));
        if (o.getString("utama").equals("1") && !rest.isEmpty()) rest.get(0).put("utama", "1");
        return ok("Data berhasil dihapus", null);
    }

    /** isPerson=1 keeps the numbers of persons (handphones), leaving out house and office lines. */
    private JSONObject teleponList(String uid, Req r) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject t : rows("telepon", x -> x.getString("user_id").equals(uid)))
            if (!r.s("isPerson").equals("1") || t.getString("jenis_perangkat").equals("handphone")) a.put(t);
        return ok("", a);
    }

    private JSONObject teleponFind(String uid, Req r) throws JSONException {
        JSONObject t = own("telepon", uid, r.s("id"));
        return t == null ? fail("Nomor telepon tidak ditemukan") : ok("", t);
    }

    private JSONObject teleponSave(String uid, Req r, boolean update) throws JSONException {
        JSONObject t = update ? own("telepon", uid, r.s("id")) : new JSONObject().put("user_id", uid);
        if (t == null) return fail("Nomor telepon tidak ditemukan");
        String jenis = r.s("jenis_telepon").isEmpty() ? r.s("idJenisTelepon") : r.s("jenis_telepon");
        List<String> v = new ArrayList<>();
        for (String k : new String[]{"nama", "jenis_perangkat", "nomor"}) if (r.s(k).isEmpty()) v.add("Kolom " + k + " wajib diisi");
        if (jenis.isEmpty()) v.add("Kolom jenis_telepon wajib diisi");
        if (!r.s("nomor").isEmpty() && !r.s("nomor").matches("\\+?[0-9]{6,15}")) v.add("Nomor telepon tidak valid");
        if (!rows("telepon", x -> x.getString("user_id").equals(uid) && x != t && x.getString("nomor").equals(r.s("nomor"))).isEmpty()) v.add("Nomor telepon sudah terdaftar");
        if (!v.isEmpty()) return invalid(v);
        t.put("nama", r.s("nama")).put("jenis_perangkat", r.s("jenis_perangkat")).put("jenis_telepon", jenis).put("nomor", r.s("nomor"));
        if (!r.s("ref").isEmpty()) t.put("ref", r.s("ref"));
        if (!update) add("telepon", t.put("utama", rows("telepon", x -> x.getString("user_id").equals(uid)).isEmpty() ? "1" : "0"));
        return ok(update ? "Nomor telepon berhasil diubah" : "Nomor telepon berhasil disimpan", t);
    }

    private JSONObject card(String uid, String idDok) throws JSONException {
        return rows("asuransi", o -> o.getString("user_id").equals(uid) && o.getString("id_dokumen").equals(idDok)).stream().findFirst().orElse(null);
    }

    private JSONObject asuransiList(String uid) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject c : rows("asuransi", o -> o.getString("user_id").equals(uid)))
            a.put(new JSONObject().put("id_dokumen", c.getString("id_dokumen")).put("nama", c.getString("nama")).put("nomor", c.getString("nomor")).put("file_url", c.getString("file")));
        return ok("", a);
    }

    private JSONObject asuransiFind(String uid, Req r) throws JSONException {
        JSONObject c = card(uid, r.s("id_dokumen"));
        return c == null ? fail("Data asuransi tidak ditemukan") : ok("", new JSONObject().put("id_dokumen", c.getString("id_dokumen"))
                .put("nama", c.getString("nama")).put("nomor", c.getString("nomor")).put("file", c.getString("file")));
    }

    private JSONObject asuransiSave(String uid, Req r) throws JSONException {
        boolean edit = r.s("is_edit").equals("1");
        JSONObject c = edit ? card(uid, r.s("id_dokumen_asal")) : null;
        if (edit && c == null) return fail("Data asuransi tidak ditemukan");
        List<String> v = new ArrayList<>();
        if (r.s("nomor").isEmpty()) v.add("Nomor kartu wajib diisi");
        if (r.s("id_dokumen").equals("-1") && r.s("nama").isEmpty()) v.add("Nama asuransi wajib diisi");
        if (!edit && r.s("file").isEmpty()) v.add("Foto kartu asuransi wajib diunggah");
        if (!v.isEmpty()) return invalid(v);
        JSONObject dok = r.s("id_dokumen").equals("-1")
                ? rows("dokumen", o -> o.getString("nama_dokumen").equalsIgnoreCase(r.s("nama"))).stream().findFirst().orElse(null)
                : row("dokumen", "id", r.s("id_dokumen"));
        if (dok == null && r.s("id_dokumen").equals("-1")) dok = add("dokumen", new JSONObject().put("nama_dokumen", r.s("nama")).put("is_asuransi", true));
        if (dok == null || !dok.getBoolean("is_asuransi")) return fail("Jenis asuransi tidak dikenal");
        JSONObject other = card(uid, dok.getString("id"));
        if (other != null && other != c) return fail("Kartu " + dok.getString("nama_dokumen") + " sudah terdaftar");
        String url = c == null ? "" : c.getString("file");
        if (!r.s("file").isEmpty() && (url = store(r.s("file"), "asuransi")) == null) return invalid(List.of("File foto kartu tidak valid"));
        if (c == null) c = add("asuransi", new JSONObject().put("user_id", uid));
        c.put("id_dokumen", dok.getString("id")).put("nama", dok.getString("nama_dokumen")).put("nomor", r.s("nomor")).put("file", url);
        return ok("Data asuransi berhasil disimpan", c);
    }

    private JSONObject asuransiDelete(String uid, Req r) throws JSONException {
        JSONObject c = card(uid, r.s("id_dokumen"));
        if (c == null) return fail("Data asuransi tidak ditemukan");
        delete("asuransi", c);
        return ok("Data asuransi berhasil dihapus", null);
    }

    // ---------------------------------------------------------------- incident reports and bus

    private JSONObject latestReport(String deviceId) throws JSONException {
        List<JSONObject> l = rows("kejadian", o -> o.getString("device_id").equals(deviceId));
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    private String response(JSONObject k) throws JSONException {
        switch (k.getString("status")) {
            case "1": return "Permintaan " + k.getString("ccn") + " terkirim, mohon tunggu respon petugas.";
            case "2": return "Permintaan " + k.getString("ccn") + " diterima oleh " + k.optString("responName") + ", petugas segera menuju lokasi.";
            case "3": return "Petugas sudah tiba di lokasi.";
            case "4": return "Ambulans sedang menuju lokasi.";
            case "5": return "Selesai ditangani.";
            default: return "Permintaan ditolak" + (k.optString("alasan_tolak").isEmpty() ? "" : ": " + k.getString("alasan_tolak"));
        }
    }

    private JSONObject kejadianCreate(JSONObject u, Req r) throws JSONException {
        if (r.s("device_id").isEmpty()) return invalid(List.of("device_id wajib diisi"));
        JSONObject dev = device(r), last = latestReport(r.s("device_id"));
        JSONObject res = new JSONObject().put("success", true).put("message", "").put("response_timestamp", now());
        if (last != null && List.of("1", "2", "3", "4").contains(last.getString("status")))
            return res.put("data", new JSONObject().put("request", "1").put("ccn", last.getString("ccn"))
                    .put("message", "Permintaan " + last.getString("ccn") + " masih diproses. Tunggu hingga selesai sebelum mengirim permintaan baru."));
        String kat = r.s("id_kategori").isEmpty() ? "0" : r.s("id_kategori");
        JSONObject kategori = row("kategori", "id", kat);
        List<String> v = new ArrayList<>();
        if (kategori == null) v.add("Kategori kejadian tidak dikenal");
        JSONObject faskes = r.s("id_rs").isEmpty() ? null : row("faskes", "id_rs", r.s("id_rs"));
        if (!r.s("id_rs").isEmpty() && faskes == null) v.add("Faskes tidak ditemukan");
        if (kat.equals("43")) {
            if (r.s("alasan").isEmpty()) v.add("Keluhan wajib diisi");
            if (!number(r.s("lat")) || !number(r.s("lng"))) v.add("Alamat rumah belum memiliki titik lokasi");
            if (!r.s("id_sift").isEmpty() && rows("petugas", o -> o.getString("id_sift").equals(r.s("id_sift")) && o.getString("id_rs").equals(r.s("id_rs"))).isEmpty()) v.add("Petugas tidak ditemukan pada faskes ini");
        } else if (kat.equals("723")) {
            if (r.s("alasan").isEmpty()) v.add("Keluhan wajib diisi");
            if (r.s("id_jemput").equals("2") && r.s("alamat_jemput").isEmpty()) v.add("Alamat penjemputan wajib diisi");
            if (r.s("is_faskes").equals("1") && faskes == null) v.add("Faskes tujuan wajib dipilih");
            if (!r.s("is_faskes").equals("1") && r.s("tujuan").isEmpty()) v.add("Alamat tujuan wajib diisi");
        } else if (kat.equals("1068")) {
            for (String k : new String[]{"nama_terlapor", "alamat", "keterangan", "waktu_kejadian"}) if (r.s(k).isEmpty()) v.add("Kolom " + k + " wajib diisi");
        }
        String foto = "";
        if (v.isEmpty() && !r.s("foto").isEmpty() && (foto = store(r.s("foto"), "kejadian")) == null) v.add("File foto tidak valid");
        if (!v.isEmpty()) return invalid(v);
        String ccn = "CCN" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd")) + String.format("%04d", state.getJSONArray("kejadian").length() + 1);
        JSONObject main = new JSONObject();
        contactInto(main, u.getString("id"));
        String alamat = r.s("id_jemput").equals("2") ? r.s("alamat_jemput") : kat.equals("1068") ? r.s("alamat")
                : (r.s("id_jemput").equals("1") || kat.equals("43")) && main.has("alamat") ? main.getJSONObject("alamat").getString("alamat")
                : number(r.s("lat")) ? r.s("lat") + ", " + r.s("lng") : "Lokasi tidak diketahui";
        JSONObject k = add("kejadian", new JSONObject().put("ccn", ccn).put("user_id", u.getString("id")).put("device_id", r.s("device_id"))
                .put("token_fcm", dev.optString("token_fcm")).put("id_kategori", kat).put("kategori", kategori.getString("nama"))
                .put("lat", r.s("lat")).put("lng", r.s("lng")).put("acc", r.s("acc")).put("alamat", alamat).put("status", "1").put("waktu", now()));
        for (String f : new String[]{"alasan", "id_rs", "id_sift", "id_jemput", "alamat_jemput", "is_faskes", "tujuan", "namaPasien",
                "nama_pelapor", "nama_terlapor", "keterangan", "waktu_kejadian"}) if (r.p.containsKey(f)) k.put(f, r.s(f));
        if (faskes != null) k.put("nama_faskes", faskes.getString("nama"));
        if (!foto.isEmpty()) k.put("foto", foto);
        if (kat.equals("43")) {
            JSONObject p = r.s("id_sift").isEmpty() ? null : row("petugas", "id_sift", r.s("id_sift"));
            add("homecare", new JSONObject().put("user_id", u.getString("id")).put("ccn", ccn).put("id_kejadian", k.getString("id"))
                    .put("keluhan", r.s("alasan")).put("keterangan_tambahan", r.s("namaPasien").isEmpty() ? "" : "Pasien: " + r.s("namaPasien"))
                    .put("alamat", alamat).put("lat", r.s("lat")).put("lon", r.s("lng")).put("id_faskes", r.s("id_rs"))
                    .put("tanggal_kunjungan", now()).put("status_pendaftaran", "1").put("status_kunjungan", "1").put("dokter", p == null ? "" : p.getString("nama")));
        }
        return res.put("data", new JSONObject().put("request", "0").put("id", k.getString("id")).put("ccn", ccn).put("message", response(k)));
    }

    private JSONObject kejadianJson(JSONObject k) throws JSONException {
        return new JSONObject(k.toString()).put("response", response(k)).put("keterangan", k.optString("alasan", k.optString("keterangan")));
    }

    private JSONObject kejadianList(String uid) throws JSONException {
        List<JSONObject> l = rows("kejadian", o -> o.getString("user_id").equals(uid));
        JSONArray a = new JSONArray();
        for (int i = l.size() - 1; i >= 0; i--) a.put(kejadianJson(l.get(i)));
        return ok("", a);
    }

    private JSONObject busRequest(String uid, Req r) throws JSONException {
        JSONObject a = row("faskes", "id_rs", r.s("faskes_asal")), t = row("faskes", "id_rs", r.s("faskes_tujuan"));
        List<String> v = new ArrayList<>();
        if (a == null || !a.optString("is_asal").equals("1")) v.add("Faskes asal tidak valid");
        if (t == null || !t.optString("is_tujuan").equals("1")) v.add("Faskes tujuan tidak valid");
        if (a != null && a == t) v.add("Faskes asal dan tujuan tidak boleh sama");
        if (r.s("tgl_jemput").isEmpty()) v.add("Tanggal jemput wajib diisi");
        if (r.s("keluhan").isEmpty()) v.add("Keluhan wajib diisi");
        if (!v.isEmpty()) return invalid(v);
        JSONObject b = add("bus", new JSONObject().put("user_id", uid).put("device_id", r.s("device_id")).put("faskes_asal", r.s("faskes_asal"))
                .put("faskes_tujuan", r.s("faskes_tujuan")).put("tgl_jemput", r.s("tgl_jemput")).put("keluhan", r.s("keluhan")).put("status", "1").put("created_at", now()));
        return ok("Permintaan bus dari " + a.getString("nama") + " ke " + t.getString("nama") + " berhasil dikirim", b);
    }

    // ---------------------------------------------------------------- clinic queue

    private JSONObject pasienCheck(Req r) throws JSONException {
        if (r.s("nik").isEmpty()) return fail("NIK belum diisi. Lengkapi data KTP anda terlebih dahulu.");
        JSONObject p = row("pasien", "nik", r.s("nik"));
        return p == null ? fail("Data pasien dengan NIK " + r.s("nik") + " tidak ditemukan di rumah sakit. Silakan hubungi call center.") : ok("Pasien ditemukan", p);
    }

    private JSONObject rujukan(Req r, boolean rs) throws JSONException {
        String no = r.s("nokartu");
        boolean known = !rows("asuransi", o -> o.getString("id_dokumen").equals("1") && o.getString("nomor").equals(no)).isEmpty();
        if (!known || no.length() < 6 || (no.length() == 13) == rs) return fail("Data rujukan untuk kartu " + no + " tidak ditemukan");
        String nomor = (rs ? "1001R" : "0301P") + no.substring(no.length() - 6) + LocalDate.now().format(DateTimeFormatter.ofPattern("MMdd"));
        return ok("", new JSONObject().put("rujukan", new JSONObject().put("noKunjungan", nomor).put("tglKunjungan", LocalDate.now().toString())
                .put("provPerujuk", new JSONObject().put("nama", rs ? "RS Santo Yusuf" : "Puskesmas Sukajadi"))));
    }

    /** A booking waiting for its day turns "10" (asks the patient to confirm) once that day has come. */
    private void refreshDue() throws JSONException {
        String today = LocalDate.now().toString();
        for (JSONObject b : rows("pendaftaran", o -> o.getString("status_pendaftaran").equals("1") && o.getString("tanggal_periksa").compareTo(today) <= 0))
            b.put("status_pendaftaran", "10");
    }

    private JSONObject currentBooking(String uid) throws JSONException {
        refreshDue();
        String today = LocalDate.now().toString();
        List<JSONObject> l = rows("pendaftaran", o -> o.getString("user_id").equals(uid) && ACTIVE_BOOKING.contains(o.getString("status_pendaftaran"))
                && o.getString("tanggal_periksa").compareTo(today) >= 0);
        l.sort(Comparator.comparing((JSONObject o) -> !o.optString("status_pendaftaran").equals("10")).thenComparing(o -> o.optString("tanggal_periksa")));
        return l.isEmpty() ? null : l.get(0);
    }

    private JSONObject bookingJson(JSONObject b) throws JSONException {
        JSONObject j = row("jadwal", "id", b.getString("id_operasional_layanan")), lf = row("layanan_faskes", "id", b.getString("id_layanan_faskes"));
        JSONObject op = slotJson(j, null).put("jadwalLayanan", new JSONObject().put("id", j.getString("id")).put("layananFaskes", lf == null ? JSONObject.NULL : lfJson(lf)));
        op.remove("sisa_kuota");
        return new JSONObject(b.toString()).put("operasionalLayanan", op);
    }

    private JSONObject bookingCreate(JSONObject u, Req r) throws JSONException {
        JSONObject j = row("jadwal", "id", r.s("id_operasional_layanan"));
        LocalDate d = date(r.s("tanggal_periksa"));
        List<String> v = new ArrayList<>();
        if (j == null || !j.getString("id_layanan_faskes").equals(r.s("id_layanan_faskes"))) v.add("Jadwal layanan tidak ditemukan");
        if (d == null) v.add("Tanggal periksa wajib diisi (yyyy-MM-dd)");
        else if (!d.isAfter(LocalDate.now())) v.add("Pendaftaran online hanya bisa dilakukan paling lambat H-1");
        else if (j != null && slots(j.getString("id_layanan_faskes"), d).stream().noneMatch(o -> o == j)) v.add("Jadwal tidak tersedia pada tanggal " + d);
        if (r.s("nik").isEmpty()) v.add("NIK wajib diisi, lengkapi data KTP anda");
        else if (row("pasien", "nik", r.s("nik")) == null) v.add("Data pasien dengan NIK " + r.s("nik") + " tidak ditemukan");
        if (r.s("keluhan").isEmpty()) v.add("Keluhan wajib diisi");
        if (!List.of("1", "2").contains(r.s("jenis_kelamin"))) v.add("Jenis kelamin tidak valid");
        if (date(r.s("tanggal_lahir")) == null) v.add("Tanggal lahir wajib diisi (yyyy-MM-dd)");
        if (!List.of("B", "U").contains(r.s("id_penjamin").toUpperCase())) v.add("Penjamin tidak valid");
        if (r.s("id_penjamin").equalsIgnoreCase("B") && (r.s("no_rujukan").isEmpty() || r.s("no_bpjs").isEmpty())) v.add("Nomor BPJS dan nomor rujukan wajib diisi");
        if (!v.isEmpty()) return invalid(v);
        String uid = u.getString("id");
        if (!rows("pendaftaran", o -> o.getString("user_id").equals(uid) && o.getString("id_layanan_faskes").equals(r.s("id_layanan_faskes"))
                && o.getString("tanggal_periksa").equals(d.toString()) && ACTIVE_BOOKING.contains(o.getString("status_pendaftaran"))).isEmpty())
            return fail("Anda sudah terdaftar pada layanan ini di tanggal " + d);
        if (taken(j.getString("id"), d.toString()) >= j.getInt("kuota")) return fail("Kuota pendaftaran jadwal ini sudah penuh");
        if (u.optString("jenisKelamin").isEmpty()) u.put("jenisKelamin", r.s("jenis_kelamin"));
        if (u.optString("tanggalLahir").isEmpty()) u.put("tanggalLahir", r.s("tanggal_lahir"));
        JSONObject b = book(uid, j, d, r.s("keluhan"));
        for (String f : new String[]{"nik", "nama", "jenis_kelamin", "tanggal_lahir", "alamat", "email", "telepon", "no_rujukan", "no_bpjs"}) b.put(f, r.s(f));
        b.put("id_penjamin", r.s("id_penjamin").toUpperCase());
        return ok("Pendaftaran berhasil", bookingJson(b));
    }

    private JSONObject book(String uid, JSONObject j, LocalDate d, String keluhan) throws JSONException {
        JSONObject lf = row("layanan_faskes", "id", j.getString("id_layanan_faskes"));
        int urut = rows("pendaftaran", o -> o.getString("id_operasional_layanan").equals(j.getString("id")) && o.getString("tanggal_periksa").equals(d.toString())).size() + 1;
        JSONObject b = add("pendaftaran", new JSONObject().put("user_id", uid).put("id_operasional_layanan", j.getString("id"))
                .put("id_layanan_faskes", j.getString("id_layanan_faskes")).put("tanggal_periksa", d.toString())
                .put("waktu_periksa", d + " " + j.getString("jam_mulai")).put("keluhan", keluhan).put("status_pendaftaran", "1")
                .put("no_urut_pendaftaran", String.valueOf(urut)).put("nomor_antrian", lf.getString("kode") + "-" + String.format("%03d", urut)).put("created_at", now()));
        return b.put("nomor_pendaftaran", "REG" + d.format(DateTimeFormatter.ofPattern("yyMMdd")) + String.format("%05d", b.getInt("id")));
    }

    private JSONObject bookingList(String uid, Req r, List<String> def, boolean newestFirst) throws JSONException {
        refreshDue();
        List<String> st = r.multi.containsKey("status[]") ? r.multi.get("status[]") : def;
        List<JSONObject> l = rows("pendaftaran", o -> o.getString("user_id").equals(uid) && (st == null || st.contains(o.getString("status_pendaftaran"))));
        l.sort(Comparator.comparing((JSONObject o) -> o.optString("waktu_periksa")));
        if (newestFirst) java.util.Collections.reverse(l);
        JSONArray a = new JSONArray();
        for (JSONObject b : l) a.put(bookingJson(b));
        return ok("", a);
    }

    private JSONObject bookingUpdate(String uid, Req r, String action) throws JSONException {
        refreshDue();
        JSONObject b = own("pendaftaran", uid, r.s("id"));
        if (b == null) return fail("Data pendaftaran tidak ditemukan");
        String st = b.getString("status_pendaftaran");
        boolean open = st.equals("1") || st.equals("10");
        switch (action) {
            case "accept":
                if (st.equals("3")) return ok("Kedatangan sudah dikonfirmasi", bookingJson(b));
                if (!st.equals("10")) return fail("Konfirmasi kedatangan hanya bisa dilakukan pada hari pemeriksaan");
                b.put("status_pendaftaran", "3").put("confirmed_at", now());
                return ok("Kedatangan dikonfirmasi, silakan datang sesuai jam layanan", bookingJson(b));
            case "cancel":
                if (st.equals("0")) return ok("Pendaftaran sudah dibatalkan", bookingJson(b));
                if (!open) return fail("Pendaftaran tidak dapat dibatalkan");
                if (r.s("alasan").isEmpty()) return invalid(List.of("Alasan pembatalan wajib diisi"));
                b.put("status_pendaftaran", "0").put("alasan", r.s("alasan"));
                return ok("Pendaftaran dibatalkan", bookingJson(b));
            default:
                LocalDate d = date(r.s("tanggal_periksa"));
                List<String> v = new ArrayList<>();
                if (d == null) v.add("Tanggal periksa wajib diisi (yyyy-MM-dd)");
                else if (!d.isAfter(LocalDate.now())) v.add("Tanggal periksa baru harus setelah hari ini");
                if (r.s("alasan").isEmpty()) v.add("Alasan jadwal ulang wajib diisi");
                if (!v.isEmpty()) return invalid(v);
                if (!open) return fail("Pendaftaran tidak dapat dijadwalkan ulang");
                JSONObject old = row("jadwal", "id", b.getString("id_operasional_layanan"));
                List<JSONObject> s = slots(b.getString("id_layanan_faskes"), d);
                if (s.isEmpty()) return fail("Tidak ada jadwal layanan pada tanggal " + d);
                JSONObject j = s.contains(old) ? old : s.get(0);
                if (taken(j.getString("id"), d.toString()) >= j.getInt("kuota")) return fail("Kuota pendaftaran pada tanggal " + d + " sudah penuh");
                JSONObject n = book(uid, j, d, b.getString("keluhan"));
                for (String f : new String[]{"nik", "nama", "jenis_kelamin", "tanggal_lahir", "alamat", "email", "telepon", "no_rujukan", "no_bpjs", "id_penjamin"}) n.put(f, b.optString(f));
                b.put("status_pendaftaran", "9").put("alasan", r.s("alasan")).put("id_pendaftaran_baru", n.getString("id"));
                return ok("Jadwal pemeriksaan dipindah ke " + d, bookingJson(n));
        }
    }

    // ---------------------------------------------------------------- homecare

    private JSONObject homecareCreate(JSONObject u, Req r) throws JSONException {
        JSONObject lf = r.s("idLayananFaskes").isEmpty() ? null : row("layanan_faskes", "id", r.s("idLayananFaskes"));
        // Type 6 lists homecare_v1/layanan/all (sub-service ids) and sends the id as idLayananFaskes.
        JSONObject sub = row("sub_layanan", "id", lf != null ? lf.getString("id_sub_layanan") : r.s("idSubLayanan").isEmpty() ? r.s("idLayananFaskes") : r.s("idSubLayanan"));
        List<String> v = new ArrayList<>();
        if (sub == null || !sub.getString("id_layanan").equals("2")) v.add("Layanan homecare tidak ditemukan");
        LocalDateTime when = null;
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "dd-MM-yyyy HH:mm", "dd/MM/yyyy HH:mm"})
            try { when = LocalDateTime.parse(r.s("tanggalPeriksa"), DateTimeFormatter.ofPattern(f)); break; } catch (Exception ignored) { }
        if (r.s("tanggalPeriksa").isEmpty()) v.add("Waktu kunjungan wajib diisi");
        else if (when != null && when.isBefore(LocalDateTime.now())) v.add("Waktu kunjungan sudah lewat");
        if (r.s("keluhan").isEmpty()) v.add("Keluhan wajib diisi");
        if (r.s("alamat").isEmpty()) v.add("Alamat kunjungan wajib diisi");
        if (!v.isEmpty()) return invalid(v);
        JSONObject h = add("homecare", new JSONObject().put("user_id", u.getString("id")).put("ccn", "").put("keluhan", r.s("keluhan"))
                .put("keterangan_tambahan", "").put("alamat", r.s("alamat")).put("telepon", r.s("telepon")).put("lat", r.s("lat")).put("lon", r.s("lon"))
                .put("id_sub_layanan", sub.getString("id")).put("id_layanan_faskes", lf == null ? "" : lf.getString("id")).put("id_faskes", lf == null ? "" : lf.getString("id_faskes"))
                .put("tanggal_kunjungan", when == null ? r.s("tanggalPeriksa") : when.format(TS)).put("status_pendaftaran", "1").put("status_kunjungan", "3").put("dokter", "")
                .put("device_id", r.s("deviceId")).put("created_at", now()));
        return ok("Pendaftaran homecare berhasil", homecareJson(h));
    }

    private JSONObject homecareJson(JSONObject h) throws JSONException {
        JSONObject k = new JSONObject().put("tanggal_kunjungan", h.getString("tanggal_kunjungan")).put("status", h.getString("status_kunjungan"));
        if (!h.optString("id_sub_layanan").isEmpty()) k.put("subLayanan", subJson(h.getString("id_sub_layanan")));
        if (!h.optString("id_layanan_faskes").isEmpty()) k.put("layananFaskes", lfJson(row("layanan_faskes", "id", h.getString("id_layanan_faskes"))));
        if (!h.getString("ccn").isEmpty()) k.put("kejadian", new JSONObject().put("ccn", h.getString("ccn")));
        if (!h.getString("dokter").isEmpty()) k.put("dokter", new JSONObject().put("personil", new JSONObject().put("nama", h.getString("dokter"))));
        if (!h.getString("status_kunjungan").equals("1"))
            k.put("pendaftaran", new JSONObject().put("status_pendaftaran", h.getString("status_pendaftaran")).put("waktu_periksa", h.getString("tanggal_kunjungan")));
        return new JSONObject(h.toString()).put("waktu_periksa", h.getString("tanggal_kunjungan")).put("kunjungan", k);
    }

    private JSONObject homecareList(String uid, Req r, boolean newestFirst) throws JSONException {
        List<String> st = r.multi.get("status[]");
        List<JSONObject> l = rows("homecare", o -> o.getString("user_id").equals(uid) && (st == null || st.contains(o.getString("status_pendaftaran"))));
        l.sort(Comparator.comparing((JSONObject o) -> o.optString("tanggal_kunjungan")));
        if (newestFirst) java.util.Collections.reverse(l);
        JSONArray a = new JSONArray();
        for (JSONObject h : l) a.put(homecareJson(h));
        return ok("", a);
    }

    // ---------------------------------------------------------------- operator (call centre)

    private JSONObject operator(String action, Req r) throws JSONException {
        switch (action) {
            case "snapshot": return ok("", snapshot());
            case "reset": reset(); return ok("Data dikembalikan", null);
            case "verify": return verifyUser(r.s("username"));
            case "kejadian/accept": return acceptReport(r.s("id"), r.s("petugas"));
            case "kejadian/monitor": return monitorReport(r.s("id"));
            case "kejadian/arrive": return arriveReport(r.s("id"));
            case "kejadian/finish": return finishReport(r.s("id"));
            case "kejadian/reject": return rejectReport(r.s("id"), r.s("alasan"));
            case "pendaftaran/due": return bookingDueToday(r.s("id"));
            case "pendaftaran/status": return setBookingStatus(r.s("id"), r.s("status"));
            case "homecare/status": return setHomecareStatus(r.s("id"), r.s("status"), r.s("kunjungan"), r.s("dokter"));
            case "device/caller": return registerCaller(r.s("device_id"), r.s("hp"), r.s("nama"));
            case "device/expire": return expireSession(r.s("device_id"));
        }
        return fail("Aksi operator tidak dikenal: " + action);
    }

    /** Marks the user (by username or e-mail) verified, as the activation link would. */
    public synchronized JSONObject verifyUser(String username) throws JSONException {
        JSONObject u = rows("users", o -> o.getString("username").equalsIgnoreCase(username) || o.getString("email").equalsIgnoreCase(username)).stream().findFirst().orElse(null);
        if (u == null) return fail("User tidak ditemukan");
        u.put("status", "verified");
        return ok("Akun " + u.getString("username") + " sudah aktif", userJson(u));
    }

    /** The call centre took a caller's phone and name for this device: device-check says "incomplete". */
    public synchronized JSONObject registerCaller(String deviceId, String hp, String nama) throws JSONException {
        JSONObject d = row("devices", "device_id", deviceId);
        if (d == null) d = add("devices", new JSONObject().put("device_id", deviceId).put("registered_at", now()));
        d.remove("user_id");
        return ok("Perangkat didaftarkan", d.put("hp", hp).put("nama", nama));
    }

    /** Ends the device's session on the server (the device stays bound to its user). */
    public synchronized JSONObject expireSession(String deviceId) throws JSONException {
        for (JSONObject s : rows("sessions", o -> o.getString("device_id").equals(deviceId))) delete("sessions", s);
        return ok("Sesi berakhir", null);
    }

    private JSONObject report(String id) throws JSONException {
        JSONObject k = row("kejadian", "id", id);
        return k != null ? k : row("kejadian", "ccn", id);
    }

    private JSONObject move(String id, List<String> from, String to, String action, String... extras) throws JSONException {
        JSONObject k = report(id);
        if (k == null) return fail("Laporan tidak ditemukan");
        if (!from.contains(k.getString("status"))) return fail("Laporan " + k.getString("ccn") + " berstatus " + k.getString("status"));
        k.put("status", to);
        JSONObject data = new JSONObject().put("action", action).put("ccn", k.getString("ccn"))
                .put("homecare", k.getString("id_kategori").equals("43") ? "1" : "0");
        for (int i = 0; i < extras.length; i += 2) data.put(extras[i], extras[i + 1]);
        if (!action.equals("monitorAmbulan") && !action.equals("requestReceived")) data.put("nama_faskes", k.optString("nama_faskes", k.optString("tujuan")));
        add("pushes", new JSONObject().put("device_id", k.getString("device_id")).put("token_fcm", k.optString("token_fcm")).put("data", data).put("sent_at", now()));
        if (k.getString("id_kategori").equals("43")) {
            String hs = to.equals("2") ? "2" : to.equals("3") ? "4" : to.equals("5") ? "5" : to.equals("9") ? "0" : null;
            for (JSONObject h : rows("homecare", o -> o.optString("id_kejadian").equals(k.getString("id"))))
                if (hs != null) h.put("status_pendaftaran", hs).put("status_kunjungan", to.equals("3") ? "6" : to.equals("9") ? "10" : "3");
        }
        return ok(response(k), k);
    }

    /** Call centre accepts a waiting report (state "2"; push requestReceived). */
    public synchronized JSONObject acceptReport(String id, String petugas) throws JSONException {
        JSONObject k = report(id);
        if (k != null && k.getString("status").equals("1")) k.put("responName", petugas.isEmpty() ? "Call Center PSC 119" : petugas).put("responAt", now());
        return k == null ? fail("Laporan tidak ditemukan") : move(id, List.of("1"), "2", "requestReceived", "message", "Permintaan anda diterima oleh " + k.optString("responName"),
                "waktu", k.optString("waktu"), "responName", k.optString("responName"), "responAt", k.optString("responAt"));
    }

    /** An ambulance is on its way (state "4"; push monitorAmbulan with the monitor page URL). */
    public synchronized JSONObject monitorReport(String id) throws JSONException {
        JSONObject k = report(id);
        return move(id, List.of("1", "2"), "4", "monitorAmbulan", "url", base + "monitor/" + (k == null ? "" : k.getString("id")));
    }

    /** Crew arrived at the patient (state "3"; push ambulanTiba). */
    public synchronized JSONObject arriveReport(String id) throws JSONException { return move(id, List.of("1", "2", "4"), "3", "ambulanTiba"); }

    /** Report finished (state back to "0"; push ambulanSelesai). */
    public synchronized JSONObject finishReport(String id) throws JSONException { return move(id, List.of("1", "2", "3", "4"), "5", "ambulanSelesai"); }

    /** Report rejected (state back to "0"; push requestReject with the reason). */
    public synchronized JSONObject rejectReport(String id, String alasan) throws JSONException {
        JSONObject k = report(id);
        if (k != null && List.of("1", "2").contains(k.getString("status"))) k.put("alasan_tolak", alasan);
        return move(id, List.of("1", "2"), "9", "requestReject", "alasan", alasan);
    }

    /** Moves a booking's day to today, so the app is asked to confirm it (status "10"). */
    public synchronized JSONObject bookingDueToday(String id) throws JSONException {
        JSONObject b = row("pendaftaran", "id", id);
        if (b == null || !List.of("1", "10").contains(b.getString("status_pendaftaran"))) return fail("Pendaftaran tidak ditemukan atau sudah diproses");
        String today = LocalDate.now().toString();
        b.put("tanggal_periksa", today).put("waktu_periksa", today + b.getString("waktu_periksa").substring(10)).put("status_pendaftaran", "10");
        return ok("", bookingJson(b));
    }

    /** Sets a booking's status (e.g. "4" being served, "5" finished). */
    public synchronized JSONObject setBookingStatus(String id, String status) throws JSONException {
        JSONObject b = row("pendaftaran", "id", id);
        if (b == null) return fail("Pendaftaran tidak ditemukan");
        b.put("status_pendaftaran", status);
        return ok("", bookingJson(b));
    }

    /** Takes a service off the facility's list (data.json "layanan_faskes"), as the hospital's administrator does: its
     * bookings stay, with a null layananFaskes. */
    public synchronized void removeService(String id) throws JSONException {
        JSONArray a = master.getJSONArray("layanan_faskes");
        for (int i = a.length() - 1; i >= 0; i--) if (a.getJSONObject(i).getString("id").equals(id)) a.remove(i);
    }

    /** Sets a homecare request's status_pendaftaran, optionally its visit status and the visiting doctor. */
    public synchronized JSONObject setHomecareStatus(String id, String status, String kunjungan, String dokter) throws JSONException {
        JSONObject h = row("homecare", "id", id);
        if (h == null) return fail("Pendaftaran homecare tidak ditemukan");
        if (!status.isEmpty()) h.put("status_pendaftaran", status);
        if (kunjungan != null && !kunjungan.isEmpty()) h.put("status_kunjungan", kunjungan);
        if (dokter != null && !dokter.isEmpty()) h.put("dokter", dokter);
        return ok("", homecareJson(h));
    }

}
