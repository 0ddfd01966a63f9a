/*
 * Stand-in for the program's own web service (the https://...example/api/v1/... hosts that the code
 * calls) and for Google's search-suggestion URL, served on 127.0.0.1: HTTPS on port 443, HTTP on
 * port 80. The program reaches it through the JVM's own settings only (a hosts file and a trust
 * store that this class makes), its URLs stay as they are. Each endpoint does the real work from
 * what it is sent and keeps its data in the state folder it is given.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class WebServiceStandIn {

    /**
     * Every host name the program's code names.
     */
    public static final List<String> HOSTS = List.of("api.tagsuite.example", "rest.tagservice.example", "rest.tagtool.example",
            "rest.songeditor.example", "rest.audiolabel.example", "api.audiometa.example", "suggestqueries.google.com");
    public static final String STORE_PASSWORD = "changeit";

    private final Path stateDir;
    private final List<Route> routes = new ArrayList<>();
    private HttpsServer https;
    private HttpServer http;

    public WebServiceStandIn(Path stateDir) {
        this.stateDir = stateDir;
    }

    /**
     * Starts the stand-in until the process ends.
     *
     * @param args the state folder, by default target/webservice
     */
    public static void main(String[] args) throws Exception {
        WebServiceStandIn standIn = new WebServiceStandIn(Paths.get(args.length > 0 ? args[0] : "target/webservice").toAbsolutePath());
        standIn.start(443, 80);
        System.out.println("Web service stand-in on 127.0.0.1:443 (https) and :80 (http), state in " + standIn.stateDir);
        System.out.println("Start the program with -Djdk.net.hosts.file=" + standIn.stateDir.resolve("hosts")
                + " -Djavax.net.ssl.trustStore=" + standIn.stateDir.resolve("truststore.p12")
                + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
    }

    /**
     * Makes, when missing, the certificate for all hosts, the trust store that holds it and the
     * hosts file that maps the hosts (and this machine's name) to 127.0.0.1.
     */
    public static void prepare(Path stateDir) throws IOException, InterruptedException {
        Files.createDirectories(stateDir);
        Path keyStore = stateDir.resolve("server.p12");
        Path trustStore = stateDir.resolve("truststore.p12");
        if (!Files.exists(keyStore) || !Files.exists(trustStore)) {
            Files.deleteIfExists(keyStore);
            Files.deleteIfExists(trustStore);
            Path certificate = stateDir.resolve("server.crt");
            String names = "dns:" + String.join(",dns:", HOSTS) + ",ip:127.0.0.1";
            keytool("-genkeypair", "-alias", "webservice", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=web service stand-in", "-ext", "SAN=" + names, "-keystore", keyStore.toString(),
                    "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "webservice", "-keystore", keyStore.toString(), "-storepass", STORE_PASSWORD,
                    "-file", certificate.toString());
            keytool("-importcert", "-noprompt", "-alias", "webservice", "-file", certificate.toString(),
                    "-keystore", trustStore.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
        }
        Path hosts = stateDir.resolve("hosts");
        if (!Files.exists(hosts)) {
            // the machine's own name, which the program looks up too; the JVM may already resolve from this file
            Process hostname = new ProcessBuilder("hostname").start();
            String machine = new String(hostname.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            Files.writeString(hosts, "127.0.0.1 localhost " + machine + " " + String.join(" ", HOSTS) + "\n");
        }
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    public Path getStateDir() {
        return stateDir;
    }

    /**
     * Adds an endpoint.
     *
     * @param method GET or POST
     * @param host   the host name, or null for every host
     * @param path   a regular expression for the whole path; its groups go to the request
     */
    public void route(String method, String host, String path, Handler handler) {
        routes.add(new Route(method, host, Pattern.compile(path), handler));
    }

    public void start(int httpsPort, int httpPort) throws Exception {
        prepare(stateDir);
        registerEndpoints();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(stateDir.resolve("server.p12").toFile())) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        https.createContext("/", this::dispatch);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::dispatch);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    /**
     * The endpoints of each part of the service.
     */
    private void registerEndpoints() throws IOException {
        ProgramEndpoints.register(this);
        DownloaderEndpoints.register(this);
        UserEndpoints.register(this);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            reply = Reply.json(404, new JSONObject().put("error", "not found: " + path));
            for (Route route : routes) {
                Matcher matcher = route.path.matcher(path);
                if (route.method.equals(exchange.getRequestMethod()) && (route.host == null || route.host.equals(host)) && matcher.matches()) {
                    byte[] body = exchange.getRequestBody().readAllBytes();
                    reply = route.handler.handle(new Request(exchange, host, matcher, new String(body, StandardCharsets.UTF_8)));
                    break;
                }
            }
        } catch (Exception e) {
            reply = Reply.json(500, new JSONObject().put("error", String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /**
     * One endpoint.
     */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static final class Route {
        final String method;
        final String host;
        final Pattern path;
        final Handler handler;

        Route(String method, String host, Pattern path, Handler handler) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.handler = handler;
        }
    }

    /**
     * A request with the groups of the matched path, its query parameters and its body.
     */
    public static final class Request {
        public final HttpExchange exchange;
        public final String host;
        public final Matcher path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final String body;

        Request(HttpExchange exchange, String host, Matcher path, String body) {
            this.exchange = exchange;
            this.host = host;
            this.path = path;
            this.body = body;
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                            keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
                }
            }
        }

        public JSONObject json() {
            return body.isBlank() ? new JSONObject() : new JSONObject(body);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    /**
     * An answer: status, content type and body.
     */
    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(Object json) {
            return json(200, json);
        }

        public static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply text(String text) {
            return new Reply(200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
