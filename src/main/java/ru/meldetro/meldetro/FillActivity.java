/*
 * Shows a fuel order while the station fills it, asking the server for the order's status and
 * updating the screen until the reply's code says the order is over, then opens ResultActivity.
 * statusPoller reads the transaction id and optional credentials from PreferencesStore and starts
 * a StatusTask. That task's onPostExecute draws the reply and, from its finally block, posts
 * statusPoller again 7 s later unless polling has ended. Holding the cancel button moves
 * cancelState from 0 to 1 to 2 and then sends a cancel action through the same StatusTask. onPause
 * stops the poll chain and onResume starts it again.
 */
package ru.meldetro.meldetro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yandex.metrica.YandexMetrica;

import org.json.JSONObject;

import ru.meldetro.library.ApiClient;
import ru.meldetro.library.ImageLoader;
import ru.meldetro.library.LinkCheckActivity;
import ru.meldetro.library.PreferencesStore;

public class FillActivity extends LinkCheckActivity {

    /**
     * Every poll is scheduled through this one handler: the 100 ms start in onResume and the 7 s
     * repeat after each reply. Removing statusPoller from it therefore stops the chain, as long as
     * no task is still running.
     */
    private Handler pollHandler = new Handler();
    /**
     * Holds the last poll or cancel task so onPause and the cancel hold can cancel it. Tasks
     * started by sendPayCancel are not stored here.
     */
    private AsyncTask<String, Void, JSONObject> statusTask;
    private ProgressDialog progressDialog;

    private LinearLayout cancelLayout;
    private Button cancelButton;
    /**
     * Counts replies with code 50. The check happens before the increment, so the first four such
     * replies see 0 to 3 and keep polling. The fifth sees 4, which stops polling and sends a
     * paycancel.
     */
    private int retryCount;
    /**
     * Position in the logo panel's movement cycle. 0 means the panel has not moved yet; after that
     * it runs 2, 3, 4, 1 and back to 2, one step per active reply.
     */
    private int animStep;
    /**
     * 0 means idle, 1 means the button is held and the overlay is showing, 2 means the cancel
     * request has fired. It drops back from 1 to 0 on release. From 2 it returns to 0 only 2 s
     * after a reply that shows the denial text.
     */
    private int cancelState;
    /**
     * Set when a cancel or paycancel is sent or the server returns code 255. Any reply with an
     * active code clears it. A final reply with code 200 or more reads it to decide whether the
     * result is marked as cancelled by the user.
     */
    private Boolean cancelled;
    /**
     * Makes the fueling-started analytics event fire at most once per activity instance.
     */
    private Boolean firstStart;

    private Tracker tracker;

    /**
     * The back key does nothing, so the screen is left only through ResultActivity.
     */
    @Override
    public void onBackPressed() { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fill);
        super.onCreate(savedInstanceState);
        // Obtain the shared Tracker instance
        Meldetro application = (Meldetro) getApplication();
        tracker = application.getTracker();

        //set header's title
        TextView titleTextView = findViewById(R.id.toolbar_title);
        titleTextView.setText(R.string.fill_header);

        // These start values matter: animStep 0 picks the first-reply branch of the panel
        // animation, and cancelState 0 lets the first press arm the cancel.
        retryCount = 0;
        animStep = 0;
        cancelState = 0;
        cancelled = false;
        firstStart = true;

        Typeface gothamProFont = Typeface.createFromAsset(getAssets(), "fonts/GothamPro.otf");
        Typeface gothamProBlackFont = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Black.otf");
        Typeface gothamProBoldFont = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Bold.otf");

        LinearLayout contentLayout = findViewById(R.id.content_fill);
        // The content stays invisible until the first active reply fades it in. onPostExecute uses
        // alpha below 1 to tell that first fill apart from later status updates.
        contentLayout.setAlpha(0.0f);

        TextView stationNameView = findViewById(R.id.stationNameView);
        TextView stationAddressView = findViewById(R.id.stationAddressView);
        TextView fillerView = findViewById(R.id.orderFillerView);
        TextView fuelView = findViewById(R.id.orderFuelView);
        TextView litersView = findViewById(R.id.orderLitersView);
        TextView priceView = findViewById(R.id.orderPriceView);
        TextView statusView = findViewById(R.id.statusView);
        TextView descriptionView = findViewById(R.id.descriptionView);
        cancelButton = findViewById(R.id.cancelButton);
        cancelLayout = findViewById(R.id.cancelSplash);

        stationNameView.setTypeface(gothamProBlackFont);
        stationAddressView.setTypeface(gothamProFont);
        fillerView.setTypeface(gothamProBoldFont);
        fuelView.setTypeface(gothamProBoldFont);
        litersView.setTypeface(gothamProBoldFont);
        priceView.setTypeface(gothamProBoldFont);
        statusView.setTypeface(gothamProBoldFont);
        descriptionView.setTypeface(gothamProFont);

        cancelButton.setTypeface(gothamProBlackFont);

        // A cancel fires only if the button is held through the whole sequence. ACTION_DOWN fades
        // the overlay to 0.7 over 350 ms. showRunnable then fades it to 0.9 over 2000 ms and
        // schedules cancelRunnable 2650 ms later, about 3000 ms after the press in total.
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            // Both runnables go through this handler, so ACTION_UP can remove exactly those two
            // without touching the poll chain.
            private Handler handler = new Handler();

            private Runnable cancelRunnable = new Runnable() {
                @Override
                public void run() {
                    // Re-checks state 1 so that a runnable which somehow survives a release cannot
                    // send a cancel.
                    if (cancelState == 1) {
                        cancelState = 2;

                        // Polling stops so that no poll reply arrives while the cancel is in
                        // flight. The cancel task's own reply posts the poller again from its
                        // finally block if the order is still active.
                        pollHandler.removeCallbacks(statusPoller);
                        if (statusTask != null) statusTask.cancel(false);

                        TextView cancelDescription = findViewById(R.id.cancelDescriptionView);
                        cancelDescription.setText(R.string.fill_cancel_process);

                        //mark order as cancelled
                        cancelled = true;
                        //send cancel to server
                        PreferencesStore prefs = new PreferencesStore(FillActivity.this);
                        // The cancel request is the status request plus action=cancel. Credentials
                        // are added only when both authId and authKey are non-empty.
                        if (prefs.getSetting("transactionId").length() > 0) {
                            if (prefs.getSetting("authId").length() > 0 && prefs.getSetting("authKey").length() > 0) {
                                statusTask = new StatusTask().execute("transaction_id", prefs.getSetting("transactionId"), "action", "cancel", "authId", prefs.getSetting("authId"), "authKey", prefs.getSetting("authKey"));
                            }
                            else {
                                statusTask = new StatusTask().execute("transaction_id", prefs.getSetting("transactionId"), "action", "cancel");
                            }
                        }
                    }
                }
            };

            private Runnable showRunnable = new Runnable() {
                @Override
                public void run() {
                    cancelLayout.animate().alpha(0.9f).setDuration(2000);
                    handler.postDelayed(cancelRunnable, 2650);
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the button's own touch handling run. Releasing, or a touch
                // that is cancelled, while cancelState is still 1 hides the overlay and drops both
                // pending runnables; once it is 2, releasing no longer undoes anything.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        if (cancelState == 0) {
                            // Only a press from the idle state starts the sequence, so a second
                            // press during state 1 or 2 is ignored.
                            cancelState = 1;

                            Typeface gothamProBoldFont = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Bold.otf");
                            TextView cancelDescription = findViewById(R.id.cancelDescriptionView);
                            cancelDescription.setTypeface(gothamProBoldFont);
                            cancelDescription.setText(R.string.fill_cancel_description);

                            cancelLayout.setAlpha(0.0f);
                            cancelLayout.setVisibility(View.VISIBLE);
                            cancelLayout.animate().alpha(0.7f).setDuration(350);

                            // Starts the longer fade only after the 350 ms first fade has
                            // finished.
                            handler.postDelayed(showRunnable, 350);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        if (cancelState == 1) {
                            cancelState = 0;

                            cancelLayout.setVisibility(View.GONE);

                            handler.removeCallbacks(showRunnable);
                            handler.removeCallbacks(cancelRunnable);
                        }
                        break;
                    }
                }
                return false;
            }
        });

        // The dialog cannot be dismissed by the user. It stays up until the first reply with
        // status ok, or until onPause.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.fill_loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        PreferencesStore prefs = new PreferencesStore(this);
        prefs.removeSetting("backgroundTimestamp");
    }

    @Override
    public void onPause() {
        super.onPause();
        YandexMetrica.pauseSession(this);
        try {
            // Set to null after dismissal so that the same check in onPostExecute skips it from
            // then on.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        catch (Exception e) {
            //Exception
        }
        // Removes the scheduled poll, and cancels a StatusTask already running so that its reply
        // posts no next poll. onResume schedules a new poll after 100 ms.
        pollHandler.removeCallbacks(statusPoller);
        if (statusTask != null) statusTask.cancel(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        YandexMetrica.resumeSession(this);
        // onCreate does not post a poll, so this 100 ms post is also the first status request
        // after the screen opens.
        pollHandler.postDelayed(statusPoller, 100);
        String eventName = "Старт заправки";
        // Google event
        tracker.setScreenName(eventName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Called after the fifth code-50 reply. The task is not stored in statusTask, so onPause does
     * not cancel it. Its reply goes through the same onPostExecute as any poll, which may post the
     * poller again if the code is still active.
     */
    private void sendPayCancel() {
        //mark order as cancelled
        cancelled = true;
        //send cancel to server
        PreferencesStore prefs = new PreferencesStore(this);
        if (prefs.getSetting("transactionId").length() > 0) {
            if (prefs.getSetting("authId").length() > 0 && prefs.getSetting("authKey").length() > 0) {
                new StatusTask().execute("transaction_id", prefs.getSetting("transactionId"), "action", "paycancel", "authId", prefs.getSetting("authId"), "authKey", prefs.getSetting("authKey"));
            }
            else {
                new StatusTask().execute("transaction_id", prefs.getSetting("transactionId"), "action", "paycancel");
            }
            // The analytics event is sent only when a request actually went out, that is, when a
            // transaction id is stored.
            String eventName = "Не оплатил";
            YandexMetrica.reportEvent(eventName);
            tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.GAI_EVENT)).setAction(eventName).setLabel(null).build());
        }
    }

    /**
     * The strings passed to execute are laid out as name and value pairs: transaction_id, then
     * authId and authKey only when both are non-empty.
     */
    private Runnable statusPoller = new Runnable() {
        @Override
        public void run() {
            PreferencesStore prefs = new PreferencesStore(FillActivity.this);
            // With no stored transaction id no task starts, so nothing posts the poller again and
            // polling ends here.
            if (prefs.getSetting("transactionId").length() > 0) {
                if (prefs.getSetting("authId").length() > 0 && prefs.getSetting("authKey").length() > 0) {
                    statusTask = new StatusTask().execute("transaction_id", prefs.getSetting("transactionId"), "authId", prefs.getSetting("authId"), "authKey", prefs.getSetting("authKey"));
                }
                else {
                    statusTask = new StatusTask().execute("transaction_id", prefs.getSetting("transactionId"));
                }
            }
        }
    };

    /**
     * doInBackground makes the station/status request off the main thread. onPostExecute runs on
     * the main thread, where all view and state changes happen.
     */
    private class StatusTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... values) {
            //instantiate
            ApiClient api = new ApiClient();
            //do request
            return api.request(FillActivity.this,"station/status", values, false);
        }

        @Override
        protected void onPostExecute(JSONObject responseJson) {
            // Stays true unless the order ended or retries ran out. Because the repost sits in
            // finally, even a reply that fails to parse leads to another poll 7 s later.
            Boolean startPoller = true;

            try {
                LinearLayout contentLayout = FillActivity.this.findViewById(R.id.content_fill);
                // A null reply or one with any other status goes to the last branch and polling
                // continues. A reply without a "status" key throws, the exception is swallowed,
                // and the poll repeats.
                if (responseJson != null && responseJson.getString("status").equals("ok")) {
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                    catch (Exception e) {
                        //Exception
                    }

                    // A missing code defaults to "0", which lies outside the active range and ends
                    // the order. A non-numeric code throws NumberFormatException instead, which is
                    // swallowed, and the poll repeats.
                    int order_code = Integer.valueOf(responseJson.optString("code", "0"));

                    // Codes 2 to 199 mean the order is still in progress. 0, 1 and anything from
                    // 200 up end it.
                    if (order_code > 1 && order_code < 200) {
                        cancelled = false;

                        //find views for response data
                        TextView stationNameView = findViewById(R.id.stationNameView);
                        TextView stationAddressView = findViewById(R.id.stationAddressView);
                        ImageView stationLogoView = findViewById(R.id.stationLogoView);
                        TextView fillerView = findViewById(R.id.orderFillerView);
                        TextView fuelView = findViewById(R.id.orderFuelView);
                        TextView litersView = findViewById(R.id.orderLitersView);
                        TextView priceView = findViewById(R.id.orderPriceView);
                        TextView statusView = findViewById(R.id.statusView);
                        TextView descriptionView = findViewById(R.id.descriptionView);
                        View logoPanvelView = FillActivity.this.findViewById(R.id.logoPanvelView);

                        //animate logo panvel
                        switch (animStep) {
                            case 1:
                                logoPanvelView.animate().y(0).setDuration(7000);
                                animStep = 2;
                                break;
                            case 2:
                                float destY = -60;
                                float scale = FillActivity.this.getResources().getDisplayMetrics().density;
                                destY = destY * scale;
                                logoPanvelView.animate().y(destY).setDuration(7000);
                                animStep = 3;
                                break;
                            case 3:
                                logoPanvelView.animate().y(0).setDuration(7000);
                                animStep = 4;
                                break;
                            case 4:
                                logoPanvelView.animate().y(FillActivity.this.getResources().getDisplayMetrics().density * 60).setDuration(7000);
                                animStep = 1;
                                break;
                            default:
                                logoPanvelView.setY(FillActivity.this.getResources().getDisplayMetrics().density * 60);
                                logoPanvelView.animate().y(0).setDuration(7000);
                                animStep = 2;
                                break;
                        }
                        //decide: hide cancel window or not
                        if (cancelState == 2) {
                            TextView cancelDescription = findViewById(R.id.cancelDescriptionView);
                            cancelDescription.setText(R.string.fill_cancel_denied);

                            cancelLayout.animate().alpha(0.7f).setDuration(350);

                            Handler delayHandler = new Handler();
                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    cancelLayout.setVisibility(View.GONE);
                                    cancelState = 0;
                                }
                            }, 2000);
                        }

                        //try to insert all data into views
                        if (contentLayout.getAlpha() < 1.0f) {
                            stationNameView.setText(responseJson.optString("brand", ""));
                            stationAddressView.setText(responseJson.optString("address", ""));
                            fillerView.setText(responseJson.optString("filler", ""));
                            fuelView.setText(responseJson.optString("fuel", ""));
                            priceView.setText(responseJson.optString("total", ""));
                            // From Android N on, fromHtml takes a mode flag; older systems only
                            // have the one-argument form. The liters value is read as markup in
                            // both cases.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                litersView.setText(Html.fromHtml(responseJson.optString("liters", ""),Html.FROM_HTML_MODE_LEGACY));
                            } else {
                                litersView.setText(Html.fromHtml(responseJson.optString("liters", "")));
                            }
                            statusView.setText(responseJson.optString("name", ""));
                            descriptionView.setText(responseJson.optString("description", ""));
                            // The logo is loaded on the application's executor through
                            // ImageLoader. When there is no logo, the view is removed from the
                            // layout.
                            if (responseJson.optString("logo", "").length() > 0) {
                                stationLogoView.setVisibility(View.VISIBLE);
                                Meldetro app = (Meldetro) getApplicationContext();
                                app.executor.execute(new ImageLoader(FillActivity.this, stationLogoView, responseJson.optString("logo", "")));
                            }
                            else {
                                stationLogoView.setVisibility(View.GONE);
                            }

                            //show loaded data
                            contentLayout.animate().alpha(1.0f).setDuration(350);
                        }
                        else if (!statusView.getText().toString().equals(responseJson.optString("name", ""))) {
                            statusView.animate().alpha(0.1f).setDuration(200);
                            descriptionView.animate().alpha(0.1f).setDuration(200);

                            Handler delayHandler = new Handler();
                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    TextView statusView = findViewById(R.id.statusView);
                                    TextView descriptionView = findViewById(R.id.descriptionView);
                                    statusView.setText(responseJson.optString("name", ""));
                                    descriptionView.setText(responseJson.optString("description", ""));
                                    statusView.animate().alpha(1.0f).setDuration(200);
                                    descriptionView.animate().alpha(1.0f).setDuration(200);
                                }
                            }, 200);
                        }

                        // The increment runs even on the call that gives up, so a sixth code-50
                        // reply, such as the one to the paycancel, also sees a count of 4 or more
                        // and does not post the poller again.
                        if (order_code == 50) {
                            if (retryCount >= 4) {
                                //no more retries
                                startPoller = false;
                                //cancel order on server
                                sendPayCancel();
                            }
                            retryCount++;
                        }

                        //analytics
                        if (firstStart) {
                            // The fueling-started event is sent on the first reply with code 101
                            // or 102. Other active codes leave firstStart set.
                            if (order_code == 101 || order_code == 102) {
                                firstStart = false;
                                //report the start of fueling once
                                String eventName = "Начал заправку";
                                YandexMetrica.reportEvent(eventName);
                                tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.GAI_EVENT)).setAction(eventName).setLabel(null).build());
                            }
                        }
                    }
                    else {
                        //Exclude poller: finished
                        startPoller = false;
                        //analytics: if order was cancelled by user
                        if (cancelled && order_code >= 200) {
                            String eventName = "Отменил оплату";
                            YandexMetrica.reportEvent(eventName);
                            tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.GAI_EVENT)).setAction(eventName).setLabel(null).build());
                        }
                        if (order_code == 255) {
                            cancelled = true;
                        }
                        //go to result screen
                        Intent i = new Intent(FillActivity.this, ResultActivity.class);
                        if (cancelled && order_code >= 200) {
                            i.putExtra("orderCancelled", "1");
                        }
                        // The whole reply goes to ResultActivity as a JSON string. finish removes
                        // this screen so the result cannot return to it.
                        i.putExtra("order", responseJson.toString());
                        startActivity(i);
                        finish();
                    }
                }
                else if (responseJson != null && responseJson.getString("status").equals("invalid_params")) {
                    //Exclude poller: finished
                    startPoller = false;
                    //go to result screen
                    Intent i = new Intent(FillActivity.this, ResultActivity.class);
                    startActivity(i);
                    finish();
                }
                else {
                    //no usable reply: keep polling
                    if (cancelState == 2) {
                        TextView cancelDescription = findViewById(R.id.cancelDescriptionView);
                        cancelDescription.setText(R.string.fill_cancel_denied);

                        cancelLayout.animate().alpha(0.7f).setDuration(350);

                        Handler delayHandler = new Handler();
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cancelLayout.setVisibility(View.GONE);
                                cancelState = 0;
                            }
                        }, 2000);
                    }
                }
            }
            catch (Exception e) {
                //Cant parse status response
            }
            finally {
                // Only this repost continues the polling. A reply that ended the order, or the
                // fifth code-50 reply, leaves it off.
                if (startPoller) {
                    pollHandler.postDelayed(statusPoller, 7 * 1000);
                }
            }
        }
    }
}
