// Shared by the HTTPS stand-ins (not part of the app). The app writes https host names into its code; each name is
// answered by the stand-in that replaces its service, on a loopback address of its own and port 443 (the URLs have
// no port): the CRMs (CrmServer) on 127.0.0.1, the app maker's web server (OcrServer's settings host) on 127.0.0.2,
// Cognito and S3 (AwsServer) on 127.0.0.3. A run reaches them through ONE hosts file (-Djdk.net.hosts.file=<dir>/hosts)
// and trusts ONE self-signed certificate made for all the names by the JDK's keytool
// (-Djavax.net.ssl.trustStore=<dir>/truststore.p12, password "changeit"). Both are written into <dir> (the tests'
// target/stand-ins) and kept while the names stay the same, so that the stand-ins can run at the same time.

package stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Https {

    static final String STORE_PASS = "changeit";

    /** Where the tests keep the hosts file and the certificate (the surefire argLine names the same files). */
    public static final Path DIR = Paths.get("target", "stand-ins");

    private Https() {
    }

    /** Host name -> loopback address of the stand-in that answers for it. */
    static Map<String, String> addresses() {
        Map<String, String> m = new LinkedHashMap<>();
        for (String h : CrmServer.HOSTS.keySet()) m.put(h, "127.0.0.1");
        m.put(OcrServer.SETTINGS_HOST, OcrServer.SETTINGS_ADDRESS);
        for (String h : AwsServer.HOSTS) m.put(h, AwsServer.ADDRESS);
        return m;
    }

    public static Path hostsFile(Path dir) { return dir.resolve("hosts"); }

    public static Path trustStore(Path dir) { return dir.resolve("truststore.p12"); }

    /** HTTPS on address:port with the certificate of dir; writes the hosts file beside it. */
    static HttpsServer start(String address, int port, Path dir, HttpHandler handler, Executor executor) throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, port), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(dir)));
        https.createContext("/", handler);
        https.setExecutor(executor);
        https.start();
        return https;
    }

    /** Writes the hosts file and the key and trust stores into dir (a run needs them before its first https call). */
    public static synchronized SSLContext sslContext(Path dir) throws Exception {
        Files.createDirectories(dir);
        StringBuilder hosts = new StringBuilder("127.0.0.1 localhost\n");
        StringBuilder names = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
        for (Map.Entry<String, String> e : addresses().entrySet()) {
            hosts.append(e.getValue()).append(' ').append(e.getKey()).append('\n');
            names.append(",dns:").append(e.getKey());
        }
        Files.writeString(hostsFile(dir), hosts.toString());
        Path ks = dir.resolve("keystore.p12"), ts = trustStore(dir), pem = dir.resolve("cert.pem"), san = dir.resolve("san.txt");
        if (!Files.exists(ks) || !Files.exists(ts) || !Files.exists(san) || !Files.readString(san).equals(names.toString())) {
            for (Path p : List.of(ks, ts, pem)) Files.deleteIfExists(p);
            keytool("-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stand-in", "-ext", names.toString(), "-storetype", "PKCS12",
                    "-keystore", ks.toString(), "-storepass", STORE_PASS, "-keypass", STORE_PASS);
            keytool("-exportcert", "-rfc", "-alias", "stand-in", "-keystore", ks.toString(), "-storepass", STORE_PASS, "-file", pem.toString());
            // unencrypted certificate entries: the truststore loads with or without javax.net.ssl.trustStorePassword
            keytool("-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE", "-J-Dkeystore.pkcs12.macAlgorithm=NONE",
                    "-importcert", "-noprompt", "-alias", "stand-in", "-file", pem.toString(), "-storetype", "PKCS12",
                    "-keystore", ts.toString(), "-storepass", STORE_PASS);
            Files.writeString(san, names.toString());
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) { keyStore.load(in, STORE_PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** The JVM options that make a run reach the stand-ins. */
    static String jvmOptions(Path dir) {
        return "-Djdk.net.hosts.file=" + hostsFile(dir).toAbsolutePath() + " -Djavax.net.ssl.trustStore="
                + trustStore(dir).toAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASS;
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        Collections.addAll(cmd, args);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }
}
