/*
 * Runs the Twitter screens against TwitterApiServer, a local server that twitter4j is pointed at,
 * and checks the tweets and follows it records. logIn plays the log-in by hand. It takes the
 * intent started for a result, builds TwitterLoginActivity from it and fetches the authorisation
 * URL to get the redirect. It then feeds that redirect to the page's WebViewClient and returns the
 * login's result to a receiver. recreate destroys a screen while log-in is open and rebuilds it
 * from a parcelled Bundle, so the pending tweet or follow must survive.
 */
package com.ixvivio.twitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.webkit.WebView;

import com.ixvivio.addtexttovideos.R;
import com.ixvivio.stubs.TwitterApiServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Tweeting a picture, the log-in screen and follow us, against the Twitter API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

    /**
     * Holds the picture that tweetIntent writes; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** One for all tests: twitter4j keeps the URLs that it first read. */
    private static TwitterApiServer server;

    @Before
    public void startServer() throws Exception {
        // Built and configured on the first test only; later tests reuse it with its records
        // cleared.
        if (server == null) {
            server = new TwitterApiServer();
            server.configureTwitter4j();
        }
        server.tweets.clear();
        server.follows.clear();
    }

    /**
     * Polls for up to 10 seconds, turning the main looper between sleeps so network threads and
     * the callbacks they post both move on; the final assert fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    private void logIn(final Activity host) throws Exception {
        logIn(host, host);
    }

    /**
     * Waits for the host's log-in screen, lets the stand-in authorise it and hands back its result
     * to the receiver: the host, or the host made again meanwhile.
     */
    private void logIn(final Activity host, Activity receiver) throws Exception {
        // peek waits without consuming the started intent, so it can then be taken once with its
        // request code.
        waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        Intent loginIntent = started.intent;
        TwitterLoginActivity login = Robolectric.buildActivity(TwitterLoginActivity.class, loginIntent).setup().get();
        WebView page = login.findViewById(R.id.twitterlogin);
        String authUrl = loginIntent.getStringExtra(Const.IEXTRA_AUTH_URL);
        assertEquals(authUrl, shadowOf(page).getLastLoadedUrl());

        // Robolectric's WebView loads nothing, so the test fetches the authorisation URL itself;
        // redirects are not followed so that the 302's Location can be handed to the page's
        // client.
        HttpURLConnection connection = (HttpURLConnection) new URL(authUrl).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        // true means the client took the callback itself, and the login then ends with RESULT_OK.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, connection.getHeaderField("Location")));
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The result goes to the receiver under the original request code, as the system would
        // deliver it.
        shadowOf(receiver).callOnActivityResult(started.requestCode, Activity.RESULT_OK, shadowOf(login).getResultIntent());
    }

    /** Destroys the screen while the log-in page is open, as the system may, and makes it again from its parcelled state. */
    private static <T extends Activity> T recreate(ActivityController<T> controller, Class<T> type) throws Exception {
        // Waiting for the log-in start makes the destruction happen while that screen is open.
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivityForResult() != null);
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state).destroy();
        Parcel parcel = Parcel.obtain();
        // Writing the state to a Parcel and reading it back makes anything that cannot be
        // parcelled fail as on a device; the data position is rewound before reading.
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        return Robolectric.buildActivity(type, controller.getIntent()).setup(parcel.readBundle(type.getClassLoader())).get();
    }

    private Intent tweetIntent() throws Exception {
        File picture = folder.newFile("thumb.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The test later compares the server's picture with this file's exact bytes.
        return new Intent().putExtra("imagePath", picture.getPath()).putExtra("insamplesize", 1)
                .putExtra("twitter_message", "Made with the app");
    }

    @Test
    public void tweetWithoutATokenLogsInFirstThenPostsThePicture() throws Exception {
        Intent intent = tweetIntent();
        TwitterMainActivity main = Robolectric.buildActivity(TwitterMainActivity.class, intent).setup().get();
        main.findViewById(R.id.tweet).performClick();
        // No token is stored yet, so the tweet click starts the log-in first.
        logIn(main);

        waitFor(() -> ShadowToast.showedToast(main.getString(R.string.twitter_tweeted)));
        assertEquals(1, server.tweets.size());
        assertEquals("Made with the app", server.tweets.get(0).text);
        assertArrayEquals(Files.readAllBytes(new File(intent.getStringExtra("imagePath")).toPath()), server.tweets.get(0).picture);
    }

    @Test
    public void aScreenMadeAgainDuringLoginStillFinishesItsTweetOrFollow() throws Exception {
        ActivityController<TwitterMainActivity> main = Robolectric.buildActivity(TwitterMainActivity.class, tweetIntent()).setup();
        main.get().findViewById(R.id.tweet).performClick();
        // Arguments run left to right: main.get() is the original screen, whose log-in intent
        // logIn reads, and recreate then replaces it, so the result goes to the new one.
        logIn(main.get(), recreate(main, TwitterMainActivity.class));
        waitFor(() -> server.tweets.size() == 1);
        assertEquals("Made with the app", server.tweets.get(0).text);

        // Clearing the stored tokens makes the follow need its own log-in.
        RuntimeEnvironment.getApplication().getSharedPreferences(Const.PREF_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        ActivityController<FollowUsActivity> follow = Robolectric.buildActivity(FollowUsActivity.class).setup();
        follow.get().findViewById(R.id.fallow_button).performClick();
        logIn(follow.get(), recreate(follow, FollowUsActivity.class));
        waitFor(() -> server.follows.size() == 1);
    }

    @Test
    public void logoutRemovesTheStoredTokens() {
        RuntimeEnvironment.getApplication().getSharedPreferences(Const.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString("access_token", "t").putString(Const.PREF_KEY_ACCESS_TOKEN_SECRET, "s").commit();
        // The path names no file; the screen is opened only to press logout.
        TwitterMainActivity main = Robolectric.buildActivity(TwitterMainActivity.class,
                new Intent().putExtra("imagePath", "none")).setup().get();
        main.findViewById(R.id.logout).performClick();
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(Const.PREF_NAME, Context.MODE_PRIVATE)
                .getAll().isEmpty());
    }

    @Test
    public void aDeniedLoginReturnsACancel() {
        // The authorisation URL is never fetched here; only the callback with a denied parameter
        // is fed to the page.
        TwitterLoginActivity login = Robolectric.buildActivity(TwitterLoginActivity.class,
                new Intent().putExtra(Const.IEXTRA_AUTH_URL, "http://127.0.0.1:1/oauth/authorize")).setup().get();
        WebView page = login.findViewById(R.id.twitterlogin);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, Const.CALLBACK_URL + "?denied=abc");
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
    }

    @Test
    public void followUsWithoutTheAppLogsInAndFollowsThroughTheApi() throws Exception {
        FollowUsActivity follow = Robolectric.buildActivity(FollowUsActivity.class).setup().get();
        follow.findViewById(R.id.fallow_button).performClick();
        logIn(follow);
        waitFor(() -> server.follows.size() == 1);
        waitFor(follow::isFinishing);
        assertFalse(server.follows.get(0).isEmpty());
    }

    @Test
    public void followUsWithTheAppInstalledOpensIt() {
        PackageInfo twitterApp = new PackageInfo();
        twitterApp.packageName = "com.twitter.android";
        // With the Twitter app's package installed, the follow button opens the app through a
        // twitter: URI, and the API records no follow.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(twitterApp);
        FollowUsActivity follow = Robolectric.buildActivity(FollowUsActivity.class).setup().get();
        follow.findViewById(R.id.fallow_button).performClick();
        Intent app = shadowOf(follow).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("twitter", app.getData().getScheme());
        assertTrue(server.follows.isEmpty());
    }
}
