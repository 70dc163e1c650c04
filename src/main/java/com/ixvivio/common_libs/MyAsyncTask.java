package com.ixvivio.common_libs;

import android.os.AsyncTask;

/**
 * The base of the Twitter screens' background tasks: doInBackground runs on a worker thread and
 * onPostExecute on the main thread, one task after another.
 */
public abstract class MyAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
