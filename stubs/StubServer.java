package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringJoiner;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the servers the app talks to, which cannot be reached here (the system property
 * zaldetia.server, read by Costanti.url, points the app's addresses at it). JDK only.
 * - The back-end: POST .../&lt;script&gt;.php, form fields in, JSON text out. Replies are computed
 *   from the data file (users and their device settings, zones, numbers, switching groups, BLE tags,
 *   activities, equipment, DPI) and from what the app sent before; a request naming an unknown
 *   user or device gets 404. Every request is kept with its form fields: received(script).
 * - The public holidays service: GET /api/v3/publicholidays/{year}/{country}, computed for any year
 *   and country (fixed dates, and days that follow Easter).
 * - The alarm receiving centre: a SiaReceiver on the data's portFidelitas (0: any free port), whose
 *   real port the device settings then carry.
 * Run: java -cp &lt;classes&gt; stubs.StubServer [port, default 8089] [data file, default stubs/data.json]
 */
public final class StubServer {
    /** A PIN sent by SMS is valid for 10 minutes and 3 tries. */
    static final long PIN_MS = 10 * 60 * 1000;
    static final int PIN_TENTATIVI = 3;
    static final Pattern HOLIDAYS = Pattern.compile("/api/v3/publicholidays/(\\d{4})/([A-Za-z]{2})");
    /** Public holidays per country: MM-DD for a fixed date, E+n for n days after Easter Sunday. */
    static final Map<String, String> FESTE = Map.of(
            "IT", "01-01 New Year's Day;01-06 Epiphany;E1 Easter Monday;04-25 Liberation Day;05-01 Labour Day;06-02 Republic Day;"
                    + "08-15 Assumption Day;11-01 All Saints' Day;12-08 Immaculate Conception;12-25 Christmas Day;12-26 St. Stephen's Day",
            "ES", "01-01 New Year's Day;01-06 Epiphany;E-2 Good Friday;05-01 Labour Day;08-15 Assumption;10-12 National Day;"
                    + "11-01 All Saints' Day;12-06 Constitution Day;12-08 Immaculate Conception;12-25 Christmas Day",
            "FR", "01-01 New Year's Day;E1 Easter Monday;05-01 Labour Day;05-08 Victory in Europe Day;E39 Ascension Day;E50 Whit Monday;"
                    + "07-14 Bastille Day;08-15 Assumption Day;11-01 All Saints' Day;11-11 Armistice Day;12-25 Christmas Day",
            "DE", "01-01 New Year's Day;E-2 Good Friday;E1 Easter Monday;05-01 Labour Day;E39 Ascension Day;E50 Whit Monday;"
                    + "10-03 German Unity Day;12-25 Christmas Day;12-26 St. Stephen's Day",
            "GB", "01-01 New Year's Day;E-2 Good Friday;E1 Easter Monday;12-25 Christmas Day;12-26 Boxing Day",
            "US", "01-01 New Year's Day;06-19 Juneteenth;07-04 Independence Day;11-11 Veterans Day;12-25 Christmas Day");

    final HttpServer http;
    final SiaReceiver receiver;
    final Map<String, Object> data;
    final Map<String, List<Map<String, String>>> received = new LinkedHashMap<>();
    /** Open red-zone alarms (R+id), clock-ins (T+id) and site entries (S+id), each to its device. */
    final Map<String, String> open = new HashMap<>();
    /** Last position (degrees) each device sent, and the highest log version each device sent (returned in its settings). */
    final Map<String, double[]> pos = new HashMap<>();
    final Map<String, Long> logVer = new HashMap<>();
    /** PINs sent by SMS per phone number as typed: {pin, time sent in ms, wrong tries}. */
    final Map<String, long[]> pins = new HashMap<>();
    final Random random = new Random();
    int seq;

    public static StubServer start(int port, Path dataFile) throws IOException {
        return new StubServer(port, dataFile);
    }

    private StubServer(int port, Path dataFile) throws IOException {
        data = m(new Json(new String(Files.readAllBytes(dataFile), UTF_8)).value());
        Map<String, Object> imp = m(data.get("impostazioni"));
        receiver = SiaReceiver.start(Integer.parseInt(str(imp.get("portFidelitas"))));
        imp.put("portFidelitas", (long) receiver.port());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public SiaReceiver receiver() {
        return receiver;
    }

    /** The requests received for a script (name without .php, or "publicholidays"), oldest first. */
    public synchronized List<Map<String, String>> received(String script) {
        return new ArrayList<>(received.getOrDefault(script, List.of()));
    }

    /** The PIN last sent by SMS to that number (as the app sent it to invio_pin_sms), or null. */
    public synchronized String pin(String telefono) {
        return pins.containsKey(telefono) ? String.format("%06d", pins.get(telefono)[0]) : null;
    }

    public void stop() throws IOException {
        http.stop(0);
        receiver.stop();
    }

    public static void main(String[] a) throws IOException {
        StubServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8089, Paths.get(a.length > 1 ? a[1] : "stubs/data.json"));
        System.out.println("Back-end and holidays on http://127.0.0.1:" + s.port() + ", receiving centre on port " + s.receiver.port());
    }

    void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Object reply;
        int code = 200;
        try {
            Matcher h = HOLIDAYS.matcher(path);
            boolean hol = h.matches();
            String script = hol ? "publicholidays" : path.endsWith(".php") ? path.substring(path.lastIndexOf('/') + 1, path.length() - 4) : null;
            Map<String, String> f = hol ? Map.of("year", h.group(1), "country", h.group(2)) : form(x);
            synchronized (this) {
                if (script != null) received.computeIfAbsent(script, k -> new ArrayList<>()).add(f);
                reply = script == null ? null : hol ? holidays(Integer.parseInt(h.group(1)), h.group(2).toUpperCase()) : answer(script, f);
            }
            if (reply == null) {
                code = 404;
                reply = obj("stato", "ko", "messaggio", "non trovato");
            }
        } catch (RuntimeException e) {
            code = 500;
            reply = obj("stato", "ko", "messaggio", String.valueOf(e));
        }
        byte[] b = toJson(reply).getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    /** The reply to one script, or null for an unknown user or device. */
    Object answer(String s, Map<String, String> f) {
        Map<String, Object> u = s.equals("login_completo") ? login(f) : user(f);
        String d = u == null ? "" : str(dev(u).get("iddispositivo"));
        switch (s) {
            case "parametri_app":
                return data.get("app");
            case "login_completo":
                return loginReply(u);
            case "invio_pin_sms": {
                List<Object> us = byPhone(f.get("telefono"));
                if (us.size() != 1) return obj("stato", 0, "errore", us.isEmpty() ? "telefono_non_esistente" : "telefono_multiplo");
                pins.put(f.get("telefono"), new long[]{random.nextInt(1000000), System.currentTimeMillis(), 0});
                return obj("stato", 1);
            }
            case "verifica_pin_sms": {
                long[] p = pins.get(f.get("telefono"));
                if (p == null) return obj("stato", 0, "errore", "pin_non_trovato");
                String errore = System.currentTimeMillis() - p[1] > PIN_MS ? "pin_scaduto" : String.format("%06d", p[0]).equals(f.get("pin")) ? null
                        : ++p[2] >= PIN_TENTATIVI ? "limite_tentativi" : "pin_non_valido";
                if (!"pin_non_valido".equals(errore)) pins.remove(f.get("telefono"));
                if (errore != null) return obj("stato", 0, "errore", errore);
                return loginReply(m(byPhone(f.get("telefono")).get(0)));
            }
            case "scaricadati":
                return u == null || !str(u.get("enable")).equals("1") ? obj("enable", 0)
                        : obj("enable", 1, "dispositivo", settings(u), "zone", zones(u), "zone_preposto", u.get("zone_preposto"),
                        "numeri", u.get("numeri"), "modelli", data.get("modelli"), "gruppi_switching", u.get("gruppi_switching"));
            case "attivita":
                return "scarica_lista".equals(f.get("azione")) ? obj("lista_attivita", data.get("attivita")) : ok();
            case "equipaggiamento":
                if (!"lista_equipaggiamento".equals(f.get("azione"))) return ok();
                Map<String, Object> a = find(l(data.get("attivita")), "id", f.get("idattivita"));
                if (a == null) return null;
                List<Object> lista = new ArrayList<>();
                for (Object e : l(data.get("equipaggiamenti"))) if (l(a.get("equipaggiamenti")).contains(str(m(e).get("id")))) lista.add(e);
                return obj("lista", lista);
        }
        boolean named = f.containsKey("iddispositivo") || f.containsKey("dispositivo") || f.containsKey("idutente") || f.containsKey("utente");
        if (u == null) return named ? null : ok();
        if (s.equals("dispositivo_posizione") || s.equals("dispositivo_allarme") && "0".equals(f.get("noposizione")))
            pos.put(d, new double[]{Long.parseLong(f.get("latitudine")) / 1e12, Long.parseLong(f.get("longitudine")) / 1e12});
        switch (s) {
            case "scaricaimpostazioni":
                return settings(u);
            case "scaricazone":
                return obj("zone", zones(u), "zone_preposto", u.get("zone_preposto"));
            case "scaricanumeri":
                return obj("numeri", u.get("numeri"), "gruppi_switching", u.get("gruppi_switching"));
            case "dpi":
                return data.get("dpi");
            case "lista_equipaggiamenti":
                return obj("lista", data.get("equipaggiamenti"));
            case "dispositivo_zona":
                return "entrata".equals(f.get("tipo")) ? ok("idAllarme", open("R", d)) : ok("sql7", close("R", d, null));
            case "aggiorna_tempo_zona_rossa":
                return d.equals(open.get("R" + f.get("idallarme"))) ? ok("tempo_prolungamento", f.get("tempo_prolungamento")) : obj("stato", "ko");
            case "timbratura":
                if ("entrata".equals(f.get("tipotimbratura")))
                    return ok("IDTimbratura", Long.valueOf(open("T", d)), "IDZona", f.get("idzona"), "Nomezona", f.get("nomezona"), "Tipozona", f.get("tipozona"));
                return close("T", d, f.get("identrata")).isEmpty() ? obj("stato", "ko") : ok();
            case "dispositivo_in_sede":
                if ("0".equals(f.get("idIngressoSede"))) return ok("idIngressoSede", Long.valueOf(open("S", d)));
                return close("S", d, f.get("idIngressoSede")).isEmpty() ? obj("stato", "ko") : ok("idIngressoSede", Long.valueOf(f.get("idIngressoSede")));
            case "dispositivi_in_mappa": {
                double la = Double.parseDouble(f.get("latitudine")), lo = Double.parseDouble(f.get("longitudine"));
                List<Object> vicini = new ArrayList<>();
                for (Object o : l(data.get("utenti"))) {
                    Map<String, Object> v = dev(m(o));
                    double[] p = pos.get(str(v.get("iddispositivo")));
                    if (o != u && p != null && metri(la, lo, p[0], p[1]) <= Double.parseDouble(str(data.get("raggioViciniMetri"))))
                        vicini.add(obj("nome", v.get("nome"), "cognome", v.get("cognome"), "cellulare", v.get("cellulare"), "azienda", v.get("azienda")));
                }
                return obj("lista", vicini);
            }
            case "update_referenti": {
                List<Object> numeri = l(new Json(f.get("referenti")).value());
                for (Object n : numeri)
                    if (str(m(n).get("nominativo")).isEmpty() || !str(m(n).get("numero")).matches("\\d+"))
                        return obj("stato", "ko", "messaggio", "referente non valido: " + toJson(n));
                u.put("numeri", numeri);
                return ok();
            }
            case "check_ble_address": {
                String mio = null, libero = null, altrui = "";
                for (String t : f.get("address").replace("'", "").split(",")) {
                    Map<String, Object> o = t.isEmpty() ? null : find(l(data.get("utenti")), null, t);
                    if (o == u) mio = t;
                    else if (o != null) altrui = t;
                    else if (l(data.get("tag")).contains(t)) libero = t;
                }
                if (mio == null && libero != null) dev(u).put("bleAddress", mio = libero);
                return mio != null ? ok("address", mio) : obj("stato", "ko", "address", altrui);
            }
            case "reset_move": {
                String t = str(dev(u).put("bleAddress", ""));
                return t.isEmpty() ? obj("stato", "ko", "address", "") : ok("address", t);
            }
            case "salva_impostazioni_test":
                if ("cambiaAiuto".equals(f.get("azione"))) dev(u).put("attivaAiuto", Long.valueOf(f.get("attivaAiuto")));
                return ok();
            case "eventi_log": {
                long v = logVer.getOrDefault(d, 0L);
                List<Object> eventi = f.containsKey("listaLog") ? l(new Json(f.get("listaLog")).value()) : List.of(obj("versione_log", f.get("versione_log")));
                for (Object e : eventi) if (str(m(e).get("versione_log")).matches("\\d+")) v = Math.max(v, Long.parseLong(str(m(e).get("versione_log"))));
                logVer.put(d, v);
                return ok("versione_log", String.valueOf(v));
            }
            default:
                return ok();
        }
    }

    Map<String, Object> loginReply(Map<String, Object> u) {
        return u == null ? obj("stato", 0, "numOfRows", 0)
                : obj("stato", 1, "numOfRows", 1, "dispositivo", settings(u), "zone", zones(u), "numeri", u.get("numeri"));
    }

    /** The users whose mobile number ends the digits typed (so a typed international prefix is allowed). */
    List<Object> byPhone(String telefono) {
        List<Object> us = new ArrayList<>();
        for (Object o : l(data.get("utenti"))) if (telefono.replaceAll("\\D", "").endsWith(str(dev(m(o)).get("cellulare")))) us.add(o);
        return us;
    }

    Map<String, Object> login(Map<String, String> f) {
        Map<String, Object> u = find(l(data.get("utenti")), "username", f.get("username"));
        return u != null && str(u.get("password")).equals(f.get("password")) ? u : null;
    }

    /** The user whose device id and user id match those the request sends (either may be absent). */
    Map<String, Object> user(Map<String, String> f) {
        String d = f.getOrDefault("iddispositivo", f.get("dispositivo")), id = f.getOrDefault("idutente", f.get("utente"));
        for (Object o : l(data.get("utenti"))) {
            Map<String, Object> v = dev(m(o));
            if ((d != null || id != null) && (d == null || d.equals(str(v.get("iddispositivo")))) && (id == null || id.equals(str(v.get("idutente")))))
                return m(o);
        }
        return null;
    }

    /** The device settings the app stores: the defaults, overridden by the user's device. */
    Map<String, Object> settings(Map<String, Object> u) {
        Map<String, Object> s = new LinkedHashMap<>(m(data.get("impostazioni")));
        s.putAll(dev(u));
        s.put("versione_log", logVer.getOrDefault(str(s.get("iddispositivo")), 0L));
        return s;
    }

    List<Object> zones(Map<String, Object> u) {
        List<Object> z = new ArrayList<>();
        for (Object id : l(u.get("zone"))) z.add(find(l(data.get("zone")), "ID", str(id)));
        return z;
    }

    String open(String kind, String device) {
        String id = String.valueOf(++seq);
        open.put(kind + id, device);
        return id;
    }

    /** Closes the device's open record of that kind with that id (any, with id null); returns its id, or "". */
    String close(String kind, String device, String id) {
        for (String k : new ArrayList<>(open.keySet()))
            if (k.startsWith(kind) && open.get(k).equals(device) && (id == null || k.equals(kind + id))) {
                open.remove(k);
                return k.substring(kind.length());
            }
        return "";
    }

    static double metri(double la1, double lo1, double la2, double lo2) {
        double a = Math.pow(Math.sin(Math.toRadians(la2 - la1) / 2), 2)
                + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(Math.toRadians(lo2 - lo1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    static List<Object> holidays(int year, String country) {
        int a = year % 19, b = year / 100, c = year % 100, d = (19 * a + b - b / 4 - (b - (b + 8) / 25 + 1) / 3 + 15) % 30;
        int e = (32 + 2 * (b % 4) + 2 * (c / 4) - d - c % 4) % 7, f = (a + 11 * d + 22 * e) / 451;
        LocalDate easter = LocalDate.of(year, (d + e - 7 * f + 114) / 31, (d + e - 7 * f + 114) % 31 + 1);
        List<Object> out = new ArrayList<>();
        for (String h : FESTE.getOrDefault(country, "01-01 New Year's Day").split(";")) {
            String[] k = h.split(" ", 2);
            boolean fixed = !k[0].startsWith("E");
            String date = (fixed ? LocalDate.parse(year + "-" + k[0]) : easter.plusDays(Integer.parseInt(k[0].substring(1)))).toString();
            out.add(obj("date", date, "localName", k[1], "name", k[1], "countryCode", country, "fixed", fixed, "global", true,
                    "counties", null, "launchYear", null, "types", List.of("Public")));
        }
        out.sort(Comparator.comparing(o -> str(m(o).get("date"))));
        return out;
    }

    /** Form fields of a url-encoded body; of a multipart one, text parts as they are and files as "name (n bytes)". */
    static Map<String, String> form(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), ISO_8859_1), type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> f = new LinkedHashMap<>();
        int b = type.indexOf("boundary=");
        if (b >= 0) {
            for (String part : body.split(Pattern.quote("--" + type.substring(b + 9).replace("\"", "")))) {
                int h = part.indexOf("\r\n\r\n");
                Matcher n = Pattern.compile(" name=\"([^\"]*)\"").matcher(part), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part);
                if (h < 0 || !n.find()) continue;
                String v = part.substring(h + 4, part.length() - 2);
                f.put(n.group(1), file.find() && file.start() < h ? file.group(1) + " (" + v.length() + " bytes)" : new String(v.getBytes(ISO_8859_1), UTF_8));
            }
        } else {
            for (String kv : new String(body.getBytes(ISO_8859_1), UTF_8).split("&")) {
                int e = kv.indexOf('=');
                if (!kv.isEmpty()) f.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), UTF_8), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), UTF_8));
            }
        }
        return f;
    }

    /** First map of the list whose key has that value; key null: the user whose device has that bleAddress. */
    static Map<String, Object> find(List<Object> list, String key, String value) {
        for (Object o : list) if (key == null ? value.equals(str(dev(m(o)).get("bleAddress"))) : str(m(o).get(key)).equals(value)) return m(o);
        return null;
    }

    static Map<String, Object> dev(Map<String, Object> u) {
        return m(u.get("dispositivo"));
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> o = obj("stato", "ok");
        o.putAll(obj(kv));
        return o;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> m(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> l(Object o) {
        return (List<Object>) o;
    }

    static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    static String toJson(Object o) {
        if (o instanceof Map || o instanceof List) {
            boolean map = o instanceof Map;
            StringJoiner j = new StringJoiner(",", map ? "{" : "[", map ? "}" : "]");
            for (Object e : map ? m(o).entrySet() : l(o))
                j.add(map ? toJson(((Map.Entry<?, ?>) e).getKey()) + ":" + toJson(((Map.Entry<?, ?>) e).getValue()) : toJson(e));
            return j.toString();
        }
        if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
        StringBuilder b = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    /** Reads JSON text: objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double. */
    static final class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                Map<String, Object> o = new LinkedHashMap<>();
                List<Object> a = new ArrayList<>();
                i++;
                while (Character.isWhitespace(s.charAt(i))) i++;
                if (s.charAt(i) == (c == '{' ? '}' : ']')) i++;
                else do {
                    if (c == '[') a.add(value());
                    else {
                        String k = (String) value();
                        while (s.charAt(i++) != ':') ;
                        o.put(k, value());
                    }
                    while (Character.isWhitespace(s.charAt(i))) i++;
                } while (s.charAt(i++) == ',');
                return c == '{' ? o : a;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; (c = s.charAt(i++)) != '"'; b.append(c))
                    if (c == '\\') {
                        c = s.charAt(i++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        } else if ("bfnrt".indexOf(c) >= 0) c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                return b.toString();
            }
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) {
                    i += w.length();
                    return w.equals("null") ? null : Boolean.valueOf(w);
                }
            int j = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(j, i);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n);
        }
    }
}
