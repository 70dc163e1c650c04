/*
 * Loads the authorization URL passed in IEXTRA_AUTH_URL in a WebView and watches for a redirect to
 * CALLBACK_URL. A callback with a denied parameter ends with RESULT_CANCELED. Any other callback
 * returns its oauth_token and oauth_verifier query values as extras with RESULT_OK.
 */
package com.ixvivio.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvivio.addtexttovideos.R;

public class TwitterLoginActivity extends Activity
{

	public static final String TAG = "TwitterLoginActivity";

	public static Activity activity;

	class LoginWebViewClient extends WebViewClient
	{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if (url != null && url.startsWith(Const.CALLBACK_URL))
			{
				Uri uri = Uri.parse(url);
				if (uri.getQueryParameter("denied") != null)
				{
					setResult(RESULT_CANCELED);
					finish();
					return true;
				}
				String oauthToken = uri.getQueryParameter(Const.IEXTRA_OAUTH_TOKEN);

				String oauthVerifier = uri.getQueryParameter(Const.IEXTRA_OAUTH_VERIFIER);

				// The launching intent is reused, so the result also carries the auth URL extra.
				Intent resultIntent = getIntent();
				resultIntent.putExtra(Const.IEXTRA_OAUTH_TOKEN, oauthToken);
				resultIntent.putExtra(Const.IEXTRA_OAUTH_VERIFIER, oauthVerifier);

				setResult(RESULT_OK, resultIntent);

				finish();

				return true;

			}

			// URLs other than the callback go to the base client and load in the WebView.
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.twitter_login);
		activity = this;

		WebView twitterSite = findViewById(R.id.twitterlogin);
		twitterSite.getSettings().setJavaScriptEnabled(true);
		twitterSite.setWebViewClient(new LoginWebViewClient());
		// The caller must supply the auth URL extra.
		String authUrl = getIntent().getExtras().getString(Const.IEXTRA_AUTH_URL);
		twitterSite.loadUrl(authUrl);
	}

}
