/*
 * Runs a foreground service whose daemon worker thread repeatedly posts JSON to a server asking
 * whether another device has signalled a branch transfer, and answers each signal with a transfer
 * code. onStartCommand promotes the service to the foreground and starts or wakes the worker.
 * pollLoop calls pollOnce, then sleeps on a shared monitor for a delay that grows after failures.
 * wakeWorker, called by the network callback, onTaskRemoved and onDestroy, cuts that sleep short.
 * pollOnce reuses a stored pending transfer or a server-supplied code, or else generates a code
 * and registers only its hash; the result is stored and handed to a listener or shown as a
 * notification, while a 401 clears the session and stops the service.
 */
package com.welvitec.kasirq;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONObject;

public class TransferSignalService extends Service {
    private static final String SERVER_URL = "https://pos-server.example/cabang.php";
    /**
     * 31 characters (23 letters without I, L and O, plus the digits 2 to 9), so the generated
     * codes contain no 0, 1, I, L or O.
     */
    private static final String CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
    /**
     * Static, so isRunning reflects this process; set in onStartCommand and cleared in onDestroy,
     * when the service is disabled, and when the session is revoked.
     */
    private static volatile boolean running = false;

    /**
     * Monitor the worker waits on between polls; it is unrelated to the PowerManager lock held in
     * wakeLock.
     */
    private final Object pollMonitor = new Object();
    private volatile boolean active = false;
    private Thread worker;
    private PowerManager.WakeLock wakeLock;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Written by both the worker and the network callback thread; capped at 5 so the backoff shift
     * stays small.
     */
    private int errorStreak = 0;
    /** The branch server from the saved config's "serverUrl", SERVER_URL when that is empty. */
    private volatile String serverUrl = SERVER_URL;

    public static boolean isRunning() {
        return running;
    }

    /**
     * On API 26+ a service started this way must call startForeground soon, which onStartCommand
     * does first; any platform exception is swallowed, so callers get no failure signal.
     */
    public static void start(Context context) {
        Intent serviceIntent = new Intent(context, TransferSignalService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (Exception ignored) {
        }
    }

    public static void stop(Context context) {
        try {
            context.stopService(new Intent(context, TransferSignalService.class));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TransferSignalStore.createChannels(this);
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // Not reference counted, so the single release in onDestroy frees the lock however
                // many times acquire ran.
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KasirQ:TransferSignal");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        } catch (Exception ignored) {
        }
        registerNetworkCallback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // From API 34 startForeground must name a service type; both branches use the same
            // notification id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                        TransferSignalStore.NOTIFICATION_SERVICE_ID,
                        TransferSignalStore.serviceNotification(this),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            } else {
                startForeground(TransferSignalStore.NOTIFICATION_SERVICE_ID, TransferSignalStore.serviceNotification(this));
            }
        } catch (Exception exception) {
            // If promotion to the foreground fails, the service stops rather than running in the
            // background without a notification.
            stopSelf();
            return START_NOT_STICKY;
        }
        // The enabled check runs only after startForeground, so an intent from
        // startForegroundService still reaches the foreground before the service stops itself.
        if (!TransferSignalStore.isEnabled(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        running = true;
        active = true;
        // A repeated start reuses a live worker and only wakes it, so it polls at once and no
        // second loop is started.
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    pollLoop();
                }
            }, "kasirq-transfer-signal");
            worker.setDaemon(true);
            worker.start();
        } else {
            wakeWorker();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Flags are cleared before wakeWorker, so the woken worker sees active false and leaves
        // its loop; a request already in flight still finishes first.
        active = false;
        running = false;
        wakeWorker();
        unregisterNetworkCallback();
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Wakes the worker for an immediate poll when the app's task is removed.
        wakeWorker();
        super.onTaskRemoved(rootIntent);
    }

    private void pollLoop() {
        while (active) {
            long delay;
            try {
                // Checked on every pass, so disabling the feature stops the service at the next
                // poll.
                if (!TransferSignalStore.isEnabled(this)) {
                    active = false;
                    running = false;
                    stopSelf();
                    return;
                }
                TransferSignalStore.loadPending(this);
                boolean ok = pollOnce();
                if (ok) {
                    errorStreak = 0;
                    delay = 8000L;
                } else {
                    // Backoff example: failures 1 to 4 give 30, 60, 120 and 240 seconds; the fifth
                    // would give 480 but is capped at 240, while success resets to 8 seconds.
                    errorStreak = Math.min(errorStreak + 1, 5);
                    delay = Math.min(15000L * (1L << errorStreak), 240000L);
                }
            } catch (Exception exception) {
                // Declared I/O and JSON failures must not terminate the worker.
                errorStreak = Math.min(errorStreak + 1, 5);
                delay = Math.min(15000L * (1L << errorStreak), 240000L);
            }
            waitForNextPoll(delay);
        }
    }

    /**
     * Sleeps until the next poll or a wake request. Wake-ups are expressed with notifyAll,
     * not interrupt(), so an interrupt is ignored.
     */
    private void waitForNextPoll(long delay) {
        synchronized (pollMonitor) {
            // Checking active under the monitor means a wake from onDestroy that comes before the
            // wait is not lost; the worker returns instead of sleeping the full delay.
            if (!active) {
                return;
            }
            try {
                // A spurious or early wake only makes the next poll come sooner.
                pollMonitor.wait(delay);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private void wakeWorker() {
        synchronized (pollMonitor) {
            // notifyAll must be called while holding the monitor; it ends any current
            // waitForNextPoll.
            pollMonitor.notifyAll();
        }
    }

    private void registerNetworkCallback() {
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return;
            }
            // When any network becomes available, the backoff is reset and the worker is woken, so
            // polling resumes without waiting out a long delay.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    errorStreak = 0;
                    wakeWorker();
                }
            };
            NetworkRequest request = new NetworkRequest.Builder().build();
            manager.registerNetworkCallback(request, networkCallback);
        } catch (Exception exception) {
            // Leaving the field null makes unregisterNetworkCallback skip the unregister call.
            networkCallback = null;
        }
    }

    private void unregisterNetworkCallback() {
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null && networkCallback != null) {
                manager.unregisterNetworkCallback(networkCallback);
            }
        } catch (Exception ignored) {
        }
        networkCallback = null;
    }

    /**
     * Returning false makes pollLoop back off; true keeps the 8 second interval and is used when
     * no signal is waiting, after delivery and after a revoked session, whose cleared active flag
     * ends the loop anyway.
     */
    private boolean pollOnce() throws Exception {
        JSONObject config = TransferSignalStore.loadConfigJson(this);
        if (config == null) {
            return false;
        }
        String token = config.optString("token", "");
        String email = config.optString("email", "");
        String deviceId = config.optString("deviceId", "");
        String deviceLabel = config.optString("deviceLabel", "");
        String url = config.optString("serverUrl", "");
        serverUrl = url.isEmpty() ? SERVER_URL : url;
        // A missing token or deviceId counts as a failure, so the service keeps polling with
        // backoff until a config is saved.
        if (token.isEmpty() || deviceId.isEmpty()) {
            return false;
        }

        JSONObject poll = new JSONObject();
        poll.put("action", "poll_transfer_signal");
        poll.put("token", token);
        poll.put("deviceId", deviceId);
        poll.put("deviceLabel", deviceLabel);
        poll.put("localCode", 1);
        poll.put("signalClient", "android-background");
        HttpResult result = postJson(poll);
        if (result.status == 401) {
            handleSessionRevoked();
            return true;
        }
        // A response counts as success only with a 2xx status, a JSON body and "ok": true.
        if (result.status < 200 || result.status >= 300 || result.json == null || !result.json.optBoolean("ok", false)) {
            return false;
        }
        JSONObject signal = result.json.optJSONObject("signal");
        if (signal == null) {
            return true;
        }

        String branch = signal.optString("branch", "");
        String requestId = signal.optString("requestId", "");
        if (branch.isEmpty()) {
            return true;
        }

        // If the stored pending transfer has the same requestId, it is delivered again and no new
        // code is made; an empty requestId matches a pending entry whose requestId is also empty.
        String existingPending = TransferSignalStore.loadPending(this);
        if (existingPending != null) {
            try {
                JSONObject pending = new JSONObject(existingPending);
                if (requestId.equals(pending.optString("requestId", ""))) {
                    deliverPending(pending);
                    return true;
                }
            } catch (Exception ignored) {
            }
        }

        // When the server already holds a code, it and its expiry (0 if absent) are stored and
        // delivered without registering anything.
        String existingCode = result.json.optString("transferCode", "");
        if (!existingCode.isEmpty()) {
            long existingExpiry = result.json.optLong("transferExp", 0);
            JSONObject pending = pendingJson(signal, existingCode, existingExpiry);
            TransferSignalStore.savePending(this, pending.toString());
            deliverPending(pending);
            return true;
        }

        String code = generateTransferCode();
        // Strips the hyphen, for example "ABCD-EF23" becomes "ABCDEF23", so the hash covers only
        // the eight code characters.
        String cleanCode = code.replaceAll("[^A-Z0-9]", "");
        // Only this SHA-256 of the lowercased email, branch and cleaned code is sent; the plain
        // code stays on the device in the pending record.
        String hash = sha256Hex(email.toLowerCase(Locale.ROOT) + "|" + branch + "|" + cleanCode);
        JSONObject register = new JSONObject();
        register.put("action", "register_transfer_code");
        register.put("token", token);
        register.put("deviceId", deviceId);
        register.put("deviceLabel", deviceLabel);
        // The branch value is sent under the "code" key.
        register.put("code", branch);
        register.put("requestId", requestId);
        register.put("transferHash", hash);
        register.put("signalClient", "android-background");
        result = postJson(register);
        if (result.status == 401) {
            handleSessionRevoked();
            return true;
        }
        if (result.status < 200 || result.status >= 300 || result.json == null || !result.json.optBoolean("ok", false)) {
            return false;
        }

        // The expiry comes from the register response, or 0 if it is absent.
        JSONObject pending = pendingJson(signal, code, result.json.optLong("transferExp", 0));
        TransferSignalStore.savePending(this, pending.toString());
        deliverPending(pending);
        return true;
    }

    private void handleSessionRevoked() {
        // The branch is read before clearPending runs, so the logout notice and event can still
        // name it.
        String pendingBranch = "";
        String pending = TransferSignalStore.loadPending(this);
        if (pending != null) {
            try {
                pendingBranch = new JSONObject(pending).optString("branch", "");
            } catch (Exception ignored) {
            }
        }
        TransferSignalStore.saveLogoutNotice(this, pendingBranch);
        TransferSignalStore.clearPending(this, "");
        TransferSignalStore.clearConfig(this);
        active = false;
        running = false;
        TransferSignalStore.TransferListener listener = TransferSignalStore.getListener();
        // A listener is used only while the foreground UI is ready; if sending fails or no
        // listener is ready, a logout notification is shown instead.
        if (listener != null && TransferSignalStore.isForegroundReady()) {
            try {
                JSONObject event = new JSONObject();
                event.put("type", "logout");
                event.put("branch", pendingBranch);
                listener.onTransferSignal(event.toString());
            } catch (Exception exception) {
                TransferSignalStore.showLogoutNotification(this, pendingBranch);
            }
        } else {
            TransferSignalStore.showLogoutNotification(this, pendingBranch);
        }
        stopSelf();
    }

    /**
     * Fields missing from the signal are stored as empty strings, so readers of the pending JSON
     * always find every key.
     */
    private JSONObject pendingJson(JSONObject signal, String code, long exp) throws Exception {
        JSONObject pending = new JSONObject();
        pending.put("branch", signal.optString("branch", ""));
        pending.put("branchName", signal.optString("branchName", ""));
        pending.put("fromLabel", signal.optString("fromLabel", ""));
        pending.put("requestId", signal.optString("requestId", ""));
        pending.put("transferCode", code);
        pending.put("transferExp", exp);
        return pending;
    }

    private void deliverPending(JSONObject pending) {
        TransferSignalStore.TransferListener listener = TransferSignalStore.getListener();
        // The same rule as for logout: the listener gets the JSON while the UI is ready, otherwise
        // a notification is posted.
        if (listener != null && TransferSignalStore.isForegroundReady()) {
            listener.onTransferSignal(pending.toString());
        } else {
            TransferSignalStore.showTransferNotification(this, pending);
        }
    }

    private String generateTransferCode() {
        SecureRandom random = new SecureRandom();
        StringBuilder code = new StringBuilder();
        while (code.length() < 8) {
            int value = random.nextInt(256);
            // Rejection sampling: 256 / 31 = 8, so only values 0 to 247 are kept, each character
            // gets 8 of those 248 values, and the choice stays uniform; for example, 100 % 31 = 7
            // selects 'H', and 250 is discarded.
            if (value < CODE_ALPHABET.length() * (256 / CODE_ALPHABET.length())) {
                code.append(CODE_ALPHABET.charAt(value % CODE_ALPHABET.length()));
            }
        }
        // The eight characters are split into the XXXX-XXXX shape.
        return code.substring(0, 4) + "-" + code.substring(4);
    }

    private String sha256Hex(String value) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff stops negative bytes from sign-extending; the 32 digest bytes give
            // 64 lowercase hex characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * I/O errors are thrown to pollLoop's catch, which applies backoff; HTTP error statuses are
     * returned with their body, not thrown.
     */
    private HttpResult postJson(JSONObject data) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            byte[] body = data.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream output = connection.getOutputStream();
            output.write(body);
            output.flush();
            output.close();

            int status = connection.getResponseCode();
            // Status 400 and above is read from the error stream, which may be null, leaving the
            // text empty.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = "";
            if (stream != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] temp = new byte[8192];
                int length;
                while ((length = stream.read(temp)) != -1) {
                    buffer.write(temp, 0, length);
                }
                stream.close();
                text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
            JSONObject json = null;
            try {
                // An empty or non-JSON body gives a null json while the status is kept, so callers
                // can still detect a 401.
                if (!text.isEmpty()) {
                    json = new JSONObject(text);
                }
            } catch (Exception ignored) {
            }
            return new HttpResult(status, json);
        } finally {
            // Disconnect runs even when writing or reading throws.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Immutable pair of HTTP status and parsed body, where json is null when the body was empty or
     * invalid.
     */
    private static final class HttpResult {
        final int status;
        final JSONObject json;

        HttpResult(int status, JSONObject json) {
            this.status = status;
            this.json = json;
        }
    }
}
