/*
 * Starts the app in its host, Robolectric, beside the branch-server stand-in, and plays the part
 * of the device: it runs the service that the app starts or stops, and prints what the app shows
 * (popups, notifications, toasts). Commands on standard input drive the branch transfer.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

import com.welvitec.kasirq.MainActivity;
import com.welvitec.kasirq.R;
import com.welvitec.kasirq.TransferSignalService;
import com.welvitec.kasirq.TransferSignalStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final String HELP = "Perintah:\n"
            + "  login <email> <cabang> [nama cabang]   HP lama login; token disimpan lewat form aplikasi\n"
            + "  minta <cabang> <nama HP baru> [server]  HP baru meminta cabang (server: kode dibuat server)\n"
            + "  konfirmasi <cabang> <kode>              HP baru memasukkan Kode Putus Jaringan\n"
            + "  tutup | buka                            aplikasi ke latar belakang | buka dari notifikasi\n"
            + "  ok                                      tutup popup yang tampil\n"
            + "  keluar";
    private ActivityController<MainActivity> activity;
    private boolean open = true;
    private ServiceController<TransferSignalService> service;
    private int startId;
    private Dialog shownDialog;
    private Toast shownToast;
    private Set<String> shownNotifications = new HashSet<>();

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BranchServer server = new BranchServer(Integer.getInteger("port", 0));
        System.out.println("Server cabang (stand-in): " + server.url() + "\n" + HELP);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("keluar");
        });
        reader.setDaemon(true);
        reader.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        while (true) {
            String line = lines.poll(200, TimeUnit.MILLISECONDS);
            if (line != null && !line.isBlank() && !command(server, line.trim().split("\\s+"))) break;
            host();
        }
        if (service != null) service.destroy();
        server.stop();
    }

    private boolean command(BranchServer server, String[] words) throws Exception {
        switch (words[0]) {
            case "login": {
                String token = server.session(words[1], words[2], String.join(" ", java.util.Arrays.copyOfRange(words, 3, words.length)));
                MainActivity screen = activity.get();
                ((EditText) screen.findViewById(R.id.token)).setText(token);
                ((EditText) screen.findViewById(R.id.email)).setText(words[1]);
                ((EditText) screen.findViewById(R.id.device_id)).setText("hp-lama");
                ((EditText) screen.findViewById(R.id.device_label)).setText("HP lama");
                ((EditText) screen.findViewById(R.id.server_url)).setText(server.url());
                screen.findViewById(R.id.save).performClick();
                System.out.println("[server] token HP lama untuk " + words[2] + ": " + token);
                return true;
            }
            case "minta":
                System.out.println("[server] permintaan " + server.request(words[1], words[2], words.length > 3 && words[3].equals("server")));
                return true;
            case "konfirmasi": {
                String token = server.confirm(words[1], words[2]);
                System.out.println(token == null ? "[server] kode salah atau kedaluwarsa" : "[server] cabang " + words[1] + " pindah ke HP baru, token baru " + token);
                return true;
            }
            case "tutup":
                if (open) activity.pause().stop();
                open = false;
                return true;
            case "buka":
                if (open) activity.pause(); else activity.restart();
                // Unlike a real device, where tapping the notification fires the notification's
                // own pending intent, this command builds a fresh MainActivity intent with
                // EXTRA_OPEN_TRANSFER set and delivers it through onNewIntent whether or not a
                // notification is showing.
                activity.newIntent(new Intent(activity.get(), MainActivity.class).putExtra(TransferSignalStore.EXTRA_OPEN_TRANSFER, true)).resume();
                open = true;
                return true;
            case "ok":
                if (shownDialog != null) shownDialog.dismiss();
                return true;
            case "keluar":
                return false;
            default:
                System.out.println(HELP);
                return true;
        }
    }

    /** One tick of the device: runs started or stopped services, the main looper, and prints what changed on screen. */
    private void host() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication device = shadowOf(app);
        for (Intent started; (started = device.getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(TransferSignalService.class, started).create();
            // Every start after the first is delivered with the intent the service was first built
            // with, unlike Android, which hands onStartCommand the intent of that very start; the
            // flags are always 0.
            service.startCommand(0, ++startId);
        }
        Intent stopped = device.getNextStoppedService();
        if (service != null && (stopped != null || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
        }
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing() && dialog != shownDialog) {
            System.out.println("[popup] " + shadowOf((AlertDialog) dialog).getTitle() + "\n" + shadowOf((AlertDialog) dialog).getMessage());
        }
        shownDialog = dialog != null && dialog.isShowing() ? dialog : null;
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != shownToast) {
            shownToast = ShadowToast.getLatestToast();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        Set<String> now = new HashSet<>();
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            String text = notification.extras.getString(Notification.EXTRA_TITLE) + " — " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (!shownNotifications.contains(text)) System.out.println("[notifikasi] " + text);
            now.add(text);
        }
        shownNotifications = now;
    }
}
