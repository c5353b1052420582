/*
 * Shows the result of a fuel order that arrives as a JSON string in the "order" intent extra. If
 * that JSON parses and its code is at most 1, a receipt view is filled in; otherwise an error view
 * is shown. onCreate does all parsing and view setup once and then removes the stored
 * "transactionId" setting. The leaving flag links the navigation handlers to onPause. Each handler
 * sets it before leaving the screen, and any other pause records a background timestamp and brings
 * MapActivity forward; onResume clears the flag.
 */
package ru.meldetro.meldetro;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yandex.metrica.YandexMetrica;

import org.json.JSONObject;

import ru.meldetro.library.ImageLoader;
import ru.meldetro.library.PreferencesStore;
import ru.meldetro.library.ToolbarActivity;

public class ResultActivity extends ToolbarActivity {

    /**
     * Analytics tracker taken from the application in onCreate; onResume uses it to send a
     * screen-view hit.
     */
    private Tracker tracker;

    /**
     * True once a navigation handler has started leaving this screen, so onPause does not also
     * launch MapActivity. onCreate and onResume reset it to false.
     */
    private Boolean leaving;

    @Override
    public void onBackPressed() {
        // Back runs the same path as the map button, so the activities above MapActivity are
        // cleared instead of simply returning to the previous screen.
        resultMapActivity(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_result);
        super.onCreate(savedInstanceState);

        Meldetro application = (Meldetro) getApplication();
        tracker = application.getTracker();

        leaving = false;

        Typeface Bender = Typeface.createFromAsset(getAssets(), "fonts/Bender-Black.otf");

        TextView toolbar_title = (TextView) this.findViewById(R.id.toolbar_title);
        toolbar_title.setTypeface(Bender);
        toolbar_title.setTextSize(29);
        toolbar_title.setText(R.string.app_name_title);

        Typeface Gotham = Typeface.createFromAsset(getAssets(), "fonts/GothamPro.otf");
        Typeface GothamBlack = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Black.otf");
        Typeface GothamBold = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Bold.otf");

        RelativeLayout contentError = (RelativeLayout)this.findViewById(R.id.content_result_error);
        ScrollView contentSuccess = (ScrollView)this.findViewById(R.id.content_result_success);

        Button mapButton = (Button) this.findViewById(R.id.mapButton);
        Button orderButton = (Button) this.findViewById(R.id.orderButton);
        Button historyButton = (Button) this.findViewById(R.id.historyButton);

        mapButton.setTypeface(GothamBlack);
        orderButton.setTypeface(GothamBlack);
        historyButton.setTypeface(GothamBlack);

        // These defaults decide the fallback. Status 255 is above 1, so a missing or unparsable
        // order ends in the error view, and empty strings make the later length checks hide their
        // rows.
        Boolean isLoaded = false;
        int status = 255;
        String statusMessage = "";
        String statusDescription = "";
        String stationName = "";
        String stationAddress = "";
        String stationLogo = "";
        String orderFiller = "";
        String orderFuel = "";
        String orderLiters = "";
        String orderPrice = "";
        String orderDiscount = "";
        String orderPayment = "";
        String orderDate = "";
        String orderNumber = "";
        String orderCard = "";
        String orderAppendix = "";

        // A null or empty extra skips parsing and leaves isLoaded false.
        String orderDetails = getIntent().getStringExtra("order");
        if (orderDetails != null && orderDetails.length() > 0) {
            try {
                JSONObject orderJson = new JSONObject(orderDetails);
                // An empty object "{}" also leaves isLoaded false.
                if (orderJson.length() > 0) {
                    // A missing "code" falls back to "255". A non-numeric code makes
                    // Integer.valueOf throw before anything is assigned, and the catch below then
                    // keeps every default. For example, "0" becomes 0.
                    status = Integer.valueOf(orderJson.optString("code", "255"));
                    statusMessage = orderJson.optString("name", "");
                    statusDescription = orderJson.optString("description", "");
                    stationName = orderJson.optString("brand", "");
                    stationAddress = orderJson.optString("address", "");
                    stationLogo = orderJson.optString("logo", "");
                    orderFiller = orderJson.optString("filler", "");
                    orderFuel = orderJson.optString("fuel", "");
                    orderLiters = orderJson.optString("liters", "");
                    orderPrice = orderJson.optString("total", "");
                    orderDiscount = orderJson.optString("bonus", "");
                    orderPayment = orderJson.optString("total_ps", "");
                    orderDate = orderJson.optString("date", "");
                    orderNumber = orderJson.optString("transaction", "");
                    orderCard = orderJson.optString("mask", "");
                    orderAppendix = orderJson.optString("details", "");
                    // Set only after every field has been read, so a failure part way through
                    // never counts as loaded.
                    isLoaded = true;
                }
            } catch (Exception ignored) {}
        }

        // Only the exact string "1" counts as cancelled; it only changes which button the error
        // view shows.
        String orderCancelled = getIntent().getStringExtra("orderCancelled");
        Boolean isCancelled = false;

        if (orderCancelled != null && orderCancelled.equals("1")) {
            isCancelled = true;
        }

        // Codes 0 and 1, and any negative code, give the receipt view. For example, code "2" or a
        // failed parse gives the error view.
        if (isLoaded && status <= 1) {
            contentSuccess.setVisibility(View.VISIBLE);
            contentError.setVisibility(View.GONE);

            TextView successHeaderView = (TextView)this.findViewById(R.id.successHeaderView);
            successHeaderView.setTypeface(GothamBlack);

            TextView statusMessageView = (TextView)this.findViewById(R.id.successStatusView);
            statusMessageView.setTypeface(GothamBold);
            statusMessageView.setText(statusMessage);

            TextView stationNameView = (TextView) this.findViewById(R.id.stationNameView);
            TextView stationAddressView = (TextView) this.findViewById(R.id.stationAddressView);
            ImageView stationLogoView = (ImageView)this.findViewById(R.id.stationLogoView);

            stationNameView.setTypeface(GothamBlack);
            stationAddressView.setTypeface(Gotham);

            stationNameView.setText(stationName);
            stationAddressView.setText(stationAddress);

            TextView orderFillerTitle = (TextView) this.findViewById(R.id.orderFillerTitle);
            TextView orderFillerView = (TextView) this.findViewById(R.id.orderFillerView);

            TextView orderFuelTitle = (TextView) this.findViewById(R.id.orderFuelTitle);
            TextView orderFuelView = (TextView) this.findViewById(R.id.orderFuelView);

            TextView orderLitersTitle = (TextView) this.findViewById(R.id.orderLitersTitle);
            TextView orderLitersView = (TextView) this.findViewById(R.id.orderLitersView);

            TextView orderPriceTitle = (TextView) this.findViewById(R.id.orderPriceTitle);
            TextView orderPriceView = (TextView) this.findViewById(R.id.orderPriceView);

            LinearLayout orderDiscountLayout = (LinearLayout) this.findViewById(R.id.orderDiscountLayout);
            TextView orderDiscountTitle = (TextView) this.findViewById(R.id.orderDiscountTitle);
            TextView orderDiscountView = (TextView) this.findViewById(R.id.orderDiscountView);

            LinearLayout orderPaymentLayout = (LinearLayout) this.findViewById(R.id.orderPaymentLayout);
            TextView orderPaymentTitle = (TextView) this.findViewById(R.id.orderPaymentTitle);
            TextView orderPaymentView = (TextView) this.findViewById(R.id.orderPaymentView);

            orderFillerTitle.setTypeface(Gotham);
            orderFuelTitle.setTypeface(Gotham);
            orderLitersTitle.setTypeface(Gotham);
            orderPriceTitle.setTypeface(GothamBlack);
            orderDiscountTitle.setTypeface(Gotham);
            orderPaymentTitle.setTypeface(Gotham);

            orderFillerView.setTypeface(GothamBlack);
            orderFuelView.setTypeface(GothamBlack);
            orderLitersView.setTypeface(GothamBlack);
            orderPriceView.setTypeface(GothamBlack);
            orderDiscountView.setTypeface(GothamBlack);
            orderPaymentView.setTypeface(GothamBlack);

            orderFillerView.setText(orderFiller);
            orderFuelView.setText(orderFuel);
            orderPriceView.setText(orderPrice);

            // From Android N on, the overload that takes a mode flag is used, and older versions
            // fall back to the single-argument form. The liters value can carry HTML markup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                orderLitersView.setText(Html.fromHtml(orderLiters, Html.FROM_HTML_MODE_LEGACY));
            } else {
                orderLitersView.setText(Html.fromHtml(orderLiters));
            }

            // Controls both the discount row and the payment row, so a total paid is shown only
            // next to a real discount.
            Boolean showTotalPrice = false;

            if (orderDiscount.length() > 0) {
                // split takes a regex, but "/ /" has no special characters, so it matches that
                // literal three-character separator, with at most 2 parts. Only the first part is
                // tested. Without a separator the whole string is tested: "0", "0.00" and "" hide
                // the rows, while "120" or "0.00/ /x"… only "0.00" before the separator hides
                // them.
                String[] discountParts = orderDiscount.split("/ /", 2);
                if (discountParts[0].length() > 0 && !discountParts[0].equals("0") && !discountParts[0].equals("0.00")) {
                    showTotalPrice = true;
                }
            }

            // When hidden, the discount and payment texts are never set and keep whatever the
            // layout holds.
            if (!showTotalPrice) {
                orderDiscountLayout.setVisibility(View.GONE);
            } else {
                orderDiscountView.setText(orderDiscount);
                orderPaymentView.setText(orderPayment);
                orderDiscountLayout.setVisibility(View.VISIBLE);
            }

            orderPaymentLayout.setVisibility(showTotalPrice ? View.VISIBLE : View.GONE);

            TextView orderDateView = (TextView) this.findViewById(R.id.orderDateView);
            TextView orderNumberTitle = (TextView) this.findViewById(R.id.orderNumberTitle);
            TextView orderNumberView = (TextView) this.findViewById(R.id.orderNumberView);
            TextView orderCardTitle = (TextView) this.findViewById(R.id.orderCardTitle);
            TextView orderCardView = (TextView) this.findViewById(R.id.orderCardView);
            TextView orderAppendixView = (TextView) this.findViewById(R.id.orderAppendixView);

            orderDateView.setTypeface(Gotham);
            orderNumberTitle.setTypeface(Gotham);
            orderNumberView.setTypeface(Gotham);
            orderCardTitle.setTypeface(Gotham);
            orderCardView.setTypeface(Gotham);
            orderAppendixView.setTypeface(Gotham);

            orderDateView.setText(orderDate);

            // An empty number is hidden with alpha 0 instead of GONE, so the row keeps its place
            // in the layout. In that case its text is not set.
            if (orderNumber.length() > 0) {
                orderNumberTitle.setAlpha(1);
                orderNumberView.setAlpha(1);
                orderNumberView.setText(orderNumber);
            } else {
                orderNumberTitle.setAlpha(0);
                orderNumberView.setAlpha(0);
            }

            // Same alpha handling as the transaction number, here for the card mask.
            if (orderCard.length() > 0) {
                orderCardTitle.setAlpha(1);
                orderCardView.setAlpha(1);
                orderCardView.setText(orderCard);
            } else {
                orderCardTitle.setAlpha(0);
                orderCardView.setAlpha(0);
            }

            // List markup becomes line breaks and " &#8226; " bullets before fromHtml. For
            // example, "<ul><li>A</li></ul>" becomes "<br /> &#8226; A<br /><br />".
            orderAppendix = orderAppendix.replace("</li>", "<br />");
            orderAppendix = orderAppendix.replace("<li>", " &#8226; ");
            orderAppendix = orderAppendix.replace("<ul>", "<br />");
            orderAppendix = orderAppendix.replace("</ul>", "<br />");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                orderAppendixView.setText(Html.fromHtml(orderAppendix, Html.FROM_HTML_MODE_LEGACY));
            } else {
                orderAppendixView.setText(Html.fromHtml(orderAppendix));
            }

            // The logo is not fetched here. An ImageLoader for the view and URL string is handed
            // to the application's shared executor.
            if (stationLogo.length() > 0) {
                stationLogoView.setVisibility(View.VISIBLE);

                Meldetro applicationContext = (Meldetro) getApplicationContext();
                applicationContext.executor.execute(new ImageLoader(this, stationLogoView, stationLogo));
            } else {
                stationLogoView.setVisibility(View.GONE);
            }
        } else {
            // In the error view the status and description texts come from the order only when it
            // was loaded and they are non-empty. Otherwise the status keeps its layout text and
            // the description is hidden.
            contentError.setVisibility(View.VISIBLE);
            contentSuccess.setVisibility(View.GONE);

            TextView errorHeaderView = (TextView)this.findViewById(R.id.errorHeaderView);
            errorHeaderView.setTypeface(GothamBlack);

            TextView errorStatusView = (TextView)this.findViewById(R.id.errorStatusView);
            TextView errorDescriptionView = (TextView)this.findViewById(R.id.errorDescriptionView);

            errorStatusView.setTypeface(GothamBold);
            errorDescriptionView.setTypeface(Gotham);

            if (isLoaded && statusMessage.length() > 0) {
                errorStatusView.setText(statusMessage);
            }

            if (isLoaded && statusDescription.length() > 0) {
                errorDescriptionView.setText(statusDescription);
                errorDescriptionView.setVisibility(View.VISIBLE);
            } else {
                errorDescriptionView.setVisibility(View.GONE);
            }

            // A cancelled order offers orderButton, whose handler just finishes this screen, in
            // place of the map button.
            if (isCancelled) {
                orderButton.setVisibility(View.VISIBLE);
                mapButton.setVisibility(View.GONE);
            } else {
                mapButton.setVisibility(View.VISIBLE);
                orderButton.setVisibility(View.GONE);
            }

            // History is offered only with a receipt, never with an error.
            historyButton.setVisibility(View.GONE);
        }

		// Runs on every onCreate, for either view, so the stored transaction id is gone once a
		// result has been shown.
		PreferencesStore preferencesStore = new PreferencesStore(this);
		preferencesStore.removeSetting("transactionId");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar's up button, goes to the map; returning true
        // marks the event handled.
        resultMapActivity(null);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        YandexMetrica.pauseSession(this);

        // Seconds since the epoch, using integer division. For example, 123456789 ms is stored as
        // "123456".
        Long tsLong = System.currentTimeMillis()/1000;
        String timestamp = tsLong.toString();

        PreferencesStore preferencesStore = new PreferencesStore(this);
        // The timestamp is written on every pause, including pauses caused by the handlers below.
        preferencesStore.putSetting("backgroundTimestamp", timestamp);

        // A pause that no handler started, such as the user switching apps, brings MapActivity to
        // the front with CLEAR_TOP, so this screen is not returned to.
        if (!leaving) {
            Intent mapActivity = new Intent(this, MapActivity.class);
            mapActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mapActivity);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        YandexMetrica.resumeSession(this);
        // Reset so that later pauses redirect to the map again until a handler runs.
        leaving = false;

        tracker.setScreenName("Результат заправки");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Started without CLEAR_TOP, so this screen stays below HistoryActivity in the stack.
     */
    public void resultHistoryActivity(View view) {
        leaving = true;

        Intent historyActivity = new Intent(this, HistoryActivity.class);
        startActivity(historyActivity);
    }

    public void resultMapActivity(View view) {
        leaving = true;

        // With CLEAR_TOP, an existing MapActivity in the task is reused and the activities above
        // it, this one included, are finished.
        Intent mapActivity = new Intent(this, MapActivity.class);
        mapActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mapActivity);
    }

    /**
     * Finishing returns to whichever activity started this one.
     */
    public void resultOrderActivity(View view) {
        leaving = true;

        finish();
    }
}
