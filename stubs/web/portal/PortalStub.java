// Stand-in for the customer's web portal that HttpSync posts to (a server that can't be had here).
// An HTTPS server on localhost with a certificate for localhost that the JDK's keytool makes at
// start; it checks each posted form row (flag, imei, epc), acknowledges or refuses it, and keeps
// the rows it accepted. Run: java stubs/web/portal/PortalStub.java 8443
package portal;

import com.sun.net.httpserver.HttpExchange;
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
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalStub {
    private static final Set<String> FLAGS = Set.of("MASTER", "SCAN", "SEARCH", "AUDIT");
    private static final char[] PASSWORD = "portal-stand-in".toCharArray();
    private final List<Map<String, String>> rows = new CopyOnWriteArrayList<>();
    private final KeyStore keyStore;
    private final HttpsServer server;
    private volatile String refusal;

    public PortalStub(int port) throws Exception {
        File dir = Files.createTempDirectory("portal").toFile(); File file = new File(dir, "localhost.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) { keyStore.load(in, PASSWORD); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }
    /** The rows accepted so far, in the order they came. */
    public List<Map<String, String>> rows() { return new ArrayList<>(rows); }
    /** Holds the server's certificate, for a client that is to trust it. */
    public KeyStore keyStore() { return keyStore; }
    public void stop() { server.stop(0); }
    /** From now on every well-formed row is refused with this message, in a 200 reply whose body reports the failure. */
    public void refuseRows(String message) { refusal = message; }

    private void handle(HttpExchange ex) throws java.io.IOException {
        Map<String, String> row = new LinkedHashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) row.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String reason = !"POST".equals(ex.getRequestMethod()) ? "POST only"
                : !FLAGS.contains(row.getOrDefault("flag", "")) ? "unknown flag"
                : row.getOrDefault("imei", "").isEmpty() ? "imei missing"
                : row.getOrDefault("epc", "").isEmpty() ? "epc missing" : null;
        int code = reason == null ? 200 : 400;
        if (reason == null) reason = refusal;
        if (reason == null) rows.add(row);
        byte[] body = (reason == null ? "{\"status\":\"success\"}" : code == 200 ? "{\"success\":false,\"message\":\"" + reason + "\"}"
                : "{\"status\":\"rejected\",\"message\":\"" + reason + "\"}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        System.out.println((reason == null ? "accepted " : "refused (" + reason + ") ") + row);
    }

    public static void main(String[] args) throws Exception {
        PortalStub portal = new PortalStub(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Portal stand-in on https://localhost:" + portal.port() + "/  (Settings host: localhost:" + portal.port() + "/handheld)");
    }
}
