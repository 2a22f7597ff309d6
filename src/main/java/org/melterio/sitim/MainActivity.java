/*
 * The launcher screen: shows the installed version, a check box for automatic checks, a button for
 * a manual check and each event that AppUpdater reports, and passes the activity's lifecycle on to
 * the updater.
 */
package org.melterio.sitim;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private AppUpdater updater;
    private TextView events;
    private boolean resumed;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.main);
        updater = new AppUpdater(this);
        ((TextView) findViewById(R.id.version)).setText(updater.versionJson());
        CheckBox automatic = findViewById(R.id.automatic);
        automatic.setChecked(updater.isAutoCheckEnabled());
        automatic.setOnCheckedChangeListener((box, enabled) -> updater.setAutoCheckEnabled(enabled));
        findViewById(R.id.check).setOnClickListener(view -> updater.check(true));
        events = findViewById(R.id.events);
        updater.check(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        updater.onResume();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AppUpdater.INSTALL_PERMISSION) {
            updater.onInstallPermissionResult();
        }
    }

    @Override
    protected void onDestroy() {
        updater.close();
        super.onDestroy();
    }

    boolean canShowNativeUi() {
        return resumed && !isFinishing() && !isDestroyed();
    }

    /**
     * Called on the updater's worker as well as on the UI thread; each event is appended as a line.
     */
    void updateEvent(JSONObject event) {
        runOnUiThread(() -> events.append(event + "\n"));
    }
}
