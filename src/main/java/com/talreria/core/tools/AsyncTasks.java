/*
 * Base classes for background tasks that take no input and record a failure in shared error
 * fields. Subclasses set error and errorMsg during doInBackground. onPostExecute then logs them at
 * debug level on the UI thread.
 */
package com.talreria.core.tools;

import android.os.AsyncTask;
import android.util.Log;

public class AsyncTasks {
    public static abstract class VoidTask extends AsyncTask<Void, Void, Void> {
        protected String TAG = VoidTask.class.getSimpleName();
        protected String errorMsg = "";
        protected Exception error;

        @Override
        protected void onPostExecute(Void v) {
            if (error != null)
                Log.d(TAG, errorMsg, error);
        }
    }

    public interface PostExecutor<T> {
        void onPostExecute(T result);
    }

    public static abstract class PostExecutorTask<T> extends AsyncTask<Void, Void, T> {
        protected String TAG = PostExecutorTask.class.getSimpleName();
        protected String errorMsg = "";
        protected Exception error;
        protected PostExecutor<T> postExecutor;

        public PostExecutorTask(PostExecutor<T> postExecutor) {
            this.postExecutor = postExecutor;
        }

        @Override
        protected void onPostExecute(T result) {
            if (error != null)
                Log.d(TAG, errorMsg, error);
            // Runs whether or not an error was recorded, so the callback also runs after a failure
            // and receives whatever doInBackground returned.
            postExecutor.onPostExecute(result);
        }
    }
}
