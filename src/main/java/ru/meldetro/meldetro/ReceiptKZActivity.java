/*
 * A variant of the receipt screen that fills the same activity_receipt layout from the "receipt"
 * JSON extra but reshapes it. The name row is shown, the pay, FPD and KKT titles are replaced with
 * _kz strings, and the tax type, fiscal and FN sections are hidden. onCreate does all the parsing
 * and keeps receipt_link for checkReceipt. The lifecycle flow matches the other receipt screen: a
 * flag set by deliberate exits and cleared on resume decides in onPause whether to jump to
 * MapActivity. Every pause stores a seconds timestamp, and every resume reports analytics.
 */
package ru.meldetro.meldetro;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yandex.metrica.YandexMetrica;

import org.json.JSONObject;

import ru.meldetro.library.ImageLoader;
import ru.meldetro.library.PreferencesStore;
import ru.meldetro.library.ToolbarActivity;

public class ReceiptKZActivity extends ToolbarActivity {

    /**
     * Taken from the Meldetro application in onCreate and used on every resume, so it must exist
     * before the first onResume.
     */
    private com.google.android.gms.analytics.Tracker tracker;

    /**
     * Marks a deliberate exit (back, toolbar item or receipt link). A pause with this false is
     * treated as leaving the screen some other way.
     */
    private Boolean exiting;

    /**
     * Null until a non-empty JSON object is parsed; "" when the receipt has no link.
     */
    private String receiptLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Shares the layout with the other receipt screen; the visibility and title changes below
        // adapt it. It is set before the base onCreate so the views exist during base
        // initialisation.
        setContentView(R.layout.activity_receipt);
        super.onCreate(savedInstanceState);

        tracker = ((Meldetro) getApplication()).getTracker();
        exiting = false;

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_back);

        final TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText(R.string.receipt_title);

        Typeface Gotham = Typeface.createFromAsset(getAssets(), "fonts/GothamPro.otf");
        Typeface GothamBlack = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Black.otf");
        Typeface GothamBold = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Bold.otf");

        Button checkButton = (Button) findViewById(R.id.checkButton);
        checkButton.setTypeface(GothamBlack);

        final Intent intent = getIntent();
        String receipt = intent.getStringExtra("receipt");
        // With no extra, nothing is filled or hidden, so rows that this variant normally hides
        // stay as the layout defines them.
        if (receipt != null && receipt.length() > 0) {
            // Any exception, whether from parsing or a missing view id, is silently caught below;
            // everything set before the failure stays applied.
            try {
                JSONObject jsonObject = new JSONObject(receipt);
                // An empty object is treated the same as no receipt.
                if (jsonObject.length() > 0) {

                    receiptLink = jsonObject.optString("receipt_link", "");

                    TextView receiptHeaderView = (TextView) findViewById(R.id.receiptHeaderView);
                    receiptHeaderView.setTypeface(Gotham);
                    // The legacy HTML parser draws no list bullets, so list tags are rewritten as
                    // line breaks plus a bullet entity. For example,
                    // "<ul><li>A</li><li>B</li></ul>" becomes "<br /> &#8226; A<br /> &#8226; B<br
                    // /><br />".
                    String header = jsonObject.optString("header", "").replace("</li>", "<br />");
                    header = header.replace("<li>", " &#8226; ");
                    header = header.replace("<ul>", "<br />");
                    header = header.replace("</ul>", "<br />");
                    // An empty header keeps the layout's text instead of blanking the view.
                    if (header.length() > 0) {
                        // The flags overload of Html.fromHtml needs API 24 (N); below that the
                        // one-argument form is used, which the LEGACY mode mirrors.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            receiptHeaderView.setText(Html.fromHtml(header, Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            receiptHeaderView.setText(Html.fromHtml(header));
                        }
                    }

                    TextView operationView = (TextView) findViewById(R.id.receiptOperatoionView);
                    operationView.setTypeface(Gotham);
                    operationView.setText(jsonObject.optString("operation", ""));

                    TextView brandView = (TextView) findViewById(R.id.receiptStationView);
                    brandView.setTypeface(GothamBlack);
                    brandView.setText(jsonObject.optString("brand", ""));

                    TextView addressView = (TextView) findViewById(R.id.receiptAddressView);
                    addressView.setTypeface(Gotham);
                    addressView.setText(jsonObject.optString("address", ""));

                    ImageView logoView = (ImageView) findViewById(R.id.receiptLogoView);
                    String logo = jsonObject.optString("logo", "");
                    // The logo loads asynchronously on the application's executor; an empty logo
                    // value hides the image entirely.
                    if (logo.length() > 0){
                        logoView.setVisibility(View.VISIBLE);
                        ((Meldetro)getApplicationContext()).executor.execute(new ImageLoader(ReceiptKZActivity.this, logoView, logo));
                    }else{
                        logoView.setVisibility(View.GONE);
                    }

                    LinearLayout nameLayout = (LinearLayout) findViewById(R.id.receiptNameLayout);
                    // Unlike the other receipt screen, this variant shows the name row and fills
                    // it from the name field.
                    nameLayout.setVisibility(View.VISIBLE);
                    TextView nameTitleView = (TextView) findViewById(R.id.receiptNameTitle);
                    TextView nameView = (TextView) findViewById(R.id.receiptNameView);
                    nameTitleView.setTypeface(Gotham);
                    nameView.setTypeface(GothamBlack);
                    nameView.setText(jsonObject.optString("name", ""));

                    TextView fillerTitleView = (TextView) findViewById(R.id.receiptFillerTitle);
                    TextView fillerView = (TextView) findViewById(R.id.receiptFillerView);
                    fillerTitleView.setTypeface(Gotham);
                    fillerView.setTypeface(GothamBlack);
                    fillerView.setText(jsonObject.optString("filler", ""));

                    TextView fuelTitleView = (TextView) findViewById(R.id.receiptFuelTitle);
                    TextView fuelView = (TextView) findViewById(R.id.receiptFuelView);
                    fuelTitleView.setTypeface(Gotham);
                    fuelView.setTypeface(GothamBlack);
                    fuelView.setText(jsonObject.optString("fuel", ""));

                    TextView priceTitleView = (TextView) findViewById(R.id.receiptPriceTitle);
                    TextView priceView = (TextView) findViewById(R.id.receiptPriceView);
                    priceTitleView.setTypeface(Gotham);
                    priceView.setTypeface(GothamBlack);
                    priceView.setText(jsonObject.optString("price", ""));

                    TextView litersTitleView = (TextView) findViewById(R.id.receiptLitersTitle);
                    TextView litersView = (TextView) findViewById(R.id.receiptLitersView);
                    litersTitleView.setTypeface(Gotham);
                    litersView.setTypeface(GothamBlack);
                    // Liters is the only value parsed as HTML, so markup in it is rendered.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        litersView.setText(Html.fromHtml(jsonObject.optString("liters", ""), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        litersView.setText(Html.fromHtml(jsonObject.optString("liters", "")));
                    }

                    TextView totalTitleView = (TextView) findViewById(R.id.receiptTotalTitle);
                    TextView totalView = (TextView) findViewById(R.id.receiptTotalView);
                    totalTitleView.setTypeface(GothamBlack);
                    totalView.setTypeface(GothamBlack);
                    totalView.setText(jsonObject.optString("total", ""));

                    TextView taxTitleView = (TextView) findViewById(R.id.receiptTaxTitle);
                    TextView taxView = (TextView) findViewById(R.id.receiptTaxView);
                    taxTitleView.setTypeface(Gotham);
                    taxView.setTypeface(GothamBlack);
                    taxTitleView.setText(jsonObject.optString("tax_name", ""));
                    taxView.setText(jsonObject.optString("tax_value", ""));

                    TextView payTitleView = (TextView) findViewById(R.id.receiptPayTitle);
                    TextView payView = (TextView) findViewById(R.id.receiptPayView);
                    payTitleView.setTypeface(Gotham);
                    payView.setTypeface(GothamBlack);
                    // The pay, FPD and KKT rows keep their values from the JSON but swap in _kz
                    // titles, replacing the layout's own labels.
                    payTitleView.setText(R.string.receipt_pay_kz);
                    payView.setText(jsonObject.optString("totalE", ""));

                    // Hides the tax type row together with the views around the fiscal section;
                    // nothing is written to them first, since they are never shown.
                    findViewById(R.id.receiptPreTaxView).setVisibility(View.GONE);
                    LinearLayout taxTypeLayout = (LinearLayout) findViewById(R.id.receiptTaxLayout);
                    taxTypeLayout.setVisibility(View.GONE);
                    findViewById(R.id.receiptPreFiscalView).setVisibility(View.GONE);
                    TextView fiscalView = (TextView) findViewById(R.id.receiptFiscalView);
                    fiscalView.setVisibility(View.GONE);

                    TextView FPDTitleView = (TextView) findViewById(R.id.receiptFPDTitle);
                    TextView FPDView = (TextView) findViewById(R.id.receiptFPDView);
                    FPDTitleView.setTypeface(Gotham);
                    FPDView.setTypeface(Gotham);
                    FPDTitleView.setText(R.string.receipt_fpd_kz);
                    FPDView.setText(jsonObject.optString("fpd", ""));

                    TextView kktTitleView = (TextView) findViewById(R.id.receiptKKTTitle);
                    TextView kktView = (TextView) findViewById(R.id.receiptKKTView);
                    kktTitleView.setTypeface(Gotham);
                    kktView.setTypeface(Gotham);
                    kktTitleView.setText(R.string.receipt_kkt_kz);
                    kktView.setText(jsonObject.optString("kkt", ""));

                    LinearLayout fnLayout = (LinearLayout) findViewById(R.id.receiptFNLayout);
                    // The FN row is hidden and its JSON field is not read.
                    fnLayout.setVisibility(View.GONE);

                    TextView operatorView = (TextView) findViewById(R.id.receiptOpertorView);
                    operatorView.setTypeface(Gotham);
                    operatorView.setText(jsonObject.optString("receipt_operator", ""));

                    TextView checkView = (TextView) findViewById(R.id.receiptCheckView);
                    // Only the font is set; the text stays as the layout defines it.
                    checkView.setTypeface(Gotham);

                    TextView siteView = (TextView) findViewById(R.id.receiptSiteView);
                    siteView.setTypeface(Gotham);
                    siteView.setText(jsonObject.optString("receipt_site", ""));

                }
            } catch (Exception e) {}
        }

    }

    /**
     * Can serve as a layout onClick handler thanks to its View parameter. Setting exiting first
     * keeps the pause caused by opening the link from sending the user to MapActivity. An empty
     * link means the tap has no effect.
     */
    public void checkReceipt(View view) {
        if (receiptLink != null && receiptLink.length() > 0) {
            exiting = true;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(receiptLink));
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, the toolbar back arrow among them, exits; true consumes the selection.
        exitScreen();
        return true;
    }

    @Override
    public void onBackPressed() {
        exitScreen();
    }

    private void exitScreen() {
        // Flagged before finish so the upcoming onPause recognises the exit as deliberate.
        exiting = true;
        finish();
    }

    @Override
    public void onResume () {
        super.onResume();
        YandexMetrica.resumeSession(this);
        // Cleared on every resume, so returning from the receipt link re-arms the redirect on the
        // next non-deliberate pause.
        exiting = false;
        YandexMetrica.reportEvent("Открыл чек");
        tracker.setScreenName("Чек");
        // One screen-view hit for the name set above, then a GAI_EVENT-category event with the
        // same action text as the Metrica event and no label.
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                .setCategory(getString(R.string.GAI_EVENT))
                .setAction("Открыл чек")
                .setLabel(null)
                .build());
    }

    @Override
    public void onPause () {
        super.onPause();
        YandexMetrica.pauseSession(this);
        // Integer division drops the milliseconds, so 12345 ms is stored as "12". This happens on
        // every pause, deliberate or not.
        Long tsLong = System.currentTimeMillis()/1000;
        PreferencesStore pStore = new PreferencesStore(this);
        pStore.putSetting("backgroundTimestamp", tsLong.toString());
        // Leaving the screen other than via back or the receipt link returns to the map
        if (!exiting) {
            Intent intent = new Intent(this, MapActivity.class);
            // CLEAR_TOP finishes any activities above an existing MapActivity in the task, this
            // one included, instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

}
