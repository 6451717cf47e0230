/*
 * QuizSiteServer - a stand-in for the quiz site's server (www.quizsite.example), used by the tests
 * and for starting the app locally. It answers the four calls the app makes, in the form the app
 * makes them (see api/ActivateTrialAsync, api/SendTestsAsync, api/SendNewPasswordAsync and
 * utils/HttpUtils):
 *
 *   GET  /_ext_android_init.php?hash=..&brand=..&version=..&lng=..
 *        -> text "ok" for a device hash not seen before, "used" for a hash that already had its trial.
 *   POST /_ext_login.php   hash=..&email=..&heslo=..   (email is URL-encoded, heslo = lowercase SHA-1 hex)
 *        -> {"vysledek":"OK"} or {"vysledek":"ERR","duvod":..}; a wrong password's reason contains
 *           "heslo", an unknown account's reason does not.
 *   POST /_ext_upload.php  json=[TestForSend, ..]      (the gson text is URL-encoded)
 *        -> {"vysledek":"ok"} after every test was checked and stored, else {"vysledek":"ERR","duvod":..}.
 *   POST /_ext_psw.php     hash=..&lng=..&email=..     (email is URL-encoded)
 *        -> {"vysledek":"OK"} after a new password was set and the mail written, else ERR with duvod.
 *
 * Run (JDK 17 single-file launcher, no libraries):
 *   java stubs/QuizSiteServer.java <dataDir> <port> <keystore.p12> <storePassword>
 * It listens on 127.0.0.1:<port> over TLS with the key in the PKCS12 keystore (key password = store
 * password). The app's URLs have no port, so the app itself needs port 443.
 *
 * Files in <dataDir> (created when missing):
 *   accounts.txt      one "email password" per line (plain password; '#' lines are comments). If it is
 *                     missing at start, accounts.txt from the folder of this source file is copied in.
 *                     It is read on every request; e-mails compare case-insensitively.
 *   trial_hashes.txt  one line per device given a trial: hash, brand, version, lng, time (tab separated).
 *   tests.txt         one line per uploaded test, tab separated: received time, email, groupCode,
 *                     resultCode, correctAnswers/answersNum, totalReachedPoints, startTime, duration,
 *                     versionCode, language, brand, hash, answers. answers is
 *                     "order:id:userAnswer/correctAnswer:answerOrder" per question, joined by ';'.
 *   outbox.txt        the new-password mails that would have been sent, one after another.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class QuizSiteServer {

    private static Path dataDir;
    private static final Object LOCK = new Object();
    private static final Set<String> trialHashes = new HashSet<String>();
    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: java QuizSiteServer.java <dataDir> <port> <keystore.p12> <storePassword>");
            System.exit(2);
        }
        dataDir = Path.of(args[0]);
        Files.createDirectories(dataDir);
        Path accounts = dataDir.resolve("accounts.txt");
        if (!Files.exists(accounts)) {
            Files.copy(seedAccountsFile(), accounts);
        }
        Path hashes = dataDir.resolve("trial_hashes.txt");
        if (Files.exists(hashes)) {
            for (String line : Files.readAllLines(hashes, StandardCharsets.UTF_8)) {
                if (!line.isBlank()) trialHashes.add(line.split("\t")[0].trim());
            }
        }

        char[] pass = args[3].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[2])) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/_ext_android_init.php", wrap("GET", QuizSiteServer::init));
        server.createContext("/_ext_login.php", wrap("POST", QuizSiteServer::login));
        server.createContext("/_ext_upload.php", wrap("POST", QuizSiteServer::upload));
        server.createContext("/_ext_psw.php", wrap("POST", QuizSiteServer::newPassword));
        server.start();
        System.out.println("QuizSiteServer on https://127.0.0.1:" + args[1] + ", data in " + dataDir.toAbsolutePath());
    }

    /** accounts.txt next to this source file (stubs/), else stubs/accounts.txt under the working folder. */
    private static Path seedAccountsFile() {
        try {
            File f = new File(QuizSiteServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path p = (f.isDirectory() ? f : f.getParentFile()).toPath().resolve("accounts.txt");
            if (Files.exists(p)) return p;
        } catch (Exception e) { }
        return Path.of("stubs", "accounts.txt");
    }

    // ------------------------------------------------------------------ handlers

    interface Handler { void handle(HttpExchange ex, String body) throws Exception; }

    /** Checks the method, reads the body and runs the handler under one lock; errors give HTTP 500. */
    private static HttpHandler wrap(String method, Handler h) {
        return ex -> {
            try {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " [" + body.length() + " chars]"));
                if (!ex.getRequestMethod().equals(method)) {
                    reply(ex, 405, "text/plain", "method not allowed");
                } else if (!ex.getRequestURI().getPath().equals(ex.getHttpContext().getPath())) {
                    reply(ex, 404, "text/plain", "not found");
                } else {
                    synchronized (LOCK) {
                        h.handle(ex, body);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                try { reply(ex, 500, "text/plain", "internal error"); } catch (Exception ignored) { }
            } finally {
                ex.close();
            }
        };
    }

    private static void init(HttpExchange ex, String body) throws Exception {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String hash = decode(q.getOrDefault("hash", "")).trim().toLowerCase();
        if (!hash.matches("[0-9a-f]{1,128}")) {
            reply(ex, 400, "text/plain", "bad hash");
            return;
        }
        if (trialHashes.contains(hash)) {
            reply(ex, 200, "text/plain", "used");
            return;
        }
        String line = hash + "\t" + clean(decode(q.getOrDefault("brand", ""))) + "\t" + clean(decode(q.getOrDefault("version", "")))
                + "\t" + clean(decode(q.getOrDefault("lng", ""))) + "\t" + now();
        append("trial_hashes.txt", line + "\n");
        trialHashes.add(hash);
        reply(ex, 200, "text/plain", "ok");
    }

    private static void login(HttpExchange ex, String body) throws Exception {
        Map<String, String> f = form(body);
        String email = decode(f.getOrDefault("email", "")).trim();   // the app URL-encodes it
        String heslo = f.getOrDefault("heslo", "").trim();
        if (email.isEmpty()) {
            err(ex, "Chybí e-mail");
            return;
        }
        String[] account = findAccount(email);
        if (account == null) {
            err(ex, "Neznámý uživatel " + email);
        } else if (!sha1(account[1]).equals(heslo)) {
            err(ex, "Špatné heslo");
        } else {
            reply(ex, 200, "application/json; charset=UTF-8", "{\"vysledek\":\"OK\"}");
        }
    }

    private static void upload(HttpExchange ex, String body) throws Exception {
        String json = form(body).get("json");
        if (json == null) {
            err(ex, "Chybí parametr json");
            return;
        }
        json = decode(json);   // the app URL-encodes it
        Object parsed;
        try {
            parsed = new Json(json).parseAll();
        } catch (RuntimeException e) {
            err(ex, "Chybný JSON: " + e.getMessage());
            return;
        }
        if (!(parsed instanceof List)) {
            err(ex, "Očekáváno pole testů");
            return;
        }
        StringBuilder records = new StringBuilder();
        int n = 0;
        for (Object o : (List<?>) parsed) {
            n++;
            try {
                records.append(testRecord(o)).append('\n');
            } catch (IllegalArgumentException e) {
                err(ex, "Test " + n + ": " + e.getMessage());
                return;
            }
        }
        append("tests.txt", records.toString());   // all or nothing
        reply(ex, 200, "application/json; charset=UTF-8", "{\"vysledek\":\"ok\"}");
    }

    private static void newPassword(HttpExchange ex, String body) throws Exception {
        Map<String, String> f = form(body);
        String email = decode(f.getOrDefault("email", "")).trim();   // the app URL-encodes it
        boolean czech = decode(f.getOrDefault("lng", "cs")).equalsIgnoreCase("cs");
        if (email.isEmpty()) {
            err(ex, "Chybí e-mail");
            return;
        }
        Path file = dataDir.resolve("accounts.txt");
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        String alphabet = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder pwd = new StringBuilder();
        for (int i = 0; i < 10; i++) pwd.append(alphabet.charAt(random.nextInt(alphabet.length())));
        String account = null;
        for (int i = 0; i < lines.size(); i++) {
            String[] a = parseAccount(lines.get(i));
            if (a != null && a[0].equalsIgnoreCase(email)) {
                account = a[0];
                lines.set(i, a[0] + " " + pwd);
                break;
            }
        }
        if (account == null) {
            err(ex, "Neznámý e-mail " + email);
            return;
        }
        Path tmp = dataDir.resolve("accounts.txt.tmp");
        Files.write(tmp, lines, StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        String mail = "From: info@quizsite.example\nTo: " + account + "\nDate: " + now() + "\n"
                + (czech ? "Subject: Nové heslo\n\nVaše nové heslo je: " : "Subject: New password\n\nYour new password is: ")
                + pwd + "\n----\n";
        append("outbox.txt", mail);
        reply(ex, 200, "application/json; charset=UTF-8", "{\"vysledek\":\"OK\"}");
    }

    // ------------------------------------------------------------------ test checks

    private static String testRecord(Object o) {
        if (!(o instanceof Map)) throw new IllegalArgumentException("není objekt");
        Map<?, ?> t = (Map<?, ?>) o;
        String email = str(t, "email");
        String[] account = findAccount(email);
        if (account == null) throw new IllegalArgumentException("neznámý uživatel " + email);
        long group = num(t, "groupCode");
        if (group < 500 || group > 502) throw new IllegalArgumentException("neznámá skupina " + group);
        long result = num(t, "resultCode");
        if (result < 0 || result > 2) throw new IllegalArgumentException("chybný resultCode " + result);
        long start = num(t, "startTime"), duration = num(t, "duration"), version = num(t, "versionCode");
        long correct = num(t, "correctAnswers"), count = num(t, "answersNum"), points = num(t, "totalReachedPoints");
        String brand = str(t, "brand"), language = str(t, "language"), hash = str(t, "hash");
        if (start < 0 || duration < 0 || correct < 0 || count < 0 || points < 0 || correct > count)
            throw new IllegalArgumentException("chybné počty nebo časy");
        Object qs = t.get("questions");   // gson leaves out a null array
        List<?> questions = qs == null ? List.of() : qs instanceof List ? (List<?>) qs : null;
        if (questions == null || questions.size() != count)
            throw new IllegalArgumentException("questions neodpovídá answersNum");
        StringBuilder answers = new StringBuilder();
        for (Object qo : questions) {
            if (!(qo instanceof Map)) throw new IllegalArgumentException("otázka není objekt");
            Map<?, ?> q = (Map<?, ?>) qo;
            if (!(q.get("answerOrder") instanceof List) || ((List<?>) q.get("answerOrder")).isEmpty())
                throw new IllegalArgumentException("chybí answerOrder");
            StringBuilder order = new StringBuilder();
            for (Object a : (List<?>) q.get("answerOrder")) {
                if (!(a instanceof Long)) throw new IllegalArgumentException("answerOrder není pole čísel");
                order.append(order.length() == 0 ? "" : ",").append(a);
            }
            if (answers.length() > 0) answers.append(';');
            answers.append(num(q, "questionOrder")).append(':').append(num(q, "id")).append(':')
                    .append(num(q, "userAnswer")).append('/').append(num(q, "correctAnswer")).append(':').append(order);
        }
        return now() + "\t" + account[0] + "\t" + group + "\t" + result + "\t" + correct + "/" + count + "\t" + points + "\t" + start
                + "\t" + duration + "\t" + version + "\t" + clean(language) + "\t" + clean(brand) + "\t" + clean(hash) + "\t" + answers;
    }

    private static long num(Map<?, ?> m, String key) {
        Object v = m.get(key);
        if (!(v instanceof Long)) throw new IllegalArgumentException("pole " + key + " chybí nebo není celé číslo");
        return (Long) v;
    }

    private static String str(Map<?, ?> m, String key) {
        Object v = m.get(key);
        if (!(v instanceof String)) throw new IllegalArgumentException("pole " + key + " chybí nebo není text");
        return (String) v;
    }

    // ------------------------------------------------------------------ helpers

    /** {email, password} from a line of accounts.txt, null for blank and comment lines. */
    private static String[] parseAccount(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return null;
        String[] p = line.split("\\s+", 2);
        return new String[] { p[0], p.length > 1 ? p[1].trim() : "" };
    }

    private static String[] findAccount(String email) {
        try {
            for (String line : Files.readAllLines(dataDir.resolve("accounts.txt"), StandardCharsets.UTF_8)) {
                String[] a = parseAccount(line);
                if (a != null && a[0].equalsIgnoreCase(email.trim())) return a;
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Splits a form or query string; values stay as sent (not URL-decoded). */
    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s == null) return m;
        for (String part : s.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) m.put(part.substring(0, eq), part.substring(eq + 1));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Lowercase SHA-1 hex of the UTF-8 bytes, the same as OtherUtils.getSha1Hex. */
    private static String sha1(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static String now() {
        return OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** Keeps a field inside its column of a one-line record. */
    private static String clean(String s) {
        return s.replaceAll("[\\t\\r\\n]", " ");
    }

    private static void append(String name, String text) throws Exception {
        Files.writeString(dataDir.resolve(name), text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void err(HttpExchange ex, String reason) throws Exception {
        reply(ex, 200, "application/json; charset=UTF-8", "{\"vysledek\":\"ERR\",\"duvod\":" + quote(reason) + "}");
    }

    /** JSON string with every non-ASCII character as \\uXXXX, so the reply reads the same in any charset. */
    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    /** Minimal JSON reader: objects to Map, arrays to List, integers to Long, other numbers to Double. */
    static class Json {
        private final String s;
        private int i = 0;

        Json(String s) { this.s = s; }

        Object parseAll() {
            Object v = value();
            ws();
            if (i != s.length()) throw error("text za koncem");
            return v;
        }

        private RuntimeException error(String what) {
            return new RuntimeException(what + " na pozici " + i);
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private char next() {
            ws();
            if (i >= s.length()) throw error("neočekávaný konec");
            return s.charAt(i);
        }

        private void expect(char c) {
            if (next() != c) throw error("očekáváno '" + c + "'");
            i++;
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                i++;
                if (next() == '}') { i++; return m; }
                do {
                    String key = string();
                    expect(':');
                    m.put(key, value());
                } while (comma());
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<Object>();
                i++;
                if (next() == ']') { i++; return l; }
                do { l.add(value()); } while (comma());
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[] { "true", "false", "null" }) {
                if (s.startsWith(w, i)) {
                    i += w.length();
                    return w.equals("null") ? null : Boolean.valueOf(w);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            try {
                return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
            } catch (NumberFormatException e) {
                i = start;
                throw error("neplatná hodnota");
            }
        }

        private boolean comma() {
            if (next() == ',') { i++; return true; }
            return false;
        }

        private String string() {
            if (next() != '"') throw error("očekáván řetězec");
            StringBuilder sb = new StringBuilder();
            i++;
            while (true) {
                if (i >= s.length()) throw error("neukončený řetězec");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                if (i >= s.length()) throw error("neukončený řetězec");
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw error("chybné \\u");
                        try {
                            sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("chybné \\u");
                        }
                        i += 4;
                        break;
                    default: sb.append(e);
                }
            }
        }
    }
}
