/*
 * Shows a follow prompt; tapping its button or image either opens the installed Twitter app on a
 * profile link or follows an account through the Twitter API with twitter4j. The API path runs
 * FollowUsTask, which calls followUs. If no access token and secret are stored in shared
 * preferences, LoginTask runs loginX instead, which gets a request token and starts
 * TwitterLoginActivity with request code 187. onActivityResult hands the returned intent to
 * OnActivityResultTask, which trades the verifier for an access token, stores it and runs
 * FollowUsTask again. mTwitter and mRequestToken carry the OAuth state between these steps and are
 * saved across recreation.
 */
package com.ixvivio.twitter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixvivio.addtexttovideos.R;
import com.ixvivio.common_libs.MyAsyncTask;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class FollowUsActivity extends Activity
{
	public static final String TAG = TwitterMainActivity.class.getSimpleName();
	private Twitter mTwitter;
	private RequestToken mRequestToken;
	private Button mFollowButton;
	private static final int TWITTER_ACTIVITY = 5455;
	/**
	 * Points at the live instance from onCreate until its onDestroy, so other code can reach it
	 * statically.
	 */
	public static Activity activity;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE); // Removing Title bar
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_follow);
		activity = this;
		if (savedInstanceState != null)
		{
			// Recreated while the login page was open: OnActivityResultTask needs the same client
			// and request token.
			mTwitter = (Twitter) savedInstanceState.getSerializable("twitter");
			mRequestToken = (RequestToken) savedInstanceState.getSerializable("request_token");
		}

		View.OnClickListener listener = new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				openProfile();
			}
		};

		mFollowButton = findViewById(R.id.fallow_button);
		mFollowButton.setPressed(true);
		mFollowButton.setOnClickListener(listener);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			setFinishOnTouchOutside(true);
		}
		ImageView bgImage = findViewById(R.id.fallow_image_view);

		bgImage.setOnClickListener(listener);

		getGoogleAnalyticsTracker();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("twitter", mTwitter);
		outState.putSerializable("request_token", mRequestToken);
	}

	@Override
	protected void onStart()
	{
		hitGoogleAnalyticsTracker();
		super.onStart();

	}

	@Override
	protected void onStop()
	{
		super.onStop();
		stopHitGoogleAnalyticsTracker();
	}

	void openProfile()
	{
		try
		{
			// The package name comes from resources: if that app is present the deep link is used,
			// otherwise the API follow flow runs.
			if (FollowUsActivity.isAppInstalled(getString(R.string.twitter_package), this))
			{
				openTwitterAppv2();
			}
			else
			{
				(new FollowUsTask()).execute();
			}

		}
		catch (Exception e)
		{
			// Any exception is only printed, so a failed tap leaves the screen open with no
			// message.
			e.printStackTrace();
		}

	}

	public void openTwitterAppv2()
	{
		try
		{
			// Throws NameNotFoundException when the app is missing; that, like a failed
			// startActivity, falls through to the API follow flow in the catch.
			getPackageManager().getPackageInfo("com.twitter.android", 0);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=1234567890"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		catch (Exception e)
		{
			(new FollowUsTask()).execute();
		}
	}

	/**
	 * Returns true only when the package lookup succeeds; a NameNotFoundException is read as not
	 * installed.
	 */
	public static boolean isAppInstalled(String uri, Activity activity)
	{
		try
		{
			PackageManager pm = activity.getPackageManager();
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return false;
	}

	void loginX()
	{
		mTwitter = new TwitterFactory(new ConfigurationBuilder().setOAuthConsumerKey(getString(R.string.twitter_api_key))
				.setOAuthConsumerSecret(getString(R.string.twitter_api_secret)).build()).getInstance();
		// Drops any access token left on the client before starting a new OAuth exchange.
		mTwitter.setOAuthAccessToken(null);
		try
		{
			mRequestToken = mTwitter.getOAuthRequestToken(Const.CALLBACK_URL);
			Intent intent = new Intent(FollowUsActivity.this, TwitterLoginActivity.class);
			intent.putExtra(Const.IEXTRA_AUTH_URL, mRequestToken.getAuthorizationURL());
			// onActivityResult matches request code 187 to this login screen; mRequestToken must
			// still hold this token when the verifier comes back.
			startActivityForResult(intent, 187);
		}
		catch (TwitterException e)
		{
			e.printStackTrace();
			// If no request token can be obtained, the screen closes.
			finish();
		}

	}

	protected boolean followUs()
	{
		if (mTwitter == null)
		{
			mTwitter = new TwitterFactory(new ConfigurationBuilder().setOAuthConsumerKey(getString(R.string.twitter_api_key))
					.setOAuthConsumerSecret(getString(R.string.twitter_api_secret)).build()).getInstance();
		}

		final SharedPreferences prefs = getSharedPreferences(Const.PREF_NAME, MODE_PRIVATE);
		final String token = prefs.getString("access_token", null);
		final String secret = prefs.getString(Const.PREF_KEY_ACCESS_TOKEN_SECRET, null);
		// Both token and secret must be stored; if either is missing, login starts and false is
		// returned, so no thank-you toast shows.
		if (token == null || secret == null)
		{
			(new LoginTask()).execute();
			return false;
		}
		mTwitter.setOAuthAccessToken(new AccessToken(token, secret));

		try
		{
			// The screen closes whether the follow succeeds or fails; only a completed follow
			// returns true, which FollowUsTask turns into the thank-you toast.
			mTwitter.createFriendship("ExampleAccount");
			finish();
			return true;
		}
		catch (TwitterException e)
		{
			e.printStackTrace();
		}

		finish();
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 187 is the login screen: OK continues with the token exchange, and cancel,
		// also sent when access is denied, closes this screen. Other result codes are ignored.
		if (requestCode == 187)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				(new OnActivityResultTask()).execute(data);
			}
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				finish();
			}
		}
		else if (requestCode == TWITTER_ACTIVITY)
		{
			finish();
		}
		else
		{
			if (resultCode == Activity.RESULT_CANCELED)
			{
				finish();
			}
		}

	}

	/**
	 * Only starts login; the task returns no result, so onPostExecute has nothing to do.
	 */
	class LoginTask extends MyAsyncTask<Void, Void, Void>
	{

		@Override
		protected Void doInBackground(Void... params)
		{
			loginX();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{

		}

	}

	class OnActivityResultTask extends MyAsyncTask<Intent, Void, Void>
	{
		boolean followUs = false;

		@Override
		protected void onPostExecute(Void result)
		{
			if (followUs)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.twitter_thank_you), Toast.LENGTH_LONG).show();
			}

		}

		/**
		 * Relies on mTwitter and mRequestToken set by loginX, kept across a recreation. A failed
		 * exchange closes the screen.
		 */
		@Override
		protected Void doInBackground(Intent... intents)
		{
			final Intent intent = intents[0];
			try
			{
				final AccessToken token = mTwitter.getOAuthAccessToken(mRequestToken, intent.getExtras().getString(Const.IEXTRA_OAUTH_VERIFIER));
				final SharedPreferences prefs = getSharedPreferences(Const.PREF_NAME, MODE_PRIVATE);
				final SharedPreferences.Editor edit = prefs.edit();
				edit.putString("access_token", token.getToken());
				edit.putString(Const.PREF_KEY_ACCESS_TOKEN_SECRET, token.getTokenSecret());
				// commit writes synchronously, so when the FollowUsTask started next calls
				// followUs, it finds the new token pair and skips login.
				edit.commit();
				(new FollowUsTask()).execute();
			}
			catch (TwitterException e)
			{
				e.printStackTrace();
				finish();
			}
			return null;
		}

	}

	class FollowUsTask extends MyAsyncTask<Void, Void, Void>
	{
		/**
		 * Set from followUs in doInBackground and read in onPostExecute to decide whether to show
		 * the toast.
		 */
		boolean followUs = false;

		@Override
		protected void onPostExecute(Void result)
		{
			if (followUs)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.twitter_thank_you), Toast.LENGTH_LONG).show();
			}

		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			followUs = followUs();
			return null;
		}
	}

	@Override
	public void onDestroy()
	{
		// Clears the static reference only if it still points here, so a newer instance that set
		// it in its own onCreate keeps it.
		if (activity == this)
			activity = null;
		super.onDestroy();
	}

	private void stopHitGoogleAnalyticsTracker()
	{
	}

	private void hitGoogleAnalyticsTracker()
	{
	}

	private void getGoogleAnalyticsTracker()
	{
	}

}
