// Stand-in for the company's JSON API server, which can't be had here.
// For tests and local runs only: all state lives in memory and is lost on stop.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import org.json.*;

public final class StubApiServer {
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter HOUR_MIN = DateTimeFormatter.ofPattern("HH:mm");
    private static final String LOGIN = "usuario.login.sisytec";
    private static final Set<String> ACTIONS = Set.of(LOGIN, "usuario.datos.get", "usuario.datos.set",
            "usuario.logout.log", "ch.estado", "ch.entrada", "ch.salida", "ch.registros", "ch.rectificacion");

    /** An API failure: HTTP status plus the error code sent to the client. */
    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    private static final class User {
        String email, password, nom, ape, mov, ent;
        boolean activo;
        int cht;
        final List<Rec> recs = new ArrayList<>();
    }

    /** A clock record; val 0 = validated, 1 = rectification pending. */
    private static final class Rec {
        final long id;
        LocalDateTime ent, sal;
        JSONObject geoEnt, geoSal, rect;
        int val;

        Rec(long id, LocalDateTime ent, LocalDateTime sal, JSONObject geoEnt) {
            this.id = id;
            this.ent = ent;
            this.sal = sal;
            this.geoEnt = geoEnt;
        }
    }

    private record Session(User user, String deviceId) {}

    private final List<User> users = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1;
    private HttpServer server;

    public StubApiServer(Path usersFile) {
        try {
            JSONArray list = new JSONArray(Files.readString(usersFile, StandardCharsets.UTF_8));
            LocalDate today = LocalDate.now();
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                User u = new User();
                u.email = o.getString("email");
                u.password = o.getString("password");
                u.activo = o.optBoolean("activo", true);
                u.nom = o.optString("nom");
                u.ape = o.optString("ape");
                u.mov = o.optString("mov");
                u.ent = o.optString("ent");
                u.cht = o.optInt("cht");
                JSONArray seeds = o.optJSONArray("registros");
                for (int j = 0; seeds != null && j < seeds.length(); j++) {
                    JSONObject s = seeds.getJSONObject(j);
                    LocalDate day = s.has("semana")
                            ? today.with(DayOfWeek.MONDAY).plusWeeks(s.getInt("semana")).plusDays(s.getInt("dia") - 1)
                            : today.withDayOfMonth(1).plusMonths(s.getInt("mes")).withDayOfMonth(s.getInt("dia"));
                    u.recs.add(new Rec(nextId++, day.atTime(LocalTime.parse(s.getString("ent"))),
                            day.atTime(LocalTime.parse(s.getString("sal"))), null));
                }
                users.add(u);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad users file " + usersFile + ": " + e.getMessage(), e);
        }
    }

    /** Binds host:port (0 = any free port) and returns the bound port. */
    public int start(String host, int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(host, port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public String url() {
        String host = server.getAddress().getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubApiServer stub = new StubApiServer(Path.of(args.length > 1 ? args[1] : "stubs/users.json"));
        stub.start("127.0.0.1", port);
        System.out.println("Stub API server listening on " + stub.url());
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String out;
        try (ex) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                out = dispatch(body).toString();
            } catch (ApiError e) {
                status = e.status;
                out = "{\"ok\":false,\"error\":\"" + e.getMessage() + "\"}";
            } catch (JSONException | RuntimeException e) {
                e.printStackTrace();
                status = 500;
                out = "{\"ok\":false,\"error\":\"ERR500\"}";
            }
            byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    private JSONObject dispatch(String body) throws ApiError, JSONException {
        JSONObject req;
        try {
            req = new JSONObject(body);
        } catch (JSONException e) {
            throw new ApiError(400, "ERD001");
        }
        String accion = req.isNull("accion") ? "" : String.valueOf(req.get("accion"));
        if (!ACTIONS.contains(accion)) throw new ApiError(400, "ERD001");
        JSONObject d = req.optJSONObject("data");
        if (d == null) d = new JSONObject();
        if (accion.equals(LOGIN)) return login(d);
        User u = auth(d);
        return switch (accion) {
            case "usuario.datos.get" -> ok(new JSONObject().put("nom", u.nom).put("ape", u.ape)
                    .put("mov", u.mov).put("ent", u.ent).put("cht", u.cht));
            case "usuario.datos.set" -> datosSet(u, d);
            case "usuario.logout.log" -> {
                sessions.remove(str(d, "token"));
                yield new JSONObject().put("ok", true);
            }
            case "ch.estado" -> estado(u);
            case "ch.entrada" -> entrada(u, d);
            case "ch.salida" -> salida(u, d);
            case "ch.registros" -> registros(u, d);
            default -> rectificacion(u, d);
        };
    }

    // ---- actions ----

    private JSONObject login(JSONObject d) throws ApiError, JSONException {
        String ema = str(d, "ema"), password = str(d, "password"), device = str(d, "device_id");
        if (blank(ema) || blank(password) || blank(device)) throw new ApiError(400, "ERD001");
        User u = users.stream().filter(x -> x.email.equalsIgnoreCase(ema.trim())).findFirst()
                .orElseThrow(() -> new ApiError(404, "ERD404"));
        if (!u.password.equals(password)) throw new ApiError(401, "ERD401");
        if (!u.activo) throw new ApiError(403, "ERD402");
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        sessions.put(token, new Session(u, device));
        return ok(new JSONObject().put("login", "ok").put("token", token).put("nom", u.nom)
                .put("ape", u.ape).put("cht", u.cht));
    }

    private User auth(JSONObject d) throws ApiError, JSONException {
        String device = str(d, "device_id"), token = str(d, "token");
        if (blank(device)) throw new ApiError(400, "ERCH001");
        Session s = token == null ? null : sessions.get(token);
        if (s == null) throw new ApiError(401, "ERT540");
        if (!s.deviceId().equals(device)) throw new ApiError(401, "ERT541");
        return s.user();
    }

    private JSONObject datosSet(User u, JSONObject d) throws ApiError, JSONException {
        String nom = str(d, "nom"), ape = str(d, "ape"), mov = str(d, "mov");
        if (blank(nom) || blank(ape) || blank(mov)) throw new ApiError(400, "ERD001");
        u.nom = nom.trim();
        u.ape = ape.trim();
        u.mov = mov.trim();
        return new JSONObject().put("ok", true);
    }

    private JSONObject estado(User u) throws JSONException {
        Rec open = openRecord(u);
        LocalDateTime now = now();
        double hours = 0;
        for (Rec r : u.recs) {
            if (r.ent.toLocalDate().equals(now.toLocalDate())) hours += hours(r.ent, r.sal != null ? r.sal : now);
        }
        return ok(new JSONObject().put("fichado", open != null).put("id", open == null ? 0 : open.id)
                .put("ent", open == null ? "" : fmt(open.ent)).put("horas_hoy", round2(hours)));
    }

    private JSONObject entrada(User u, JSONObject d) throws ApiError, JSONException {
        JSONObject geo = geo(u, d);
        Rec r = openRecord(u);
        String mensaje = "";
        int sync = 1;
        if (r != null) {
            mensaje = "Ya tenías una entrada abierta desde las " + HOUR_MIN.format(r.ent) + ".";
        } else {
            r = new Rec(nextId++, now(), null, geo);
            u.recs.add(r);
            sync = 0;
        }
        return ok(new JSONObject().put("id", r.id).put("ent", fmt(r.ent)).put("sync", sync).put("mensaje", mensaje));
    }

    private JSONObject salida(User u, JSONObject d) throws ApiError, JSONException {
        JSONObject geo = geo(u, d);
        Rec r = openRecord(u);
        JSONObject out = new JSONObject().put("fichado", false);
        if (r == null) return ok(out.put("sync", 1).put("mensaje", "No tenías ninguna entrada abierta."));
        r.sal = now();
        r.geoSal = geo;
        return ok(out.put("sync", 0).put("id", r.id).put("ent", fmt(r.ent)).put("sal", fmt(r.sal)).put("mensaje", ""));
    }

    private JSONObject registros(User u, JSONObject d) throws ApiError, JSONException {
        String periodo = str(d, "periodo");
        LocalDate today = LocalDate.now(), monday = today.with(DayOfWeek.MONDAY), first = today.withDayOfMonth(1);
        LocalDate from, to;
        switch (periodo == null ? "" : periodo) {
            case "semana" -> { from = monday; to = monday.plusDays(6); }
            case "semana_anterior" -> { from = monday.minusWeeks(1); to = monday.minusDays(1); }
            case "mes" -> { from = first; to = first.plusMonths(1).minusDays(1); }
            case "mes_anterior" -> { from = first.minusMonths(1); to = first.minusDays(1); }
            case "personalizado" -> {
                from = day(str(d, "fdi"));
                to = day(str(d, "fdf"));
                if (from == null || to == null || from.isAfter(to)) throw new ApiError(400, "ERCH006");
            }
            default -> throw new ApiError(400, "ERD001");
        }
        List<Rec> found = new ArrayList<>();
        for (Rec r : u.recs) {
            LocalDate day = r.ent.toLocalDate();
            if (!day.isBefore(from) && !day.isAfter(to)) found.add(r);
        }
        found.sort(Comparator.comparing((Rec r) -> r.ent).thenComparingLong(r -> r.id).reversed());
        JSONArray list = new JSONArray();
        double total = 0;
        for (Rec r : found) {
            if (r.sal != null) total += hours(r.ent, r.sal);
            list.put(new JSONObject().put("id", r.id).put("ent", fmt(r.ent))
                    .put("sal", r.sal == null ? JSONObject.NULL : fmt(r.sal))
                    .put("geo_ent", orNull(r.geoEnt)).put("geo_sal", orNull(r.geoSal))
                    .put("val", r.val).put("rectificacion", orNull(r.rect)));
        }
        return ok(new JSONObject().put("registros", list).put("total_horas", round2(total))
                .put("periodo", periodo).put("fdi", from.toString()).put("fdf", to.toString()));
    }

    private JSONObject rectificacion(User u, JSONObject d) throws ApiError, JSONException {
        LocalDateTime ent = dateTime(str(d, "fd_ent"), str(d, "h_ent"));
        LocalDateTime sal = dateTime(str(d, "fd_sal"), str(d, "h_sal"));
        Object idr = d.opt("idr");
        Rec r;
        if (idr == null || idr == JSONObject.NULL || idr.toString().isBlank()) {
            r = new Rec(nextId++, ent, sal, null);
            u.recs.add(r);
        } else {
            String id = idr instanceof Number n ? String.valueOf(n.longValue()) : idr.toString().trim();
            r = u.recs.stream().filter(x -> String.valueOf(x.id).equals(id)).findFirst()
                    .orElseThrow(() -> new ApiError(404, "ERCH008"));
        }
        Object eliminar = d.opt("eliminar");
        boolean delete = eliminar instanceof Boolean b ? b
                : eliminar instanceof Number n ? n.intValue() != 0
                : eliminar != null && Set.of("true", "1").contains(eliminar.toString().trim());
        String obs = str(d, "obs");
        r.rect = new JSONObject().put("fecha", fmt(now())).put("ent", fmt(ent)).put("sal", fmt(sal))
                .put("obs", obs == null ? "" : obs).put("eliminar", delete ? 1 : 0);
        r.val = 1;
        return ok(new JSONObject().put("ok", true).put("id", r.id).put("val", 1));
    }

    // ---- helpers ----

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("ok", true).put("data", data);
    }

    /** A field as text, or null when missing or JSON null. */
    private static String str(JSONObject d, String key) throws JSONException {
        return d.isNull(key) ? null : String.valueOf(d.get(key));
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /** lat/lon as a pair, or null; ERCH002 when the user must give a location and didn't. */
    private static JSONObject geo(User u, JSONObject d) throws ApiError, JSONException {
        double lat = d.isNull("lat") ? Double.NaN : d.optDouble("lat", Double.NaN);
        double lon = d.isNull("lon") ? Double.NaN : d.optDouble("lon", Double.NaN);
        if (Double.isFinite(lat) && Double.isFinite(lon)) return new JSONObject().put("lat", lat).put("lon", lon);
        if (u.cht == 2) throw new ApiError(400, "ERCH002");
        return null;
    }

    private static Rec openRecord(User u) {
        return u.recs.stream().filter(r -> r.sal == null).findFirst().orElse(null);
    }

    private static LocalDate day(String s) {
        try {
            return s == null ? null : LocalDate.parse(s.trim());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static LocalDateTime dateTime(String day, String time) throws ApiError {
        if (blank(day) || blank(time)) throw new ApiError(400, "ERCH007");
        try {
            return LocalDate.parse(day.trim()).atTime(LocalTime.parse(time.trim(), HOUR_MIN));
        } catch (DateTimeParseException e) {
            throw new ApiError(400, "ERCH007");
        }
    }

    private static Object orNull(Object o) {
        return o == null ? JSONObject.NULL : o;
    }

    private static LocalDateTime now() {
        return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
    }

    private static String fmt(LocalDateTime t) {
        return DATE_TIME.format(t);
    }

    private static double hours(LocalDateTime from, LocalDateTime to) {
        return Duration.between(from, to).getSeconds() / 3600.0;
    }

    private static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }
}
