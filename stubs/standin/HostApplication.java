/*
 * Application of the Robolectric host (robolectric.properties names it for the tests and the
 * start command): registers the Android Keystore stand-in before the app's code runs.
 */
package standin;

import android.app.Application;

public class HostApplication extends Application {
    @Override
    public void onCreate() {
        AndroidKeyStoreStandIn.install();
        super.onCreate();
    }
}
