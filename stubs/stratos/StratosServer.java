package stratos;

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
import java.util.Base64;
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

    private final HttpServer server;
    private final JsonArray caregivers;
    private final JsonObject settings;
    private final JsonArray dispositions;
    private final JsonArray alarms;
    private final JsonObject loginSettings;
    /** Token to session: the caregiver's ID and when the session began. */
    private final Map<String, Session> sessions = new HashMap<>();
    /** Pictures and voice memos uploaded by the app, by path. */
    private final Map<String, byte[]> files = new HashMap<>();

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
        if (method.equals("GET") && files.containsKey(path)) {
            byte[] file = files.get(path);
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
            return;
        }
        // The alarm system's side, from outside the app: raise an alarm, or put one into a state
        // (Backup, Closed).
        if (method.equals("POST") && path.equals("/stratos/alarm")) {
            JsonObject alarm = newAlarm(JsonParser.parseString(body).getAsJsonObject());
            alarms.add(alarm);
            reply(exchange, 200, alarm.toString());
            return;
        }
        if (method.equals("POST") && path.matches("/stratos/alarm/\\d+/(Backup|Closed)")) {
            JsonObject alarm = findAlarm(path.split("/")[3]);
            alarm.addProperty("State", path.split("/")[4]);
            alarm.addProperty("Duration", secondsOpen(alarm));
            reply(exchange, 200, alarm.toString());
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
        } else if (method.equals("POST") && path.equals("/caregiver/password")) {
            Map<String, String> fields = form(body);
            if (!session.caregiver.get("SecurityCode").getAsString().equals(fields.get("SecurityCode"))) {
                reply(exchange, 200, "{\"ExceptionMessage\":\"The security code is incorrect.\"}");
                return;
            }
            session.caregiver.addProperty("Password", fields.get("Password"));
            reply(exchange, 200, "{}");
        } else if (method.equals("POST") && (path.equals("/caregiver") || path.equals("/caregiver/"))) {
            picture(exchange, session.caregiver, form(body));
        } else if (method.equals("POST") && path.equals("/caregiver/break")) {
            long now = System.currentTimeMillis();
            long end = now + Long.parseLong(form(body).get("BreakLength")) * 60000;
            session.caregiver.addProperty("State", "Break");
            session.caregiver.addProperty("BreakStart", utc(now));
            session.caregiver.addProperty("BreakEnd", utc(end));
            session.caregiver.addProperty("BreakEndMillis", end);
            reply(exchange, 200, "{}");
        } else if (method.equals("POST") && path.equals("/caregiver/breakreturn")) {
            endBreak(session.caregiver);
            reply(exchange, 200, "{}");
        } else if (method.equals("POST") && path.startsWith("/alarm/broadcastresponse/")) {
            JsonObject alarm = findAlarm(path.substring(path.lastIndexOf('/') + 1));
            JsonObject response = JsonParser.parseString(body).getAsJsonObject();
            response.add("CaregiverID", session.caregiver.get("ID"));
            alarm.getAsJsonArray("BroadcastResponses").add(response);
            reply(exchange, 200, alarm.toString());
        } else if (method.equals("POST") && path.matches("/alarm/[a-z/]+/\\d+")) {
            respond(exchange, session, path.substring("/alarm/".length(), path.lastIndexOf('/')),
                    findAlarm(path.substring(path.lastIndexOf('/') + 1)), form(body));
        } else {
            reply(exchange, 404, "{\"Message\":\"No resource matches " + method + " " + path + "\"}");
        }
    }

    /**
     * A caregiver's answer to an alarm, at /alarm/{response}/{alarm ID}.
     */
    private void respond(HttpExchange exchange, Session session, String response, JsonObject alarm, Map<String, String> fields) throws IOException {
        JsonObject caregiver = new JsonObject();
        for (String key : new String[]{"ID", "FirstName", "LastName"}) {
            caregiver.add(key, session.caregiver.get(key));
        }
        String name = session.caregiver.get("FirstName").getAsString() + " " + session.caregiver.get("LastName").getAsString();
        long now = System.currentTimeMillis();

        if (alarm == null || alarm.get("State").getAsString().equals("Closed")) {
            reply(exchange, 200, "{\"Message\":\"This alarm is no longer open.\"}");
            return;
        }
        switch (response) {
            case "accept":
                if (alarm.has("Caregiver") && !alarm.getAsJsonObject("Caregiver").get("ID").equals(caregiver.get("ID"))) {
                    reply(exchange, 200, "{\"Message\":\"This alarm was already accepted by another caregiver.\"}");
                    return;
                }
                alarm.add("Caregiver", caregiver);
                alarm.addProperty("State", "Accepted");
                break;
            case "decline":
                alarm.getAsJsonArray("DeclinedCaregivers").add(caregiver);
                break;
            case "backup/accept":
            case "backup/decline":
                JsonObject backup = new JsonObject();
                backup.add("CaregiverID", caregiver.get("ID"));
                backup.addProperty("Response", response.endsWith("accept") ? "Accepted" : "Declined");
                backup.addProperty("CaregiverName", name);
                alarm.getAsJsonArray("BackupResponses").add(backup);
                break;
            case "close":
                alarm.addProperty("State", "Closed");
                alarm.addProperty("Disposition", fields.getOrDefault("Disposition", "None"));
                alarm.addProperty("Duration", secondsOpen(alarm));
                if (fields.containsKey("Note") && !fields.get("Note").isEmpty()) {
                    alarm.getAsJsonArray("Notes").add(memo(name, now, "Message", fields.get("Note")));
                }
                break;
            case "reset":
                // The stand-in commands no pendant: the request is only recorded.
                alarm.addProperty("LastResetRequest", utc(now));
                break;
            case "memo":
                String file = "/memos/" + UUID.randomUUID() + ".3gp";
                files.put(file, Base64.getMimeDecoder().decode(fields.get("VoiceMemo")));
                alarm.getAsJsonArray("VoiceMemos").add(memo(name, now, "URL", address(exchange) + file));
                break;
            default:
                reply(exchange, 404, "{\"Message\":\"Unknown response " + response + "\"}");
                return;
        }
        reply(exchange, 200, alarm.toString());
    }

    private static JsonObject memo(String caregiverName, long at, String key, String value) {
        JsonObject memo = new JsonObject();
        memo.addProperty("ID", UUID.randomUUID().toString());
        memo.addProperty("CaregiverName", caregiverName);
        memo.addProperty("Timestamp", utc(at));
        memo.addProperty(key, value);
        return memo;
    }

    /**
     * CaregiverImage uploads a new picture, served by this server, and selects it; SelectedImage
     * selects one of the library's pictures.
     */
    private void picture(HttpExchange exchange, JsonObject caregiver, Map<String, String> fields) throws IOException {
        JsonArray library = caregiver.getAsJsonArray("ImageLibrary");
        String selected = fields.get("SelectedImage");
        if (fields.containsKey("CaregiverImage")) {
            String file = "/images/" + UUID.randomUUID() + ".jpg";
            files.put(file, Base64.getMimeDecoder().decode(fields.get("CaregiverImage")));
            JsonObject image = new JsonObject();
            image.addProperty("Image", address(exchange) + file);
            image.addProperty("CreatedAt", utc(System.currentTimeMillis()));
            library.add(image);
            selected = address(exchange) + file;
        } else if (!inLibrary(library, selected)) {
            reply(exchange, 400, "{\"Message\":\"No such picture in the library.\"}");
            return;
        }
        caregiver.addProperty("SelectedImage", selected);
        JsonObject reply = new JsonObject();
        reply.addProperty("SelectedImage", selected);
        reply.add("ImageLibrary", library);
        reply(exchange, 200, reply.toString());
    }

    private static boolean inLibrary(JsonArray library, String image) {
        for (JsonElement picture : library) {
            if (picture.getAsJsonObject().get("Image").getAsString().equals(image)) {
                return true;
            }
        }
        return false;
    }

    private static String address(HttpExchange exchange) {
        return "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
    }

    private static void endBreak(JsonObject caregiver) {
        caregiver.addProperty("State", "Online");
        for (String key : new String[]{"BreakStart", "BreakEnd", "BreakEndMillis"}) {
            caregiver.remove(key);
        }
    }

    private JsonObject findAlarm(String id) {
        for (JsonElement alarm : alarms) {
            if (alarm.getAsJsonObject().get("ID").getAsString().equals(id)) {
                return alarm.getAsJsonObject();
            }
        }
        return null;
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
        // A break that has run out is over.
        long breakLeft = session.caregiver.has("BreakEndMillis") ? session.caregiver.get("BreakEndMillis").getAsLong() - System.currentTimeMillis() : 0;
        if (breakLeft <= 0 && session.caregiver.get("State").getAsString().equals("Break")) {
            endBreak(session.caregiver);
        }
        JsonObject caregiver = new JsonObject();
        for (String key : new String[]{"ID", "FirstName", "LastName", "State", "LastLogin", "SelectedImage", "BreakStart", "BreakEnd"}) {
            caregiver.add(key, session.caregiver.get(key));
        }
        // Minutes left, rounded up.
        caregiver.addProperty("BreakRemaining", (breakLeft + 59999) / 60000);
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
        alarm.addProperty("ReceivedMillis", at);
        for (String list : new String[]{"DeclinedCaregivers", "Notes", "VoiceMemos", "BackupResponses", "Receivers", "BroadcastResponses"}) {
            if (!alarm.has(list)) {
                alarm.add(list, new JsonArray());
            }
        }
        return alarm;
    }

    private static long secondsOpen(JsonObject alarm) {
        return (System.currentTimeMillis() - alarm.get("ReceivedMillis").getAsLong()) / 1000;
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
