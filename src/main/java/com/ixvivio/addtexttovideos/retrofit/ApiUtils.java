/*
 * Builds a new Retrofit client for ApiInterface on every call. The scalars converter hands back
 * the raw body as the String that Call<String> declares.
 */
package com.ixvivio.addtexttovideos.retrofit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixvivio.addtexttovideos.R;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiUtils {

    /**
     * The base URL is the string resource ad_server_url. Replies are delivered on the main thread.
     */
    public static ApiInterface getAPIService(Context context) {
        // Callbacks of Call.enqueue are posted to the main looper through this handler, so they
        // are free to touch views.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(context.getString(R.string.ad_server_url))
                .addConverterFactory(ScalarsConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build()
                .create(ApiInterface.class);
    }
}
