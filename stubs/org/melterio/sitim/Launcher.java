/*
 * The start: the real MainActivity under Robolectric, which stands for the phone, against the
 * update-server stand-in. host gives what a phone itself would supply and no more. Commands typed
 * on standard input work the screen and the dialogs: check, auto, yes, no, grant, back, quit.
 * After each, the main looper is idled while the updater's worker runs, and the screen, the
 * dialog and any intent the app sent are printed. Settings and the installer are only printed;
 * back returns from Settings.
 */
package org.melterio.sitim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.regex.Matcher;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public final class Launcher {
    public static void main(String[] args) {
        JUnitCore.main(Launcher.class.getName());
    }

    /**
     * The installed app's signing certificate is the release key's, and the archive parser gives,
     * for the downloaded file, the identity that aapt reads from the served APK, signed by that
     * same key; unknown sources are not yet granted. Returns that archive PackageInfo.
     */
    static PackageInfo host(UpdateServer server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager phone = shadowOf(app.getPackageManager());
        Signature[] release = {new Signature(
                UpdateServer.store("release").getCertificate("release").getEncoded())};
        phone.getInternalMutablePackageInfo(app.getPackageName()).signatures = release;
        phone.setCanRequestPackageInstalls(false);
        Matcher fields = UpdateServer.badging(server.apk);
        PackageInfo archive = new PackageInfo();
        archive.packageName = fields.group(1);
        archive.setLongVersionCode(Long.parseLong(fields.group(2)));
        archive.versionName = fields.group(3);
        archive.applicationInfo = new ApplicationInfo();
        archive.applicationInfo.minSdkVersion = Integer.parseInt(fields.group(4));
        archive.signatures = release;
        for (String name : new String[] {"release.part", "release.apk"}) {
            phone.setPackageArchiveInfo(
                    new File(app.getCacheDir(), "updates/" + name).getPath(), archive);
        }
        return archive;
    }

    @Test
    public void start() throws Exception {
        UpdateServer server = new UpdateServer();
        host(server);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView events = activity.findViewById(R.id.events);
        Intent settings = null;
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String command = ""; command != null; command = input.readLine()) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            switch (command.trim()) {
                case "check" -> activity.findViewById(R.id.check).performClick();
                case "auto" -> activity.findViewById(R.id.automatic).performClick();
                case "yes", "no" -> {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.getButton(command.trim().equals("yes")
                                ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE)
                                .performClick();
                    }
                }
                case "grant" -> shadowOf(activity.getPackageManager())
                        .setCanRequestPackageInstalls(true);
                case "back" -> {
                    if (settings != null) {
                        controller.restart();
                        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
                        controller.resume();
                        settings = null;
                    }
                }
                case "quit" -> controller.pause().stop().destroy();
                default -> { }
            }
            for (int quiet = 0, length = -1; quiet < 10; quiet++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (length != events.length()) {
                    length = events.length();
                    quiet = 0;
                }
                Thread.sleep(100);
            }
            System.out.println("--- screen: " + ((TextView) activity.findViewById(R.id.version))
                    .getText() + " | automatic checks: "
                    + ((CheckBox) activity.findViewById(R.id.automatic)).isChecked()
                    + "\n" + events.getText());
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("--- dialog: " + shadowOf(dialog).getTitle() + ": "
                        + shadowOf(dialog).getMessage() + " [yes / no]");
            }
            for (Intent sent = shadowOf(activity).getNextStartedActivity(); sent != null;
                    sent = shadowOf(activity).getNextStartedActivity()) {
                System.out.println("--- intent: " + sent.getAction() + " " + sent.getData() + " flags 0x"
                        + Integer.toHexString(sent.getFlags()));
                if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(sent.getAction())) {
                    settings = sent;
                    controller.pause().stop();
                }
            }
            if (activity.isDestroyed()) {
                break;
            }
            System.out.println("> check | auto | yes | no | grant | back | quit");
        }
        server.stop();
    }
}
