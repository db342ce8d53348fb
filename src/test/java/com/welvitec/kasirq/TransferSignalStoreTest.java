/*
 * Robolectric tests cover what TransferSignalStore keeps in the "kasirq-transfer-signal"
 * SharedPreferences file. They check the config round trip and the rule that decides isEnabled,
 * that a tampered encrypted value loads as null, and the pending transfer's expiry and its
 * clearing by requestId. The tests edit and read the raw entries directly to provoke and verify
 * these cases.
 */
package com.welvitec.kasirq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransferSignalStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void configRoundTripDecidesEnabledAndAlteredValueLoadsNull() {
        // isEnabled holds with a non-empty token and deviceId when "enabled" is absent, and fails
        // for enabled 0 or an empty deviceId.
        assertTrue(TransferSignalStore.saveConfig(app, "{\"token\":\"t\",\"deviceId\":\"d\"}"));
        assertEquals("{\"token\":\"t\",\"deviceId\":\"d\"}", TransferSignalStore.loadConfig(app));
        assertTrue(TransferSignalStore.isEnabled(app));
        TransferSignalStore.saveConfig(app, "{\"enabled\":0,\"token\":\"t\",\"deviceId\":\"d\"}");
        assertFalse(TransferSignalStore.isEnabled(app));
        TransferSignalStore.saveConfig(app, "{\"token\":\"t\",\"deviceId\":\"\"}");
        assertFalse(TransferSignalStore.isEnabled(app));

        TransferSignalStore.saveConfig(app, "{\"token\":\"t\",\"deviceId\":\"d\"}");
        SharedPreferences prefs = app.getSharedPreferences("kasirq-transfer-signal", 0);
        String packed = prefs.getString("config_enc", "");
        // The stored value is a prefix, a dot, then Base64 data. Flipping one bit of the data must
        // make loadConfig return null, which also turns isEnabled false.
        byte[] encrypted = Base64.getDecoder().decode(packed.substring(packed.indexOf('.') + 1));
        encrypted[0] ^= 1;
        prefs.edit().putString("config_enc", packed.substring(0, packed.indexOf('.') + 1)
                + Base64.getEncoder().encodeToString(encrypted)).commit();
        assertNull(TransferSignalStore.loadConfig(app));
        assertFalse(TransferSignalStore.isEnabled(app));
    }

    @Test
    public void pendingExpiresAndClearsOnlyByItsRequestId() {
        // This expiry lies ten minutes ahead in epoch seconds, so the entry is live.
        long later = System.currentTimeMillis() / 1000L + 600L;
        TransferSignalStore.savePending(app, "{\"requestId\":\"r1\",\"transferExp\":" + later + "}");
        // A different requestId leaves the stored entry untouched.
        TransferSignalStore.clearPending(app, "r2");
        assertNotNull(TransferSignalStore.loadPending(app));
        TransferSignalStore.clearPending(app, "r1");
        assertNull(TransferSignalStore.loadPending(app));

        // An exp of 0 is kept, while 1, a second after the epoch, counts as expired.
        TransferSignalStore.savePending(app, "{\"requestId\":\"r1\",\"transferExp\":0}");
        assertNotNull(TransferSignalStore.loadPending(app));
        TransferSignalStore.savePending(app, "{\"requestId\":\"r1\",\"transferExp\":1}");
        assertNull(TransferSignalStore.loadPending(app));
        // Loading an expired entry also deletes pending_enc from storage.
        assertNull(app.getSharedPreferences("kasirq-transfer-signal", 0).getString("pending_enc", null));
    }
}
