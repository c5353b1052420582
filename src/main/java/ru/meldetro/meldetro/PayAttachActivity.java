/*
 * Shows a card-attachment payment page in a WebView and closes itself once a card is added to the
 * user's profile, or when the page navigates to one of the listed hosts. While the screen is
 * resumed, pollTask runs ProfileCardsTask against "profile/get". The first reply records the card
 * array, and each later reply closes the screen if the array grew or else schedules the next poll
 * in 7 seconds. onResume starts the cycle after 1 second, and onPause removes any pending run and
 * cancels the request in flight.
 */
package ru.meldetro.meldetro;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yandex.metrica.YandexMetrica;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.meldetro.library.ApiClient;
import ru.meldetro.library.PreferencesStore;
import ru.meldetro.library.ToolbarActivity;

public class PayAttachActivity extends ToolbarActivity {
    private Tracker tracker;

    /**
     * Holds the card list from the first successful poll; firstCheck is not reset on resume, so
     * this list is kept across pause and resume.
     */
    private JSONArray knownCards = new JSONArray();
    private WebView webView;
    private ProgressDialog progressDialog;
    private Boolean firstCheck = true;

    private Handler pollHandler = new Handler(); // For task for checking if card is added into the profile.
    /**
     * Kept so onPause can cancel a request in flight.
     */
    private AsyncTask<String[], Void, JSONObject> cardsTask;
    private Runnable pollTask = new Runnable() {
        public void run() {
            PreferencesStore storage = new PreferencesStore(PayAttachActivity.this);
            // Without both credentials no request is made and nothing reposts, so polling stops
            // until the next onResume.
            if (storage.getSetting("authId").length() > 0 && storage.getSetting("authKey").length() > 0) {
                String[] params = {"authId", storage.getSetting("authId"), "authKey", storage.getSetting("authKey")};

                cardsTask = new ProfileCardsTask().execute(params);
            }
        }
    };

    private class PayWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // A substring match on the URL as it starts loading: reaching any of these hosts ends
            // the attachment flow and closes the screen.
            if (url.contains("://fuelpay.example") || url.contains("://app.fuelpay.example") || url.contains(".devhost.example")) {
                closeScreen();
            }
        }
    }

    public void closeScreen() {
        finish();
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_payattach);
        super.onCreate(savedInstanceState);

        // Get tracker.
        Meldetro application = (Meldetro) getApplication();
        tracker = application.getTracker();

        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(R.string.payattach_header);
        webView = (WebView) findViewById(R.id.content_payattach);
        // Created for every launch but shown only when a non-empty "url" extra is given;
        // onPageFinished or onPause dismisses it.
        progressDialog = new ProgressDialog(this);

        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true); // Works together with setLoadWithOverviewMode(true).
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSaveFormData(true);
        // JavaScript and DOM storage are turned on for the payment page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new PayWebViewClient());
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        String url = getIntent().getStringExtra("url");
        if (url != null && url.length() > 0) {
            progressDialog.setMessage(getResources().getString(R.string.payattach_loading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
            try {
                // Updates the security provider before loading; if that or loadUrl throws, the
                // exception is swallowed and the page is not loaded.
                com.google.android.gms.security.ProviderInstaller.installIfNeeded(this);
                webView.loadUrl(url);
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        closeScreen();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        YandexMetrica.pauseSession(this);

        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ex) {
        }

        // Removes a pending run, and cancels a task in flight so that its reply reposts nothing.
        pollHandler.removeCallbacks(pollTask);
        // A cancelled AsyncTask skips onPostExecute, so a late reply cannot schedule another poll.
        if (cardsTask != null) cardsTask.cancel(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        YandexMetrica.resumeSession(this);

        // Start new task in 1 second.
        pollHandler.postDelayed(pollTask, 1000);

        // Отправка аналитики, Оплата привязки карты.
        tracker.setScreenName("Оплата привязки карты");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private class ProfileCardsTask extends AsyncTask<String[], Void, JSONObject> {
        protected JSONObject requestProfile(String[] arg) {
            ApiClient client = new ApiClient();

            // Each call fetches the whole profile; only its "cards" array is used.
            return client.request(PayAttachActivity.this, "profile/get", arg, false);
        }

        protected void handleProfileResult(JSONObject result) {
            Boolean ok = false;

            try {
                if (result != null && result.getString("status").equals("ok")) {
                    JSONObject profile = result.optJSONObject("profile");
                    // A reply without "profile" throws here, the exception is caught, and ok stays
                    // false, so polling goes on.
                    JSONArray newCards = profile.optJSONArray("cards");

                    if (firstCheck) {
                        // Initial load, remember the known cards.
                        knownCards = newCards;
                        firstCheck = false;
                    } else {
                        // Only the number of cards is compared: a baseline of 1 and a reply with 2
                        // closes the screen, while 1 or 0 keeps polling.
                        if (newCards.length() > knownCards.length()) {
                            // New card added to the profile.
                            ok = true;
                            try {
                                closeScreen();
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            } catch (Exception ex) {
            }

            // Runs after failures, after replies with no new card, and after the first reply that
            // sets the baseline.
            if (!ok) {
                // Start new task 7 секунд.
                pollHandler.postDelayed(pollTask, 7000);
            }
        }

        @Override
        protected JSONObject doInBackground(String[]... args) {
            // Unwraps the single parameter array passed to execute.
            return requestProfile(args[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            handleProfileResult(result);
        }
    }
}
