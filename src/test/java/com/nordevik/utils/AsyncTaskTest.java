package com.nordevik.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** The order of the callbacks, and what cancelling changes. */
@RunWith(RobolectricTestRunner.class)
public class AsyncTaskTest {
    private static final Executor DIRECT = Runnable::run;

    private static class Task extends AsyncTask<String, Integer, String> {
        final List<String> calls = new ArrayList<>();
        boolean cancelInBackground;

        @Override
        protected void onPreExecute() {
            calls.add("pre");
        }

        @Override
        protected String doInBackground(String... params) {
            calls.add("background " + params[0]);
            if (cancelInBackground) {
                cancel(false);
            }
            publishProgress(50);
            return params[0].toUpperCase();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            calls.add("progress " + values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            calls.add("post " + result);
        }

        @Override
        protected void onCancelled() {
            calls.add("cancelled");
        }
    }

    private static List<String> run(Task task) {
        task.executeOnExecutor(DIRECT, "a");
        shadowOf(Looper.getMainLooper()).idle();
        return task.calls;
    }

    @Test
    public void callbacksInOrder() {
        assertEquals(List.of("pre", "background a", "progress 50", "post A"), run(new Task()));
    }

    @Test
    public void cancelSkipsPostExecute() {
        Task during = new Task();
        during.cancelInBackground = true;
        assertEquals(List.of("pre", "background a", "cancelled"), run(during));

        Task before = new Task();
        before.cancel(true);
        assertEquals(List.of("pre", "cancelled"), run(before));
    }
}
