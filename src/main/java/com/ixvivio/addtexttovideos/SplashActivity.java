/*
 * Shows a splash screen that, on each launch, either reuses ad settings saved earlier or fetches
 * them from a server, then opens SelectVideoActivity. With no connection it shows a blocking
 * dialog whose button closes the activity. When connected and the preference "status" is already
 * true, it waits 3000 ms and moves on. Otherwise getAdmobData sends the package name to the API,
 * decrypts and parses the reply, and stores the ad ids and two integers in the "myprefadmob"
 * preferences. Every reply outcome, good or bad, commits preferences before the same delayed move
 * to SelectVideoActivity.
 */
package com.ixvivio.addtexttovideos;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ixvivio.addtexttovideos.help.ConnectionDetector;
import com.ixvivio.addtexttovideos.help.Crypto;
import com.ixvivio.addtexttovideos.retrofit.ApiInterface;
import com.ixvivio.addtexttovideos.retrofit.ApiUtils;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {

    /**
     * Set once in onCreate and asked again in getAdmobData, so connectivity is checked twice on
     * the fetch path.
     */
    ConnectionDetector cd;

    /**
     * A snapshot taken in onCreate only; getAdmobData does not read it and asks cd again.
     */
    boolean isInternetPresent;

    /**
     * Opened in onCreate from the file named by mypreference. Every write below goes through this
     * instance and uses commit, so the values are stored before the next screen starts.
     */
    SharedPreferences sharedpreferences;
    public static final String mypreference = "myprefadmob";
    private ApiInterface mAPIService;
    /**
     * The same object as this; it is passed as the context to ApiUtils and to Crypto.Decrypt.
     */
    AppCompatActivity activity;
    /**
     * Holds the request enqueued by getAdmobData. Inside the callbacks, their own call parameter
     * shadows this field.
     */
    Call<String> call;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // These assignments must come before getAdmobData, which uses sharedpreferences, cd and
        // mAPIService.
        sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        cd = new ConnectionDetector(getApplicationContext());
        isInternetPresent = cd.isConnectingToInternet();
        activity = this;
        mAPIService = ApiUtils.getAPIService(activity);

        if (isInternetPresent) {
            // A missing key reads as false, so a first launch fetches. Only a reply with status
            // true stores true, and every failure path stores false, so a failed fetch is tried
            // again on the next launch.
            boolean admobstatus = sharedpreferences.getBoolean("status", false);
            if (!admobstatus) {
                getAdmobData();
            } else {
                // Cached settings: the splash is simply held for 3000 ms. finish() drops this
                // activity, so Back from the next screen doesn't return here.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(SplashActivity.this, SelectVideoActivity.class);
                        startActivity(i);
                        finish();
                    }
                }, 3000);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
            builder.setTitle("No Internet");
            builder.setMessage("No internet connection. Please check your internet settings.");
            // Not cancelable, so Back or an outside tap won't dismiss it. Okay closes the activity
            // and the app goes no further.
            builder.setCancelable(false);
            builder.setNegativeButton("Okay", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    finish();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }


    private void getAdmobData() {

        // Connectivity is asked again here. The else branch below stores the defaults but
        // schedules no move to the next screen.
        if (cd.isConnectingToInternet()) {
            // The request carries the package name. enqueue returns at once, and one of the two
            // callbacks runs later, after onCreate has returned.
            call = mAPIService.GetAdmobData(getPackageName());
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Only status 200 counts as a reply to read. Any other code, such as 404 or
                    // 500, takes the default branch below.
                    if (response.code() == 200) {
                        String result = response.body();

                        try {
                            // The body is encrypted text and is decrypted with this activity's
                            // context before JSON parsing. Any exception from here on is caught
                            // below and taken as a failed request.
                            JSONObject jObj = new JSONObject(Crypto.Decrypt(activity, result));
                            try {
                                // getBoolean and getJSONObject throw JSONException on a missing or
                                // mistyped key, and that case ends in onFailure.
                                boolean status = jObj.getBoolean("status");
                                if (status) {
                                    // All eight values are read before the editor is opened. A
                                    // missing key such as whichAdFirst therefore throws before
                                    // anything is written, so no partial set is stored.
                                    JSONObject data = jObj.getJSONObject("ads");

                                    String gBanner = data.getString("gBanner");
                                    String gInterstitial = data.getString("gInterstitial");
                                    String googleNative = data.getString("googleNative");
                                    String fbBanner = data.getString("fbBanner");
                                    String fbInterstitial = data.getString("fbInterstitial");
                                    String fbNative = data.getString("fbNative");
                                    int displayAd = data.getInt("displayAd");
                                    int whichAdFirst = data.getInt("whichAdFirst");

                                    SharedPreferences.Editor editor = sharedpreferences.edit();
                                    // Storing true here makes the next launch skip the fetch. The
                                    // JSON names map to other preference keys, e.g. gBanner to
                                    // Banner_Ad_Id.
                                    editor.putBoolean("status", status);
                                    editor.putString("Banner_Ad_Id", gBanner);
                                    editor.putString("Full_Ad_Id", gInterstitial);
                                    editor.putString("nadId", googleNative);
                                    editor.putString("FBBanner_Ad_Id", fbBanner);
                                    editor.putString("FBFull_Ad_Id", fbInterstitial);
                                    editor.putString("fbnadId", fbNative);
                                    editor.putInt("displayad", displayAd);
                                    editor.putInt("whichAdFirst", whichAdFirst);
                                    editor.commit();

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent i = new Intent(SplashActivity.this, SelectVideoActivity.class);
                                            startActivity(i);
                                            finish();
                                        }
                                    }, 3000);


                                } else {
                                    // The server answered with status false. The same defaults as
                                    // every failure path are stored: null ids, displayad 3 and
                                    // whichAdFirst 2.
                                    SharedPreferences.Editor editor = sharedpreferences.edit();
                                    editor.putBoolean("status", false);
                                    editor.putString("Banner_Ad_Id", null);
                                    editor.putString("Full_Ad_Id", null);
                                    editor.putString("nadId", null);
                                    editor.putString("FBBanner_Ad_Id", null);
                                    editor.putString("FBFull_Ad_Id", null);
                                    editor.putString("fbnadId", null);
                                    editor.putInt("displayad", 3);
                                    editor.putInt("whichAdFirst", 2);
                                    editor.commit();

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent i = new Intent(SplashActivity.this, SelectVideoActivity.class);
                                            startActivity(i);
                                            finish();
                                        }
                                    }, 3000);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Calls this callback's own onFailure with the same call, so an
                                // unreadable body ends the same way as a network failure.
                                onFailure(call, e);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            // A checked exception that can only come through Crypto.Decrypt in
                            // this try block; it is handled the same way.
                            onFailure(call, e);
                        } catch (Exception e) {
                            e.printStackTrace();
                            onFailure(call, e);
                        }
                    } else {

                        // A non-200 reply stores the defaults, then makes the usual 3000 ms move
                        // to SelectVideoActivity.
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putBoolean("status", false);
                        editor.putString("Banner_Ad_Id", null);
                        editor.putString("Full_Ad_Id", null);
                        editor.putString("nadId", null);
                        editor.putString("FBBanner_Ad_Id", null);
                        editor.putString("FBFull_Ad_Id", null);
                        editor.putString("fbnadId", null);
                        editor.putInt("displayad", 3);
                        editor.putInt("whichAdFirst", 2);
                        editor.commit();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent i = new Intent(SplashActivity.this, SelectVideoActivity.class);
                                startActivity(i);
                                finish();
                            }
                        }, 3000);
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                    // Network or conversion failure, or a reply that can't be read: store the
                    // same defaults, and the app still moves on after 3000 ms.
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putBoolean("status", false);
                    editor.putString("Banner_Ad_Id", null);
                    editor.putString("Full_Ad_Id", null);
                    editor.putString("nadId", null);
                    editor.putString("FBBanner_Ad_Id", null);
                    editor.putString("FBFull_Ad_Id", null);
                    editor.putString("fbnadId", null);
                    editor.putInt("displayad", 3);
                    editor.putInt("whichAdFirst", 2);
                    editor.commit();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(SplashActivity.this, SelectVideoActivity.class);
                            startActivity(i);
                            finish();
                        }
                    }, 3000);
                }
            });
        } else {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean("status", false);
            editor.putString("Banner_Ad_Id", null);
            editor.putString("Full_Ad_Id", null);
            editor.putString("nadId", null);
            editor.putString("FBBanner_Ad_Id", null);
            editor.putString("FBFull_Ad_Id", null);
            editor.putString("fbnadId", null);
            editor.putInt("displayad", 3);
            editor.putInt("whichAdFirst", 2);
            editor.commit();
        }
    }

}
