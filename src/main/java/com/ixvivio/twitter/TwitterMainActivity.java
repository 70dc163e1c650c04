/*
 * Shows an image decoded from a path passed in the launching intent next to an editable message,
 * and lets the user sign in to Twitter, sign out, post the message with the image, or follow an
 * account. Network calls run in MyAsyncTask subclasses. When no access token is stored, posting or
 * following records the pending action in mode and starts the OAuth flow. loginX fetches a request
 * token and opens TwitterLoginActivity, and onActivityResult hands the returned verifier to
 * OnResultTask, which stores the access token and then finishes the pending action. The client,
 * request token, mode and file survive recreation so the callback can complete.
 */
package com.ixvivio.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixvivio.addtexttovideos.R;
import com.ixvivio.common_libs.MyAsyncTask;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Main Activity Class
 */
public class TwitterMainActivity extends Activity
{
	public static final String TAG = "TwitterMainActivity";

	/**
	 * Downsampled preview of the image; it is recycled in onDestroy.
	 */
	Bitmap screenshot;
	EditText statusText;

	private Button mLoginButton;
	private Button mTweetButton;
	private Button mLogoutButton;
	String imagePath;
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this instance, so
	 * destroying an older instance does not clear a newer one's reference.
	 */
	public static Activity activity;

	/**
	 * Created by loginX and needed by OnResultTask, which must exchange the verifier against this
	 * same token.
	 */
	private RequestToken mRequestToken;

	final int TWITTER_ACTIVITY_ID = 187;
	Context mContext = this;

	// twitter
	private Twitter mTwitter;
	/**
	 * Image file to post; it is saved across recreation so an upload waiting on login still has
	 * its file.
	 */
	File fileTwitter;

	String status;
	private int mode = 0;// 0 nothing pending,
	// 1 follow after login, 2 upload picture after login

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		// Window features must be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.twitter_main);
		TwitterMainActivity.activity = this;
		if (savedInstanceState != null)
		{
			// Recreated while the login page was open: OnResultTask needs the same client,
			// request token and pending action.
			mTwitter = (Twitter) savedInstanceState.getSerializable("twitter");
			mRequestToken = (RequestToken) savedInstanceState.getSerializable("request_token");
			mode = savedInstanceState.getInt("mode");
			fileTwitter = (File) savedInstanceState.getSerializable("file");
		}

		// The launching intent must carry extras with imagePath, insamplesize and twitter_message.
		Bundle extras = getIntent().getExtras();
		imagePath = extras.getString("imagePath");
		int inSampleSize = extras.getInt("insamplesize");
		String message = extras.getString("twitter_message");

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		// The sample size is raised to at least 2, so an extra of 0 or 1 decodes at half width and
		// height, while 4 stays 4 and decodes at a quarter.
		if (options.inSampleSize < 2)
			options.inSampleSize = 2;

		screenshot = BitmapFactory.decodeFile(imagePath, options);

		ImageView iv = findViewById(R.id.fbImageView);
		iv.setImageBitmap(screenshot);

		statusText = findViewById(R.id.status);
		statusText.setText(message);
		statusText.setSelection(statusText.getText().length());
		status = statusText.getText().toString();

		mLoginButton = findViewById(R.id.login);
		mLoginButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				login();
			}
		});

		mLogoutButton = findViewById(R.id.logout);
		mLogoutButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				logout();
			}
		});

		mTweetButton = findViewById(R.id.tweet);
		mTweetButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				fileTwitter = new File(imagePath);
				status = statusText.getText().toString();
				try
				{
					// UploadPicTask reads params[0] as the file and params[1] as the text, so the
					// argument order matters.
					new UploadPicTask().execute(fileTwitter, status);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		mTweetButton = findViewById(R.id.fallow);
		mTweetButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				try
				{
					new FollowUsTask().execute();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		getGoogleAnalyticsTracker();
	}

	/**
	 * The keys must match the ones read back in onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("twitter", mTwitter);
		outState.putSerializable("request_token", mRequestToken);
		outState.putInt("mode", mode);
		outState.putSerializable("file", fileTwitter);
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

	/**
	 * Called on background threads. Returns true after posting, and false when no token is stored,
	 * after setting mode 2 and starting login so OnResultTask repeats the upload. TwitterException
	 * is rethrown to the caller.
	 */
	public boolean uploadPic(Object file, Object status) throws Exception
	{
		try
		{
			// The client is created lazily from the consumer key and secret in string resources
			// and then reused.
			if (mTwitter == null)
				mTwitter = new TwitterFactory(
						new ConfigurationBuilder()
								.setOAuthConsumerKey(getString(R.string.twitter_api_key))
								.setOAuthConsumerSecret(getString(R.string.twitter_api_secret))
								.build()).getInstance();

			SharedPreferences prefs = getSharedPreferences(
					Const.PREF_NAME,
					MODE_PRIVATE);
			String token = prefs.getString("access_token", null);
			String secret = prefs.getString(Const.PREF_KEY_ACCESS_TOKEN_SECRET, null);
			if (token != null && secret != null)
			{
				mTwitter.setOAuthAccessToken(new AccessToken(token, secret));
				StatusUpdate statusNew = new StatusUpdate((String) status);
				// The casts require a File and a String. A mismatch throws ClassCastException,
				// which the callers catch as Exception.
				statusNew.setMedia((File) file);
				mTwitter.updateStatus(statusNew);
				return true;
			}
			else
			{
				// login
				mode = 2;
				login();
				return false;
			}
		}
		catch (TwitterException e)
		{
			throw e;
		}

	}

	void login()
	{
		// Fetching a request token is a network call, so it runs on a background task instead of
		// the UI thread.
		new LoginTask().execute();
	}

	void loginX()
	{
		// A new client with its access token cleared replaces any earlier one, so OnResultTask
		// later uses the client that issued mRequestToken.
		mTwitter = new TwitterFactory(
				new ConfigurationBuilder()
						.setOAuthConsumerKey(getString(R.string.twitter_api_key))
						.setOAuthConsumerSecret(getString(R.string.twitter_api_secret))
						.build()).getInstance();
		mTwitter.setOAuthAccessToken(null);
		try
		{
			mRequestToken = mTwitter.getOAuthRequestToken(Const.CALLBACK_URL);
			Intent intent = new Intent(this, TwitterLoginActivity.class);
			intent.putExtra(
					Const.IEXTRA_AUTH_URL,
					mRequestToken.getAuthorizationURL());
			startActivityForResult(intent, TWITTER_ACTIVITY_ID);
		}
		catch (TwitterException e)
		{
			e.printStackTrace();
			// loginX runs on a background thread, so the toast is posted to the UI thread.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(mContext, getString(R.string.twitter_not_auth_yet), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Only the stored token is removed. Later posts and follows read preferences, find no token,
	 * and start login again.
	 */
	void logout()
	{
		SharedPreferences prefs = getSharedPreferences(
				Const.PREF_NAME,
				MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("access_token");
		editor.remove(Const.PREF_KEY_ACCESS_TOKEN_SECRET);
		// commit writes synchronously before the toast appears.
		editor.commit();

		Toast.makeText(this, "unauthorized", Toast.LENGTH_SHORT).show();
	}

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

	class FollowUsTask extends MyAsyncTask<Void, Void, Void>
	{
		/**
		 * Written in doInBackground and read in onPostExecute on the UI thread.
		 */
		boolean followUs = false;

		@Override
		protected void onPostExecute(Void result)
		{
			if (followUs)
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.twitter_thank_you),
						Toast.LENGTH_LONG).show();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			followUs = followUs();
			return null;
		}
	}

	/**
	 * Returns true only when the follow request succeeds. A TwitterException shows its message and
	 * returns false. With no stored token it sets mode 1, starts login, and returns false.
	 */
	protected boolean followUs()
	{
		if (mTwitter == null)
			mTwitter = new TwitterFactory(
					new ConfigurationBuilder()
							.setOAuthConsumerKey(getString(R.string.twitter_api_key))
							.setOAuthConsumerSecret(getString(R.string.twitter_api_secret))
							.build()).getInstance();

		SharedPreferences prefs = getSharedPreferences(
				Const.PREF_NAME,
				MODE_PRIVATE);
		String token = prefs.getString("access_token", null);
		String secret = prefs.getString(Const.PREF_KEY_ACCESS_TOKEN_SECRET, null);
		if (token != null && secret != null)
		{
			mTwitter.setOAuthAccessToken(new AccessToken(token, secret));
			try
			{
				mTwitter.createFriendship("ExampleAccount");
				return true;
			}
			catch (final TwitterException e)
			{
				// This runs on a background thread, so the toast is posted to the UI thread.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
					}
				});

				e.printStackTrace();
			}

			return false;
		}
		else
		{
			// login
			mode = 1;
			login();
			return false;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		// Only a successful login result is handled. A cancelled login leaves mode unchanged.
		case TWITTER_ACTIVITY_ID:
			if (resultCode == Activity.RESULT_OK)
			{
				new OnResultTask().execute(data);

			}
			break;
		}
	}

	class OnResultTask extends MyAsyncTask<Intent, Void, Void>
	{
		boolean authorized = false;
		boolean uploadPic = false;
		boolean uploadFailed = false;

		@Override
		protected void onPostExecute(Void result)
		{
			// Shows "tweeted" when an upload happened, "tweet not sent" when the pending upload
			// failed, "authorized" when login succeeded but nothing was tweeted, and "not
			// authorized" otherwise.
			if (uploadPic)
				Toast.makeText(mContext, getString(R.string.twitter_tweeted), Toast.LENGTH_SHORT).show();
			if (uploadFailed)
				Toast.makeText(mContext, getString(R.string.twitter_not_tweeted), Toast.LENGTH_LONG).show();

			if (!authorized)
			{
				Toast.makeText(mContext, getString(R.string.twitter_not_auth_yet), Toast.LENGTH_SHORT).show();
			}
			else if (!uploadPic)
			{
				Toast.makeText(mContext, getString(R.string.twitter_authorized), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected Void doInBackground(Intent... params)
		{
			try
			{
				// Uses the client and request token from loginX, or those restored in onCreate
				// after recreation.
				AccessToken accessToken = mTwitter.getOAuthAccessToken(
						mRequestToken,
						params[0].getExtras().getString(Const.IEXTRA_OAUTH_VERIFIER));

				SharedPreferences prefs = getSharedPreferences(
						Const.PREF_NAME,
						MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("access_token", accessToken.getToken());
				editor.putString(Const.PREF_KEY_ACCESS_TOKEN_SECRET, accessToken.getTokenSecret());
				// The token is stored before the pending action runs, because uploadPic and
				// followUs read it from preferences. This time they post instead of starting login
				// again.
				editor.commit();

				// finish the action that was waiting for the login
				if (mode == 2)
				{
					try
					{
						// The upload runs inline so that its result decides this task's toasts.
						uploadPic = uploadPic(fileTwitter, statusText.getText().toString());

					}
					catch (Exception e)
					{
						e.printStackTrace();
						uploadFailed = true;
					}
				}
				else if (mode == 1)
				{
					// The follow runs as its own task and shows its own toast.
					new FollowUsTask().execute();
				}

				// mode is reset after either branch, so a later callback does not repeat the
				// action.
				mode = 0;
				authorized = true;
			}
			catch (TwitterException e)
			{
				e.printStackTrace();
				authorized = false;
			}
			return null;
		}
	}

	/**
	 * The analytics hooks have empty bodies.
	 */
	private void getGoogleAnalyticsTracker()
	{
	}

	private void hitGoogleAnalyticsTracker()
	{
	}

	private void stopHitGoogleAnalyticsTracker()
	{
	}

	@Override
	public void onDestroy()
	{
		if (screenshot != null)
			screenshot.recycle();
		if (activity == this)
			activity = null;
		super.onDestroy();
	}

	/**
	 * A false result, including the case where login was started instead, shows the not-authorized
	 * toast.
	 */
	class UploadPicTask extends MyAsyncTask<Object, Void, Void>
	{
		boolean uploaded = false;

		@Override
		protected void onPostExecute(Void result)
		{
			if (uploaded)
				Toast.makeText(mContext, getString(R.string.twitter_tweeted), Toast.LENGTH_LONG).show();
			else
				Toast.makeText(mContext, getString(R.string.twitter_not_auth_yet), Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Void doInBackground(Object... params)
		{
			try
			{
				// Any exception leaves uploaded false.
				uploaded = uploadPic(params[0], params[1]);
			}

			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}
	}
}
