/*
 * Stand-in for the app's web API (its backend, which can't be had), written for the tests
 * and the run harness, which start it in-process. One HTTPS server on 127.0.0.1 answers the calls
 * the app makes to ApiEndpointUrl, ApiSignatureEndPointUrl, ApiAccountPhotoEndPointUrl,
 * ApiPhotoEndPointUrl and AppTrackEndpointUrl, and serves the image files, from an in-memory store
 * seeded from stubs/server/seed.json. The subscription check stays in force: every subscriber is
 * answered unpaid unless a test calls setSubscription.
 */
package mivoro.onsight.stub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import mivoro.onsight.services.AppConfiguration;

/**
 * Start it inside the test (the Robolectric sandbox), not in a @BeforeClass, so that pointAppAt
 * sets the AppConfiguration the app sees. Entity names are those of
 * AppConfiguration.EntitiesToSynchronize ("Account", "Product", ...; "SubscriberAccount" works too),
 * plus "CustomerCheckIn" and "DeviceEvent" (the event log).
 */
public final class OnSightApiStandIn {

    /** The seed's subscriber and its users (stubs/server/seed.json). */
    public static final long SUBSCRIBER_ID = 1001;
    public static final String REP_EMAIL = "rep@onsight.test";
    public static final String REP_PASSWORD = "secret1";
    public static final long REP_USER_ID = 1101;
    public static final String FIELD_EMAIL = "field@onsight.test";
    public static final String FIELD_PASSWORD = "secret2";
    public static final long FIELD_USER_ID = 1102;
    public static final long DEMO_SUBSCRIBER_ID = 5;
    public static final String DEMO_EMAIL = "demo@onsight.test";
    public static final String DEMO_PASSWORD = "demo123";

    private final HttpsServer server;
    private final ExecutorService executor;
    private final StandInStore store;
    private final StandInEndpoints endpoints;
    private final String baseUrl;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<Object[]> failures = new ArrayList<>();

    private OnSightApiStandIn(HttpsServer server, ExecutorService executor, Path seedFile) throws IOException {
        this.server = server;
        this.executor = executor;
        this.baseUrl = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
        this.store = new StandInStore(seedFile, baseUrl);
        this.endpoints = new StandInEndpoints(store, baseUrl, appVersionName());
    }

    /**
     * Loads stubs/server/seed.json (below the user.dir, the project folder under Maven) and starts
     * the server on a free port of 127.0.0.1 with the key in the PKCS12 keystore named by the
     * system properties stub.keystore and stub.keystore.password (default target/stub-keystore.p12,
     * onsight-stub).
     */
    public static OnSightApiStandIn start() {
        Path projectDir = Paths.get(System.getProperty("user.dir"));
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext(projectDir)));
            ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
                Thread t = new Thread(runnable, "onsight-api-stand-in");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            OnSightApiStandIn standIn = new OnSightApiStandIn(server, executor, projectDir.resolve("stubs/server/seed.json"));
            server.createContext("/", standIn::handle);
            server.start();
            return standIn;
        } catch (Exception e) {
            throw new IllegalStateException("The web API stand-in could not start: " + e, e);
        }
    }

    private static SSLContext sslContext(Path projectDir) throws Exception {
        String keystore = System.getProperty("stub.keystore", projectDir.resolve("target/stub-keystore.p12").toString());
        char[] password = System.getProperty("stub.keystore.password", "onsight-stub").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        // the JDK's own engine, whatever provider the test runtime put first (Robolectric may add Conscrypt)
        SSLContext context;
        try {
            context = SSLContext.getInstance("TLS", "SunJSSE");
        } catch (java.security.GeneralSecurityException e) {
            context = SSLContext.getInstance("TLS");
        }
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** The versionName of src/main/AndroidManifest.xml, so that no update prompt shows by default. */
    private static String appVersionName() {
        try {
            String manifest = new String(Files.readAllBytes(Paths.get(System.getProperty("user.dir"), "src/main/AndroidManifest.xml")),
                    StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("android:versionName=\"([^\"_]+)").matcher(manifest);
            return m.find() ? m.group(1) : "1.0.0";
        } catch (IOException e) {
            return "1.0.0";
        }
    }

    /** "https://127.0.0.1:&lt;port&gt;/" */
    public String baseUrl() {
        return baseUrl;
    }

    /** Points every endpoint setting of the app at this server. */
    public void pointAppAt() {
        AppConfiguration.ApiEndpointUrl = baseUrl;
        AppConfiguration.ApiSignatureEndPointUrl = baseUrl;
        AppConfiguration.ApiAccountPhotoEndPointUrl = baseUrl;
        AppConfiguration.ApiPhotoEndPointUrl = baseUrl;
        AppConfiguration.AppTrackEndpointUrl = baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // region test controls

    /** The only way to make a subscriber paid (isValid) or expired but allowed to continue. */
    public void setSubscription(long subscriberId, boolean isValid, boolean allowContinue) {
        endpoints.setSubscription(subscriberId, isValid, allowContinue);
    }

    /** Every session key issued so far becomes invalid (status and uploads answer X-Onsight-Session-Valid 0). */
    public void invalidateSessions() {
        endpoints.invalidateSessions();
    }

    /** What auth/GetCurrentVersion answers; by default the app's own versionName. */
    public void setCurrentVersion(String version) {
        endpoints.setCurrentVersion(version);
    }

    /**
     * The next request whose path (without the leading "/", any case) starts with pathPrefix is
     * answered with this status and a JSON {"message"} body, and changes nothing.
     */
    public void failNext(String pathPrefix, int status) {
        String prefix = pathPrefix.startsWith("/") ? pathPrefix.substring(1) : pathPrefix;
        synchronized (failures) {
            failures.add(new Object[] {prefix.toLowerCase(), status});
        }
    }

    // endregion

    // region store access

    /** Copies of the stored records of an entity. */
    public List<JsonObject> records(String entity) {
        return store.records(entity);
    }

    /** A copy of the record with this objectId, or null. */
    public JsonObject find(String entity, long objectId) {
        return store.find(entity, objectId);
    }

    public JsonObject findByUniqueId(String entity, String uniqueId) {
        return store.findByUniqueId(entity, uniqueId);
    }

    /**
     * Upsert by uniqueId, else objectId: the given keys replace the stored ones, a new record gets
     * an objectId (when it has none) and defaults for the keys the app reads; modifiedAt is stamped
     * now, later than any earlier stamp. Returns a copy of the stored record.
     */
    public JsonObject put(String entity, JsonObject record) {
        return store.upsertNow(entity, record.deepCopy());
    }

    /** Every request received, as "METHOD path?query" with the path as the app appends it (no leading "/"). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void clearRequests() {
        requests.clear();
    }

    /** An uploaded file (signature, account photo, form photo) by its file name or path; null when none. */
    public byte[] file(String name) {
        return store.uploadedFile(name);
    }

    /** Test-only: a file the stand-in serves below files/, such as an app update. */
    public void putFile(String relativePath, byte[] content) {
        store.putFile(relativePath, content);
    }

    // endregion

    private void handle(HttpExchange exchange) throws IOException {
        StandInEndpoints.Response response;
        try {
            StandInEndpoints.Request request = new StandInEndpoints.Request();
            request.method = exchange.getRequestMethod();
            String rawPath = exchange.getRequestURI().getRawPath();
            request.path = URLDecoder.decode(rawPath.replaceFirst("^/+", ""), "UTF-8");
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    request.query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value.replace("+", "%2B"), "UTF-8"));
                }
            }
            request.body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            request.contentType = contentType == null ? "" : contentType;
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                request.headerValues.addAll(h.getValue());
            }
            requests.add(request.method + " " + request.path + (rawQuery == null ? "" : "?" + rawQuery));

            Integer failure = null;
            synchronized (failures) {
                for (Object[] f : failures) {
                    if (request.path.toLowerCase().startsWith((String) f[0])) {
                        failure = (Integer) f[1];
                        failures.remove(f);
                        break;
                    }
                }
            }
            response = failure != null
                    ? StandInEndpoints.Response.message(failure, "Failure asked for by the test")
                    : endpoints.handle(request);
        } catch (Exception e) {
            e.printStackTrace();
            response = StandInEndpoints.Response.message(e instanceof IllegalArgumentException || e instanceof IllegalStateException
                    || e instanceof com.google.gson.JsonParseException ? 400 : 500, String.valueOf(e));
        }

        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        for (Map.Entry<String, String> h : response.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
