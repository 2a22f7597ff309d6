/*
 * Runs the real MainActivity under Robolectric against a local HTTPS UpdateServer and reads each
 * outcome from the JSON event lines appended to the events view. Every test gets a new server and
 * a fresh host setup, and the server is stopped afterwards. Because events arrive from the
 * updater's worker through runOnUiThread, await and click poll: they idle the main looper and
 * sleep until the wanted text or dialog appears. To make a release faulty, tests change the
 * server's overrides, status or signer, or the archive PackageInfo, and then check the error text,
 * the files in the cache's updates folder and the intents the activity started.
 */
package org.melterio.sitim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyPairGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1-5 and 7 through MainActivity against the update-server stand-in, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private UpdateServer server;
    /**
     * What the package manager reports for the downloaded file; tests change its package name,
     * version code or signatures after host has registered it.
     */
    private PackageInfo archive;
    /**
     * Kept so tests can pause, stop, restart, resume or destroy the activity, and so preferences()
     * reads through the latest one.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Set by each start(), so after a second start the assertions read the new activity's view.
     */
    private TextView events;

    @Before
    public void startServer() throws Exception {
        server = new UpdateServer();
        archive = Launcher.host(server);
    }

    @After
    public void stopServer() {
        // Frees port 443 so the next test's server can bind it again.
        server.stop();
    }

    private MainActivity start() {
        // setup() runs create, start and resume; onCreate calls check(false), so an automatic
        // check begins at once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        events = controller.get().findViewById(R.id.events);
        return controller.get();
    }

    private SharedPreferences preferences() {
        // The file that holds next-check; a different name would make every read return the
        // default 0.
        return controller.get().getSharedPreferences("sitim-updates", Context.MODE_PRIVATE);
    }

    /** Idles the main looper until an event of this status shows, then returns and clears them. */
    private String await(String status) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s; posts from the worker reach the view only when
        // the main looper is idled.
        for (int tries = 0; tries < 200
                && !events.getText().toString().contains("\"status\":\"" + status + "\""); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        String shown = events.getText().toString();
        // Clearing lets a later await wait for a new event of the same status, as the two
        // "available" waits in manualCheckReportsAvailableOrCurrent need.
        events.setText("");
        // After a timeout this fails and shows the collected text as its message.
        assertTrue(shown, shown.contains("\"status\":\"" + status + "\""));
        return shown;
    }

    private void click(int button) throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The loop waits only while there is no dialog or the latest one is hidden, so a dialog
        // that is already showing is clicked at once.
        for (int tries = 0; tries < 200 && (dialog == null || !dialog.isShowing()); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        dialog.getButton(button).performClick();
        // Runs the click's main-thread work before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Accepts the offer from the automatic check and waits for the download, so the caller starts
     * with release.apk cached and the status at ready.
     */
    private MainActivity ready() throws Exception {
        MainActivity activity = start();
        await("available");
        click(AlertDialog.BUTTON_POSITIVE);
        await("ready");
        return activity;
    }

    @Test
    public void startShowsInstalledVersionAndChecksAutomatically() throws Exception {
        MainActivity activity = start();
        assertEquals("{\"versionName\":\"1.0\",\"versionCode\":1}",
                ((TextView) activity.findViewById(R.id.version)).getText().toString());
        String shown = await("available");
        // The check from onCreate comes first and is marked manual false.
        assertTrue(shown, shown.startsWith("{\"status\":\"checking\",\"manual\":false}"));
        long delay = preferences().getLong("next-check", 0) - System.currentTimeMillis();
        // next-check minus now must lie in (21,500,000, 21,600,000] ms, which is six hours ahead
        // with up to 100 s for the test's own run.
        assertTrue(delay > 21_500_000L && delay <= 21_600_000L);
    }

    @Test
    public void manualCheckReportsAvailableOrCurrent() throws Exception {
        MainActivity activity = start();
        await("available");
        activity.findViewById(R.id.check).performClick();
        // The button calls check(true), so the event carries manual true.
        assertTrue(await("available").contains("\"manual\":true,\"versionName\":\"1.1\""));
        assertEquals("Sitim 1.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // A versionCode of 1 equals the installed code of 1, so the check reports current instead
        // of available.
        server.overrides.put("versionCode", 1);
        activity.findViewById(R.id.check).performClick();
        assertTrue(await("current").contains("\"versionName\":\"1.0\""));
    }

    @Test
    public void checkRejectsForeignSignatureBadFieldsAndHttpErrors() throws Exception {
        MainActivity activity = start();
        await("available");
        // Each pair replaces one field of a payload that the release key still signs, so only the
        // field checks can reject it: a foreign package, version codes 0, 2^31 and the string "2",
        // minSdk 25 and one above the device's SDK, size 0, a name starting with a dot, a short
        // hash and another APK address.
        Object[][] faults = {{"packageName", "org.melterio.other"}, {"versionCode", 0},
                {"versionCode", 2_147_483_648L}, {"versionCode", "2"}, {"minSdk", 25},
                {"minSdk", Build.VERSION.SDK_INT + 1}, {"size", 0}, {"versionName", ".1"},
                {"sha256", "ABC"}, {"apkUrl", "https://messenger.example/other.apk"}};
        for (Object[] fault : faults) {
            // Clears the last fault so that each check carries only one.
            server.overrides.clear();
            server.overrides.put((String) fault[0], fault[1]);
            activity.findViewById(R.id.check).performClick();
            assertTrue(await("error").contains("Cannot securely check updates"));
        }
        server.overrides.clear();
        // Any status other than 200 is sent without a body.
        server.status = 404;
        activity.findViewById(R.id.check).performClick();
        await("error");
        server.status = 200;
        // The payload is now signed by a new RSA key rather than the release key, which must also
        // end in error.
        server.signer = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        activity.findViewById(R.id.check).performClick();
        await("error");
    }

    @Test
    public void automaticCheckIsSkippedWhenTurnedOff() throws Exception {
        MainActivity activity = start();
        await("available");
        ((CheckBox) activity.findViewById(R.id.automatic)).performClick();
        // Setting next-check to 0 makes a check due, so only the disabled setting can explain the
        // silence; commit writes before the next start reads.
        preferences().edit().putLong("next-check", 0).commit();
        MainActivity again = start();
        assertFalse(((CheckBox) again.findViewById(R.id.automatic)).isChecked());
        assertEquals("", events.getText().toString());
    }

    @Test
    public void automaticCheckWaitsUntilNextCheckAndRetriesSoonerAfterFailure() throws Exception {
        // A 500 answer makes the first automatic check fail.
        server.status = 500;
        start();
        await("error");
        long delay = preferences().getLong("next-check", 0) - System.currentTimeMillis();
        // After a failure the delay lies in (800,000, 900,000] ms, a retry 15 minutes ahead
        // instead of six hours.
        assertTrue(delay > 800_000L && delay <= 900_000L);
        server.status = 200;
        // Inside that window the new activity's automatic check stays off even though the server
        // answers 200 again.
        start();
        assertEquals("", events.getText().toString());
    }

    @Test
    public void downloadReportsProgressAndKeepsTheVerifiedApk() throws Exception {
        MainActivity activity = start();
        await("available");
        click(AlertDialog.BUTTON_POSITIVE);
        String shown = await("ready");
        assertTrue(shown, shown.contains("\"status\":\"downloading\",\"manual\":false,"
                + "\"versionName\":\"1.1\",\"progress\":0"));
        // The kept release.apk matches the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(server.apk), Files.readAllBytes(
                new File(activity.getCacheDir(), "updates/release.apk").toPath()));
        assertEquals("Sitim 1.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void downloadRejectsWrongSizeHashOrArchiveIdentity() throws Exception {
        MainActivity activity = start();
        await("available");
        File updates = new File(activity.getCacheDir(), "updates");
        // The first two faults change the signed payload so the downloaded bytes miss the declared
        // size or hash; the last three change what the package manager reports for the file:
        // another package, version code 3, or a one-byte signature that is not the release
        // certificate.
        Runnable[] faults = {
            () -> server.overrides.put("size", 1000),
            () -> server.overrides.put("sha256", "0".repeat(64)),
            () -> archive.packageName = "org.melterio.other",
            () -> archive.setLongVersionCode(3),
            () -> archive.signatures = new Signature[] {new Signature(new byte[] {1})}};
        for (Runnable fault : faults) {
            server.overrides.clear();
            // A fresh archive undoes the last fault's change and registers again for both file
            // names.
            archive = Launcher.host(server);
            fault.run();
            activity.findViewById(R.id.check).performClick();
            await("available");
            click(AlertDialog.BUTTON_POSITIVE);
            assertTrue(await("error").contains("Update verification or download failed"));
            // A failure must leave neither the partial nor the finished file.
            assertFalse(new File(updates, "release.part").exists());
            assertFalse(new File(updates, "release.apk").exists());
        }
    }

    @Test
    public void installAsksForPermissionThenHandsTheApkToTheInstaller() throws Exception {
        MainActivity activity = ready();
        // Two confirmations lead to the Settings intent, because host left install permission off.
        click(AlertDialog.BUTTON_POSITIVE);
        click(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:org.melterio.sitim", settings.getDataString());
        // Stops the activity as Settings would cover it, grants the permission meanwhile, then
        // comes back.
        controller.pause().stop();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.restart();
        // The result is RESULT_CANCELED even though the permission was granted; onActivityResult
        // ignores resultCode, so the updater must read the permission itself.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        controller.resume();
        await("installing");
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://org.melterio.sitim.updates/release.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The read grant lets the installer open the content URI.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the resolver returns the downloaded bytes.
        try (InputStream apk = activity.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(Files.readAllBytes(server.apk), apk.readAllBytes());
        }
    }

    @Test
    public void installWithoutGrantKeepsTheDownloadReady() throws Exception {
        MainActivity activity = ready();
        click(AlertDialog.BUTTON_POSITIVE);
        click(AlertDialog.BUTTON_POSITIVE);
        // Returns from Settings without granting the permission.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
                Activity.RESULT_CANCELED, null);
        assertTrue(await("ready").contains("Install permission was not granted"));
        // No installer intent is sent.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installRefusesAnApkChangedAfterDownload() throws Exception {
        MainActivity activity = ready();
        // Granting first makes the click go straight to installing.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        File apk = new File(activity.getCacheDir(), "updates/release.apk");
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // Flipping one bit keeps the size, so only hashing the file again can notice the change.
        bytes[0] ^= 1;
        Files.write(apk.toPath(), bytes);
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(await("error").contains("APK verification failed"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void destroyedActivityGetsNoMoreEvents() throws Exception {
        MainActivity activity = start();
        await("available");
        // Destroying the activity calls updater.close() in onDestroy.
        controller.pause().stop().destroy();
        activity.findViewById(R.id.check).performClick();
        // Idling would show any posted event, so the empty view proves that none was sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", events.getText().toString());
    }
}
