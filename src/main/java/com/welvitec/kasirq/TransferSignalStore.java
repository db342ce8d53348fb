/*
 * Keeps a transfer configuration and one pending transfer request in a private SharedPreferences
 * file, encrypted with AES-GCM under an Android Keystore key, beside a plain logout notice and a
 * one-time permission flag. It also sets up two notification channels and builds the
 * foreground-service, transfer-alert, logout and test notifications that open MainActivity. Every
 * notification builder first calls createChannels, and clearing the pending request also cancels
 * the transfer alert, so stored state and the visible alert stay paired. A static ready flag and
 * one listener are shared with callers on any thread; this class only stores them and never
 * invokes the listener.
 */
package com.welvitec.kasirq;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Static-only holder: the private constructor blocks instances, and all state lives in the
 * preferences file, the Keystore entry and the two static fields below.
 */
public final class TransferSignalStore {
    public static final String CHANNEL_SERVICE = "kasirq_transfer_service";
    public static final String CHANNEL_ALERT = "kasirq_transfer_alert";
    public static final int NOTIFICATION_SERVICE_ID = 6701;
    public static final int NOTIFICATION_ALERT_ID = 6702;
    public static final int NOTIFICATION_TEST_ID = 6703;
    public static final int NOTIFICATION_LOGOUT_ID = 6704;
    public static final String EXTRA_OPEN_TRANSFER = "openTransferSignal";

    private static final String PREFS = "kasirq-transfer-signal";
    private static final String KEY_CONFIG = "config_enc";
    private static final String KEY_PENDING = "pending_enc";
    private static final String KEY_LOGOUT_BRANCH = "logout_branch";
    private static final String KEY_LOGOUT_AT = "logout_at";
    private static final String KEY_PERMISSION_ASKED = "notification_permission_asked";
    private static final String KEYSTORE_ALIAS = "kasirq_transfer_signal_key";
    /**
     * The atomic flag and the volatile listener make a write from one thread visible to readers on
     * another without locking; both start unset until callers change them.
     */
    private static final AtomicBoolean FOREGROUND_READY = new AtomicBoolean(false);
    private static volatile TransferListener listener;

    public interface TransferListener {
        void onTransferSignal(String dataJson);
    }

    private TransferSignalStore() {}

    /**
     * Every key of this class, encrypted or plain, lives in this one private file, reached through
     * the application context.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setForegroundReady(boolean ready) { FOREGROUND_READY.set(ready); }
    public static boolean isForegroundReady() { return FOREGROUND_READY.get(); }
    public static void setListener(TransferListener next) { listener = next; }
    public static TransferListener getListener() { return listener; }

    public static boolean saveConfig(Context context, String json) {
        return saveEncrypted(context, KEY_CONFIG, json);
    }

    public static String loadConfig(Context context) {
        return loadEncrypted(context, KEY_CONFIG);
    }

    /**
     * Returns null alike for a missing value, an empty string, a value that fails to decrypt, or
     * text that is not a JSON object.
     */
    public static JSONObject loadConfigJson(Context context) {
        try {
            String raw = loadConfig(context);
            return raw == null || raw.isEmpty() ? null : new JSONObject(raw);
        } catch (Exception ignore) {
            return null;
        }
    }

    public static boolean isEnabled(Context context) {
        JSONObject json = loadConfigJson(context);
        if (json == null) return false;
        // "enabled" defaults to 1, so {"token":"a","deviceId":"b"} counts as enabled, while
        // {"enabled":0,"token":"a","deviceId":"b"} or any config lacking a non-empty token or
        // deviceId does not.
        return json.optInt("enabled", 1) != 0
                && !json.optString("token", "").isEmpty()
                && !json.optString("deviceId", "").isEmpty();
    }

    public static void clearConfig(Context context) {
        // Only the config key is removed; a pending request and a logout notice stay in place.
        prefs(context).edit().remove(KEY_CONFIG).apply();
    }

    public static boolean savePending(Context context, String json) {
        return saveEncrypted(context, KEY_PENDING, json);
    }

    public static String loadPending(Context context) {
        // A value that fails to decrypt comes back null here and is reported as absent without
        // being removed.
        String raw = loadEncrypted(context, KEY_PENDING);
        if (raw == null || raw.isEmpty()) return null;
        try {
            JSONObject json = new JSONObject(raw);
            long transferExp = json.optLong("transferExp", 0L);
            // transferExp is read as seconds since the epoch and scaled to milliseconds:
            // transferExp 1700000000 expires once the clock reaches 1700000000000 ms. Zero or a
            // missing field means the request never expires.
            if (transferExp > 0L && transferExp * 1000L <= System.currentTimeMillis()) {
                // Passing an empty id skips the id match in clearPending, so the expired entry and
                // its alert notification are always removed.
                clearPending(context, "");
                return null;
            }
        } catch (Exception ignore) {
            // Unparsable plaintext is dropped the same way as an expired request.
            clearPending(context, "");
            return null;
        }
        return raw;
    }

    public static void clearPending(Context context, String requestId) {
        // With a non-empty id the clear is conditional: stored requestId "r1" and argument "r2"
        // returns early and leaves everything. If the stored value is absent, cannot be decrypted
        // or cannot be parsed, the code falls through and clears anyway.
        if (requestId != null && !requestId.isEmpty()) {
            String existing = loadEncrypted(context, KEY_PENDING);
            if (existing != null) {
                try {
                    JSONObject current = new JSONObject(existing);
                    if (!requestId.equals(current.optString("requestId", ""))) return;
                } catch (Exception ignore) {}
            }
        }
        prefs(context).edit().remove(KEY_PENDING).apply();
        // Cancelling here keeps the ongoing transfer alert from outliving the request it
        // announces.
        cancelTransferNotification(context);
    }

    public static void saveLogoutNotice(Context context, String branchName) {
        // The logout notice is stored unencrypted; a null branch becomes "" so loadLogoutNotice
        // can read it back as a string.
        prefs(context).edit()
                .putString(KEY_LOGOUT_BRANCH, branchName == null ? "" : branchName)
                .putLong(KEY_LOGOUT_AT, System.currentTimeMillis())
                .apply();
    }

    public static String loadLogoutNotice(Context context) {
        long at = prefs(context).getLong(KEY_LOGOUT_AT, 0L);
        // Presence is decided by the timestamp alone, so a notice saved with an empty branch still
        // loads.
        if (at <= 0L) return null;
        try {
            // Produces {"type":"logout","branch":...,"at":millis}, with "at" taken from the time
            // saveLogoutNotice ran.
            JSONObject notice = new JSONObject();
            notice.put("type", "logout");
            notice.put("branch", prefs(context).getString(KEY_LOGOUT_BRANCH, ""));
            notice.put("at", at);
            return notice.toString();
        } catch (Exception ignore) {
            return null;
        }
    }

    public static void clearLogoutNotice(Context context) {
        // Removes both notice keys together and withdraws any logout notification still shown.
        prefs(context).edit().remove(KEY_LOGOUT_BRANCH).remove(KEY_LOGOUT_AT).apply();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(NOTIFICATION_LOGOUT_ID);
    }

    public static boolean wasNotificationPermissionAsked(Context context) {
        // A flag that is set once and never reset by this class, letting callers ask for the
        // permission only one time.
        return prefs(context).getBoolean(KEY_PERMISSION_ASKED, false);
    }

    public static void markNotificationPermissionAsked(Context context) {
        prefs(context).edit().putBoolean(KEY_PERMISSION_ASKED, true).apply();
    }

    public static boolean hasNotificationPermission(Context context) {
        // Below API 33 notifications need no runtime permission, so those versions always report
        // true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isBatteryUnrestricted(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager or any exception counts as restricted.
            return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (Exception ignore) {
            return false;
        }
    }

    public static void createChannels(Context context) {
        // Channels exist only from API 26; below that the notifications use the builder's own
        // sound, vibration and priority settings instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        NotificationChannel service = new NotificationChannel(
                CHANNEL_SERVICE,
                "Koneksi cabang KasirQ",
                NotificationManager.IMPORTANCE_LOW
        );
        service.setDescription("Menjaga koneksi sinyal pindah cabang agar HP lama tetap menerima permintaan walau aplikasi tertutup.");
        service.setShowBadge(false);
        // Re-creating a channel with an existing id does not duplicate it, which lets every
        // notification builder call this first.
        manager.createNotificationChannel(service);

        NotificationChannel alert = new NotificationChannel(
                CHANNEL_ALERT,
                "Permintaan pindah cabang",
                NotificationManager.IMPORTANCE_HIGH
        );
        alert.setDescription("Notifikasi saat HP baru meminta cabang ini dan Kode Putus Jaringan dibuat otomatis di HP ini.");
        alert.enableVibration(true);
        // Pattern in milliseconds: no delay, 250 on, 120 off, 250 on, matching the
        // per-notification pattern used on older versions.
        alert.setVibrationPattern(new long[]{0, 250, 120, 250});
        alert.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(alert);
    }

    private static PendingIntent openAppIntent(Context context, boolean openTransfer, int requestCode) {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
        // stacking a new one; NEW_TASK allows starting from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (openTransfer) intent.putExtra(EXTRA_OPEN_TRANSFER, true);
        // Extras do not take part in PendingIntent matching, so each notification passes its own
        // id as the request code; otherwise FLAG_UPDATE_CURRENT could let the plain and
        // openTransfer intents overwrite each other.
        return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * The notification is built and returned, not posted here; it is ongoing on the low-importance
     * channel, and setOnlyAlertOnce keeps rebuilding it from alerting again.
     */
    public static Notification serviceNotification(Context context) {
        createChannels(context);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_SERVICE)
                : new Notification.Builder(context);
        return builder
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("KasirQ terhubung ke cabang")
                .setContentText("Siap menerima permintaan pindah cabang walau aplikasi tertutup.")
                .setContentIntent(openAppIntent(context, false, NOTIFICATION_SERVICE_ID))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build();
    }

    public static void showTransferNotification(Context context, JSONObject signal) {
        createChannels(context);
        // A null signal is tolerated: both fields become "" and the title falls back to the word
        // "cabang".
        String fromBranch = signal == null ? "" : signal.optString("branch", "");
        String fromName = signal == null ? "" : signal.optString("branchName", "");
        String title = "HP baru meminta pindah " + (fromBranch.isEmpty() ? "cabang" : fromBranch);
        // With branch "B01" and branchName "Pusat" the text starts "B01 · Pusat — "; with no name
        // only the fixed sentence is shown.
        String subtitle = fromName.isEmpty()
                ? "Kode Putus Jaringan dibuat otomatis di HP ini. Ketuk untuk membuka popup kodenya."
                : fromBranch + " · " + fromName + " — Kode Putus Jaringan dibuat otomatis di HP ini. Ketuk untuk membuka popup kodenya.";
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ALERT)
                : new Notification.Builder(context);
        // Ongoing and not auto-cancelled, so the alert stays until cancelTransferNotification or
        // clearPending removes it. Reusing one id replaces an earlier alert, and
        // setOnlyAlertOnce(false) makes each replacement sound and vibrate again.
        Notification notification = builder
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setStyle(new Notification.BigTextStyle().bigText(subtitle))
                .setContentIntent(openAppIntent(context, true, NOTIFICATION_ALERT_ID))
                .setAutoCancel(false)
                .setOngoing(true)
                .setOnlyAlertOnce(false)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{0, 250, 120, 250})
                .setPriority(Notification.PRIORITY_HIGH)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(NOTIFICATION_ALERT_ID, notification);
    }

    public static void cancelTransferNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(NOTIFICATION_ALERT_ID);
    }

    public static void showLogoutNotification(Context context, String branch) {
        createChannels(context);
        String safeBranch = branch == null || branch.isEmpty() ? "Cabang ini" : branch;
        String title = safeBranch + " sudah pindah ke HP baru";
        String text = "HP ini otomatis logout dari cabang " + safeBranch + ". Ketuk untuk membuka KasirQ.";
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ALERT)
                : new Notification.Builder(context);
        // Opens with the transfer extra like the transfer alert does, but auto-cancels on tap and
        // is not ongoing; clearLogoutNotice also withdraws it.
        Notification notification = builder
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(openAppIntent(context, true, NOTIFICATION_LOGOUT_ID))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{0, 250, 120, 250})
                .setPriority(Notification.PRIORITY_HIGH)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(NOTIFICATION_LOGOUT_ID, notification);
    }

    public static void showTestNotification(Context context) {
        createChannels(context);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ALERT)
                : new Notification.Builder(context);
        // Goes to the high-importance alert channel so the test exercises the same channel and
        // sound path as real transfer alerts.
        Notification notification = builder
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("Notifikasi KasirQ berfungsi")
                .setContentText("HP ini siap menerima notifikasi permintaan pindah cabang saat aplikasi tertutup.")
                .setStyle(new Notification.BigTextStyle().bigText("HP ini siap menerima notifikasi permintaan pindah cabang saat aplikasi tertutup."))
                .setContentIntent(openAppIntent(context, false, NOTIFICATION_TEST_ID))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setPriority(Notification.PRIORITY_HIGH)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(NOTIFICATION_TEST_ID, notification);
    }

    private static SecretKey secretKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // A Keystore instance must be loaded before it can be queried; AndroidKeyStore takes no
        // input stream.
        ks.load(null);
        // The key is created on first use and reused afterwards, so values saved earlier stay
        // decryptable as long as the alias survives.
        if (ks.containsAlias(KEYSTORE_ALIAS)) {
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) ks.getEntry(KEYSTORE_ALIAS, null);
            return entry.getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // A 256-bit AES key for GCM with no padding; the key material stays inside the Keystore
        // and only this alias refers to it.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();
        generator.init(spec);
        return generator.generateKey();
    }

    // Stored as base64(iv) + "." + base64(ciphertext)
    private static boolean saveEncrypted(Context context, String key, String value) {
        try {
            // Any failure returns false and leaves the previously stored value untouched.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey());
            // The IV is taken from the cipher after init rather than chosen here, so each save
            // gets a fresh one generated for the Keystore key.
            byte[] iv = cipher.getIV();
            // GCM appends its authentication tag to the ciphertext, so loadEncrypted can detect
            // altered bytes.
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            String packed = Base64.encodeToString(iv, Base64.NO_WRAP)
                    + "."
                    + Base64.encodeToString(encrypted, Base64.NO_WRAP);
            prefs(context).edit().putString(key, packed).apply();
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    private static String loadEncrypted(Context context, String key) {
        try {
            String packed = prefs(context).getString(key, null);
            if (packed == null || packed.isEmpty()) return null;
            // The first dot splits IV from ciphertext; Base64 text never contains a dot, so the
            // split is unambiguous.
            int dot = packed.indexOf('.');
            // dot <= 0 rejects both a value with no dot and one with an empty IV part.
            if (dot <= 0) return null;
            byte[] iv = Base64.decode(packed.substring(0, dot), Base64.NO_WRAP);
            byte[] encrypted = Base64.decode(packed.substring(dot + 1), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches what GCM used when encrypting; a wrong IV, altered
            // bytes or a regenerated key makes doFinal throw, which turns into null below.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, iv));
            byte[] raw = cipher.doFinal(encrypted);
            return new String(raw, StandardCharsets.UTF_8);
        } catch (Exception ignore) {
            // Callers cannot tell a decryption failure from a missing value; both arrive as null.
            return null;
        }
    }
}
