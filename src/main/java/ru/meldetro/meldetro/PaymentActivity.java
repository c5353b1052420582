/*
 * Shows a payment page in a WebView and watches the server for the outcome of the stored
 * transaction until the payment is resolved. While the activity is resumed, statusCheck runs every
 * 7 seconds through pollHandler and starts a StatusTask. StatusTask either ends the flow or
 * schedules the next check. Back and the toolbar item both send a cancel request through the same
 * task, and the cancelling flag changes how its reply is read. progressDialog is shared by every
 * path, and each one dismisses it and sets it to null before going on.
 */
package ru.meldetro.meldetro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yandex.metrica.YandexMetrica;

import org.json.JSONObject;

import ru.meldetro.library.ApiClient;
import ru.meldetro.library.PreferencesStore;
import ru.meldetro.library.ToolbarActivity;

public class PaymentActivity extends ToolbarActivity {

    private Tracker tracker;
    /**
     * Created with the activity, so statusCheck runs on the main thread. Each pending post is
     * removed before a task starts and when the activity pauses, so only one poll is scheduled at
     * a time.
     */
    private Handler pollHandler = new Handler();
    // Polls the transaction status while a transaction is pending
    private Runnable statusCheck = new Runnable() {
        public void run() {
            PreferencesStore setting = new PreferencesStore(PaymentActivity.this);
            // An empty transactionId means nothing is left to poll, so the flow moves on to the
            // result screen.
            if (setting.getSetting("transactionId").length() > 0) {
                String data[] = {"transaction_id", setting.getSetting("transactionId")};
                new StatusTask().execute(data);
            } else {
                Intent nextActivityIntent = new Intent(PaymentActivity.this, ResultActivity.class);
                startActivity(nextActivityIntent);
                finish();
            }
        }
    };
    private WebView webView;
    private ProgressDialog progressDialog;
    /**
     * Set only by cancelPayment. While true, a reply with a code of 200 or more closes this screen
     * instead of returning to the fill screen.
     */
    private Boolean cancelling;

    /**
     * Shows a blocking dialog and sends the transaction id with action "paycancel". The auth pair
     * is added only when both parts are stored. If no transactionId is stored, no request is sent
     * here.
     */
    private void cancelPayment() {
        try {
            // Any earlier dialog is closed first, so the cancel dialog does not stack on top of
            // the loading one.
            if ((progressDialog != null) && (progressDialog.isShowing())) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {}

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.payment_cancel));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        cancelling = true;

        PreferencesStore setting = new PreferencesStore(this);
        if (setting.getSetting("transactionId").length() > 0) {
            if ((setting.getSetting("authId").length() > 0) && (setting.getSetting("authKey").length() > 0)) {
                // Built as alternating names and values, the same layout that statusCheck uses.
                String data[] = {"transaction_id", setting.getSetting("transactionId"), "action", "paycancel", "authId", setting.getSetting("authId"), "authKey", setting.getSetting("authKey")};
                new StatusTask().execute(data);
            } else {
                String data[] = {"transaction_id", setting.getSetting("transactionId"), "action", "paycancel"};
                new StatusTask().execute(data);
            }
        }
    }

    /**
     * Closes the dialog before leaving, so no window is left attached to a finishing activity.
     */
    private void openFillScreen() {
        try {
            if ((progressDialog != null) && (progressDialog.isShowing())) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {}

        // Back to the Fill screen
        Intent nextActivityIntent = new Intent(PaymentActivity.this, FillActivity.class);
        startActivity(nextActivityIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Cancel payment
        cancelPayment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_payment);
        super.onCreate(savedInstanceState);

        tracker = ((Meldetro) getApplication()).getTracker();

        TextView headerTitle = (TextView) findViewById(R.id.toolbar_title);
        headerTitle.setText(R.string.payment_header);

        webView = (WebView) findViewById(R.id.content_payment);
        // This dialog is shown only if a URL was passed in. Otherwise it stays unshown until
        // another path replaces it.
        progressDialog = new ProgressDialog(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new PaymentWebClient());
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        String paymentUrl = getIntent().getStringExtra("url");
        if ((paymentUrl != null) && (paymentUrl.length() > 0)) {
            progressDialog.setMessage(getResources().getString(R.string.payment_loading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            try {
                // installIfNeeded and loadUrl sit in the same try block. If installIfNeeded
                // throws, the page is not loaded and the loading dialog stays up.
                com.google.android.gms.security.ProviderInstaller.installIfNeeded(this);
                webView.loadUrl(paymentUrl);
            } catch (Exception e) {}
        }

        // Set after setup so the first poll, posted in onResume, reads an ordinary status and not
        // a cancel reply.
        cancelling = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar's up arrow, cancels the payment and reports the
        // event as handled.
        cancelPayment();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        YandexMetrica.pauseSession(this);

        try {
            if ((progressDialog != null) && (progressDialog.isShowing())) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {}

        // Stops polling while the activity is in the background. onResume starts it again after a
        // fresh 7 second delay.
        pollHandler.removeCallbacks(statusCheck);
    }

    @Override
    public void onResume() {
        super.onResume();

        YandexMetrica.resumeSession(this);

        pollHandler.postDelayed(statusCheck, 7000);

        tracker.setScreenName("Оплата заправки");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Dismisses the loading dialog once a page has loaded. It also leaves the payment flow when
     * the page navigates to one of the listed hosts.
     */
    private class PaymentWebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            try {
                if ((progressDialog != null) && (progressDialog.isShowing())) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception e) {}
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Checked when loading starts, so the app reacts to the redirect before the target
            // page is drawn.
            if ((url.contains("://shop.example")) || (url.contains("://app.shop.example")) || (url.contains(".dev.example"))) {
                openFillScreen();
            }
        }
    }

    /**
     * Uses the raw AsyncTask type. execute(data) with a String[] passes that array itself as the
     * varargs Object[], so the String[] cast in doInBackground holds.
     */
    private class StatusTask extends AsyncTask {

        protected JSONObject fetchStatus(String... data) {
            ApiClient client = new ApiClient();
            return client.request(PaymentActivity.this, "station/status", data, false);
        }

        /**
         * The task always reschedules statusCheck unless a terminal reply arrived. A null
         * response, a non-"ok" status or any parsing exception keeps polling.
         */
        protected void processStatus(JSONObject response) {
            Boolean paymentFinished = false;
            if (response != null) {
                try {
                    if (response.getString("status").equals("ok")) {

                        // A non-numeric code makes Integer.valueOf throw. The outer catch treats
                        // that as "keep polling". For example, while cancelling, code "200" ends
                        // here, but code "50" falls through to the next test.
                        if (cancelling && Integer.valueOf(response.optString("code", "0")) >= 200) {
                            // Close progress dialog
                            try {
                                if ((progressDialog != null) && (progressDialog.isShowing())) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                            } catch (Exception e) {}

                            paymentFinished = true;

                            try {
                                YandexMetrica.reportEvent("Не оплатил");

                                tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory(getString(R.string.GAI_EVENT))
                                    .setAction("Не оплатил")
                                    .setLabel(null)
                                    .build());

                                // Clear transaction ID, finish this activity
                                PreferencesStore setting = new PreferencesStore(PaymentActivity.this);
                                setting.removeSetting("transactionId");
                                finish();
                            } catch (Exception e) {}
                        } else if (!response.optString("code", "50").equals("50")) {
                            paymentFinished = true;

                            // Close payment screen
                            try {
                                openFillScreen();
                            } catch (Exception e) {}
                        }
                    }
                } catch (Exception e) {}
            }

            // A terminal reply stops the loop, because onPreExecute already removed the pending
            // post.
            if (!paymentFinished) {
                pollHandler.postDelayed(statusCheck, 7000);
            }
        }

        @Override
        protected Object doInBackground(Object[] data) {
            return fetchStatus((String[]) data);
        }

        @Override
        protected void onPostExecute(Object response) {
            processStatus((JSONObject) response);
        }

        @Override
        protected void onPreExecute() {
            // Drops any queued check so a cancel request and a timed poll cannot both be in flight
            // from the same schedule.
            pollHandler.removeCallbacks(statusCheck);
        }

    }

}
