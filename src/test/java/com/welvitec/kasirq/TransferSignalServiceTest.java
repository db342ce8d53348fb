/*
 * Robolectric tests run TransferSignalService against a BranchServer on a loopback port and follow
 * a branch transfer end to end. They check polling, registering a code the phone makes, delivering
 * signals to a listener, the logout after a confirmed transfer, and backoff on bad responses. The
 * service's work completes asynchronously, so assertions wait with await or a timed poll of the
 * delivered queue. The errorStreak field is read and set by reflection. Each test builds a fresh
 * server and service, and tearDown destroys both.
 */
package com.welvitec.kasirq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.BranchServer;

@RunWith(RobolectricTestRunner.class)
public class TransferSignalServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This queue receives the signals handed to the listener; listen() registers delivered::add,
     * and poll with a timeout waits for the next one.
     */
    private final BlockingQueue<String> delivered = new LinkedBlockingQueue<>();
    private BranchServer server;
    private ServiceController<TransferSignalService> service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() then reports.
        server = new BranchServer(0);
        // The store's listener and ready flag are static, so they are reset here in case an
        // earlier test left them set.
        TransferSignalStore.setListener(null);
        TransferSignalStore.setForegroundReady(false);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        server.stop();
    }

    /** Starts the service on a saved config, with a backoff streak of 3 that a good poll resets. */
    private void start(String token, String url) throws Exception {
        TransferSignalStore.saveConfig(app, new JSONObject().put("token", token).put("email", "Ani@Toko.id")
                .put("deviceId", "hp-lama").put("deviceLabel", "HP lama").put("serverUrl", url).toString());
        service = Robolectric.buildService(TransferSignalService.class).create();
        // The streak is set to 3 after create and before the first startCommand. A successful
        // first poll then shows as the streak falling to 0, and a failed one as it rising to 4.
        errorStreak().setInt(service.get(), 3);
        service.startCommand(0, 1);
    }

    private void listen() {
        TransferSignalStore.setListener(delivered::add);
        TransferSignalStore.setForegroundReady(true);
    }

    private Field errorStreak() throws Exception {
        Field field = TransferSignalService.class.getDeclaredField("errorStreak");
        field.setAccessible(true);
        return field;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Checks the condition every 50 ms for up to 10 seconds, then fails with "timed out".
        long deadline = System.currentTimeMillis() + 10000L;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50L);
        }
    }

    @Test
    public void generatedCodeIsRegisteredByHashReusedAndConfirmRevokesTheSession() throws Exception {
        String token = server.session("ani@toko.id", "B01", "Pusat");
        start(token, server.url());
        // A streak of 0 means a poll succeeded. No request exists yet, so nothing is pending.
        await(() -> errorStreak().getInt(service.get()) == 0);
        assertNull(TransferSignalStore.loadPending(app));

        // Passing false means the server makes no code, so the service must make one and register
        // its hash.
        String requestId = server.request("B01", "HP baru", false);
        service.startCommand(0, 2);
        // With no listener set, the signal becomes a notification and is stored as pending, with a
        // positive expiry returned by registration.
        await(() -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(TransferSignalStore.NOTIFICATION_ALERT_ID) != null);
        JSONObject pending = new JSONObject(TransferSignalStore.loadPending(app));
        assertEquals(requestId, pending.getString("requestId"));
        assertTrue(pending.getLong("transferExp") > 0L);

        listen();
        service.startCommand(0, 3);
        // Once a listener is set, the next poll delivers exactly the stored pending JSON.
        assertEquals(pending.toString(), delivered.poll(10, TimeUnit.SECONDS));
        // A wrong code is rejected, while the real code in lower case matches, because the
        // server's hash uppercases the code and strips non-alphanumerics.
        assertNull(server.confirm("B01", "AAAA-BBBB"));
        assertNotNull(server.confirm("B01", pending.getString("transferCode").toLowerCase()));

        // The old token is now revoked, so the next poll gets 401. The service turns this into a
        // logout signal, stops itself, and clears config and pending while leaving a logout
        // notice.
        service.startCommand(0, 4);
        JSONObject logout = new JSONObject(delivered.poll(10, TimeUnit.SECONDS));
        assertEquals("logout", logout.getString("type"));
        assertEquals("B01", logout.getString("branch"));
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertFalse(TransferSignalService.isRunning());
        assertNull(TransferSignalStore.loadConfig(app));
        assertNull(TransferSignalStore.loadPending(app));
        assertTrue(TransferSignalStore.loadLogoutNotice(app).contains("B01"));
    }

    @Test
    public void serverGivenCodeIsStoredAndDeliveredWithoutRegistering() throws Exception {
        String token = server.session("ani@toko.id", "B01", "Pusat");
        // Passing true makes the server hand out the code and expiry itself, so the service stores
        // and delivers them as given.
        String requestId = server.request("B01", "HP baru", true);
        listen();
        // The listener is set before start, so the very first poll delivers to the queue.
        start(token, server.url());
        JSONObject pending = new JSONObject(delivered.poll(10, TimeUnit.SECONDS));
        assertEquals(requestId, pending.getString("requestId"));
        assertEquals(pending.toString(), TransferSignalStore.loadPending(app));
        assertNotNull(server.confirm("B01", pending.getString("transferCode")));
    }

    @Test
    public void badResponseBacksOff() throws Exception {
        // salah.php is not a served path, so every poll fails.
        start(server.session("ani@toko.id", "B01", "Pusat"), server.url().replace("cabang.php", "salah.php"));
        // One failure raises the streak from 3 to 4, and the service keeps running.
        await(() -> errorStreak().getInt(service.get()) == 4);
        assertTrue(TransferSignalService.isRunning());
    }
}
