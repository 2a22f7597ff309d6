/*
 * Checks for, downloads, verifies and launches installation of a newer build of this same app.
 * check fetches a signed release manifest on a single background worker, verifies it against the
 * public key of the installed app's own signing certificate and stores it in available. download
 * streams the APK into the cache while hashing it, checks its package identity and publishes it in
 * ready. install re-hashes that file and hands a content URI to the Android installer. The shared
 * busy flag keeps these stages from overlapping, closed stops them, and each stage reports its
 * state to the activity as JSON events through emit.
 */
package org.melterio.sitim;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdater {
    /**
     * Request code passed to startActivityForResult when the install-sources settings screen is
     * opened.
     */
    static final int INSTALL_PERMISSION = 13;

    private static final String RELEASE_URL = "https://updates.example/releases/latest.json";

    private final MainActivity activity;
    private final SharedPreferences preferences;
    private final PackageInfo installed;
    /**
     * DER bytes of the installed app's single signer; a downloaded APK must carry byte-identical
     * signer bytes, and the manifest verification key is derived from them.
     */
    private final byte[] installedCertificate;
    private final PublicKey releaseKey;
    /**
     * One worker thread runs check, download and install jobs in submission order; close
     * interrupts it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Once set by close, the entry points and emit return early and a running download aborts at
     * its next read.
     */
    private volatile boolean closed;
    /**
     * Set before a job is queued and cleared in that job's finally block, so at most one check,
     * download or install job runs at a time.
     */
    private volatile boolean busy;
    /**
     * Copied into every event by emit; it keeps the value of the most recent check, so download
     * and install events carry it too.
     */
    private volatile boolean manualCheck;
    /**
     * Last verified release newer than the installed build, or null after a check found nothing
     * newer; written by the worker and read by UI callbacks.
     */
    private volatile Release available;
    /**
     * Finalized APK that passed validation; cleared when a new download starts or when validation
     * fails.
     */
    private volatile File ready;
    /**
     * Set when the settings screen is launched from install and consumed by
     * onInstallPermissionResult; installAfterResume defers install until onResume finds the UI
     * able to show dialogs.
     */
    private boolean awaitingInstallPermission;
    private boolean installAfterResume;

    /**
     * Holds the fields of the signed manifest payload; readRelease builds it only after all range
     * and format checks pass.
     */
    private static final class Release {
        final long versionCode;
        final String versionName;
        final String url;
        final long size;
        final String sha256;
        final int minSdk;

        Release(long versionCode, String versionName, String url, long size, String sha256,
                int minSdk) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.url = url;
            this.size = size;
            this.sha256 = sha256;
            this.minSdk = minSdk;
        }
    }

    /**
     * Resolves the installed package's signing identity eagerly; any failure, including a package
     * with zero or several signers, becomes IllegalStateException, so no updater exists without a
     * verification key.
     */
    AppUpdater(MainActivity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences("sitim-updates", Context.MODE_PRIVATE);
        try {
            installed = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), signingFlags());
            installedCertificate = certificate(installed);
            // The manifest key is the public key of the installed signing certificate, so a
            // manifest is accepted only if ReleaseSecurity.verify accepts it under the app's own
            // signing key.
            releaseKey = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(installedCertificate))
                    .getPublicKey();
        } catch (Exception failure) {
            throw new IllegalStateException("Installed signing identity unavailable", failure);
        }
    }

    /**
     * The flag must match the field that certificate reads: signingInfo from API 28, the legacy
     * signatures array before that.
     */
    private static int signingFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    /**
     * getLongVersionCode exists from API 28; older platforms expose only the int versionCode.
     */
    private static long version(PackageInfo packageInfo) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;
    }

    @SuppressWarnings("deprecation")
    private static byte[] certificate(PackageInfo packageInfo) {
        // On API 28 and later the current APK content signers are used; if signingInfo is missing,
        // the legacy signatures array is read instead.
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null
                ? packageInfo.signingInfo.getApkContentsSigners() : packageInfo.signatures;
        // Requiring exactly one signer lets the single byte comparison in validateApk stand for
        // the whole signer set.
        if (signatures == null || signatures.length != 1) {
            throw new SecurityException("Single release signer required");
        }
        return signatures[0].toByteArray();
    }

    /**
     * Reports the installed version name and code as a JSON string, falling back to an empty
     * object if building the JSON throws.
     */
    String versionJson() {
        try {
            return new JSONObject()
                    .put("versionName", installed.versionName)
                    .put("versionCode", version(installed))
                    .toString();
        } catch (Exception ignored) {
            return "{}";
        }
    }

    boolean isAutoCheckEnabled() {
        // Automatic checks stay on until turned off; the flag is only consulted for non-manual
        // checks.
        return preferences.getBoolean("automatic", true);
    }

    void setAutoCheckEnabled(boolean enabled) {
        preferences.edit().putBoolean("automatic", enabled).apply();
    }

    /**
     * Synchronized so two callers cannot both pass the busy test before it is set.
     */
    synchronized void check(boolean manual) {
        if (closed || busy) {
            return;
        }
        // Automatic checks are skipped when disabled or before the stored next-check time; a
        // missing time reads as 0, so the first automatic check runs at once. Manual checks bypass
        // both conditions.
        if (!manual && (!isAutoCheckEnabled()
                || System.currentTimeMillis() < preferences.getLong("next-check", 0))) {
            return;
        }
        busy = true;
        manualCheck = manual;
        emit("checking", null, -1, null);
        worker.execute(() -> {
            boolean success = false;
            try {
                Release release = readRelease();
                // success only records that a verified manifest was read, whether or not it is
                // newer.
                success = true;
                // Equal or lower version codes are not offered; for example, release 14 against
                // installed 14 emits current.
                if (release.versionCode <= version(installed)) {
                    available = null;
                    emit("current", installed.versionName, -1, null);
                    return;
                }
                available = release;
                emit("available", release.versionName, -1, null);
                activity.runOnUiThread(() -> {
                    // The dialog is posted to the UI thread and dropped if by then the updater has
                    // closed or the activity cannot show native UI.
                    if (closed || !activity.canShowNativeUi()) {
                        return;
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle("Sitim " + release.versionName)
                            .setMessage("Доступно обновление. Скачать и установить?\nAn update "
                                    + "is available. Download and install?")
                            .setPositiveButton("Скачать / Download", (dialog, value) -> download())
                            .setNegativeButton("Позже / Later", null).show();
                });
            } catch (Exception error) {
                // Only exception class names are logged, and the event carries a fixed bilingual
                // text instead of the error details.
                Log.w("SitimUpdate", "Update check rejected: "
                        + error.getClass().getSimpleName()
                        + (error.getCause() == null ? "" : " / "
                        + error.getCause().getClass().getSimpleName()));
                emit("error", null, -1,
                        "Не удалось безопасно проверить обновления / Cannot securely check updates");
            } finally {
                // A fetched release postpones the next check longer than a failed fetch.
                preferences.edit().putLong("next-check",
                        System.currentTimeMillis() + (success ? 21_600_000L : 900_000L)).apply();
                // busy is cleared only after next-check is stored: 21,600,000 ms is 6 hours after
                // a fetched manifest, and 900,000 ms is 15 minutes after a failure.
                busy = false;
            }
        });
    }

    private Release readRelease() throws Exception {
        HttpURLConnection connection = connect(RELEASE_URL);
        try (InputStream stream = connection.getInputStream()) {
            // The envelope is capped at 32,768 bytes before it is parsed.
            JSONObject envelope = new JSONObject(new String(readBounded(stream, 32_768),
                    StandardCharsets.UTF_8));
            byte[] payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT);
            byte[] signature = Base64.decode(envelope.getString("signature"), Base64.DEFAULT);
            // The signature is checked over the raw decoded payload bytes before they are parsed,
            // so unverified JSON never reaches the field checks.
            if (!ReleaseSecurity.verify(payload, signature, releaseKey)) {
                throw new SecurityException("Release signature mismatch");
            }
            JSONObject metadata = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            long code = integer(metadata, "versionCode");
            long size = integer(metadata, "size");
            long minSdk = integer(metadata, "minSdk");
            String versionName = metadata.getString("versionName");
            String url = metadata.getString("apkUrl");
            String hash = metadata.getString("sha256");
            // Every condition must hold: a matching package name; a version code from 1 to
            // Integer.MAX_VALUE, so it fits the int versionCode of older platforms; a minSdk from
            // 26 up to this device's SDK; a size that validSize accepts; a 1-40 character version
            // name starting with a letter or digit; a 64-character lowercase hex hash; and an
            // accepted APK URL.
            if (!activity.getPackageName().equals(metadata.getString("packageName"))
                    || code < 1 || code > Integer.MAX_VALUE || minSdk < Build.VERSION_CODES.O
                    || minSdk > Build.VERSION.SDK_INT || !ReleaseSecurity.validSize(size)
                    || !versionName.matches("[A-Za-z0-9][A-Za-z0-9._+\\-]{0,39}")
                    || !hash.matches("[a-f0-9]{64}") || !ReleaseSecurity.validApkUrl(url)) {
                throw new SecurityException("Invalid release metadata");
            }
            // The cast is lossless because minSdk was bounded by SDK_INT above.
            return new Release(code, versionName, url, size, hash, (int) minSdk);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Accepts only JSON numbers whose text is 1 to 12 decimal digits, so values with a sign,
     * decimal point or exponent are rejected, and the largest value, 999,999,999,999, fits in a
     * long.
     */
    private static long integer(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        if (!(value instanceof Number) || !value.toString().matches("[0-9]{1,12}")) {
            throw new SecurityException("Integer required");
        }
        return Long.parseLong(value.toString());
    }

    private static HttpURLConnection connect(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(20_000);
        // Redirects are not followed, so any 3xx response fails the 200 check below; identity
        // encoding keeps the body and its Content-Length equal to the raw file bytes.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "Sitim-Android-Updater/2");
        connection.connect();
        // The connection is disconnected here because callers only disconnect connections that
        // were returned to them.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new SecurityException("HTTPS response rejected");
        }
        return connection;
    }

    private static byte[] readBounded(InputStream stream, int limit) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count = stream.read(buffer); count != -1; count = stream.read(buffer)) {
            // The check runs before writing, so the output never exceeds the limit; a body of
            // exactly limit bytes is allowed.
            if (output.size() + count > limit) {
                throw new SecurityException("Response too large");
            }
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Starts only if check stored a newer release; reading available once keeps the job on a
     * single Release even if a later check replaces it.
     */
    synchronized void download() {
        Release release = available;
        if (closed || busy || release == null || release.versionCode <= version(installed)) {
            return;
        }
        busy = true;
        // Clearing ready stops install from picking up an older file while this download runs.
        ready = null;
        emit("downloading", release.versionName, 0, null);
        worker.execute(() -> {
            File directory = new File(activity.getCacheDir(), "updates");
            File partial = new File(directory, "release.part");
            File apk = new File(directory, "release.apk");
            try {
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IllegalStateException("No update directory");
                }
                // Read access granted to the installer for the previous release.apk URI is
                // withdrawn before that file is deleted and replaced.
                activity.revokeUriPermission(Uri.parse(
                        "content://org.melterio.sitim.updates/release.apk"),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                apk.delete();
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                HttpURLConnection connection = connect(release.url);
                long total = 0;
                int lastReported = -1;
                try {
                    long contentLength = connection.getContentLengthLong();
                    // A declared Content-Length must equal the signed size; -1 means the server
                    // sent none, and the running total is checked instead.
                    if (contentLength != -1 && contentLength != release.size) {
                        throw new SecurityException("Unexpected APK size");
                    }
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[65_536];
                        for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                            // Checked on each chunk, so close or a worker interrupt stops the
                            // download within one 64 KiB read.
                            if (closed || Thread.currentThread().isInterrupted()) {
                                throw new SecurityException("Download stopped");
                            }
                            total += count;
                            // Aborts as soon as the body exceeds the signed size, which also keeps
                            // progress at or below 100.
                            if (total > release.size) {
                                throw new SecurityException("Download stopped");
                            }
                            output.write(buffer, 0, count);
                            // Hashing each chunk as it is written avoids a second pass over the
                            // file here.
                            digest.update(buffer, 0, count);
                            // Progress events are sent in 5% steps.
                            int progress = (int) (total * 100 / release.size);
                            // lastReported starts at -1, and -1 / 5 is 0, so 0-4% is not sent
                            // again after the initial 0 event. For example, with size 1,000,000
                            // and total 52,000, progress is 5 and 5 / 5 = 1 differs from 0, so 5
                            // is sent and the next event comes at 10.
                            if (progress / 5 != lastReported / 5) {
                                lastReported = progress;
                                emit("downloading", release.versionName, progress, null);
                            }
                        }
                        // Forces the written bytes to storage before the file is validated and
                        // renamed.
                        output.getFD().sync();
                    }
                } finally {
                    connection.disconnect();
                }
                // The total must match exactly, which catches a short body when no Content-Length
                // was given.
                if (total != release.size || !ReleaseSecurity.hashMatches(release.sha256, digest.digest())) {
                    throw new SecurityException("APK checksum mismatch");
                }
                // fullHash is false because the streamed digest was just checked; the file is
                // still parsed for package identity.
                validateApk(partial, release, false);
                // Only a fully verified file receives the release.apk name; the finally block
                // deletes release.part whether or not the rename happened.
                if (!partial.renameTo(apk)) {
                    throw new IllegalStateException("Cannot finalize download");
                }
                ready = apk;
                emit("ready", release.versionName, 100, null);
                activity.runOnUiThread(() -> {
                    if (closed || !activity.canShowNativeUi()) {
                        return;
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle("Sitim " + release.versionName)
                            .setMessage("Обновление проверено. Android запросит подтверждение "
                                    + "установки. Чаты сохранятся.\nVerified update. Confirm "
                                    + "installation in Android. Chats are preserved.")
                            .setPositiveButton("Установить / Install", (dialog, value) -> install())
                            .setNegativeButton("Позже / Later", null).show();
                });
            } catch (Exception error) {
                // Any failure leaves no ready file, so install has nothing to hand over.
                ready = null;
                emit("error", release.versionName, -1,
                        "Обновление не прошло проверку или загрузка недоступна / "
                        + "Update verification or download failed");
            } finally {
                partial.delete();
                busy = false;
            }
        });
    }

    /**
     * Checks run in order: size, an optional full re-hash, then the parsed package identity
     * against the manifest and the installed app.
     */
    private void validateApk(File file, Release release, boolean fullHash) throws Exception {
        if (!file.isFile() || file.length() != release.size) {
            throw new SecurityException("APK size mismatch");
        }
        // install passes true so the cached file is re-hashed right before it is handed to the
        // installer.
        if (fullHash) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[65_536];
                for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                    digest.update(buffer, 0, count);
                }
            }
            if (!ReleaseSecurity.hashMatches(release.sha256, digest.digest())) {
                throw new SecurityException("APK changed");
            }
        }
        PackageInfo candidate = activity.getPackageManager().getPackageArchiveInfo(
                file.getAbsolutePath(), signingFlags());
        // The archive must name this package, match the manifest's version code, version name and
        // minSdk, be newer than the installed build and have one signer byte-identical to the
        // installed one; certificate throws for any other signer count.
        if (candidate == null || !activity.getPackageName().equals(candidate.packageName)
                || version(candidate) != release.versionCode
                || version(candidate) <= version(installed)
                || !release.versionName.equals(candidate.versionName)
                || candidate.applicationInfo == null
                || candidate.applicationInfo.minSdkVersion != release.minSdk
                || !MessageDigest.isEqual(installedCertificate, certificate(candidate))) {
            throw new SecurityException("APK identity mismatch");
        }
    }

    /**
     * Not synchronized as a whole: the permission dialog is built on the calling thread, and only
     * the busy test-and-set below takes the lock.
     */
    void install() {
        Release release = available;
        File apk = ready;
        if (closed || release == null || apk == null || !activity.canShowNativeUi()) {
            return;
        }
        // Without the unknown-sources permission, the user is sent to this app's settings page,
        // and installation continues through onInstallPermissionResult and onResume.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Разрешение Android / Android permission")
                    .setMessage("Разрешите Sitim устанавливать свои обновления. После возврата "
                            + "Android попросит подтвердить установку.\nAllow Sitim to install "
                            + "its updates, then confirm the Android installation prompt.")
                    .setPositiveButton("Настройки / Settings", (dialog, value) -> {
                        try {
                            // Set before launching so the matching result is recognized; it is
                            // reset if the settings activity cannot be started.
                            awaitingInstallPermission = true;
                            activity.startActivityForResult(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())),
                                    INSTALL_PERMISSION);
                        } catch (Exception failure) {
                            awaitingInstallPermission = false;
                            emit("error", release.versionName, -1,
                                    "Откройте разрешения установки в настройках Android / Open "
                                    + "Android install permissions");
                        }
                    })
                    .setNegativeButton("Отмена / Cancel", null).show();
            return;
        }
        synchronized (this) {
            if (busy) {
                return;
            }
            busy = true;
        }
        worker.execute(() -> {
            try {
                // The APK is re-hashed and re-parsed on the worker before any installer sees it.
                validateApk(apk, release, true);
                activity.runOnUiThread(() -> {
                    if (closed || !activity.canShowNativeUi()) {
                        return;
                    }
                    try {
                        // The content URI names release.apk under the app's update authority, and
                        // the read grant flag lets the installer open it.
                        Uri uri = Uri.parse(
                                "content://org.melterio.sitim.updates/release.apk");
                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The URI is also set as ClipData, which carries the read grant to the
                        // receiving activity together with the data.
                        intent.setClipData(ClipData.newRawUri("Sitim update", uri));
                        emit("installing", release.versionName, -1, null);
                        activity.startActivity(intent);
                    } catch (Exception installerError) {
                        emit("error", release.versionName, -1,
                                "Установщик Android недоступен / Android installer unavailable");
                    }
                });
            } catch (Exception error) {
                // A failed verification drops ready, so a new download is needed before another
                // install attempt.
                ready = null;
                emit("error", release.versionName, -1,
                        "Проверка APK не пройдена / APK verification failed");
            } finally {
                // busy clears once validation finishes and the installer launch is posted, not
                // when the installation completes.
                busy = false;
            }
        });
    }

    /**
     * Ignores results not preceded by the Settings launch in install. If permission is now
     * granted, the install is handed to onResume; otherwise the download stays ready and the event
     * explains why.
     */
    void onInstallPermissionResult() {
        if (!awaitingInstallPermission) {
            return;
        }
        awaitingInstallPermission = false;
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            installAfterResume = true;
            onResume();
        } else {
            emit("ready", available == null ? null : available.versionName, 100,
                    "Разрешение установки не выдано / Install permission was not granted");
        }
    }

    /**
     * Runs the deferred install once the activity can show dialogs; the flag is cleared first, so
     * one resume triggers at most one install attempt.
     */
    void onResume() {
        if (installAfterResume && activity.canShowNativeUi()) {
            installAfterResume = false;
            install();
        }
    }

    /**
     * A negative progress means no progress value and is left out of the event; exceptions from
     * building or delivering it are caught, so a reporting failure does not interrupt an update
     * step.
     */
    private void emit(String status, String version, int progress, String message) {
        if (closed) {
            return;
        }
        try {
            JSONObject event = new JSONObject().put("status", status).put("manual", manualCheck);
            if (version != null) {
                event.put("versionName", version);
            }
            if (progress >= 0) {
                event.put("progress", progress);
            }
            if (message != null) {
                event.put("message", message);
            }
            activity.updateEvent(event);
        } catch (Exception ignored) {
        }
    }

    /**
     * shutdownNow interrupts the worker and discards queued jobs; closed also silences emit and
     * makes pending dialogs skip.
     */
    void close() {
        closed = true;
        worker.shutdownNow();
    }
}
