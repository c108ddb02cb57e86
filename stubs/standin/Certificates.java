/*
 * Makes the stand-in's self-signed certificate with the JDK's keytool: a key store for the server
 * and a trust store for the app's JVM, both PKCS12, with every stand-in host name in the
 * certificate's subjectAltName (and 127.0.0.1). The program makes a fresh pair at each start;
 * the test build makes one before the tests run (main: state folder, hosts file).
 */
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

final class Certificates {
    private Certificates() {}

    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args[0]);
        Files.createDirectories(dir);
        make(dir, StandIn.hostNames(Paths.get(args[1])));
    }

    static void make(Path dir, List<String> hosts) throws IOException {
        Path keyStore = dir.resolve("keystore.p12");
        Path trustStore = dir.resolve("truststore.p12");
        Path certificate = dir.resolve("standin.crt");
        Files.deleteIfExists(keyStore);
        Files.deleteIfExists(trustStore);
        Files.deleteIfExists(certificate);
        StringBuilder names = new StringBuilder("SAN=ip:127.0.0.1");
        for (String host : hosts) {
            names.append(",dns:").append(host);
        }
        String password = StandIn.STORE_PASSWORD;
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", "CN=stand-in", "-ext", names.toString(),
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", password);
        keytool("-exportcert", "-alias", "standin", "-keystore", keyStore.toString(),
                "-storepass", password, "-file", certificate.toString());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", certificate.toString(),
                "-storetype", "PKCS12", "-keystore", trustStore.toString(), "-storepass", password);
    }

    private static void keytool(String... args) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + new String(output));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("keytool interrupted", e);
        }
    }
}
