package com.ixvivio.twitter;

public class Const
{
	/**
	 * Shared Pref file name
	 */
	public static final String PREF_NAME = "com.lyrebirdstudio.twitter.android" + "-twitter-oauth-demo";
	/**
	 * Constants to more easily store the request and access tokens
	 */
	public static final String PREF_KEY_ACCESS_TOKEN_SECRET = "access_token_secret";

	/**
	 * Callback URL to detect on webview
	 */
	public static final String CALLBACK_URL = "myapp://oauth";
	/**
	 * Intent Extras
	 */
	public static final String IEXTRA_AUTH_URL = "auth_url";
	/**
	 * These names match the callback URL's query parameters, so the login screen forwards them
	 * under the same keys.
	 */
	public static final String IEXTRA_OAUTH_VERIFIER = "oauth_verifier";
	public static final String IEXTRA_OAUTH_TOKEN = "oauth_token";

}
