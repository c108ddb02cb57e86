/*
 * Stand-in for every server the app calls, for the tests and the start command: the store's
 * sign-in service, Web API, community and store sites and CM servers (plain stand-ins that let the
 * code run), and the product's own back ends (replacements that do the work from the requests).
 * It is not any real service. One HTTPS server listens on 127.0.0.1:443 with a self-signed
 * certificate made at start for every name in stubs/hosts; each request goes by host and path to
 * the part that registered it. Run it as a program (`java standin.StandIn`), or call start() in a
 * test JVM that has -Djdk.net.hosts.file=stubs/hosts and the trust store it writes.
 */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn {
    /** One area of the stand-in: it registers its routes and keeps its own state. */
    public interface Part {
        void register(StandIn standIn, Routes routes) throws IOException;
    }

    /** Every part, one line each. */
    private static final List<Supplier<Part>> PARTS = List.of(
            SignInService::new,
            SteamCm::new,
            UpdateReleases::new,
            ManagedReleases::new,
            ControlPlanePacks::new,
            TelemetryIntake::new,
            WebApiPart::new,
            CommunityPart::new,
            FarmStatsPart::new,
            CollectionsPart::new,
            DeviceSnapshotPart::new,
            PricesPart::new,
            MediaPart::new,
            StorePart::new,
            StoreSitePart::new,
            AchievementsPart::new,
            CardRegistryPart::new
    );

    public static final String STORE_PASSWORD = "standin";
    private static StandIn running;

    private final Path dataDir;
    private final Path stateDir;
    private final Accounts accounts;
    private final SteamData steamData;
    private final Routes routes = new Routes();
    private final Map<Class<?>, Part> parts = new LinkedHashMap<>();
    private SSLContext tls;
    private HttpsServer server;

    private StandIn(Path dataDir, Path stateDir) throws IOException {
        this.dataDir = dataDir;
        this.stateDir = stateDir;
        this.accounts = new Accounts(dataDir.resolve("account.properties"));
        this.steamData = new SteamData(dataDir.resolve("web"));
    }

    /** Starts the stand-in once per JVM and returns it; later calls return the running one. */
    public static synchronized StandIn start() throws IOException {
        return start(false);
    }

    /** As start(); a fresh certificate replaces the one made before when asked, or when none exists. */
    private static synchronized StandIn start(boolean freshCertificate) throws IOException {
        if (running == null) {
            StandIn standIn = new StandIn(
                    Paths.get(System.getProperty("standin.data", "stubs/data")).toAbsolutePath(),
                    Paths.get(System.getProperty("standin.dir", "target/standin")).toAbsolutePath());
            standIn.listen(freshCertificate);
            running = standIn;
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        StandIn standIn = start(true);
        System.out.println("stand-in listening on 127.0.0.1:443; trust store " + standIn.trustStore());
        Thread.currentThread().join();
    }

    public Accounts accounts() {
        return accounts;
    }

    /** The stand-in account's read-only web data (stubs/data/web), read once for every part. */
    SteamData steamData() {
        return steamData;
    }

    /** The folder of this stand-in's data files (stubs/data). */
    public Path dataDir() {
        return dataDir;
    }

    /** The trust store that holds the certificate made at start. */
    public Path trustStore() {
        return stateDir.resolve("truststore.p12");
    }

    /** The server-side TLS context, for parts that listen on a port of their own. */
    public SSLContext tls() {
        return tls;
    }

    /** The running part of the given class, for tests that read or steer its state. */
    public <T extends Part> T part(Class<T> type) {
        return type.cast(parts.get(type));
    }

    private void listen(boolean freshCertificate) throws IOException {
        Files.createDirectories(stateDir);
        // The test build makes the certificate before any test runs (Certificates.main), so a
        // test JVM's TLS never sees its trust store change; the program makes a fresh one.
        if (freshCertificate || !Files.exists(stateDir.resolve("keystore.p12"))) {
            Certificates.make(stateDir, hostNames(dataDir.getParent().resolve("hosts")));
        }
        tls = serverContext(stateDir.resolve("keystore.p12"));
        // The JDK's TLS sets up its curve tables once per JVM. Under Robolectric each test puts
        // Conscrypt first among the providers, and that set-up fails through it (ECFieldF2m), so
        // it is done here, while the server's own provider is still the one asked.
        tls.createSSLEngine();
        for (Supplier<Part> supplier : PARTS) {
            Part part = supplier.get();
            part.register(this, routes);
            parts.put(part.getClass(), part);
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
                Integer.getInteger("standin.port", 443)), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "standin-http");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", routes);
        server.start();
    }

    static List<String> hostNames(Path file) throws IOException {
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            String trimmed = line.strip();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            String[] fields = trimmed.split("\\s+");
            for (int i = 1; i < fields.length; i++) {
                names.add(fields[i]);
            }
        }
        return names;
    }

    private static SSLContext serverContext(Path keyStoreFile) throws IOException {
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, STORE_PASSWORD.toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS set-up failed", e);
        }
    }
}
