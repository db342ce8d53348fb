/*
 * The app's one screen. It holds the session config that TransferSignalService reads, starts or
 * stops the service when it is saved, shows the service and permission status, and is the
 * TransferSignalStore listener while resumed: a transfer signal opens a popup with its code, and a
 * logout event or a stored logout notice opens the logout popup.
 */
package com.welvitec.kasirq;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * onTransferSignal posts its work with runOnUiThread, so the store can call this listener from any
 * thread without touching dialogs off the UI thread.
 */
public class MainActivity extends Activity implements TransferSignalStore.TransferListener {
    /**
     * The open transfer dialog is kept so that a repeat of the same request is ignored and a
     * different request replaces it.
     */
    private AlertDialog transferPopup;
    /**
     * Holds the requestId of the dialog in transferPopup. It is empty until the first transfer
     * popup is shown.
     */
    private String transferPopupRequestId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        JSONObject config = TransferSignalStore.loadConfigJson(this);
        // With no stored config (loadConfigJson gives null), the form stays blank and the checkbox
        // keeps its layout default. With a config, a missing "enabled" key reads as 1, so only an
        // explicit 0 unchecks the box.
        if (config != null) {
            field(R.id.token).setText(config.optString("token", ""));
            field(R.id.email).setText(config.optString("email", ""));
            field(R.id.device_id).setText(config.optString("deviceId", ""));
            field(R.id.device_label).setText(config.optString("deviceLabel", ""));
            field(R.id.server_url).setText(config.optString("serverUrl", ""));
            ((CheckBox) findViewById(R.id.enabled)).setChecked(config.optInt("enabled", 1) != 0);
        }
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        findViewById(R.id.test_notification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TransferSignalStore.showTestNotification(MainActivity.this);
            }
        });
        // From API 33 the notification permission is asked at runtime, and only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !TransferSignalStore.hasNotificationPermission(this)
                && !TransferSignalStore.wasNotificationPermissionAsked(this)) {
            // The request is marked as asked before it is made, so a later create never asks
            // again, whatever the user answered. showStatus in onResume reads the permission
            // afresh.
            TransferSignalStore.markNotificationPermissionAsked(this);
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        // Every create starts the service when the stored config enables it. isRunning is not
        // consulted first.
        if (TransferSignalStore.isEnabled(this)) {
            TransferSignalService.start(this);
        }
        // Only an intent carrying EXTRA_OPEN_TRANSFER set to true shows the stored pending
        // transfer. A plain launch shows nothing.
        openTransfer(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // After setIntent, later getIntent calls return this intent rather than the one the
        // activity was launched with.
        setIntent(intent);
        openTransfer(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The notice is checked on every start, so a logout recorded while the screen was hidden
        // appears as soon as the screen is visible again. showLogout clears it, so it is shown
        // once.
        String notice = TransferSignalStore.loadLogoutNotice(this);
        if (notice != null) {
            // A notice that is not valid JSON is skipped. Because showLogout is never reached,
            // that notice stays stored.
            try {
                showLogout(new JSONObject(notice));
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener and the ready flag are set only while the screen is resumed. onPause
        // removes them in the reverse order.
        TransferSignalStore.setListener(this);
        TransferSignalStore.setForegroundReady(true);
        showStatus();
    }

    @Override
    protected void onPause() {
        TransferSignalStore.setForegroundReady(false);
        TransferSignalStore.setListener(null);
        super.onPause();
    }

    @Override
    public void onTransferSignal(final String dataJson) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = new JSONObject(dataJson);
                    // A payload whose type is "logout" opens the logout popup. Any other type, or
                    // none at all, is treated as a transfer, and JSON that fails to parse is
                    // dropped.
                    if ("logout".equals(data.optString("type", ""))) {
                        showLogout(data);
                    } else {
                        showTransfer(data);
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void openTransfer(Intent intent) {
        if (intent == null || !intent.getBooleanExtra(TransferSignalStore.EXTRA_OPEN_TRANSFER, false)) return;
        // loadPending drops an expired request, so nothing stale is shown.
        String pending = TransferSignalStore.loadPending(this);
        if (pending == null) return;
        try {
            showTransfer(new JSONObject(pending));
        } catch (Exception ignored) {
        }
    }

    private void showTransfer(JSONObject transfer) {
        // An absent requestId becomes "". While a popup is open, two id-less transfers therefore
        // count as the same request.
        final String requestId = transfer.optString("requestId", "");
        // The service delivers the same request again on every poll; an open popup for it stays.
        if (transferPopup != null && transferPopup.isShowing()) {
            if (requestId.equals(transferPopupRequestId)) return;
            // Dismissing the old popup runs its own dismiss listener, which clears the pending
            // entry for the old requestId before the new popup is built.
            transferPopup.dismiss();
        }
        String branch = transfer.optString("branch", "");
        String branchName = transfer.optString("branchName", "");
        // With no branchName the line shows only the code, as in "Cabang: B01". With one it reads
        // "Cabang: B01 · Pusat".
        String message = "Cabang: " + (branchName.isEmpty() ? branch : branch + " · " + branchName)
                + "\nHP baru: " + transfer.optString("fromLabel", "")
                + "\n\nKode Putus Jaringan:\n" + transfer.optString("transferCode", "")
                + "\n\nBerikan kode ini ke HP baru untuk memindahkan cabang.";
        // The id is set before show, so the duplicate check above compares incoming transfers with
        // this request.
        transferPopupRequestId = requestId;
        transferPopup = new AlertDialog.Builder(this)
                .setTitle("HP baru meminta pindah cabang")
                .setMessage(message)
                .setPositiveButton("Tutup", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The pending transfer is cleared however the dialog closes: the button,
                        // back, or replacement. clearPending removes it only while the stored
                        // entry still has this requestId, so a newer request saved meanwhile
                        // survives.
                        TransferSignalStore.clearPending(MainActivity.this, requestId);
                    }
                })
                .show();
    }

    private void showLogout(JSONObject notice) {
        String branch = notice.optString("branch", "");
        // No reference to this dialog is kept, so repeated logout events each open their own
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle("HP ini sudah logout")
                .setMessage("HP ini otomatis logout dari " + (branch.isEmpty() ? "cabang ini" : "cabang " + branch)
                        + " karena cabang sudah pindah ke HP baru.")
                .setPositiveButton("OK", null)
                .show();
        // Clearing the stored notice here means onStart will not show the same notice again.
        TransferSignalStore.clearLogoutNotice(this);
        showStatus();
    }

    private void save() {
        String token = text(R.id.token);
        String deviceId = text(R.id.device_id);
        // isEnabled never runs the service without both values.
        if (token.isEmpty() || deviceId.isEmpty()) {
            Toast.makeText(this, "Token sesi dan ID perangkat wajib diisi.", Toast.LENGTH_LONG).show();
            return;
        }
        boolean saved;
        try {
            // The checkbox is stored as 1 or 0, matching the optInt read in onCreate. Any
            // exception while building or saving leads to the same failure toast as a false return
            // from saveConfig.
            JSONObject config = new JSONObject()
                    .put("token", token)
                    .put("email", text(R.id.email))
                    .put("deviceId", deviceId)
                    .put("deviceLabel", text(R.id.device_label))
                    .put("serverUrl", text(R.id.server_url))
                    .put("enabled", ((CheckBox) findViewById(R.id.enabled)).isChecked() ? 1 : 0);
            saved = TransferSignalStore.saveConfig(this, config.toString());
        } catch (Exception exception) {
            saved = false;
        }
        if (!saved) {
            Toast.makeText(this, "Pengaturan gagal disimpan.", Toast.LENGTH_LONG).show();
            return;
        }
        // Whether the service starts or stops is decided by isEnabled on the saved config, not by
        // the checkbox. A config that fails isEnabled's own test therefore stops the service.
        if (TransferSignalStore.isEnabled(this)) {
            TransferSignalService.start(this);
        } else {
            TransferSignalService.stop(this);
        }
        Toast.makeText(this, "Pengaturan tersimpan.", Toast.LENGTH_SHORT).show();
        showStatus();
    }

    /**
     * Each call reads live state: whether the service is running, the notification permission and
     * the battery optimisation exemption. It is called on resume, after save and after a logout
     * popup.
     */
    private void showStatus() {
        ((TextView) findViewById(R.id.status)).setText(
                "Layanan sinyal: " + (TransferSignalService.isRunning() ? "berjalan" : "berhenti")
                        + "\nIzin notifikasi: " + (TransferSignalStore.hasNotificationPermission(this) ? "diizinkan" : "belum diizinkan")
                        + "\nOptimasi baterai: " + (TransferSignalStore.isBatteryUnrestricted(this) ? "tidak dibatasi" : "dibatasi (matikan agar sinyal tetap masuk)"));
    }

    private EditText field(int id) {
        // findViewById's generic return is inferred as EditText, so an id that names another view
        // type fails here with a ClassCastException.
        return findViewById(id);
    }

    private String text(int id) {
        // Trimming keeps leading and trailing spaces out of the stored config and out of save's
        // empty checks.
        return field(id).getText().toString().trim();
    }
}
