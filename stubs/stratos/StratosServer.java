package stratos;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the app's server, Stratos, which is not part of this project. A small HTTP server
 * on loopback that keeps its state in memory, loaded from a data file (caregivers, settings,
 * dispositions, alarms), and computes every reply from the request and that state.
 *
 * Usage: java -cp target/classes:... stratos.StratosServer PORT [DATA_FILE]
 */
public class StratosServer {

    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final JsonArray caregivers;
    private final JsonObject settings;
    private final JsonArray dispositions;
    private final JsonArray alarms;
    private final JsonObject loginSettings;
    /** Token to session: the caregiver's ID and when the session began. */
    private final Map<String, Session> sessions = new HashMap<>();

    private static class Session {
        final JsonObject caregiver;
        final long loginAt = System.currentTimeMillis();

        Session(JsonObject caregiver) {
            this.caregiver = caregiver;
        }
    }

    public StratosServer(int port, String dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        caregivers = data.getAsJsonArray("Caregivers");
        settings = data.getAsJsonObject("Settings");
        dispositions = data.getAsJsonArray("Dispositions");
        loginSettings = data.getAsJsonObject("Session");
        alarms = new JsonArray();
        for (JsonElement alarm : data.getAsJsonArray("Alarms")) {
            alarms.add(newAlarm(alarm.getAsJsonObject()));
        }

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, "{\"Message\":\"" + e + "\"}");
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        StratosServer stratos = new StratosServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/stratos-data.json");
        stratos.start();
        System.out.println("Stratos stand-in listening on http://127.0.0.1:" + stratos.getPort());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        if (path.equals("/utility/ping")) {
            reply(exchange, 200, "{\"Status\":\"OK\"}");
            return;
        }
        if (method.equals("POST") && path.equals("/caregiver/authenticate")) {
            authenticate(exchange, JsonParser.parseString(body).getAsJsonObject());
            return;
        }

        Session session = sessions.get(exchange.getRequestHeaders().getFirst("Authorization"));
        if (session == null) {
            reply(exchange, 401, "{\"Message\":\"Authorization has been denied for this request.\"}");
            return;
        }

        if (method.equals("GET") && path.equals("/alarm")) {
            reply(exchange, 200, alarms.toString());
        } else if (method.equals("GET") && path.equals("/caregiver")) {
            reply(exchange, 200, onlineCaregivers().toString());
        } else if (method.equals("GET") && path.equals("/lookup")) {
            JsonObject languages = new JsonObject();
            languages.add("EN", dispositions);
            JsonObject lookup = new JsonObject();
            lookup.add("Disposition", languages);
            reply(exchange, 200, lookup.toString());
        } else if (method.equals("GET") && path.equals("/setting")) {
            reply(exchange, 200, settings.toString());
        } else if (method.equals("POST") && path.equals("/caregiver/logout")) {
            sessions.remove(exchange.getRequestHeaders().getFirst("Authorization"));
            reply(exchange, 200, "{}");
        } else {
            reply(exchange, 404, "{\"Message\":\"No resource matches " + method + " " + path + "\"}");
        }
    }

    private void authenticate(HttpExchange exchange, JsonObject credentials) throws IOException {
        JsonObject caregiver = findCaregiver("Username", credentials.get("Username").getAsString());
        if (caregiver == null || !caregiver.get("Password").getAsString().equals(credentials.get("Password").getAsString())) {
            reply(exchange, 404, "{\"Message\":\"Invalid username or password.\"}");
            return;
        }
        if (!caregiver.get("HasProperty").getAsBoolean()) {
            reply(exchange, 403, "{\"Message\":\"The caregiver has no property.\"}");
            return;
        }

        String token = UUID.randomUUID().toString();
        Session session = new Session(caregiver);
        sessions.put(token, session);
        caregiver.addProperty("LastLogin", utc(session.loginAt));
        caregiver.addProperty("State", "Online");

        JsonObject reply = publicCaregiver(session);
        reply.addProperty("Token", token);
        for (Map.Entry<String, JsonElement> entry : loginSettings.entrySet()) {
            reply.add(entry.getKey(), entry.getValue());
        }
        reply.add("LoginMessage", caregiver.get("LoginMessage"));
        reply.add("ImageLibrary", caregiver.get("ImageLibrary"));
        reply(exchange, 200, reply.toString());
    }

    /**
     * One caregiver as others see it, with the time since the session began in seconds.
     */
    private JsonObject publicCaregiver(Session session) {
        JsonObject caregiver = new JsonObject();
        for (String key : new String[]{"ID", "FirstName", "LastName", "State", "LastLogin", "SelectedImage"}) {
            caregiver.add(key, session.caregiver.get(key));
        }
        caregiver.addProperty("TimeSinceLogin", (System.currentTimeMillis() - session.loginAt) / 1000);
        return caregiver;
    }

    /**
     * Each caregiver with an open session, once, however many sessions they have.
     */
    private JsonArray onlineCaregivers() {
        Map<String, JsonObject> online = new HashMap<>();
        for (Session session : sessions.values()) {
            online.putIfAbsent(session.caregiver.get("ID").getAsString(), publicCaregiver(session));
        }
        JsonArray list = new JsonArray();
        online.values().forEach(list::add);
        return list;
    }

    private JsonObject findCaregiver(String key, String value) {
        for (JsonElement caregiver : caregivers) {
            if (caregiver.getAsJsonObject().get(key).getAsString().equals(value)) {
                return caregiver.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * An alarm from the data file or from outside: its AgeSeconds set back from now give its
     * timestamps.
     */
    private JsonObject newAlarm(JsonObject alarm) {
        long at = System.currentTimeMillis() - (alarm.has("AgeSeconds") ? alarm.remove("AgeSeconds").getAsLong() * 1000 : 0);
        alarm.addProperty("EventTimestamp", utc(at));
        alarm.addProperty("ReceivedTimestamp", utc(at));
        return alarm;
    }

    static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
