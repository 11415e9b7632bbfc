/*
 * STAND-IN (not part of the app): replaces three outside services of the app's maker that cannot be had here.
 *  1. The app's own OCR / credit socket server (SocketClientTask protocol, reached through OCRServerManager via the
 *     Prefs "loc_ip0".."loc_ip4" = "127.0.0.1:<port>" with "avb_access" = true).
 *  2. ABBYY's Cloud OCR SDK v1 business-card web service used by abbyy.ocr4.RecognitionService
 *     (base URL "url", application "id" and "pwd" in the Prefs JSON "part_set1"); it answers only the application id
 *     and password it was started with (HTTP Basic), else 401 Unauthorized.
 *  3. The app maker's web server https://cardreader.example (GoogleHelper.loadSets, downloadBaner), on 127.0.0.2:443
 *     through the hosts file and certificate of Https.java: it serves the remote settings files kept in
 *     stubs/servers/sets/ with this stand-in's addresses and ABBYY application filled in, and a placeholder banner.
 * Recognition is real: the uploaded image goes to Debian's tesseract ("tesseract <file> stdout").
 * Billing/licence: every user (e-mail) starts with 0 credits; each recognition ("012") uses one; purchases ("pup"),
 * coupons ("usc") and corporate keys ("gck", "sck", user_key other than "universal_key") are refused with the error
 * codes SocketClientTask handles. Credits come only from grantCredits(email, n) or the start option --credits email=n.
 *
 * Run:   java -cp target/test-classes stubs.OcrServer --port 5050 [--http-port 5051] [--settings-port 443]
 *            [--abbyy-id bcr-app --abbyy-password secret] [--cert-dir dir] [--credits user@example.com=10 ...]
 * Tests: OcrServer s = OcrServer.start(0, 0, 443, id, password); s.getPort(); s.getHttpPort(); s.grantCredits(email, n);
 *        s.stop();
 */

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class OcrServer {
    /** SocketClientTask's fixed wire key. */
    static final String KEY = "gdCXVNCf0Z1o0LaXQhMTRPjfsT54JN9G0jF9C4YtCs0b3Q";

    // error sub-codes as SocketClientTask maps them
    static final String ERR_GET_KEY = "009";        // soc_server_error_accepted_key
    static final String ERR_INVALID_KEY = "002";    // soc_server_error_invalid_key
    static final String ERR_UNKNOWN_REQUEST = "005";
    static final String ERR_NO_CREDITS = "012";     // error_enough_credis
    static final String ERR_EMPTY_EMAIL = "014";
    static final String ERR_DUPLICATE_PAY = "016";  // error_dublikate_pay (the client's only purchase refusal)
    static final String ERR_KEY_DONT_EXISTS = "020";// soc_server_error_key_dont_find
    static final String ERR_INVALID_IMAGE = "022";  // soc_server_error_invalid_image
    static final String ERR_COUPON_INVALID = "031"; // server_error_invalid_coupon

    static final String SETTINGS_HOST = "cardreader.example";
    static final String SETTINGS_ADDRESS = "127.0.0.2";
    /** The settings files (GoogleHelper.loadSets: the build's set file and common_set) that the web server serves. */
    static final Path SETS = Paths.get("stubs", "servers", "sets");
    private Path sets = SETS;

    private final ServerSocket serverSocket;
    private final HttpServer httpServer;
    private HttpsServer settingsServer;
    private final String abbyyId;
    private final String abbyyPassword;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "OcrServer-worker");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, int[]> credits = new ConcurrentHashMap<>();   // email -> {total, used}
    private final Map<String, String> abbyyTasks = new ConcurrentHashMap<>(); // taskId -> result XML ("" = failed)
    private final Random random = new Random();
    private volatile boolean running = true;

    private OcrServer(int port, int httpPort, String abbyyId, String abbyyPassword) throws IOException {
        this.abbyyId = abbyyId;
        this.abbyyPassword = abbyyPassword;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        serverSocket = new ServerSocket(port, 50, loopback);
        httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        httpServer.createContext("/", this::handleHttp);
        httpServer.setExecutor(workers);
    }

    /**
     * Starts the socket and ABBYY servers on 127.0.0.1 (a port of 0 picks a free one) and, if settingsPort >= 0, the
     * web server with the certificate of Https.DIR; ABBYY answers the application abbyyId / abbyyPassword.
     */
    public static OcrServer start(int port, int httpPort, int settingsPort, String abbyyId, String abbyyPassword) throws Exception {
        return start(port, httpPort, settingsPort, abbyyId, abbyyPassword, Https.DIR, SETS);
    }

    /** The same, with the certificate of certDir, serving the settings files of the folder sets. */
    public static OcrServer start(int port, int httpPort, int settingsPort, String abbyyId, String abbyyPassword,
                                  Path certDir, Path sets) throws Exception {
        OcrServer server = new OcrServer(port, httpPort, abbyyId, abbyyPassword);
        server.sets = sets;
        if (settingsPort >= 0) {
            server.settingsServer = Https.start(SETTINGS_ADDRESS, settingsPort, certDir, server::handleSettings, server.workers);
        }
        server.httpServer.start();
        Thread acceptor = new Thread(server::acceptLoop, "OcrServer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public int getHttpPort() {
        return httpServer.getAddress().getPort();
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignore) {
        }
        httpServer.stop(0);
        if (settingsServer != null) settingsServer.stop(0);
        workers.shutdownNow();
    }

    /** Adds n credits to the user's total (the only way a user gets credits). */
    public void grantCredits(String email, int n) {
        synchronized (credits) {
            account(email)[0] += n;
        }
    }

    /** Credits the user has used so far. */
    public int usedCredits(String email) {
        synchronized (credits) {
            return account(email)[1];
        }
    }

    private int[] account(String email) {
        return credits.computeIfAbsent(email.trim().toLowerCase(Locale.US), e -> new int[]{0, 0});
    }

    // ------------------------------------------------------------------ cipher (the app's Utils.es/ds)

    static String es(String text, String key) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < t.length; i++) {
            t[i] ^= k[i % k.length];
        }
        return Base64.getEncoder().encodeToString(t);
    }

    static String ds(String cipher, String key) {
        byte[] t = Base64.getDecoder().decode(cipher.trim());
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < t.length; i++) {
            t[i] ^= k[i % k.length];
        }
        return new String(t, StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ socket protocol

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                workers.execute(() -> serve(socket));
            } catch (IOException e) {
                if (running) log("accept: " + e);
            } catch (java.util.concurrent.RejectedExecutionException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket;
             DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
             DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
            String msg = in.readUTF();
            String cmd = msg.length() < 3 ? msg : msg.substring(0, 3);
            String body = msg.substring(cmd.length());
            if ("012".equals(cmd)) {
                recognise(ds(body, KEY), in, out);
            } else if ("brq".equals(cmd)) {
                if (!authorise(in, out)) return;
                String request;
                try {
                    request = in.readUTF();     // "tec": the client closes after "bwr"
                } catch (EOFException e) {
                    log("tec: connection test ok");
                    return;
                }
                String code = request.length() < 3 ? request : request.substring(0, 3);
                String param = ds(request.substring(code.length()), KEY);
                command(code, params(param), out);
            } else {
                error(out, ERR_UNKNOWN_REQUEST);
            }
        } catch (EOFException e) {
            log("client closed the connection");
        } catch (Exception e) {
            log("connection: " + e);
        }
    }

    /** brq handshake: server sends "<num> <id>", client must answer "<num*3> <id>". */
    private boolean authorise(DataInputStream in, DataOutputStream out) throws IOException {
        long num = 1000 + random.nextInt(900000);
        String id = Long.toHexString(random.nextLong() & 0xffffffffL);
        out.writeUTF("brq" + es(num + " " + id, KEY));
        String answer = in.readUTF();
        if (answer.startsWith("bwr") && ds(answer.substring(3), KEY).equals((num * 3L) + " " + id)) {
            out.writeUTF("bwr");
            return true;
        }
        out.writeUTF("wwr");
        return false;
    }

    private void command(String code, Map<String, String> p, DataOutputStream out) throws IOException {
        String email = p.getOrDefault("email", "").trim().toLowerCase(Locale.US);
        log(code + " " + email);
        switch (code) {
            case "122": {           // balance; a typed corporate key is unknown here
                String key = p.getOrDefault("key", "");
                if (!key.isEmpty() && !"universal_key".equals(key)) {
                    error(out, ERR_KEY_DONT_EXISTS);
                    return;
                }
                if (email.isEmpty()) {
                    error(out, ERR_EMPTY_EMAIL);
                    return;
                }
                out.writeUTF(code + es(balance(email), KEY));
                return;
            }
            case "anu":             // new / changed user: registered unpaid
                if (email.isEmpty()) {
                    error(out, ERR_EMPTY_EMAIL);
                    return;
                }
                out.writeUTF(code + es("email=" + email + "\n" + balance(email), KEY));
                return;
            case "pup":             // store orders cannot be verified here: not accepted
                error(out, ERR_DUPLICATE_PAY);
                return;
            case "usc":             // no coupon is valid
                error(out, ERR_COUPON_INVALID);
                return;
            case "gck":             // no corporate key is issued
                error(out, ERR_GET_KEY);
                return;
            case "sck":             // no corporate key exists for any user
                error(out, ERR_KEY_DONT_EXISTS);
                return;
            default:
                error(out, ERR_UNKNOWN_REQUEST);
        }
    }

    private String balance(String email) {
        synchronized (credits) {
            int[] a = account(email);
            return "billing=1\ntotal=" + a[0] + "\nused=" + a[1] + "\n";
        }
    }

    /** 012 → 012 "<num> <id>" → 020 "<id><num*3> <languages>" → 020 {total,used} → 030<len>+bytes → 033, 040.., 071 result → 075Ok. */
    private void recognise(String hello, DataInputStream in, DataOutputStream out) throws IOException, InterruptedException {
        Map<String, String> p = params(hello);
        String email = p.getOrDefault("email", "").trim().toLowerCase(Locale.US);
        log("012 " + email);
        if (email.isEmpty() || "null".equals(email)) {
            error(out, ERR_EMPTY_EMAIL);
            return;
        }
        if (!"universal_key".equals(p.getOrDefault("user_key", "universal_key"))) {
            error(out, ERR_INVALID_KEY);
            return;
        }
        int total, used;
        synchronized (credits) {
            int[] a = account(email);
            total = a[0];
            used = a[1];
        }
        if (used >= total) {
            error(out, ERR_NO_CREDITS);
            return;
        }
        long num = 1000 + random.nextInt(900000);
        String id = Long.toHexString(random.nextLong() & 0xffffffffL);
        out.writeUTF("012" + es(num + " " + id, KEY));

        String lang = in.readUTF();
        String expected = id + (num * 3L) + " ";
        if (!lang.startsWith("020") || !ds(lang.substring(3), KEY).startsWith(expected)) {
            out.writeUTF("wwr");
            return;
        }
        out.writeUTF("020" + es("{\"total\":" + total + ",\"used\":" + used + "}", KEY));

        String file = in.readUTF();
        if (!file.startsWith("030")) {
            error(out, ERR_UNKNOWN_REQUEST);
            return;
        }
        int length = Integer.parseInt(file.substring(3).trim());
        byte[] image = new byte[length];
        in.readFully(image);
        out.writeUTF("033");

        String text = tesseract(image, out);
        if (text.trim().isEmpty()) {
            error(out, ERR_INVALID_IMAGE);
            return;
        }
        synchronized (credits) {
            int[] a = account(email);
            if (a[1] >= a[0]) {
                error(out, ERR_NO_CREDITS);
                return;
            }
            a[1]++;
        }
        out.writeUTF("040100");
        out.writeUTF("071" + es(toKeyValueText(new Card(text)), KEY));
        try {
            in.readUTF();           // "075Ok"
        } catch (EOFException ignore) {
        }
    }

    private static void error(DataOutputStream out, String code) throws IOException {
        log("error " + code);
        out.writeUTF("000" + code);
    }

    private static Map<String, String> params(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String line : text.split("\n")) {
            int i = line.indexOf('=');
            if (i > 0) m.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
        }
        return m;
    }

    // ------------------------------------------------------------------ recognition

    /** Runs tesseract on the image; while it works sends progress "040<pct>" when out is not null. */
    private static String tesseract(byte[] image, DataOutputStream out) throws IOException, InterruptedException {
        File img = File.createTempFile("ocrserver", ".jpg");
        File txt = File.createTempFile("ocrserver", ".txt");
        try {
            Files.write(img.toPath(), image);
            Process proc = new ProcessBuilder("tesseract", img.getAbsolutePath(), "stdout")
                    .redirectOutput(txt)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            int pct = 10;
            while (!proc.waitFor(500, TimeUnit.MILLISECONDS)) {
                if (out != null) out.writeUTF("040" + pct);
                pct = Math.min(pct + 10, 90);
            }
            if (proc.exitValue() != 0) return "";
            return new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8);
        } finally {
            img.delete();
            txt.delete();
        }
    }

    /** Business-card fields found in the recognised text by simple rules. */
    static class Card {
        static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+");
        static final Pattern WEB = Pattern.compile("(?i)\\b((https?://)?(www\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)*\\.[a-z]{2,}(/\\S*)?)");
        static final Pattern PHONE = Pattern.compile("\\+?[0-9][0-9 ()./-]{5,}[0-9]");
        static final Pattern NAME = Pattern.compile("[A-Z][A-Za-z'.-]+( [A-Z][A-Za-z'.-]+){1,2}");
        static final Pattern COMPANY = Pattern.compile("(?i).*\\b(inc|ltd|llc|gmbh|corp|corporation|company|co|group|ag|plc|s\\.a|limited|solutions|technologies|systems)\\b\\.?.*");
        static final Pattern JOB = Pattern.compile("(?i).*\\b(manager|director|engineer|ceo|cto|cfo|coo|president|developer|officer|consultant|head|lead|specialist|founder|partner|assistant|designer|analyst|sales|marketing|executive|owner)\\b.*");

        final String text;
        String name = "", firstName = "", lastName = "", company = "", job = "";
        final List<String> phones = new ArrayList<>(), mobiles = new ArrayList<>(), faxes = new ArrayList<>();
        final List<String> emails = new ArrayList<>(), webs = new ArrayList<>();

        Card(String text) {
            this.text = text.replace("\f", "").trim();
            for (String raw : this.text.split("\\r?\\n")) {
                String line = raw.trim();
                if (line.isEmpty()) continue;
                String lower = line.toLowerCase(Locale.US);
                Matcher m = EMAIL.matcher(line);
                boolean hasEmail = false;
                while (m.find()) {
                    emails.add(m.group());
                    hasEmail = true;
                }
                if (hasEmail) continue;
                Matcher ph = PHONE.matcher(line);
                if (ph.find() && ph.group().replaceAll("[^0-9]", "").length() >= 7) {
                    String number = ph.group().trim();
                    if (lower.contains("fax")) faxes.add(number);
                    else if (lower.contains("mob") || lower.contains("cell") || lower.startsWith("m:") || lower.startsWith("m ")) mobiles.add(number);
                    else phones.add(number);
                    continue;
                }
                Matcher w = WEB.matcher(line);
                if ((lower.contains("www.") || lower.contains("http")) && w.find()) {
                    webs.add(w.group(1));
                    continue;
                }
                if (job.isEmpty() && JOB.matcher(line).matches()) {
                    job = line;
                } else if (company.isEmpty() && COMPANY.matcher(line).matches()) {
                    company = line;
                } else if (name.isEmpty() && NAME.matcher(line).matches()) {
                    name = line;
                    String[] parts = line.split(" ");
                    firstName = parts[0];
                    lastName = parts[parts.length - 1];
                }
            }
        }
    }

    /** "Key: value" lines read by CardData.setDataFromText, then the whole text after "Text:". */
    static String toKeyValueText(Card c) {
        StringBuilder sb = new StringBuilder();
        line(sb, "Name", c.name);
        line(sb, "FirstName", c.firstName);
        line(sb, "LastName", c.lastName);
        line(sb, "Company", c.company);
        line(sb, "JobPosition", c.job);
        for (String v : c.phones) line(sb, "Phone", v);
        for (String v : c.mobiles) line(sb, "Mobile", v);
        for (String v : c.faxes) line(sb, "Fax", v);
        for (String v : c.emails) line(sb, "Email", v);
        for (String v : c.webs) line(sb, "Web", v);
        sb.append("\nText:\n").append(c.text).append('\n');
        return sb.toString();
    }

    private static void line(StringBuilder sb, String key, String value) {
        if (!value.isEmpty()) sb.append(key).append(": ").append(value).append('\n');
    }

    /** ABBYY Cloud OCR SDK business-card XML, read by CardData.setDataFromXML. */
    static String toAbbyyXml(Card c) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<document xmlns=\"http://ocrsdk.com/schema/recognizedBusinessCard-1.0.xsd\" version=\"1.0\" producer=\"ABBYY Cloud OCR SDK\">\n"
                + "<businessCard imageRotation=\"noRotation\">\n");
        if (!c.name.isEmpty()) {
            sb.append("<field type=\"Name\"><value>").append(xml(c.name)).append("</value>")
                    .append("<fieldComponent type=\"FirstName\"><value>").append(xml(c.firstName)).append("</value></fieldComponent>")
                    .append("<fieldComponent type=\"LastName\"><value>").append(xml(c.lastName)).append("</value></fieldComponent>")
                    .append("</field>\n");
        }
        field(sb, "Company", c.company);
        if (!c.job.isEmpty()) {
            sb.append("<field type=\"Job\"><value>").append(xml(c.job)).append("</value>")
                    .append("<fieldComponent type=\"JobPosition\"><value>").append(xml(c.job)).append("</value></fieldComponent>")
                    .append("</field>\n");
        }
        for (String v : c.phones) field(sb, "Phone", v);
        for (String v : c.mobiles) field(sb, "Mobile", v);
        for (String v : c.faxes) field(sb, "Fax", v);
        for (String v : c.emails) field(sb, "Email", v);
        for (String v : c.webs) field(sb, "Web", v);
        field(sb, "Text", c.text);
        return sb.append("</businessCard>\n</document>\n").toString();
    }

    private static void field(StringBuilder sb, String type, String value) {
        if (!value.isEmpty()) sb.append("<field type=\"").append(type).append("\"><value>").append(xml(value)).append("</value></field>\n");
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ ABBYY Cloud OCR SDK v1 (HTTP)

    private void handleHttp(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            log("http " + ex.getRequestMethod() + " " + path);
            if (path.startsWith("/result/") && "GET".equals(ex.getRequestMethod())) {
                String result = abbyyTasks.get(path.substring("/result/".length()));
                if (result == null || result.isEmpty()) {
                    reply(ex, 404, "<error><message>Not Found</message></error>");
                } else {
                    reply(ex, 200, result);
                }
                return;
            }
            String auth = "Basic " + Base64.getEncoder().encodeToString((abbyyId + ":" + abbyyPassword).getBytes(StandardCharsets.UTF_8));
            if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, "<error><message language=\"english\">Unauthorized</message></error>");
                return;
            }
            if ("/processBusinessCard".equals(path) && "POST".equals(ex.getRequestMethod())) {
                byte[] image;
                try (InputStream body = ex.getRequestBody()) {
                    image = body.readAllBytes();
                }
                String taskId = UUID.randomUUID().toString();
                abbyyTasks.put(taskId, "");
                String text = tesseract(image, null);
                abbyyTasks.put(taskId, text.trim().isEmpty() ? "" : toAbbyyXml(new Card(text)));
                reply(ex, 200, taskXml(ex, taskId, "Queued"));
            } else if ("/getTaskStatus".equals(path) && "GET".equals(ex.getRequestMethod())) {
                String taskId = query == null ? "" : params(query.replace('&', '\n')).getOrDefault("taskId", "");
                String result = abbyyTasks.get(taskId);
                if (result == null) {
                    reply(ex, 404, "<error><message language=\"english\">Task not found</message></error>");
                } else {
                    reply(ex, 200, taskXml(ex, taskId, result.isEmpty() ? "ProcessingFailed" : "Completed"));
                }
            } else {
                reply(ex, 404, "<error><message language=\"english\">Not Found</message></error>");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private String taskXml(HttpExchange ex, String taskId, String status) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response><task id=\"")
                .append(taskId).append("\" status=\"").append(status).append("\" filesCount=\"1\" credits=\"0\"");
        if ("Completed".equals(status)) {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "127.0.0.1:" + getHttpPort();
            sb.append(" resultUrl=\"").append(xml("http://" + host + "/result/" + taskId)).append('"');
        } else if ("ProcessingFailed".equals(status)) {
            sb.append(" error=\"No text recognised\"");
        } else {
            sb.append(" estimatedProcessingTime=\"1\"");
        }
        return sb.append("/></response>\n").toString();
    }

    // ------------------------------------------------------------------ the maker's web server (HTTPS)

    private void handleSettings(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            log("https " + ex.getRequestMethod() + " " + path);
            Path file = sets.resolve(path.replaceFirst("^/files/bcr/sets/", ""));
            if (path.startsWith("/files/bcr/sets/") && !path.contains("..") && Files.isRegularFile(file)) {
                String set = Files.readString(file)
                        .replace("${OCR_HOST}", "127.0.0.1").replace("${OCR_PORT}", String.valueOf(getPort()))
                        .replace("${ABBYY_URL}", "http://127.0.0.1:" + getHttpPort())
                        .replace("${ABBYY_ID}", abbyyId).replace("${ABBYY_PASSWORD}", abbyyPassword)
                        .replace("${BANNERS}", "https://" + SETTINGS_HOST + "/files/bcr/banners/");
                reply(ex, 200, "application/json", set.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/files/bcr/banners/banner.png")) {
                reply(ex, 200, "image/png", banner());
            } else {
                reply(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** A placeholder banner: a wide plain picture that the main screen shows (narrower than the screen, at most 6:1). */
    private static byte[] banner() throws IOException {
        BufferedImage image = new BufferedImage(300, 50, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 50; y++) {
                image.setRGB(x, y, y < 5 || y >= 45 ? 0xFFFFFF : 0x1565C0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        reply(ex, status, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static void log(String s) {
        System.err.println("[OcrServer] " + s);
    }

    // ------------------------------------------------------------------ command line

    public static void main(String[] args) throws Exception {
        int port = 5050;
        int httpPort = -1;
        int settingsPort = 443;
        String abbyyId = "bcr-app";
        String abbyyPassword = "bcr-secret";
        Path certDir = Https.DIR;
        List<String> grants = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--http-port": httpPort = Integer.parseInt(args[++i]); break;
                case "--settings-port": settingsPort = Integer.parseInt(args[++i]); break;
                case "--abbyy-id": abbyyId = args[++i]; break;
                case "--abbyy-password": abbyyPassword = args[++i]; break;
                case "--cert-dir": certDir = Paths.get(args[++i]); break;
                case "--credits": grants.add(args[++i]); break;
                default:
                    System.err.println("usage: stubs.OcrServer [--port 5050] [--http-port 5051] [--settings-port 443]"
                            + " [--abbyy-id id --abbyy-password pwd] [--cert-dir dir] [--credits email=n]...");
                    System.exit(2);
            }
        }
        OcrServer server = start(port, httpPort < 0 ? (port == 0 ? 0 : port + 1) : httpPort, settingsPort, abbyyId, abbyyPassword, certDir, SETS);
        for (String g : grants) {
            int i = g.lastIndexOf('=');
            server.grantCredits(g.substring(0, i), Integer.parseInt(g.substring(i + 1)));
        }
        System.out.println("OcrServer: socket 127.0.0.1:" + server.getPort()
                + " (Prefs loc_ip0), ABBYY http://127.0.0.1:" + server.getHttpPort() + " (part_set1 url)");
        if (server.settingsServer != null) {
            System.out.println("  settings: https://" + SETTINGS_HOST + "/files/bcr/sets/ on " + SETTINGS_ADDRESS + ":" + settingsPort
                    + "; app JVM: " + Https.jvmOptions(certDir));
        }
        Thread.currentThread().join();
    }
}
