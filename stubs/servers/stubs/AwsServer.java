/*
 * STAND-IN (not part of the app): Amazon Cognito Identity and Amazon S3, only as far as the app's calls go
 * (AmazonUtil: CognitoCachingCredentialsProvider, AmazonS3Client, TransferUtility; the log upload of
 * GoogleHelper.doTransfer). The real services cannot be reached here.
 *  - Cognito (cognito-identity.us-east-1.amazonaws.com): GetId gives an identity of the identity pool it was started
 *    with (the app's GlobalVariables.encryptPoolId) and refuses other pools; GetCredentialsForIdentity gives temporary
 *    credentials for an identity it gave.
 *  - S3 (the buckets the app names: GlobalVariables.bucketName, "bcrsets"): PutObject and GetObject signed with an
 *    access key it gave; it keeps the bytes (aws-chunked bodies decoded) and answers with the ETag of their MD5, as the
 *    SDK checks it.
 * HTTPS on 127.0.0.3:443 through the hosts file and certificate that all HTTPS stand-ins share (Https.java).
 *
 * Run:   java -cp target/test-classes stubs.AwsServer [--port 443] [--pool <identity pool id>] [--cert-dir dir]
 * Tests: AwsServer s = AwsServer.start(443, pool, Https.DIR); s.object(bucket, key); s.stop();
 */

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AwsServer {

    static final String ADDRESS = "127.0.0.3";
    static final String COGNITO_HOST = "cognito-identity.us-east-1.amazonaws.com";
    static final List<String> BUCKETS = List.of("bcr-logs-example", "bcrsets");
    // the SDK asks the bucket's region at <bucket>.s3-us-west-1 (its default region), then uses the region's endpoint
    static final List<String> HOSTS = List.of(COGNITO_HOST, "bcr-logs-example.s3.amazonaws.com", "bcrsets.s3.amazonaws.com",
            "bcr-logs-example.s3-us-west-1.amazonaws.com", "bcrsets.s3-us-west-1.amazonaws.com");
    static final Pattern BUCKET_HOST = Pattern.compile("(.+)\\.s3[.-].*amazonaws\\.com");

    private final String pool;
    private final Set<String> identities = ConcurrentHashMap.newKeySet();
    private final Set<String> accessKeys = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>(); // "bucket/key" -> bytes
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "aws-stand-in");
        t.setDaemon(true);
        return t;
    });
    private HttpsServer https;

    private AwsServer(String pool) {
        this.pool = pool;
    }

    public static AwsServer start(int port, String identityPool, Path certDir) throws Exception {
        AwsServer s = new AwsServer(identityPool);
        s.https = Https.start(ADDRESS, port, certDir, s::exchange, s.workers);
        return s;
    }

    public void stop() {
        https.stop(0);
        workers.shutdownNow();
    }

    /** The bytes stored under bucket/key, or null. */
    public byte[] object(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    private void exchange(HttpExchange ex) throws IOException {
        try (ex) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            byte[] body = ex.getRequestBody().readAllBytes();
            log(ex.getRequestMethod() + " " + host + ex.getRequestURI());
            if (host.equals(COGNITO_HOST)) {
                cognito(ex, String.valueOf(ex.getRequestHeaders().getFirst("X-Amz-Target")), new String(body, StandardCharsets.UTF_8));
            } else {
                s3(ex, host, body);
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private void cognito(HttpExchange ex, String target, String body) throws IOException {
        String type = "application/x-amz-json-1.1";
        if (target.endsWith(".GetId")) {
            if (!pool.equals(field(body, "IdentityPoolId"))) {
                reply(ex, 400, type, error("ResourceNotFoundException", "IdentityPool '" + field(body, "IdentityPoolId") + "' not found."), null);
                return;
            }
            String id = pool.substring(0, pool.indexOf(':') + 1) + UUID.randomUUID();
            identities.add(id);
            reply(ex, 200, type, ("{\"IdentityId\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8), null);
        } else if (target.endsWith(".GetCredentialsForIdentity")) {
            String id = field(body, "IdentityId");
            if (!identities.contains(id)) {
                reply(ex, 400, type, error("ResourceNotFoundException", "Identity '" + id + "' not found."), null);
                return;
            }
            String key = "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
            accessKeys.add(key);
            long expiration = System.currentTimeMillis() / 1000 + 3600;
            reply(ex, 200, type, ("{\"IdentityId\":\"" + id + "\",\"Credentials\":{\"AccessKeyId\":\"" + key + "\",\"SecretKey\":\""
                    + UUID.randomUUID() + "\",\"SessionToken\":\"" + UUID.randomUUID() + "\",\"Expiration\":" + expiration + "}}")
                    .getBytes(StandardCharsets.UTF_8), null);
        } else {
            reply(ex, 400, type, error("UnknownOperationException", target), null);
        }
    }

    private void s3(HttpExchange ex, String host, byte[] body) throws Exception {
        // <bucket>.s3[-region].amazonaws.com/<key>
        Matcher h = BUCKET_HOST.matcher(host);
        String bucket = h.matches() ? h.group(1) : "";
        String key = ex.getRequestURI().getPath().substring(1);
        Matcher m = Pattern.compile("Credential=([^/]+)/").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        if (!m.find() || !accessKeys.contains(m.group(1))) {
            reply(ex, 403, "application/xml", s3Error("InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records."), null);
        } else if (!BUCKETS.contains(bucket)) {
            reply(ex, 404, "application/xml", s3Error("NoSuchBucket", "The specified bucket does not exist"), null);
        } else if (key.isEmpty() && ex.getRequestMethod().equals("HEAD")) {
            // the SDK asks where the bucket is: the app's region (Constants.AMAZON_REGION)
            ex.getResponseHeaders().set("x-amz-bucket-region", "us-east-1");
            reply(ex, 200, null, new byte[0], null);
        } else if (ex.getRequestMethod().equals("PUT")) {
            String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
            byte[] data = sha != null && sha.startsWith("STREAMING-") ? unchunk(body) : body;
            objects.put(bucket + "/" + key, data);
            reply(ex, 200, null, new byte[0], etag(data));
        } else if (ex.getRequestMethod().equals("GET") && objects.containsKey(bucket + "/" + key)) {
            byte[] data = objects.get(bucket + "/" + key);
            reply(ex, 200, "application/octet-stream", data, etag(data));
        } else {
            reply(ex, 404, "application/xml", s3Error("NoSuchKey", "The specified key does not exist."), null);
        }
    }

    /** The data of an aws-chunked body: "<hex size>;chunk-signature=...\r\n<data>\r\n" ... up to the chunk of size 0. */
    static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < body.length) {
            int eol = i;
            while (body[eol] != '\r') eol++;
            int size = Integer.parseInt(new String(body, i, eol - i, StandardCharsets.US_ASCII).split(";")[0], 16);
            if (size == 0) break;
            out.write(body, eol + 2, size);
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String etag(byte[] data) throws Exception {
        return "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)) + "\"";
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static byte[] error(String type, String message) {
        return ("{\"__type\":\"" + type + "\",\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] s3Error(String code, String message) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message
                + "</Message></Error>").getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body, String etag) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        if (etag != null) ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("x-amz-request-id", UUID.randomUUID().toString());
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void log(String s) {
        System.err.println("[AwsServer] " + s);
    }

    public static void main(String[] args) throws Exception {
        int port = 443;
        String identityPool = "us-east-1:00000000-0000-0000-0000-000000000000";
        Path certDir = Https.DIR;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--pool": identityPool = args[i + 1]; break;
                case "--cert-dir": certDir = Paths.get(args[i + 1]); break;
                default: System.err.println("usage: stubs.AwsServer [--port 443] [--pool id] [--cert-dir dir]"); System.exit(2);
            }
        }
        start(port, identityPool, certDir);
        System.out.println("AwsServer: Cognito and S3 on https://" + ADDRESS + ":" + port + " for " + String.join(", ", HOSTS));
        System.out.println("  app JVM: " + Https.jvmOptions(certDir));
        Thread.currentThread().join();
    }
}
