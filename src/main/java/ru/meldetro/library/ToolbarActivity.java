/*
 * A base activity with a close-icon toolbar and a repeating server connection check that swaps the
 * toolbar title while the connection is down. onResume starts the cycle after 100 ms. Each check
 * calls ApiClient's "check" task in the background, and its result schedules the next check 7
 * seconds later. Entering a down state saves the current title and shows a no-link title;
 * recovering restores the saved title. Each swap is hidden behind a 200 ms fade.
 */
package ru.meldetro.library;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

import ru.meldetro.meldetro.R;

public class ToolbarActivity extends AppCompatActivity
{
    private Handler handler;
    private Runnable checkRunnable;
    private AsyncTask checkTask;

    Toolbar toolbar;
    private TextView titleView;

    private Boolean connected;
    private String savedTitle;

    @Override
    public void onPause()
    {
        super.onPause();

        // This removes the pending post, and a check already running is cancelled so that its reply
        // schedules no next one.
        handler.removeCallbacks(checkRunnable);
        if (checkTask != null) checkTask.cancel(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        handler.postDelayed(checkRunnable, 100);
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The views are looked up right after super.onCreate. The content view holding toolbar,
        // toolbar_title, menu_badge_counter and toolbar_delete must therefore already be set by
        // this point.
        super.onCreate(savedInstanceState);

        handler = new Handler();
        checkRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The empty String array becomes doInBackground's params, so the request carries
                // only the language parameter.
                checkTask = new ConnectionCheckTask().execute(new String[0]);
            }
        };

        toolbar = (Toolbar)findViewById(R.id.toolbar);

        titleView = (TextView) findViewById(R.id.toolbar_title);

        Typeface typeBlack = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Black.otf");

        titleView.setTypeface(typeBlack);
        titleView.setTextSize(21);

        toolbar.setNavigationIcon(R.drawable.icon_close);

        TextView badgeView = (TextView)findViewById(R.id.menu_badge_counter);
        badgeView.setVisibility(View.GONE);

        ImageView deleteButton = (ImageView)findViewById(R.id.toolbar_delete);
        deleteButton.setVisibility(View.GONE);

        setSupportActionBar(toolbar);

        // Starting as connected means that only a failed check triggers the title swap, and the
        // first successful check changes nothing.
        connected = true;
    }

    /**
     * Every menu item, including the navigation close icon, finishes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        finish();
        return true;
    }

    private class ConnectionCheckTask extends AsyncTask
    {
        protected JSONObject checkConnection(String[] params)
        {
            ApiClient apiInstance = new ApiClient();
            return apiInstance.request(ToolbarActivity.this, "check", params, false);
        }

        /**
         * Only a reply whose "status" equals "ok" counts as connected. A null reply, a missing key
         * or another value counts as disconnected.
         */
        protected void applyResult(JSONObject jCheck)
        {
            Boolean status = false;

            if (jCheck != null)
            {
                try
                {
                    status = jCheck.getString("status").equals("ok");
                }
                catch (Exception ex) {}
            }

            // The title changes only on a transition between states; repeated results in the same
            // state leave the toolbar alone.
            if (status)
            {
                if (!connected)
                {
                    toolbar.animate().alpha(0.1f).setDuration(200);

                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            titleView.setText(savedTitle);
                            toolbar.animate().alpha(1).setDuration(200);
                        }
                    }, 200);
                }
            }
            else
            {
                if (connected)
                {
                    toolbar.animate().alpha(0.1f).setDuration(200);

                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            savedTitle = titleView.getText().toString();
                            titleView.setText(R.string.app_nolink_title);
                            toolbar.animate().alpha(1).setDuration(200);
                        }
                    }, 200);
                }
            }

            // connected is updated at once, while the title text changes 200 ms later, once the
            // toolbar has faded to 0.1 alpha.
            connected = status;

            handler.postDelayed(checkRunnable, 7000);
        }

        @Override
        protected JSONObject doInBackground(Object[] params)
        {
            // The cast succeeds because execute received a real String[], and that same array
            // arrives here as params.
            return checkConnection((String[])params);
        }

        @Override
        protected void onPostExecute(Object jCheck)
        {
            applyResult((JSONObject)jCheck);
        }
    }
}
