/*
 * Stands in for the release servers that AppUpdater and ReleaseSecurity name, updates.example and
 * messenger.example: one HTTPS server on port 443 of this machine, which stubs/hosts names for
 * both. It serves the envelope {payload, signature} of /releases/latest.json, its payload computed
 * from the APK that it serves and signed with SHA256withRSA, and that APK. The fields below are its
 * settings, which tests change to serve a faulty release. stubs/prepare makes its keys and APK.
 */
package org.melterio.sitim;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

final class UpdateServer {
    static final Path KEYS = Paths.get("target/stubs");
    static final char[] PASSWORD = "sitim-stub".toCharArray();

    /** The APK that is served and described. */
    Path apk = KEYS.resolve("Sitim-Messenger.apk");
    /** Signs the payload: the release key, or another one. */
    PrivateKey signer = (PrivateKey) store("release").getKey("release", PASSWORD);
    /** Payload fields that replace the computed ones. */
    final Map<String, Object> overrides = new HashMap<>();
    /** The HTTP status of each answer; any other than 200 comes without a body. */
    int status = 200;
    private final HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);

    UpdateServer() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store("tls"), PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        serve("/releases/latest.json", this::envelope);
        serve("/downloads/Sitim-Messenger.apk", () -> Files.readAllBytes(apk));
        server.start();
    }

    static KeyStore store(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(KEYS.resolve(name + ".p12").toFile())) {
            store.load(input, PASSWORD);
        }
        return store;
    }

    /** The package name, version code, version name and minSdk that aapt reads from an APK. */
    static Matcher badging(Path apk) throws Exception {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.toString()).start();
        Matcher fields = Pattern.compile("package: name='([^']*)' versionCode='([0-9]+)' "
                + "versionName='([^']*)'.*?sdkVersion:'([0-9]+)'", Pattern.DOTALL)
                .matcher(new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        if (aapt.waitFor() != 0 || !fields.find()) {
            throw new IllegalStateException("aapt cannot read " + apk);
        }
        return fields;
    }

    private byte[] envelope() throws Exception {
        byte[] file = Files.readAllBytes(apk);
        Matcher fields = badging(apk);
        JSONObject payload = new JSONObject().put("packageName", fields.group(1))
                .put("versionCode", Long.parseLong(fields.group(2)))
                .put("versionName", fields.group(3))
                .put("minSdk", Integer.parseInt(fields.group(4)))
                .put("size", file.length)
                .put("sha256", ReleaseSecurity.hex(MessageDigest.getInstance("SHA-256").digest(file)))
                .put("apkUrl", ReleaseSecurity.APK_URL);
        for (Map.Entry<String, Object> field : overrides.entrySet()) {
            payload.put(field.getKey(), field.getValue());
        }
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signer);
        signature.update(bytes);
        return new JSONObject().put("payload", Base64.getEncoder().encodeToString(bytes))
                .put("signature", Base64.getEncoder().encodeToString(signature.sign()))
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    private void serve(String path, Callable<byte[]> body) {
        server.createContext(path, exchange -> {
            try {
                byte[] bytes = status == 200 ? body.call() : null;
                exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
                if (bytes != null) {
                    exchange.getResponseBody().write(bytes);
                }
            } catch (Exception failure) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
    }

    void stop() {
        server.stop(0);
    }
}
