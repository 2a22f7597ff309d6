/*
 * Plain JUnit tests of ReleaseSecurity's static checks with no Android runtime; each test sets an
 * accepted value beside values just outside its rule.
 */
package org.melterio.sitim;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;

import org.junit.Test;

/** The edge cases of each ReleaseSecurity rule. */
public class ReleaseSecurityTest {
    @Test
    public void apkUrlMustBeExactlyTheReleaseAddress() {
        assertTrue(ReleaseSecurity.validApkUrl(ReleaseSecurity.APK_URL));
        // A query string or plain http fails, so the whole address must match.
        assertFalse(ReleaseSecurity.validApkUrl(ReleaseSecurity.APK_URL + "?x=1"));
        assertFalse(ReleaseSecurity.validApkUrl(ReleaseSecurity.APK_URL.replace("https", "http")));
        assertFalse(ReleaseSecurity.validApkUrl(null));
    }

    @Test
    public void sizeMustBePositiveAndAtMost25MiB() {
        // Both ends are checked: 0 and MAX_APK_BYTES + 1 fail, 1 and MAX_APK_BYTES pass.
        assertFalse(ReleaseSecurity.validSize(0));
        assertTrue(ReleaseSecurity.validSize(1));
        assertTrue(ReleaseSecurity.validSize(ReleaseSecurity.MAX_APK_BYTES));
        assertFalse(ReleaseSecurity.validSize(ReleaseSecurity.MAX_APK_BYTES + 1));
    }

    @Test
    public void verifyAcceptsOnlyAnRsaSignatureOfTheSameBoundedMessage() throws Exception {
        // Signs with SHA256withRSA, the same scheme UpdateServer uses, under a new key for each
        // run.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        byte[] message = "{\"versionCode\":2}".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(message);
        byte[] signature = signer.sign();
        assertTrue(ReleaseSecurity.verify(message, signature, pair.getPublic()));
        // One flipped bit of the message must break verification.
        message[0] ^= 1;
        assertFalse(ReleaseSecurity.verify(message, signature, pair.getPublic()));
        // An empty message, an 8193-byte message and a 1025-byte signature must each give false
        // rather than throw.
        assertFalse(ReleaseSecurity.verify(new byte[0], signature, pair.getPublic()));
        assertFalse(ReleaseSecurity.verify(new byte[8193], signature, pair.getPublic()));
        assertFalse(ReleaseSecurity.verify(message, new byte[1025], pair.getPublic()));
        // A key of another algorithm must also give false rather than throw.
        assertFalse(ReleaseSecurity.verify(message, signature,
                KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic()));
    }

    @Test
    public void hashMustMatchAsLowercaseHex() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(new byte[] {1});
        String hex = ReleaseSecurity.hex(digest);
        assertTrue(ReleaseSecurity.hashMatches(hex, digest));
        // The upper-case form of a correct hash fails, so only lower-case hex matches.
        assertFalse(ReleaseSecurity.hashMatches(hex.toUpperCase(), digest));
        assertFalse(ReleaseSecurity.hashMatches(null, digest));
        assertFalse(ReleaseSecurity.hashMatches("0".repeat(64), digest));
    }
}
