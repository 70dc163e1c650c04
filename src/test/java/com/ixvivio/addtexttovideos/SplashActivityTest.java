/*
 * Launches the splash screen against AdSettingsServer, a local HTTP server on the port in the
 * ad_server_url resource. It checks what the splash stores in the SplashActivity.mypreference
 * preferences and that it moves on to SelectVideoActivity. The cases cover a full reply, a stored
 * status that skips the request, an empty settings file, no server, a reply with only a status
 * field and no network. runUntilNextScreen turns the main looper until the splash finishes.
 */
package com.ixvivio.addtexttovideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.ixvivio.stubs.AdSettingsServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The launch, from the manifest's launcher activity. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Stays null in tests that start no AdSettingsServer, hence the check in stopServer.
     */
    private AdSettingsServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The port of the ad_server_url setting. */
    private static int port() {
        // The greedy pattern keeps the digits between the last colon and the slash after it, so a
        // value ending in :8080/admob gives 8080; if nothing matches, replaceAll leaves the string
        // whole and parseInt throws.
        return Integer.parseInt(RuntimeEnvironment.getApplication().getString(R.string.ad_server_url)
                .replaceAll(".*:(\\d+)/.*", "$1"));
    }

    private void startServer() throws Exception {
        server = new AdSettingsServer(port(), new File("stubs/ad-settings.properties"));
    }

    private SharedPreferences prefs() {
        // Same name and mode as SplashActivity uses, so the test seeds and reads the values the
        // splash sees.
        return RuntimeEnvironment.getApplication().getSharedPreferences(SplashActivity.mypreference, Context.MODE_PRIVATE);
    }

    /** Runs the splash until it has moved on, and returns the screen that it opened. */
    private Intent runUntilNextScreen(Activity splash) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Sleeping lets the splash's request thread run, and each idleFor delivers what it posted
        // back; after 10 seconds it returns whatever was started, possibly null.
        while (!splash.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void launchStoresServerAdValuesAndOpensHome() throws Exception {
        startServer();
        Context context = RuntimeEnvironment.getApplication();
        // The activity comes from the manifest's launcher entry rather than by name, so that entry
        // is covered too; the named class must be an Activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("screen: " + splash.getClass().getSimpleName());
        Intent next = runUntilNextScreen(splash);
        assertEquals(SelectVideoActivity.class.getName(), next.getComponent().getClassName());
        SelectVideoActivity home = Robolectric.buildActivity(SelectVideoActivity.class, next).setup().get();
        System.out.println("screen: " + home.getClass().getSimpleName());

        assertTrue(prefs().getBoolean("status", false));
        assertEquals("stub-google-banner", prefs().getString("Banner_Ad_Id", null));
        assertEquals("stub-google-native", prefs().getString("nadId", null));
        assertEquals("stub-facebook-native", prefs().getString("fbnadId", null));
        assertEquals(5, prefs().getInt("displayad", 0));
        assertEquals(1, prefs().getInt("whichAdFirst", 0));
    }

    @Test
    public void storedStatusSkipsTheRequest() throws Exception {
        startServer();
        // A stored true status makes the splash skip the request: the server counts none and the
        // kept banner id stays.
        prefs().edit().putBoolean("status", true).putString("Banner_Ad_Id", "kept").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = runUntilNextScreen(splash);
        assertEquals(SelectVideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, server.getRequests());
        assertEquals("kept", prefs().getString("Banner_Ad_Id", null));
    }

    @Test
    public void adsTurnedOffStoreDefaultsAndStillMoveOn() throws Exception {
        // With an empty settings file the request is still made once, and the splash stores status
        // false and a displayad of 3.
        File noAds = File.createTempFile("ad-settings", ".properties");
        noAds.deleteOnExit();
        server = new AdSettingsServer(port(), noAds);
        Intent next = runUntilNextScreen(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(SelectVideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, server.getRequests());
        assertFalse(prefs().getBoolean("status", true));
        assertEquals(3, prefs().getInt("displayad", 0));
    }

    @Test
    public void failedRequestStoresDefaultsAndStillMovesOn() throws Exception {
        // No server listens on the port, so the request fails: the old banner id is removed and
        // the defaults stored, with whichAdFirst 2 where the served settings gave 1.
        prefs().edit().putString("Banner_Ad_Id", "old").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = runUntilNextScreen(splash);
        assertEquals(SelectVideoActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(prefs().getBoolean("status", true));
        assertFalse(prefs().contains("Banner_Ad_Id"));
        assertEquals(3, prefs().getInt("displayad", 0));
        assertEquals(2, prefs().getInt("whichAdFirst", 0));
    }

    @Test
    public void anUnreadableReplyStoresDefaultsAndStillMovesOn() throws Exception {
        // A plain JDK server on the same port answers /admob with only a status field; the splash
        // treats that reply as unreadable and stores status false and a displayad of 3.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
        plain.createContext("/admob", exchange -> {
            byte[] body = "{\"status\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plain.start();
        try {
            Intent next = runUntilNextScreen(Robolectric.buildActivity(SplashActivity.class).setup().get());
            assertEquals(SelectVideoActivity.class.getName(), next.getComponent().getClassName());
            assertFalse(prefs().getBoolean("status", true));
            assertEquals(3, prefs().getInt("displayad", 0));
        } finally {
            // stop(0) frees the port at once, even when an assertion fails, since stopServer only
            // stops the field's server.
            plain.stop(0);
        }
    }

    @Test
    public void noConnectionShowsDialogWhoseOkayFinishes() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as no connection: the dialog is already showing after
        // setup, and its negative button finishes the splash without opening another screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
