/*
 * Shows the order-confirmation screen for a fuel purchase and sends the payment request. onCreate
 * reads the order from the "json" intent extra and builds the list of payment systems, adding a
 * generic card entry and, once the wallet reports it is ready, a Google Pay entry. It then hands
 * that list to ConfirmAdapter with a size class worked out from the free screen height. The apply
 * button either opens the Google Pay sheet, whose result comes back in onActivityResult, or runs
 * submitPayment, which may first ask for an odometer reading. Both paths post to "station/pay"
 * through PaymentTask, which then opens the payment or fill screen. The shared exiting flag tells
 * onPause whether leaving the screen was deliberate or should send the user back to the map.
 */
package ru.meldetro.meldetro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.CardRequirements;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.Wallet;
import com.yandex.metrica.YandexMetrica;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.meldetro.adapters.ConfirmAdapter;
import ru.meldetro.library.ApiClient;
import ru.meldetro.library.PreferencesStore;
import ru.meldetro.library.ToolbarActivity;

/**
 * The order fields below are strings copied from the intent JSON and posted back unchanged, so
 * their format is whatever the caller supplied.
 */
public class ConfirmActivity extends ToolbarActivity {
    private Tracker tracker;

    private RelativeLayout errorSplash;
    private EditText odometerInput;
    private RelativeLayout odoSplash;

    private ListView paySystemList;

    private PaymentsClient walletClient;

    /**
     * Set to true just before this screen leaves on purpose (finish, Google Pay sheet). While it
     * is false, onPause treats leaving as going to the background and reopens the map. onResume
     * clears it again.
     */
    private Boolean exiting;

    private String brand;
    private String address;
    private String logo;
    private String stationId;
    private String fillerId;
    private String fuelType;
    private String fuel;
    private String units;
    private String fullTank;
    private String price;
    private String liters;
    private String total;
    private String totalWithBonus;
    private String bonus;
    private Boolean bonusApplicable;
    /**
     * Whether the user has switched on the bonus row. It only takes effect while the selected
     * payment system also allows a bonus (bonusApplicable).
     */
    private Boolean bonusChecked;
    private String currency;

    private Boolean cardPayAvailable;
    private Boolean androidPayAvailable;
    private String androidPayCurrency;
    /**
     * Ordered list of payment-system objects with keys id, name, bonus, odo, logo, liters,
     * available and fuels. Adapter row n+2 shows entry n.
     */
    private JSONArray paySystems;
    /**
     * Id of the selected payment system. "0" is the generic card entry and "androidPay" marks the
     * Google Pay entry.
     */
    private String paySystemId;
    /**
     * "1" when the selected payment system needs an odometer reading before submitting.
     */
    private String odoRequired;
    /**
     * Odometer value as a normalised integer string. It stays empty until applySplashOdo accepts a
     * value, and after that the prompt is skipped.
     */
    private String odometer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the toolbar views looked up below already
        // exist.
        setContentView(R.layout.activity_confirm);
        super.onCreate(savedInstanceState);

        Meldetro application = (Meldetro) getApplication();
        tracker = application.getTracker();

        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.confirm_header);
        ((Toolbar) findViewById(R.id.toolbar)).setNavigationIcon(R.drawable.icon_back);

        exiting = false;
        bonusChecked = false;

        // Any parse failure, including a missing "paysystems" array (optJSONArray returns null, so
        // length() throws), is caught and treated the same as absent data: the screen closes.
        try {
            String json = getIntent().getStringExtra("json");

            if (json != null && json.length() > 0) {
                JSONObject jsonData = new JSONObject(json);

                if (jsonData.length() > 0) {
                    brand = jsonData.optString("brand", "");
                    address = jsonData.optString("address", "");
                    logo = jsonData.optString("logo", "");
                    stationId = jsonData.optString("station", "");
                    fillerId = jsonData.optString("filler", "");
                    fuelType = jsonData.optString("type", "");
                    fuel = jsonData.optString("fuel", "");
                    units = jsonData.optString("units", "");
                    fullTank = jsonData.optString("full", "0");
                    price = jsonData.optString("price", "0");
                    liters = jsonData.optString("liters", "0");
                    total = jsonData.optString("total", "0.00");
                    totalWithBonus = jsonData.optString("totalwbonus", "0.00");
                    bonus = jsonData.optString("bonus", "0.00");
                    currency = jsonData.optString("currency", "");
                    paySystems = jsonData.optJSONArray("paysystems");
                    cardPayAvailable = jsonData.optBoolean("cardpayAvailable", false);
                    androidPayAvailable = jsonData.optBoolean("androidpayAvailable", false);

                    // Google Pay is dropped entirely when the server names no currency for it,
                    // because the payment request needs a currency code.
                    androidPayCurrency = "";
                    if (androidPayAvailable) {
                        androidPayCurrency = jsonData.optString("androidpayCurrency", "");

                        if (androidPayCurrency.length() == 0) {
                            androidPayAvailable = false;
                        }
                    }

                    // Defaults used when the list is empty: card id "0", no odometer, bonus
                    // allowed.
                    paySystemId = "0";
                    odoRequired = "0";
                    bonusApplicable = true;

                    if (paySystems.length() > 0) {
                        // The generic card entry goes at the end of the list, and only when the
                        // server offers payment systems of its own. With an empty server list it
                        // is added only later, by the Google Pay readiness callback.
                        if (cardPayAvailable && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                            JSONObject jsonCardPay = new JSONObject();

                            try {
                                jsonCardPay.put("id", "0");
                                jsonCardPay.put("name", getString(R.string.confirm_other));
                                jsonCardPay.put("bonus", "1");
                                jsonCardPay.put("odo", "0");
                                jsonCardPay.put("logo", "");
                                jsonCardPay.put("liters", "");
                                jsonCardPay.put("available", "");
                                jsonCardPay.put("fuels", "");
                            } catch (Exception e) {
                                // do nothing
                            }

                            paySystems.put(jsonCardPay);
                        }

                        // The first entry starts out selected, and its flags decide the odometer
                        // and bonus rules until the user picks another row.
                        paySystemId = paySystems.optJSONObject(0).optString("id", "0");
                        odoRequired = paySystems.optJSONObject(0).optString("odo", "0");
                        bonusApplicable = paySystems.optJSONObject(0).optString("bonus", "0").equals("1");
                    }

                    odometer = "";
                } else {
                    exiting = true;
                }
            } else {
                exiting = true;
            }
        } catch (Exception e) {
            exiting = true;
        }

        // finish() does not stop onCreate, so every view setup stays inside the else branch to
        // keep it away from uninitialised fields.
        if (exiting) {
            finish();
        } else {
            // Estimated content height in dp, used to choose the layout size
            int resultHeight = 0;
            // Estimated content height in dp. The base is 215 when nothing is payable; otherwise
            // it is 150, plus 71 per entry with availability text or 51 per entry without, plus 45
            // once for the first entry and 96 for a non-zero bonus row. Example: two plain entries
            // and bonus "50.00" give 150+51+45+51+96 = 393.
            if (!cardPayAvailable && paySystems.length() <= 0) {
                resultHeight = 215;
            } else {
                resultHeight = 150;
                for (int i = 0; i < paySystems.length(); i++) {
                    if (paySystems.optJSONObject(i).optString("available", "").length() > 0) {
                        resultHeight += 71;
                    } else {
                        resultHeight += 51;
                    }

                    if (i == 0) {
                        resultHeight += 45;
                    }
                }

                if (bonus.length() > 0 && !bonus.equals("0") && !bonus.equals("0.00")) {
                    resultHeight += 96;
                }
            }

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Converts screen height to dp. Example: 1920 px at density 3.0 gives 640 dp, and 640
            // − 393 = 247 free dp selects "middle". At 300 or more it is "big", below 246 it is
            // "small".
            float displayHeight = displayMetrics.heightPixels / displayMetrics.density;
            float freeDpSpace = displayHeight - resultHeight;

            String heightFlag = "small";
            if (freeDpSpace >= 300) {
                heightFlag = "big";
            } else if (freeDpSpace >= 246) {
                heightFlag = "middle";
            }

            paySystemList = (ListView) findViewById(R.id.content_confirm);

            // The liters text goes through Html.fromHtml so markup in units renders. A trailing
            // ".00" is stripped first, so "40.00" shows as "40". The bonus is passed as an empty
            // string when the selected system does not allow it.
            ConfirmAdapter adapter = new ConfirmAdapter(this,
                    heightFlag,
                    brand,
                    address,
                    logo,
                    fillerId,
                    fuel,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(liters.replace(".00", "") + " " + units, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(liters.replace(".00", "") + " " + units)),
                    total + " " + currency,
                    (cardPayAvailable || paySystems.length() > 0),
                    paySystems,
                    paySystemId,
                    (bonusApplicable ? bonus : ""),
                    (bonusApplicable && bonusChecked)
            );

            paySystemList.setAdapter(adapter);
            paySystemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Pay system rows start after two header rows
                    if (position > 1 && position < paySystems.length() + 2) {
                        paySystemId = paySystems.optJSONObject(position - 2).optString("id", "0");
                        odoRequired = paySystems.optJSONObject(position - 2).optString("odo", "0");
                        bonusApplicable = paySystems.optJSONObject(position - 2).optString("bonus", "0").equals("1");

                        // Choosing a system that forbids a bonus also clears the checkbox, so it
                        // is not silently applied when the user switches back.
                        if (!bonusApplicable) {
                            bonusChecked = false;
                        }

                        ((ConfirmAdapter) paySystemList.getAdapter()).setSelectedBonus(paySystemId, (bonusApplicable ? bonus : ""), (bonusApplicable && bonusChecked));
                    } else if (bonusApplicable && bonus.length() > 0 && !bonus.equals("0") && !bonus.equals("0.00") && (position == paySystemList.getCount() - 1)) {
                        bonusChecked = !bonusChecked;

                        ((ConfirmAdapter) paySystemList.getAdapter()).setBonus((bonusApplicable ? bonus : ""), (bonusApplicable && bonusChecked));
                    }
                }
            });

            Typeface fontBlack = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Black.otf");

            Button confirmApplyButton = (Button) findViewById(R.id.confirmApplyButton);
            confirmApplyButton.setTypeface(fontBlack);
            // With neither card payment nor any payment system the button turns blue and is
            // disabled, so confirmApply never runs.
            confirmApplyButton.setBackgroundResource((cardPayAvailable || paySystems.length() > 0) ? R.drawable.button_red : R.drawable.button_blue);
            confirmApplyButton.setEnabled((cardPayAvailable || paySystems.length() > 0));

            errorSplash = (RelativeLayout) findViewById(R.id.errorSplash);
            errorSplash.setVisibility(View.GONE);

            odoSplash = (RelativeLayout) findViewById(R.id.odoSplash);
            odoSplash.setVisibility(View.GONE);

            Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Bold.otf");

            odometerInput = (EditText) findViewById(R.id.odometerText);
            odometerInput.setTypeface(fontBold);
            odometerInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Accepts 1 to 999999. Non-numeric text or values beyond int range throw in
                    // Integer.valueOf and stay invalid.
                    Boolean valid = false;

                    if (odometerInput.getText().length() > 0) {
                        try {
                            Integer value = Integer.valueOf(odometerInput.getText().toString());

                            if (value > 0 && value <= 999999) {
                                valid = true;
                            }
                        } catch (Exception e) {
                            // do nothing
                        }
                    }

                    Button applyButton = (Button) findViewById(R.id.odoSplashApplyButton);
                    Button disabledApplyButton = (Button) findViewById(R.id.odoSplashApplyDisabledButton);

                    // Valid input shows the active apply button and hides the disabled twin.
                    // Invalid input does the reverse, so exactly one of the two is visible.
                    if (valid) {
                        applyButton.setVisibility(View.VISIBLE);
                        disabledApplyButton.setVisibility(View.GONE);
                    } else {
                        applyButton.setVisibility(View.GONE);
                        disabledApplyButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            walletClient = Wallet.getPaymentsClient(this, new Wallet.WalletOptions.Builder().setEnvironment(1).build());

            // The readiness check is asynchronous. Until it completes the list has no Google Pay
            // entry, and if the check fails or throws, the list stays as built above.
            if (androidPayAvailable) {
                IsReadyToPayRequest req = IsReadyToPayRequest.newBuilder().addAllowedPaymentMethod(2).build();

                walletClient.isReadyToPay(req).addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        try {
                            if (task.getResult(ApiException.class)) {
                                JSONObject jsonAndroidPay = new JSONObject();

                                try {
                                    jsonAndroidPay.put("id", "androidPay");
                                    jsonAndroidPay.put("name", "Google Pay");
                                    jsonAndroidPay.put("bonus", "1");
                                    jsonAndroidPay.put("odo", "0");
                                    jsonAndroidPay.put("logo", "icon_androidpay.png");
                                    jsonAndroidPay.put("liters", "");
                                    jsonAndroidPay.put("available", "");
                                    jsonAndroidPay.put("fuels", "");
                                } catch (Exception e) {
                                    // do nothing
                                }

                                // Rebuilds the list with Google Pay inserted right after the first
                                // entry, or as the only entry when the list is empty. Example: [A,
                                // B] becomes [A, Google Pay, B].
                                JSONArray arrPaySystems = new JSONArray();

                                Boolean added = false;
                                for (int i = 0; i < paySystems.length(); i++) {
                                    try {
                                        arrPaySystems.put(paySystems.get(i));
                                    } catch (Exception e) {
                                        // do nothing
                                    }

                                    if (i == 0) {
                                        arrPaySystems.put(jsonAndroidPay);
                                        added = true;
                                    }
                                }

                                if (!added) {
                                    arrPaySystems.put(jsonAndroidPay);
                                }

                                // With an empty server list the generic card entry is added after
                                // Google Pay here regardless of cardPayAvailable, so [] becomes
                                // [Google Pay, card].
                                if (paySystems.length() == 0 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                                    JSONObject jsonCardPay = new JSONObject();

                                    try {
                                        jsonCardPay.put("id", "0");
                                        jsonCardPay.put("name", getString(R.string.confirm_other));
                                        jsonCardPay.put("bonus", "1");
                                        jsonCardPay.put("odo", "0");
                                        jsonCardPay.put("logo", "");
                                        jsonCardPay.put("liters", "");
                                        jsonCardPay.put("available", "");
                                        jsonCardPay.put("fuels", "");
                                    } catch (Exception e) {
                                        // do nothing
                                    }

                                    arrPaySystems.put(jsonCardPay);
                                }

                                paySystems = arrPaySystems;
                                // Selection resets to the first entry, which replaces any row the
                                // user picked before the callback arrived.
                                paySystemId = paySystems.optJSONObject(0).optString("id", "0");
                                bonusApplicable = paySystems.optJSONObject(0).optString("bonus", "0").equals("1");
                                odoRequired = paySystems.optJSONObject(0).optString("odo", "0");

                                // Same height estimate as in onCreate, redone because the list has
                                // grown.
                                int resultHeight = 0;
                                if (!cardPayAvailable && paySystems.length() <= 0) {
                                    resultHeight = 215;
                                } else {
                                    resultHeight = 150;
                                    for (int i = 0; i < paySystems.length(); i++) {
                                        if (paySystems.optJSONObject(i).optString("available", "").length() > 0) {
                                            resultHeight += 71;
                                        } else {
                                            resultHeight += 51;
                                        }

                                        if (i == 0) {
                                            resultHeight += 45;
                                        }
                                    }

                                    if (bonus.length() > 0 && !bonus.equals("0") && !bonus.equals("0.00")) {
                                        resultHeight += 96;
                                    }
                                }

                                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                                float displayHeight = displayMetrics.heightPixels / displayMetrics.density;
                                float freeDpSpace = displayHeight - resultHeight;

                                String heightFlag = "small";
                                if (freeDpSpace >= 300) {
                                    heightFlag = "big";
                                } else if (freeDpSpace >= 246) {
                                    heightFlag = "middle";
                                }

                                ((ConfirmAdapter) paySystemList.getAdapter()).setData(heightFlag, paySystems, paySystemId, (bonusApplicable ? bonus : ""), (bonusApplicable && bonusChecked));
                            }
                        } catch (ApiException e) {
                            // do nothing
                        }
                    }
                });
            }
        }
    }

    /**
     * Clicked from the layout. It does nothing when no payment method was offered.
     */
    public void confirmApply(View view) {
        if (cardPayAvailable || paySystems.length() > 0) {
            if (paySystemId.equals("androidPay")) {
                // The bonus-reduced total is charged only when the selected system allows a bonus
                // and the user ticked it.
                String amount = ((bonusApplicable && bonusChecked) ? totalWithBonus : total);

                PaymentDataRequest.Builder req = PaymentDataRequest.newBuilder().b(false).a(false).c(false).setTransactionInfo(TransactionInfo.newBuilder().setTotalPriceStatus(3).setTotalPrice(amount).setCurrencyCode(androidPayCurrency).build()).addAllowedPaymentMethod(2).setCardRequirements(CardRequirements.newBuilder().addAllowedCardNetworks(Arrays.asList(5, 4)).build());
                req.setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters.newBuilder().setPaymentMethodTokenizationType(1).addParameter("gateway", "sberbank").addParameter("gatewayMerchantId", "YOUR_GATEWAY_MERCHANT_ID").build());

                PaymentDataRequest reqObj = req.build();
                if (reqObj != null) {
                    // exiting is set before the wallet sheet opens so the pause it causes does not
                    // redirect to the map. The sheet's result returns to onActivityResult under
                    // request code 1001.
                    exiting = true;
                    AutoResolveHelper.resolveTask(walletClient.loadPaymentData(reqObj), this, 1001);
                }
            } else {
                PreferencesStore settingsStore = new PreferencesStore(this);
                // The odometer prompt appears only for logged-in users (non-empty authId and
                // authKey) whose selected system needs it and who have not yet given a reading.
                // Anonymous users submit straight away.
                if (settingsStore.getSetting("authId").length() > 0 && settingsStore.getSetting("authKey").length() > 0 && odoRequired.equals("1") && odometer.length() == 0) {
                    Typeface fontBlack = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Black.otf");
                    Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Bold.otf");

                    TextView odoHeaderText = (TextView) findViewById(R.id.odoSplashHeader);
                    TextView odoTitleText = (TextView) findViewById(R.id.odoSplashTitle);
                    Button applyButton = (Button) findViewById(R.id.odoSplashApplyButton);
                    Button disabledApplyButton = (Button) findViewById(R.id.odoSplashApplyDisabledButton);

                    odoHeaderText.setTypeface(fontBlack);
                    odoTitleText.setTypeface(fontBold);
                    applyButton.setTypeface(fontBlack);
                    disabledApplyButton.setTypeface(fontBlack);

                    // The field is cleared each time the prompt opens; setText fires the watcher,
                    // which shows the disabled apply button.
                    odometerInput.setText("");

                    // Fades the prompt in over 350 ms, starting from fully transparent so it does
                    // not flash opaque.
                    odoSplash.setAlpha(0);
                    odoSplash.setVisibility(View.VISIBLE);
                    odoSplash.animate().alpha(1).setDuration(350);
                } else {
                    submitPayment();
                }
            }
        }
    }

    /**
     * Apply handler of the odometer prompt. It repeats the watcher's 1–999999 check, so even if
     * the button were tapped with bad input nothing would be submitted.
     */
    public void applySplashOdo(View view) {
        Boolean valid = false;
        Integer value = 0;

        if (odometerInput.getText().length() > 0) {
            try {
                value = Integer.valueOf(odometerInput.getText().toString());

                if (value > 0 && value <= 999999) {
                    valid = true;
                }
            } catch (Exception e) {
                // do nothing
            }
        }

        if (valid) {
            // Storing the parsed value normalises the text, so "0123" becomes "123". A non-empty
            // odometer also keeps later confirmApply calls from prompting again.
            odometer = String.valueOf(value);
            closeSplashOdo(view);
            submitPayment();
        }
    }

    /**
     * The view argument is unused; the back handlers pass null. Visibility is set to GONE only
     * after the 350 ms fade, so the fade stays visible.
     */
    public void closeSplashOdo(View view) {
        odoSplash.animate().alpha(0).setDuration(350);
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                odoSplash.setVisibility(View.GONE);
            }
        }, 350);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the Google Pay sheet is handled. Cancel or error results
        // do nothing and leave the user on this screen.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            // The wallet token string is turned into bytes with the platform default charset and
            // then Base64 encoded before it is posted.
            String paymentToken = Base64.encodeToString(PaymentData.getFromIntent(data).getPaymentMethodToken().getToken().getBytes(), Base64.DEFAULT);

            PreferencesStore settingsStore = new PreferencesStore(this);
            if (settingsStore.getSetting("authId").length() > 0 && settingsStore.getSetting("authKey").length() > 0) {
                // Logged-in users also send the bonus and their credentials. The bonus is "0"
                // unless it was both allowed and ticked.
                String[] postData = {
                        "station_id", stationId,
                        "filler_id", fillerId,
                        "fuel_id", fuelType,
                        "price", price,
                        "liters", liters,
                        "total", total,
                        "full", fullTank,
                        "payment_token", paymentToken,
                        "android_pay", "1",
                        "bonus", ((bonusApplicable && bonusChecked) ? bonus : "0"),
                        "authId", settingsStore.getSetting("authId"),
                        "authKey", settingsStore.getSetting("authKey"),
                        "flag", "A"
                };

                new PaymentTask().execute(postData);
            } else {
                // Anonymous Google Pay requests carry no bonus or credentials.
                String[] postData = {
                        "station_id", stationId,
                        "filler_id", fillerId,
                        "fuel_id", fuelType,
                        "price", price,
                        "liters", liters,
                        "total", total,
                        "full", fullTank,
                        "payment_token", paymentToken,
                        "android_pay", "1",
                        "flag", "A"
                };

                new PaymentTask().execute(postData);
            }
        }
    }

    /**
     * Posts the order for every non-Google-Pay system. Logged-in users send the selected system,
     * bonus and odometer; anonymous users always send paysystem_id "0" and no bonus.
     */
    private void submitPayment() {
        PreferencesStore settingsStore = new PreferencesStore(this);
        if (settingsStore.getSetting("authId").length() > 0 && settingsStore.getSetting("authKey").length() > 0) {
            String[] postData = {
                    "station_id", stationId,
                    "filler_id", fillerId,
                    "fuel_id", fuelType,
                    "price", price,
                    "liters", liters,
                    "total", total,
                    "full", fullTank,
                    "paysystem_id", paySystemId,
                    "bonus", ((bonusApplicable && bonusChecked) ? bonus : "0"),
                    "odo_value", odometer,
                    "authId", settingsStore.getSetting("authId"),
                    "authKey", settingsStore.getSetting("authKey"),
                    "flag", "A"
            };

            new PaymentTask().execute(postData);
        } else {
            String[] postData = {
                    "station_id", stationId,
                    "filler_id", fillerId,
                    "fuel_id", fuelType,
                    "price", price,
                    "liters", liters,
                    "total", total,
                    "full", fullTank,
                    "paysystem_id", "0",
                    "flag", "A"
            };

            new PaymentTask().execute(postData);
        }

        // The analytics events are sent as soon as the request starts, before any server reply.
        YandexMetrica.reportEvent("Пошел платить");
        tracker.send((new HitBuilders.EventBuilder())
                .setCategory(getString(R.string.GAI_EVENT))
                .setAction("Пошел платить")
                .setLabel(null)
                .build());
    }

    /**
     * Raw AsyncTask: execute passes the String[] itself as the varargs array, so the cast in
     * doInBackground succeeds. Its callbacks run on the UI thread except doInBackground.
     */
    private class PaymentTask extends AsyncTask {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            try {
                progressDialog = new ProgressDialog(ConfirmActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.confirm_process));
                progressDialog.setIndeterminate(true);
                // The dialog cannot be cancelled, so the user cannot act again while the request
                // is running.
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception e) {
                // do nothing
            }
        }

        @Override
        protected JSONObject doInBackground(Object[] data) {
            return sendPaymentRequest((String[]) data);
        }

        @Override
        protected void onPostExecute(Object result) {
            handlePaymentResponse((JSONObject) result);
        }

        protected JSONObject sendPaymentRequest(String[] data) {
            ApiClient apiEngine = new ApiClient();
            // Runs on the background thread. A null result, which the handler allows for, is
            // treated like any status other than the two handled ones.
            return apiEngine.request(ConfirmActivity.this, "station/pay", data, true);
        }

        protected void handlePaymentResponse(JSONObject result) {
            try {
                // The dialog is dismissed first, whatever the result.
                progressDialog.dismiss();
            } catch (Exception e) {
                // do nothing
            }

            try {
                String paymentUrl = null;

                // A missing "status" makes getString throw; the outer catch swallows it and the
                // screen stays as it is.
                if (result != null && result.getString("status").equals("ok")) {
                    String transactionId = result.optString("transaction", "");
                    paymentUrl = result.optString("redirect", "");

                    PreferencesStore settingsStore = new PreferencesStore(ConfirmActivity.this);
                    // The transaction id is saved even when empty, replacing any earlier value.
                    settingsStore.putSetting("transactionId", transactionId);

                    // A redirect URL opens the web payment screen; without one the purchase goes
                    // straight to the fill screen.
                    if (paymentUrl.length() > 0) {
                        Intent intent = new Intent(ConfirmActivity.this, PaymentActivity.class);
                        intent.putExtra("url", paymentUrl);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(ConfirmActivity.this, FillActivity.class);
                        startActivity(intent);
                    }

                    // Called after startActivity so exiting is already true when this activity's
                    // onPause runs, which stops the redirect to the map.
                    exitActivity();
                } else if (result != null && result.getString("status").equals("invalid_params")) {
                    Typeface fontRegular = Typeface.createFromAsset(getAssets(), "fonts/GothamPro.otf");
                    Typeface fontBlack = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Black.otf");
                    Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Bold.otf");

                    TextView errorHeaderText = (TextView) findViewById(R.id.errorSplashHeader);
                    TextView errorText = (TextView) findViewById(R.id.errorSplashText);

                    errorHeaderText.setTypeface(fontBlack);
                    errorText.setTypeface(fontBlack);

                    errorText.setText(R.string.splash_order_error);

                    errorSplash.setAlpha(0);
                    errorSplash.setVisibility(View.VISIBLE);
                    errorSplash.animate().alpha(1).setDuration(350);

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            errorSplash.animate().alpha(0).setDuration(350);

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    errorSplash.setVisibility(View.GONE);
                                }
                            }, 350);
                        }
                    }, 2500);

                    YandexMetrica.reportEvent("Заказ не создан");
                    tracker.send((new HitBuilders.EventBuilder())
                            .setCategory(getString(R.string.GAI_EVENT))
                            .setAction("Заказ не создан")
                            .setLabel(null)
                            .build());
                }
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    /**
     * The only way to close this screen on purpose. Setting the flag first keeps onPause from
     * reopening the map.
     */
    private void exitActivity() {
        exiting = true;
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toolbar navigation and any menu item close the odometer prompt if it is open; otherwise
        // they leave the screen. Returning true marks the event as handled.
        if (odoSplash.getVisibility() == View.VISIBLE) {
            closeSplashOdo(null);
        } else {
            exitActivity();
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back follows the same rule as the toolbar: close the prompt first, and leave the screen
        // only when it is already hidden.
        if (odoSplash.getVisibility() == View.VISIBLE) {
            closeSplashOdo(null);
        } else {
            exitActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        YandexMetrica.resumeSession(this);

        // Returning to the screen, for example from the Google Pay sheet, re-arms the background
        // redirect and clears the stored background timestamp.
        exiting = false;

        PreferencesStore settingsStore = new PreferencesStore(this);
        settingsStore.removeSetting("backgroundTimestamp");

        tracker.setScreenName("Подтверждение заправки");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();

        YandexMetrica.pauseSession(this);

        // An unplanned pause stores the time in epoch seconds as backgroundTimestamp and brings
        // MapActivity to the front with CLEAR_TOP, which clears activities above an existing map
        // instance.
        if (!exiting) {
            Long tsLong = System.currentTimeMillis() / 1000;

            PreferencesStore settingsStore = new PreferencesStore(this);
            settingsStore.putSetting("backgroundTimestamp", tsLong.toString());

            Intent intent = new Intent(this, MapActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
}
