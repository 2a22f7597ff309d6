/*
 * Holds the checks an app update goes through before it is used. The download URL must equal one
 * fixed address, the reported size must fall within a limit, a message must carry a valid
 * SHA256withRSA signature, and a file digest must match an expected 64-digit lowercase hex value.
 * Each method is an independent static check that shares only the class constants.
 */
package org.melterio.sitim;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Locale;

public final class ReleaseSecurity {
    public static final String APK_URL = "https://messenger.example/downloads/Sitim-Messenger.apk";
    /**
     * This is 25 MiB: 25 × 1024 × 1024 = 26,214,400 bytes, computed in long arithmetic because of
     * the L suffixes.
     */
    public static final long MAX_APK_BYTES = 25L * 1024L * 1024L;

    private ReleaseSecurity() {
    }

    public static boolean validApkUrl(final String value) {
        try {
            final URI uri = new URI(value);
            // The exact string match already pins the URL, and the parsed parts are checked as
            // well. A null or malformed value makes the URI constructor throw, and the catch turns
            // that into false.
            return APK_URL.equals(value)
                    && "https".equals(uri.getScheme())
                    && "messenger.example".equals(uri.getHost())
                    && uri.getUserInfo() == null
                    && uri.getPort() == -1
                    && uri.getQuery() == null
                    && uri.getFragment() == null;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean verify(final byte[] message, final byte[] signatureBytes,
                                 final PublicKey key) throws Exception {
        // The message must be 1 to 8192 bytes and the signature at most 1024 bytes. A null key
        // throws NullPointerException here rather than returning false.
        if (message == null || message.length == 0 || message.length > 8192
                || signatureBytes == null || signatureBytes.length > 1024
                || !"RSA".equals(key.getAlgorithm())) return false;
        final Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(message);
        return verifier.verify(signatureBytes);
    }

    public static boolean validSize(final long size) {
        return size > 0 && size <= MAX_APK_BYTES;
    }

    public static String hex(final byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Masking with 0xff turns a negative byte such as -1 into 255, so it prints as ff,
            // always two digits per byte.
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    // Constant-time comparison of the expected lowercase hex digest against the actual one.
    public static boolean hashMatches(final String expectedHex, final byte[] digest) {
        // The pattern demands exactly 64 lowercase hex digits, so uppercase input fails. A null
        // digest makes hex throw instead of returning false.
        return expectedHex != null
                && expectedHex.matches("[a-f0-9]{64}")
                && MessageDigest.isEqual(
                expectedHex.getBytes(StandardCharsets.US_ASCII),
                hex(digest).getBytes(StandardCharsets.US_ASCII)
        );
    }
}
