/*
 * Polls the server for a link status and, while the link is down, swaps the toolbar title for a
 * no-link string, restoring the saved title once the link returns. Polling starts 100 ms after
 * each resume, and each handled reply schedules the next check 7 s later. Pausing removes the
 * pending check and cancels any running task, so the chain stops until the next resume. The base
 * context is wrapped for the app locale, and the toolbar title gets a custom typeface.
 */
package ru.meldetro.library;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;

import ru.meldetro.meldetro.R;

public class LinkCheckActivity extends android.support.v7.app.AppCompatActivity {

    Toolbar toolbar;
    private TextView titleView;
    private Handler handler = new Handler();
    private String savedTitle;
    /**
     * Set to true in onCreate, so the first failed check counts as a change and triggers the title
     * swap.
     */
    private Boolean linked;
    private AsyncTask checkTask;

    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            // the task casts its parameters back to String[]
            checkTask = new LinkCheckTask().execute(new String[0]);
        }
    };

    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        titleView = (TextView)findViewById(R.id.toolbar_title);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Black.otf");
        titleView.setTypeface(typeface);
        titleView.setTextSize(21);

        setSupportActionBar(toolbar);
        linked = true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled and super is not called, so no menu item gets default
        // handling.
        return true;
    }

    public void onPause() {
        super.onPause();
        // Drops a check that has not started yet, and the reply of one that has.
        handler.removeCallbacks(checkRunnable);
        if (checkTask != null) checkTask.cancel(false);
    }

    public void onResume() {
        super.onResume();
        // Each resume starts a new polling chain, because onPause removes the previous one.
        handler.postDelayed(checkRunnable, 100);
    }

    // Polls the link status and swaps the toolbar title while there is no link
    private class LinkCheckTask extends AsyncTask {

        @Override
        protected JSONObject doInBackground(Object... params) {
            return fetchStatus((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyStatus((JSONObject)result);
        }

        protected JSONObject fetchStatus(String[] params) {
            ApiClient client = new ApiClient();
            return client.request(LinkCheckActivity.this, "check", params, false);
        }

        protected void applyStatus(JSONObject result) {
            Boolean link = false;
            try {
                // A null reply, a reply without a status field, or any status other than "ok" all
                // count as no link, since exceptions are swallowed.
                link = result != null ? result.getString("status").equals("ok") : false;
            } catch (Exception e) { }

            if (link) {
                if (!linked) {
                    // Fades the toolbar to 0.1 over 200 ms, then changes the text after the same
                    // 200 ms and fades back in, so the change happens while the title is barely
                    // visible.
                    toolbar.animate().alpha(0.1f).setDuration(200);
                    Handler updateHandler = new Handler();
                    updateHandler.postDelayed(new Runnable() {public void run() {
                        titleView.setText(savedTitle);
                        toolbar.animate().alpha(1f).setDuration(200);
                    }}, 200);
                }
            } else {
                if (linked) {
                    toolbar.animate().alpha(0.1f).setDuration(200);
                    Handler updateHandler = new Handler();
                    updateHandler.postDelayed(new Runnable() {public void run() {
                        // The current title is saved just before it is replaced, so it can be put
                        // back when the link returns.
                        savedTitle = titleView.getText().toString();
                        titleView.setText(R.string.app_nolink_title);
                        toolbar.animate().alpha(1f).setDuration(200);
                    }}, 200);
                }
            }

            // The new state is recorded at once, even though the text change only runs 200 ms
            // later.
            linked = link;
            // Only a handled reply schedules the next poll, so a cancelled task ends the chain.
            handler.postDelayed(checkRunnable, 7000);
        }
    }
}
