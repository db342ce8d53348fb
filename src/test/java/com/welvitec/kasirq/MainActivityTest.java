/*
 * Robolectric tests drive MainActivity through its lifecycle with ActivityController and check
 * what it shows and stores. They cover the transfer and logout popups, a pending transfer opened
 * from an intent, a stored logout notice, the saved form with the service start and stop it
 * causes, and the status line with its one-time permission request. popup() runs queued
 * main-looper work before reading the newest dialog, because onTransferSignal posts to the UI
 * thread. The tests write and read TransferSignalStore directly through the application context to
 * set up and verify each case.
 */
package com.welvitec.kasirq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is a transfer signal fixture. Its transferExp of 0 is kept by loadPending, while 1
     * counts as expired, as TransferSignalStoreTest shows.
     */
    private static final String TRANSFER = "{\"branch\":\"B01\",\"branchName\":\"Pusat\",\"fromLabel\":\"HP Kasir 2\","
            + "\"requestId\":\"r1\",\"transferCode\":\"ABCD-EF23\",\"transferExp\":0}";
    private final Application app = RuntimeEnvironment.getApplication();

    private static String popup() {
        // Idling the main looper first runs the Runnable posted by onTransferSignal, so the dialog
        // exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no dialog has been shown or the newest one is dismissed, letting a test
        // assert that nothing is on screen.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void listenerWhileResumedShowsTransferPopupAndLogout() {
        // setup() runs create, start and resume, so the activity is already the registered
        // listener and the ready flag is true.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(controller.get(), TransferSignalStore.getListener());
        assertTrue(TransferSignalStore.isForegroundReady());
        TransferSignalStore.savePending(app, TRANSFER);
        controller.get().onTransferSignal(TRANSFER);
        String message = popup();
        assertTrue(message, message.contains("B01 · Pusat") && message.contains("HP Kasir 2") && message.contains("ABCD-EF23"));
        // Dismissing the popup must clear the pending entry through the dialog's dismiss listener,
        // since its requestId r1 matches the stored one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(TransferSignalStore.loadPending(app));

        // Logout payloads use the same listener and are told apart from transfers only by their
        // type.
        controller.get().onTransferSignal("{\"type\":\"logout\",\"branch\":\"B01\"}");
        assertTrue(popup().contains("logout dari cabang B01"));
        controller.pause();
        assertNull(TransferSignalStore.getListener());
        assertFalse(TransferSignalStore.isForegroundReady());
    }

    @Test
    public void openTransferShowsStoredPendingButNothingExpired() {
        Intent open = new Intent(app, MainActivity.class).putExtra(TransferSignalStore.EXTRA_OPEN_TRANSFER, true);
        // An exp of 1 lies in the past, so loadPending drops the entry and launching with the flag
        // shows no popup.
        TransferSignalStore.savePending(app, TRANSFER.replace("\"transferExp\":0", "\"transferExp\":1"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, open).setup();
        assertNull(popup());
        TransferSignalStore.savePending(app, TRANSFER);
        // The intent is delivered between pause and resume. This time the stored transfer has exp
        // 0, so it is shown.
        controller.pause().newIntent(open).resume();
        assertTrue(popup().contains("ABCD-EF23"));
    }

    @Test
    public void storedLogoutNoticeIsShownOnStartThenCleared() {
        // Only the branch is passed in, yet the popup text proves onStart reads the notice back as
        // JSON with a branch field.
        TransferSignalStore.saveLogoutNotice(app, "B01");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(popup().contains("logout dari cabang B01"));
        assertNull(TransferSignalStore.loadLogoutNotice(app));
    }

    @Test
    public void savedFormReachesTheServiceAndEmptyTokenIsRefused() throws Exception {
        // Only the device id is filled, so save must refuse before anything is stored.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.device_id)).setText("hp-1");
        activity.findViewById(R.id.save).performClick();
        assertEquals("Token sesi dan ID perangkat wajib diisi.", ShadowToast.getTextOfLatestToast());
        assertNull(TransferSignalStore.loadConfig(app));

        ((EditText) activity.findViewById(R.id.token)).setText("t1");
        ((EditText) activity.findViewById(R.id.server_url)).setText("http://localhost:8080/cabang.php");
        activity.findViewById(R.id.save).performClick();
        JSONObject config = TransferSignalStore.loadConfigJson(app);
        assertEquals("t1", config.getString("token"));
        assertEquals("hp-1", config.getString("deviceId"));
        assertEquals("http://localhost:8080/cabang.php", config.getString("serverUrl"));
        // The enabled box was left checked, so the config stores enabled 1 and save starts
        // TransferSignalService.
        assertEquals(TransferSignalService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A fresh activity over the enabled config starts the service again from onCreate.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(shadowOf(app).getNextStartedService());
        ((CheckBox) activity.findViewById(R.id.enabled)).setChecked(false);
        // Unchecking the box stores enabled 0, so save stops the service instead.
        activity.findViewById(R.id.save).performClick();
        assertFalse(TransferSignalStore.isEnabled(app));
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void statusPermissionAskedOnceAndTestNotification() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first launch has neither the permission nor the asked mark, so onCreate requests
        // POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        String status = ((TextView) activity.findViewById(R.id.status)).getText().toString();
        // "dibatasi (" appears only in the restricted wording, never in "tidak dibatasi", so it
        // pins the battery state.
        assertTrue(status, status.contains("berhenti") && status.contains("belum diizinkan") && status.contains("dibatasi ("));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second activity finds the permission granted and already marked as asked, so no
        // request is made.
        assertNull(shadowOf(again).getLastRequestedPermission());
        status = ((TextView) again.findViewById(R.id.status)).getText().toString();
        assertTrue(status, status.contains("Izin notifikasi: diizinkan") && status.contains("tidak dibatasi"));

        again.findViewById(R.id.test_notification).performClick();
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(TransferSignalStore.NOTIFICATION_TEST_ID));
    }
}
