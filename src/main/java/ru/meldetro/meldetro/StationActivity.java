/*
 * Lets the user choose a pump, a fuel and an amount at one station, then hands a priced order to
 * ConfirmActivity. onCreate reads the station, pumps, bonus and pay options from the intent's
 * "json" extra. The selection lives in shared fields: fillerId, fuelId, the fuel's price, limits
 * and steps, and liters, total and fullTank. Every click handler and adapter callback rewrites
 * these fields, pushes two-decimal strings to StationAdapter2 and calls updateFillButtons. While
 * the activity is resumed, a poll of "station/show" every 7 seconds reconciles the selection with
 * new pump statuses, and the leaving flag tells onPause whether to record a background timestamp.
 */
package ru.meldetro.meldetro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yandex.metrica.YandexMetrica;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.meldetro.adapters.StationAdapter2;
import ru.meldetro.library.ApiClient;
import ru.meldetro.library.PreferencesStore;
import ru.meldetro.library.ToolbarActivity;

public class StationActivity extends ToolbarActivity implements StationAdapter2.Callback {
    /**
     * Station object from the intent; its id, name, address, logo and currency feed the poll, the
     * toolbar title, the adapter and the confirmation payload.
     */
    private JSONObject station;
    /**
     * Bonus program object; its id opens BonusInfoActivity, and its enabled, balance_raw, minimum,
     * percent and maximum values drive the discount computed in showSplashTotal.
     */
    private JSONObject bonus;
    /**
     * Pump list. Each entry has an id, a status such as "unpaid" or "idle", a fuels array and,
     * when unpaid, an unpaid object. The poll swaps in a new array only when its JSON text differs
     * from this one.
     */
    private JSONArray pumps;

    /**
     * Id of the selected pump; the empty string means no pump is selected, and most handlers test
     * its length before looking the pump up in pumps.
     */
    private String fillerId;
    private String fuelId;
    /**
     * "1" makes showSplashTotal label the amount with the station_m3 string; any other value,
     * including the "0" used on every reset, gives station_lit.
     */
    private String fuelUnit;
    private String fuelName;
    /**
     * Bounds read from the fuel's liters_min and liters_max; updateFillButtons shows a warning
     * instead of the fill button when a positive amount falls outside them.
     */
    private BigDecimal minLiters;
    private BigDecimal maxLiters;
    /**
     * Rounding steps from step_liters and step_total. They stay zero until a fuel is loaded, and
     * roundLitersToStep divides by both, so a zero step makes it throw ArithmeticException.
     */
    private BigDecimal stepLiters;
    private BigDecimal stepTotal;
    /**
     * Price per unit of the chosen fuel; onPriceSubmit divides by it and roundLitersToStep
     * multiplies and divides by it, so a zero price also makes those divisions throw.
     */
    private BigDecimal price;
    /**
     * Chosen amount and its cost. Zero liters means no amount; after roundLitersToStep both sit on
     * their steps and total equals liters times price floored to cents.
     */
    private BigDecimal liters;
    private BigDecimal total;
    /**
     * True only when the amount came from the full-tank quantity (setFullItem or the fuelValue
     * preset) and survived rounding; any typed amount resets it to false.
     */
    private Boolean fullTank;

    /**
     * Set before finish() or before starting another activity so that onPause skips writing
     * backgroundTimestamp; onResume clears it again.
     */
    private Boolean leaving;

    private ListView listView;

    private Tracker tracker;

    /**
     * Fuel id from the intent's fuelType; selecting a pump that is not unpaid preselects this fuel
     * when that pump lists it.
     */
    private String initialFuelId;
    /**
     * Full-tank quantity as text, taken from the intent's fuelValue or from the splash input;
     * while it is empty, setFullItem opens the splash instead of applying an amount.
     */
    private String fuelValue;
    /**
     * "1" when the full-tank option is on; together with a chosen fuel and a non-empty fuelValue
     * it makes pump and fuel selection apply the full-tank amount automatically.
     */
    private String fullFlag;
    /**
     * HTML shown in the full-tank splash once its list tags have been flattened.
     */
    private String fullDescription;
    private RelativeLayout fullSplashLayout;
    private RelativeLayout nopaySplashLayout;
    /**
     * Payment systems from the intent; showSplashTotal filters them by the chosen fuel before
     * passing them on to confirmation.
     */
    private JSONArray paysystems;
    private EditText litersInput;
    /**
     * androidPayEnabled is forced off in onCreate when card pay is on but no currency code was
     * supplied; all three values are forwarded unchanged to ConfirmActivity.
     */
    private Boolean cardPayEnabled;
    private Boolean androidPayEnabled;
    private String androidPayCurrency;

    /**
     * Polling runs on the main thread. onResume starts refreshRunnable, onPause removes it and
     * cancels a refresh in flight, and applyStationUpdate reschedules it every 7000 ms.
     */
    private Handler handler = new Handler();
    /**
     * Handle of the refresh request in flight, kept so that onPause can cancel it.
     */
    private AsyncTask refreshTask;
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Credentials are added to the request only when both authId and authKey are
            // non-empty; otherwise the poll asks for the station by id alone. Each array is laid
            // out as name, value pairs.
            PreferencesStore prefs = new PreferencesStore(StationActivity.this);
            if (prefs.getSetting("authId").length() > 0 && prefs.getSetting("authKey").length() > 0) {
                String[] params = new String[] {
                        "id", station.optString("id", ""),
                        "authId", prefs.getSetting("authId"),
                        "authKey", prefs.getSetting("authKey")
                };
                // The next run is not posted here but at the end of applyStationUpdate, so a new
                // request is queued only 7000 ms after the previous reply has been handled.
                refreshTask = new StationRefreshTask().execute(params);
            } else {
                String[] params = new String[] {
                        "id", station.optString("id", "")
                };
                refreshTask = new StationRefreshTask().execute(params);
            }
        }
    };

    /**
     * Background fetch for polling: doInBackground runs requestStation off the main thread, and
     * onPostExecute applies the reply on the main thread, where views and selection fields may be
     * touched. A task cancelled before it completes does not reach onPostExecute, so it does not
     * reschedule the poll.
     */
    private class StationRefreshTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return requestStation((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyStationUpdate((JSONObject) result);
        }

        /**
         * Blocking call to station/show with the params built by refreshRunnable; its JSON reply,
         * or null, goes to onPostExecute.
         */
        protected JSONObject requestStation(String[] params) {
            ApiClient client = new ApiClient();
            return client.request(StationActivity.this, "station/show", params, false);
        }

        /**
         * Merges a poll reply into the current selection. Nothing changes unless status is "ok"
         * and the pumps JSON text differs from the held array. When a pump is selected and still
         * listed, its new status decides the outcome. "unpaid" restores the pending order's fuel
         * and liters. "idle" keeps the chosen fuel with a fresh price and limits. Any other status
         * drops the pump. A selected pump missing from the reply keeps the old selection.
         */
        protected void applyStationUpdate(JSONObject stationJson) {
            try {
                if (stationJson != null && stationJson.getString("status").equals("ok")) {
                    JSONArray pumpsJson = stationJson.optJSONArray("pumps");
                    // Comparing text means any difference, even in key order or number formatting,
                    // counts as a change. A reply without pumps makes toString throw, which the
                    // catch below absorbs, so only the rescheduling runs.
                    if (!pumpsJson.toString().equals(pumps.toString())) {
                        pumps = pumpsJson;
                        Boolean clearFuel = false;
                        // clearFuel is later passed to setStations and is true whenever the fuel
                        // selection was wiped in this pass.
                        if (fillerId.length() > 0) {
                            for (int i = 0; i < pumps.length(); i++) {
                                if (pumps.optJSONObject(i).optString("id", "0").equals(fillerId)) {
                                    if (pumps.optJSONObject(i).optString("status", "").equals("unpaid")) {
                                        // Everything is cleared first, so if no usable unpaid
                                        // order is found the pump stays selected with no fuel and
                                        // clearFuel stays true.
                                        fuelId = "";
                                        fuelName = "";
                                        fuelUnit = "0";
                                        minLiters = new BigDecimal("0");
                                        maxLiters = new BigDecimal("0");
                                        stepLiters = new BigDecimal("0");
                                        stepTotal = new BigDecimal("0");
                                        price = new BigDecimal("0");
                                        liters = new BigDecimal("0");
                                        total = new BigDecimal("0");
                                        fullTank = false;
                                        clearFuel = true;
                                        String unpaidId = pumps.optJSONObject(i).optJSONObject("unpaid").optString("id", "");
                                        BigDecimal unpaidLiters = new BigDecimal(pumps.optJSONObject(i).optJSONObject("unpaid").optString("liters", "0"));
                                        // An unpaid order is restored only when it names a fuel id
                                        // and a positive quantity, and that fuel is found in the
                                        // pump's fuels array.
                                        if (unpaidId.length() > 0 && unpaidLiters.compareTo(new BigDecimal("0")) == 1) {
                                            JSONArray fuelsJson = pumps.optJSONObject(i).optJSONArray("fuels");
                                            for (int k = 0; k < fuelsJson.length(); k++) {
                                                if (fuelsJson.optJSONObject(k).optString("id", "").equals(unpaidId)) {
                                                    fuelId = unpaidId;
                                                    fuelName = fuelsJson.optJSONObject(k).optString("name", "");
                                                    fuelUnit = fuelsJson.optJSONObject(k).optString("m3", "0");
                                                    price = new BigDecimal(fuelsJson.optJSONObject(k).optString("price", "0"));
                                                    minLiters = new BigDecimal(fuelsJson.optJSONObject(k).optString("liters_min", "0"));
                                                    maxLiters = new BigDecimal(fuelsJson.optJSONObject(k).optString("liters_max", "0"));
                                                    stepLiters = new BigDecimal(fuelsJson.optJSONObject(k).optString("step_liters", "0"));
                                                    stepTotal = new BigDecimal(fuelsJson.optJSONObject(k).optString("step_total", "0"));
                                                    // The unpaid quantity is rounded again with the
                                                    // fuel's current price and steps, so the restored
                                                    // total can differ from the one first entered.
                                                    liters = unpaidLiters;
                                                    if (liters.compareTo(new BigDecimal("0")) == 1) {
                                                        roundLitersToStep();
                                                        if (liters.compareTo(new BigDecimal("0")) == 1) {
                                                            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ROOT);
                                                            otherSymbols.setDecimalSeparator('.');
                                                            otherSymbols.setGroupingSeparator(' ');
                                                            DecimalFormat df = new DecimalFormat();
                                                            df.setDecimalFormatSymbols(otherSymbols);
                                                            df.setGroupingUsed(false);
                                                            df.setMinimumFractionDigits(2);
                                                            df.setMaximumFractionDigits(2);
                                                            // On success clearFuel goes back to false, and the
                                                            // break below leaves the fuel loop before the
                                                            // clearFuel = true that follows it, so setStations
                                                            // keeps the restored selection.
                                                            clearFuel = false;
                                                            ((StationAdapter2)listView.getAdapter()).selectStationAmounts(fillerId, fuelId, df.format(total), df.format(liters), fullTank);
                                                            break;
                                                        } else {
                                                            // Rounding reduced the amount to zero or gave up, so
                                                            // the order is dropped and every fuel field is
                                                            // reset.
                                                            fuelId = "";
                                                            fuelName = "";
                                                            fuelUnit = "0";
                                                            minLiters = new BigDecimal("0");
                                                            maxLiters = new BigDecimal("0");
                                                            stepLiters = new BigDecimal("0");
                                                            stepTotal = new BigDecimal("0");
                                                            price = new BigDecimal("0");
                                                            liters = new BigDecimal("0");
                                                            total = new BigDecimal("0");
                                                            fullTank = false;
                                                        }
                                                    } else {
                                                        fuelId = "";
                                                        fuelName = "";
                                                        fuelUnit = "0";
                                                        minLiters = new BigDecimal("0");
                                                        maxLiters = new BigDecimal("0");
                                                        stepLiters = new BigDecimal("0");
                                                        stepTotal = new BigDecimal("0");
                                                        price = new BigDecimal("0");
                                                        liters = new BigDecimal("0");
                                                        total = new BigDecimal("0");
                                                        fullTank = false;
                                                    }
                                                    // Reached only when the matching fuel's amount could
                                                    // not be restored; the adapter is then told to clear
                                                    // the fuel selection.
                                                    clearFuel = true;
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (pumps.optJSONObject(i).optString("status", "").equals("idle")) {
                                        // Idle pump: the chosen fuel stays selected, but its
                                        // price, limits and steps are reloaded and a positive
                                        // amount is rounded again against them. For example, 20.00
                                        // liters at a new price of 51.00 with both steps at 0.01
                                        // gives a total of 1020.00. If the fuel is no longer
                                        // listed, the old fuel fields are kept.
                                        if (fuelId.length() > 0) {
                                            JSONArray fuelsJson = pumps.optJSONObject(i).optJSONArray("fuels");
                                            for (int k = 0; k < fuelsJson.length(); k++) {
                                                if (fuelsJson.optJSONObject(k).optString("id", "").equals(fuelId)) {
                                                    fuelName = fuelsJson.optJSONObject(k).optString("name", "");
                                                    fuelUnit = fuelsJson.optJSONObject(k).optString("m3", "0");
                                                    price = new BigDecimal(fuelsJson.optJSONObject(k).optString("price", "0"));
                                                    minLiters = new BigDecimal(fuelsJson.optJSONObject(k).optString("liters_min", "0"));
                                                    maxLiters = new BigDecimal(fuelsJson.optJSONObject(k).optString("liters_max", "0"));
                                                    stepLiters = new BigDecimal(fuelsJson.optJSONObject(k).optString("step_liters", "0"));
                                                    stepTotal = new BigDecimal(fuelsJson.optJSONObject(k).optString("step_total", "0"));
                                                    if (liters.compareTo(new BigDecimal("0")) == 1) {
                                                        roundLitersToStep();
                                                        if (liters.compareTo(new BigDecimal("0")) == 1) {
                                                            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ROOT);
                                                            otherSymbols.setDecimalSeparator('.');
                                                            otherSymbols.setGroupingSeparator(' ');
                                                            DecimalFormat df = new DecimalFormat();
                                                            df.setDecimalFormatSymbols(otherSymbols);
                                                            df.setGroupingUsed(false);
                                                            df.setMinimumFractionDigits(2);
                                                            df.setMaximumFractionDigits(2);
                                                            ((StationAdapter2)listView.getAdapter()).selectStationAmounts(fillerId, fuelId, df.format(total), df.format(liters), fullTank);
                                                        } else {
                                                            liters = new BigDecimal("0");
                                                            total = new BigDecimal("0");
                                                            fullTank = false;
                                                        }
                                                    } else {
                                                        liters = new BigDecimal("0");
                                                        total = new BigDecimal("0");
                                                        fullTank = false;
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    } else {
                                        // Any other status drops the pump itself, not just the
                                        // fuel, and clears the adapter's fuel selection.
                                        fillerId = "";
                                        fuelId = "";
                                        fuelName = "";
                                        fuelUnit = "0";
                                        minLiters = new BigDecimal("0");
                                        maxLiters = new BigDecimal("0");
                                        stepLiters = new BigDecimal("0");
                                        stepTotal = new BigDecimal("0");
                                        price = new BigDecimal("0");
                                        liters = new BigDecimal("0");
                                        total = new BigDecimal("0");
                                        fullTank = false;
                                        clearFuel = true;
                                    }
                                    // Pump ids are treated as unique: only the first matching
                                    // entry is examined.
                                    break;
                                }
                            }
                        }
                        ((StationAdapter2)listView.getAdapter()).setStations(pumps, clearFuel);
                        updateFillButtons();
                    }
                }
            } catch (Exception e) {}
            // Posted after every reply that reaches onPostExecute, including a failed status,
            // unchanged data or a swallowed exception, which keeps the 7000 ms cycle going while
            // the activity is resumed.
            handler.postDelayed(refreshRunnable, 7000);
        }
    }


    /**
     * Sets the limit warning text and shows exactly one of the auth, fill and disabled-fill
     * buttons. Auth wins when the auth setting is "1" and credentials are missing. Fill shows when
     * the amount is positive, within minLiters to maxLiters, and the total is positive. Otherwise
     * the disabled fill button shows.
     */
    private void updateFillButtons() {
        Boolean showFillButton = false;
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ROOT);
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(' ');
        DecimalFormat df = new DecimalFormat();
        df.setDecimalFormatSymbols(otherSymbols);
        df.setGroupingUsed(false);
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(2);
        // Limits are checked only for a positive amount. With minLiters 5 and liters 3, the
        // warning ends in "5.00" followed by the liter string. A maxLiters of zero makes any
        // positive amount trip the max warning.
        if (liters.compareTo(new BigDecimal("0")) == 1 && liters.compareTo(minLiters) == -1) {
            ((StationAdapter2) listView.getAdapter()).setWarning(getString(R.string.station_warning_min_liters) + " " + df.format(minLiters) + getString(R.string.station_lit));
        } else if (liters.compareTo(new BigDecimal("0")) == 1 && liters.compareTo(maxLiters) == 1) {
            ((StationAdapter2) listView.getAdapter()).setWarning(getString(R.string.station_warning_max_liters) + " " + df.format(maxLiters) + getString(R.string.station_lit));
        } else {
            ((StationAdapter2) listView.getAdapter()).setWarning("");
            // The fill button needs a positive amount and a positive cost, with no warning shown.
            if (liters.compareTo(new BigDecimal("0")) == 1 && total.compareTo(new BigDecimal("0")) == 1) {
                showFillButton = true;
            }
        }
        Boolean cancel = false;
        // cancel is true when the selected pump holds an unpaid order, which relabels the fill
        // button with confirm_apply instead of station_fill.
        if (fillerId.length() > 0) {
            for (int i = 0; i < pumps.length(); i++) {
                if (pumps.optJSONObject(i).optString("id", "").equals(fillerId)) {
                    cancel = pumps.optJSONObject(i).optString("status", "").equals("unpaid");
                    break;
                }
            }
        }
        Typeface blackFont = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Black.otf");
        Button auth = (Button) findViewById(R.id.auth);
        Button fill = (Button) findViewById(R.id.fill);
        Button fillDisabled = (Button) findViewById(R.id.fillDisabled);
        PreferencesStore prefs = new PreferencesStore(this);
        // Authorization takes priority over the amount: with the auth setting on and no stored
        // credentials, only the auth button is visible.
        if (prefs.getSetting("auth").equals("1") && (prefs.getSetting("authId").length() == 0 || prefs.getSetting("authKey").length() == 0)) {
            auth.setVisibility(View.VISIBLE);
            fill.setVisibility(View.GONE);
            fillDisabled.setVisibility(View.GONE);
            auth.setTypeface(blackFont);
        } else if (showFillButton) {
            fill.setVisibility(View.VISIBLE);
            fillDisabled.setVisibility(View.GONE);
            auth.setVisibility(View.GONE);
            fill.setTypeface(blackFont);
            fill.setText(cancel ? R.string.confirm_apply : R.string.station_fill);
        } else {
            fillDisabled.setVisibility(View.VISIBLE);
            fill.setVisibility(View.GONE);
            auth.setVisibility(View.GONE);
            fillDisabled.setTypeface(blackFont);
        }
    }

    @Override
    public void onPriceSubmit(String value) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard before the amounts are redrawn.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        if (value.length() > 0) {
            try {
                total = new BigDecimal(value);
                if (total.compareTo(new BigDecimal("0")) == 1) {
                    liters = total.divide(price, 2, BigDecimal.ROUND_FLOOR);
                    if (liters.compareTo(new BigDecimal("0")) == 1) {
                        roundLitersToStep();
                        if (liters.compareTo(new BigDecimal("0")) == 1) {
                            YandexMetrica.reportEvent("Выбрано количество топлива");
                            tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.GAI_EVENT)).setAction("Выбрано количество топлива").setLabel(null).build());
                        }
                    } else {
                        liters = new BigDecimal("0");
                        total = new BigDecimal("0");
                    }
                } else {
                    liters = new BigDecimal("0");
                    total = new BigDecimal("0");
                }
            } catch (Exception e) {
                liters = new BigDecimal("0");
                total = new BigDecimal("0");
            }
        } else {
            liters = new BigDecimal("0");
            total = new BigDecimal("0");
        }
        // A typed amount always replaces a full-tank choice.
        fullTank = false;
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ROOT);
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(' ');
        DecimalFormat df = new DecimalFormat();
        df.setDecimalFormatSymbols(otherSymbols);
        df.setGroupingUsed(false);
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(2);
        ((StationAdapter2) listView.getAdapter()).setAmounts(df.format(total), df.format(liters), fullTank);
        updateFillButtons();
    }

    /**
     * Marks the exit as intentional so that onPause does not store backgroundTimestamp on the way
     * out.
     */
    private void closeActivity() {
        leaving = true;
        finish();
    }

    /**
     * Moves liters and total onto their steps together. Each pass floors liters to a multiple of
     * stepLiters, sets total to liters times price floored to cents, and checks that total is a
     * multiple of stepTotal. If it is not, liters is rebuilt from the floored total and the pass
     * repeats. For example, 20.37 liters at price 50.00 with stepLiters 0.01 and stepTotal 10
     * gives a total of 1018.50, which floors to 1010, so liters becomes 20.20; the second pass
     * confirms 1010.00.
     */
    private void roundLitersToStep() {
        Boolean round = true;
        int cycle = 0;
        while (round) {
            cycle++;
            round = false;
            // round liters to step_liters
            liters = liters.divide(stepLiters, 0, BigDecimal.ROUND_FLOOR).multiply(stepLiters);
            total = liters.multiply(price).setScale(2, BigDecimal.ROUND_FLOOR);
            // round total to step_total
            BigDecimal totalRound = total.divide(stepTotal, 0, BigDecimal.ROUND_FLOOR).multiply(stepTotal);
            // compareTo ignores scale, so 1010 and 1010.00 count as equal and end the loop.
            if (totalRound.compareTo(total) != 0) {
                // Flooring the quotient can leave liters off the liter step; the next pass floors
                // it onto the step again.
                liters = totalRound.divide(price, 2, BigDecimal.ROUND_FLOOR);
                round = true;
                // After more than 100 passes without a match, both values are zeroed, which every
                // caller treats as no amount.
                if (cycle > 100) {
                    round = false;
                    liters = new BigDecimal("0");
                    total = new BigDecimal("0");
                }
            }
        }
    }

    /**
     * Apply button of the full-tank splash. Input must parse as a number strictly between 0 and
     * 1000, the same rule the onCreate TextWatcher uses to enable the button; otherwise nothing
     * happens. The quantity is stored as String.valueOf of a Double, so "40" becomes "40.0". The
     * full flag comes from whether the selected container is visible. The choice is sent to
     * profile/full only with credentials, and setFullItem then applies it because fuelValue is now
     * non-empty.
     */
    public void applySplashFull(View view) {
        Double quantity = 0.0;
        Boolean valid = false;
        if (litersInput.getText().length() > 0) {
            try {
                quantity = Double.valueOf(litersInput.getText().toString());
                valid = quantity > 0 && quantity < 1000;
            } catch (Exception e) {}
        }
        if (valid) {
            fuelValue = String.valueOf(quantity);
            RelativeLayout containerSelected = (RelativeLayout) findViewById(R.id.fullSplashNextSelectedContainer);
            fullFlag = containerSelected.getVisibility() == View.VISIBLE ? "1" : "0";
            closeSplashFull(view);
            PreferencesStore prefs = new PreferencesStore(this);
            if (prefs.getSetting("authId").length() > 0 && prefs.getSetting("authKey").length() > 0) {
                String[] params = new String[] {
                        "fuelValue", fuelValue,
                        "full", fullFlag,
                        "authId", prefs.getSetting("authId"),
                        "authKey", prefs.getSetting("authKey")
                };
                new FuelSubmitTask().execute(params);
            }
            StationActivity.this.setFullItem(view);
        }
    }

    @Override
    public void onLitersSubmit(String value) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        if (value.length() > 0) {
            try {
                liters = new BigDecimal(value);
                if (liters.compareTo(new BigDecimal("0")) == 1) {
                    roundLitersToStep();
                    if (liters.compareTo(new BigDecimal("0")) == 1) {
                        YandexMetrica.reportEvent("Выбрано количество топлива");
                        tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.GAI_EVENT)).setAction("Выбрано количество топлива").setLabel(null).build());
                    }
                } else {
                    liters = new BigDecimal("0");
                    total = new BigDecimal("0");
                }
            } catch (Exception e) {
                liters = new BigDecimal("0");
                total = new BigDecimal("0");
            }
        } else {
            liters = new BigDecimal("0");
            total = new BigDecimal("0");
        }
        fullTank = false;
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ROOT);
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(' ');
        DecimalFormat df = new DecimalFormat();
        df.setDecimalFormatSymbols(otherSymbols);
        df.setGroupingUsed(false);
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(2);
        ((StationAdapter2) listView.getAdapter()).setAmounts(df.format(total), df.format(liters), fullTank);
        updateFillButtons();
    }

    /**
     * Fades the splash out over 350 ms and hides it once the fade ends. Until then it is still
     * VISIBLE, so onBackPressed and onOptionsItemSelected keep treating it as open.
     */
    public void closeSplashFull(View view) {
        fullSplashLayout.animate().alpha(0).setDuration(350);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fullSplashLayout.setVisibility(View.GONE);
            }
        }, 350);
    }

    /**
     * Same fade-then-hide sequence for the no-payment splash, which back and the menu check only
     * after the full-tank splash.
     */
    public void closeSplashNopay(View view) {
        nopaySplashLayout.animate().alpha(0).setDuration(350);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                nopaySplashLayout.setVisibility(View.GONE);
            }
        }, 350);
    }

    @Override
    public void onBackPressed() {
        if (fullSplashLayout.getVisibility() == View.VISIBLE) {
            closeSplashFull(null);
        } else if (nopaySplashLayout.getVisibility() == View.VISIBLE) {
            closeSplashNopay(null);
        } else {
            closeActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_station);

        super.onCreate(savedInstanceState);

        tracker = ((Meldetro) getApplication()).getTracker();

        leaving = false;

        // Reads the station payload from the "json" extra. A parse error, including a missing
        // androidpay object, or an empty object sets leaving, so the activity finishes without
        // building its views.
        try {
            String json = getIntent().getStringExtra("json");
            if (json != null && json.length() > 0) {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.length() > 0) {
                    station = jsonObject.optJSONObject("station");
                    bonus = jsonObject.optJSONObject("bonus");
                    pumps = jsonObject.optJSONArray("pumps");
                    initialFuelId = jsonObject.optString("fuelType", "");
                    fuelValue = jsonObject.optString("fuelValue", "");
                    fullFlag = jsonObject.optString("full", "0");
                    fullDescription = jsonObject.optString("full_description", "");
                    paysystems = jsonObject.optJSONArray("paysystems");
                    cardPayEnabled = jsonObject.optString("cardpay", "0").equals("1");
                    androidPayEnabled = jsonObject.optJSONObject("androidpay").optString("enabled", "0").equals("1");
                    androidPayCurrency = "";
                    // The currency code is read only when card pay is on, and in that case an
                    // empty code turns Android Pay off. With card pay off, the currency stays
                    // empty and the server's enabled flag is kept.
                    if (cardPayEnabled) {
                        androidPayCurrency =jsonObject.optJSONObject("androidpay").optString("androidpay_currency_code", "");
                        if (androidPayCurrency.length() == 0) {
                            androidPayEnabled = false;
                        }
                    }
                } else {
                    leaving = true;
                }
            }
        } catch (Exception e) {
            leaving = true;
        }

        if (leaving) {
            finish();
        } else {
            TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
            toolbarTitle.setText(station.optString("name", "АЗС"));

            // The selection starts empty: no pump, no fuel and zero amounts.
            fillerId = "";
            fuelId = "";
            fuelName = "";
            fuelUnit = "0";
            minLiters = new BigDecimal("0");
            maxLiters = new BigDecimal("0");
            stepLiters = new BigDecimal("0");
            stepTotal = new BigDecimal("0");
            price = new BigDecimal("0");
            liters = new BigDecimal("0");
            total = new BigDecimal("0");
            fullTank = false;

            fullSplashLayout = (RelativeLayout) findViewById(R.id.fullSplash);
            fullSplashLayout.setVisibility(View.GONE);

            Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Bold.otf");
            litersInput = (EditText) findViewById(R.id.fullLitersText);
            litersInput.setTypeface(boldFont);
            // Shows the splash apply button only while the text parses to a number strictly
            // between 0 and 1000; applySplashFull checks the same rule again on click.
            litersInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {}

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Boolean valid = false;
                    if (litersInput.getText().length() > 0) {
                        try {
                            Double quantity = Double.valueOf(litersInput.getText().toString());
                            valid = quantity > 0 && quantity < 1000;
                        } catch (Exception e) {}
                    }
                    Button apply = (Button) findViewById(R.id.fullSplashApplyButton);
                    Button applyDisabled = (Button) findViewById(R.id.fullSplashApplyDisabledButton);
                    if (valid) {
                        apply.setVisibility(View.VISIBLE);
                        applyDisabled.setVisibility(View.GONE);
                    } else {
                        apply.setVisibility(View.GONE);
                        applyDisabled.setVisibility(View.VISIBLE);
                    }
                }
            });

            nopaySplashLayout = (RelativeLayout) findViewById(R.id.nopaySplash);
            nopaySplashLayout.setVisibility(View.GONE);

            // The adapter is told whether both stored credentials are present.
            Boolean authorized = false;
            PreferencesStore prefs = new PreferencesStore(this);
            if (prefs.getSetting("authId").length() > 0 && prefs.getSetting("authKey").length() > 0) {
                authorized = true;
            }

            listView = (ListView) findViewById(R.id.content_station);
            StationAdapter2 stationAdapter2 = new StationAdapter2(this, bonus, pumps, authorized, station.optString("currency", ""));
            listView.setAdapter(stationAdapter2);
            listView.setDivider(null);
            listView.setDividerHeight(0);
            // Registers this activity as the adapter's Callback, through which onPriceSubmit and
            // onLitersSubmit are reached.
            stationAdapter2.setListener(this);
            // Sets the initial button state from the empty selection and the stored auth settings.
            updateFillButtons();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (fullSplashLayout.getVisibility() == View.VISIBLE) {
            closeSplashFull(null);
        } else if (nopaySplashLayout.getVisibility() == View.VISIBLE) {
            closeSplashNopay(null);
        } else {
            closeActivity();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        YandexMetrica.pauseSession(this);
        handler.removeCallbacks(refreshRunnable);
        if (refreshTask != null) refreshTask.cancel(false);
        if (!leaving) {
            Long currentTimestamp = System.currentTimeMillis() / 1000;
            PreferencesStore prefs = new PreferencesStore(this);
            prefs.putSetting("backgroundTimestamp", currentTimestamp.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        YandexMetrica.resumeSession(this);
        leaving = false;
        handler.postDelayed(refreshRunnable, 7000);

        PreferencesStore prefs = new PreferencesStore(this);
        prefs.removeSetting("backgroundTimestamp");

        YandexMetrica.reportEvent("Выбрана заправочная станция");

        tracker.setScreenName("Заправочная станция");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.GAI_EVENT)).setAction("Выбрана заправочная станция").setLabel(null).build());
    }

    /**
     * Marks the exit as intentional and opens BonusInfoActivity with the bonus id.
     */
    public void selectBonusInfo(View view) {
        leaving = true;
        Intent i = new Intent(this, BonusInfoActivity.class);
        i.putExtra("bonusId", bonus.optString("id", ""));
        startActivity(i);
    }

    /**
     * Click handler for a pump row; the view's tag holds the pump id. An unpaid pump is selected
     * only when its order names a positive quantity of a fuel it lists, and that order is restored
     * as liters and total; otherwise the earlier selection stays. Any other pump is selected with
     * no fuel, or with initialFuelId when the pump lists it. The adapter is then told the pump,
     * fuel and any amount, and the list scrolls to its end when the last row is hidden.
     */
    public void selectFillerButton(View view) {
        try {
            String _fillerId = (String) view.getTag();
            if (_fillerId.length() > 0) {
                for (int i = 0; i < pumps.length(); i++) {
                    if (pumps.optJSONObject(i).optString("id", "").equals(_fillerId)) {
                        if (pumps.optJSONObject(i).optString("status", "").equals("unpaid")) {
                            String unpaidId = pumps.optJSONObject(i).optJSONObject("unpaid").optString("id", "");
                            BigDecimal unpaidLiters = new BigDecimal(pumps.optJSONObject(i).optJSONObject("unpaid").optString("liters", "0"));
                            if (unpaidId.length() > 0 && unpaidLiters.compareTo(new BigDecimal("0")) == 1) {
                                JSONArray fuelsJson = pumps.optJSONObject(i).optJSONArray("fuels");
                                for (int k = 0; k < fuelsJson.length(); k++) {
                                    if (fuelsJson.optJSONObject(k).optString("id", "").equals(unpaidId)) {
                                        fillerId = _fillerId;
                                        fuelId = unpaidId;
                                        fuelName = fuelsJson.optJSONObject(k).optString("name", "");
                                        fuelUnit = fuelsJson.optJSONObject(k).optString("m3", "0");
                                        minLiters = new BigDecimal(fuelsJson.optJSONObject(k).optString("liters_min", "0"));
                                        maxLiters = new BigDecimal(fuelsJson.optJSONObject(k).optString("liters_max", "0"));
                                        stepLiters = new BigDecimal(fuelsJson.optJSONObject(k).optString("step_liters", "0"));
                                        stepTotal = new BigDecimal(fuelsJson.optJSONObject(k).optString("step_total", "0"));
                                        price = new BigDecimal(fuelsJson.optJSONObject(k).optString("price", "0"));
                                        liters = unpaidLiters;
                                        fullTank = false;
                                        if (liters.compareTo(new BigDecimal("0")) == 1) {
                                            roundLitersToStep();
                                        } else {
                                            liters = new BigDecimal("0");
                                            total = new BigDecimal("0");
                                        }
                                        break;
                                    }
                                }
                            }
                        } else {
                            // A pump that is not unpaid starts from a clean fuel state, so values
                            // from another pump never carry over.
                            fillerId = _fillerId;
                            fuelId = "";
                            fuelName = "";
                            fuelUnit = "0";
                            minLiters = new BigDecimal("0");
                            maxLiters = new BigDecimal("0");
                            stepLiters = new BigDecimal("0");
                            stepTotal = new BigDecimal("0");
                            price = new BigDecimal("0");
                            liters = new BigDecimal("0");
                            total = new BigDecimal("0");
                            fullTank = false;
                            if (initialFuelId.length() > 0) {
                                JSONArray fuelsJson = pumps.optJSONObject(i).optJSONArray("fuels");
                                for (int k = 0; k < fuelsJson.length(); k++) {
                                    if (fuelsJson.optJSONObject(k).optString("id", "").equals(initialFuelId)) {
                                        fuelId = initialFuelId;
                                        fuelName = fuelsJson.optJSONObject(k).optString("name", "");
                                        fuelUnit = fuelsJson.optJSONObject(k).optString("m3", "0");
                                        price = new BigDecimal(fuelsJson.optJSONObject(k).optString("price", "0"));
                                        minLiters = new BigDecimal(fuelsJson.optJSONObject(k).optString("liters_min", "0"));
                                        maxLiters = new BigDecimal(fuelsJson.optJSONObject(k).optString("liters_max", "0"));
                                        stepLiters = new BigDecimal(fuelsJson.optJSONObject(k).optString("step_liters", "0"));
                                        stepTotal = new BigDecimal(fuelsJson.optJSONObject(k).optString("step_total", "0"));
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                // This reads the field, so after tapping an unpaid pump whose order could not be
                // matched it still acts on the previously selected pump.
                if (fillerId.length() > 0) {
                    YandexMetrica.reportEvent("Выбрана колонка");
                    tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.GAI_EVENT)).setAction("Выбрана колонка").setLabel(null).build());
                    // Measured before the adapter changes, to decide afterwards whether the last
                    // row needs scrolling into view.
                    int lastVisible = listView.getLastVisiblePosition();
                    // The non-unpaid path zeroes liters, so a positive amount here comes from the
                    // unpaid branch, or from the earlier selection when that branch found no
                    // match.
                    if (liters.compareTo(new BigDecimal("0")) == 1) {
                        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ROOT);
                        otherSymbols.setDecimalSeparator('.');
                        otherSymbols.setGroupingSeparator(' ');
                        DecimalFormat df = new DecimalFormat();
                        df.setDecimalFormatSymbols(otherSymbols);
                        df.setGroupingUsed(false);
                        df.setMinimumFractionDigits(2);
                        df.setMaximumFractionDigits(2);
                        ((StationAdapter2) listView.getAdapter()).selectStationAmounts(fillerId, fuelId, df.format(total), df.format(liters), fullTank);
                    } else if (fuelId.length() > 0 && fuelValue.length() > 0 && fullFlag.equals("1")) {
                        // The full-tank preset applies when a fuel is chosen and the full flag is
                        // "1"; fullTank is set only if rounding leaves a positive amount. A
                        // non-numeric fuelValue throws here and lands in the catch.
                        liters = new BigDecimal(fuelValue);
                        if (liters.compareTo(new BigDecimal("0")) == 1) {
                            roundLitersToStep();
                            if (liters.compareTo(new BigDecimal("0")) == 1) {
                                fullTank = true;
                            }
                        } else {
                            liters = new BigDecimal("0");
                            total = new BigDecimal("0");
                        }
                        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ROOT);
                        otherSymbols.setDecimalSeparator('.');
                        otherSymbols.setGroupingSeparator(' ');
                        DecimalFormat df = new DecimalFormat();
                        df.setDecimalFormatSymbols(otherSymbols);
                        df.setGroupingUsed(false);
                        df.setMinimumFractionDigits(2);
                        df.setMaximumFractionDigits(2);
                        ((StationAdapter2) listView.getAdapter()).selectStationAmounts(fillerId, fuelId, df.format(total), df.format(liters), fullTank);
                    } else {
                        ((StationAdapter2) listView.getAdapter()).selectStation(fillerId, fuelId);
                    }
                    // Scrolls only when the last row is not already visible.
                    if (lastVisible < listView.getAdapter().getCount() - 1) {
                        listView.smoothScrollToPosition(listView.getAdapter().getCount());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing fuels array or a non-numeric quantity, clears both
            // pump and fuel, tells the adapter and scrolls to the end.
            fillerId = "";
            fuelId = "";
            fuelName = "";
            fuelUnit = "0";
            minLiters = new BigDecimal("0");
            maxLiters = new BigDecimal("0");
            stepLiters = new BigDecimal("0");
            stepTotal = new BigDecimal("0");
            price = new BigDecimal("0");
            liters = new BigDecimal("0");
            total = new BigDecimal("0");
            fullTank = false;
            ((StationAdapter2) listView.getAdapter()).selectStation(fillerId, fuelId);
            listView.smoothScrollToPosition(listView.getAdapter().getCount());
        }
        updateFillButtons();
    }

    /**
     * Click handler for a fuel row of the selected pump; the view's tag holds the fuel id. It
     * needs a selected pump and a non-empty id. The fuel state is cleared before the lookup, so an
     * id the pump does not list leaves no fuel chosen. With the full-tank preset, the amount is
     * applied as a full tank; otherwise the adapter just marks the pump and fuel. A failure clears
     * the fuel but keeps the pump.
     */
    public void selectFuelItem(View view) {
        try {
            String _fuelId = (String) view.getTag();
            if (fillerId.length() > 0 && _fuelId.length() > 0) {
                fuelId = "";
                fuelName = "";
                fuelUnit = "0";
                minLiters = new BigDecimal("0");
                maxLiters = new BigDecimal("0");
                stepLiters = new BigDecimal("0");
                stepTotal = new BigDecimal("0");
                price = new BigDecimal("0");
                liters = new BigDecimal("0");
                total = new BigDecimal("0");
                fullTank = false;
                for (int i = 0; i < pumps.length(); i++) {
                    if (pumps.optJSONObject(i).optString("id", "0").equals(fillerId)) {
                        JSONArray fuelsJson = pumps.optJSONObject(i).optJSONArray("fuels");
                        for (int k = 0; k < fuelsJson.length(); k++) {
                            if (fuelsJson.optJSONObject(k).optString("id", "0").equals(_fuelId)) {
                                fuelId = _fuelId;
                                fuelName = fuelsJson.optJSONObject(k).optString("name", "");
                                fuelUnit = fuelsJson.optJSONObject(k).optString("m3", "0");
                                price = new BigDecimal(fuelsJson.optJSONObject(k).optString("price", "0"));
                                minLiters = new BigDecimal(fuelsJson.optJSONObject(k).optString("liters_min", "0"));
                                maxLiters = new BigDecimal(fuelsJson.optJSONObject(k).optString("liters_max", "0"));
                                stepLiters = new BigDecimal(fuelsJson.optJSONObject(k).optString("step_liters", "0"));
                                stepTotal = new BigDecimal(fuelsJson.optJSONObject(k).optString("step_total", "0"));
                                YandexMetrica.reportEvent("Выбран вид топлива");
                                tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.GAI_EVENT)).setAction("Выбран вид топлива").setLabel(null).build());
                                break;
                            }
                        }
                        break;
                    }
                }

                int lastVisible = listView.getLastVisiblePosition();
                if (fuelId.length() > 0 && fuelValue.length() > 0 && fullFlag.equals("1")) {
                    liters = new BigDecimal(fuelValue);
                    if (liters.compareTo(new BigDecimal("0")) == 1) {
                        roundLitersToStep();
                        if (liters.compareTo(new BigDecimal("0")) == 1) {
                            fullTank = true;
                        }
                    } else {
                        liters = new BigDecimal("0");
                        total = new BigDecimal("0");
                    }
                    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ROOT);
                    otherSymbols.setDecimalSeparator('.');
                    otherSymbols.setGroupingSeparator(' ');
                    DecimalFormat df = new DecimalFormat();
                    df.setDecimalFormatSymbols(otherSymbols);
                    df.setGroupingUsed(false);
                    df.setMinimumFractionDigits(2);
                    df.setMaximumFractionDigits(2);
                    ((StationAdapter2) listView.getAdapter()).selectStationAmounts(fillerId, fuelId, df.format(total), df.format(liters), fullTank);
                } else {
                    ((StationAdapter2) listView.getAdapter()).selectStation(fillerId, fuelId);
                }
                if (lastVisible < listView.getAdapter().getCount() - 1) {
                    listView.smoothScrollToPosition(listView.getAdapter().getCount());
                }
            }
        } catch (Exception e) {
            fuelId = "";
            fuelName = "";
            fuelUnit = "0";
            minLiters = new BigDecimal("0");
            maxLiters = new BigDecimal("0");
            stepLiters = new BigDecimal("0");
            stepTotal = new BigDecimal("0");
            price = new BigDecimal("0");
            liters = new BigDecimal("0");
            total = new BigDecimal("0");
            fullTank = false;
            ((StationAdapter2) listView.getAdapter()).selectStation(fillerId, fuelId);
            listView.smoothScrollToPosition(listView.getAdapter().getCount());
        }
        updateFillButtons();
    }

    /**
     * Full-tank button. With a known quantity in fuelValue, that quantity is rounded to the steps
     * and becomes the amount, and fullTank is true only if something positive remains. Without
     * one, the splash is reset and faded in to ask for it; applySplashFull later stores the
     * quantity and calls back here.
     */
    public void setFullItem(View view) {
        if (fuelValue.length() > 0) {
            fullTank = false;
            liters = new BigDecimal(fuelValue);
            if (liters.compareTo(new BigDecimal("0")) == 1) {
                roundLitersToStep();
                if (liters.compareTo(new BigDecimal("0")) == 1) {
                    fullTank = true;
                }
            } else {
                liters = new BigDecimal("0");
                total = new BigDecimal("0");
            }
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ROOT);
            otherSymbols.setDecimalSeparator('.');
            otherSymbols.setGroupingSeparator(' ');
            DecimalFormat df = new DecimalFormat();
            df.setDecimalFormatSymbols(otherSymbols);
            df.setGroupingUsed(false);
            df.setMinimumFractionDigits(2);
            df.setMaximumFractionDigits(2);
            ((StationAdapter2) listView.getAdapter()).setAmounts(df.format(total), df.format(liters), fullTank);
            updateFillButtons();
            YandexMetrica.reportEvent("Выбрано заправить полный бак");
            tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.GAI_EVENT)).setAction("Выбрано заправить полный бак").setLabel(null).build());
        } else {
            Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/GothamPro.otf");
            Typeface blackFont = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Black.otf");
            Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Bold.otf");
            TextView header = (TextView) findViewById(R.id.fullSplashHeader);
            TextView description = (TextView) findViewById(R.id.fullSplashDescription);
            TextView title = (TextView) findViewById(R.id.fullSplashTitle);
            TextView fullLitersView = (TextView) findViewById(R.id.fullLitersView);
            RelativeLayout next = (RelativeLayout) findViewById(R.id.fullSplashNextContainer);
            TextView nextView = (TextView) findViewById(R.id.fullSplashNextView);
            RelativeLayout containerSelected = (RelativeLayout) findViewById(R.id.fullSplashNextSelectedContainer);
            TextView next2 = (TextView) findViewById(R.id.fullSplashNext2View);
            TextView bottomView = (TextView) findViewById(R.id.fullSplashBottomView);
            Button apply = (Button) findViewById(R.id.fullSplashApplyButton);
            Button applyDisabled = (Button) findViewById(R.id.fullSplashApplyDisabledButton);
            header.setTypeface(blackFont);
            description.setTypeface(regularFont);
            title.setTypeface(boldFont);
            fullLitersView.setTypeface(boldFont);
            nextView.setTypeface(regularFont);
            next2.setTypeface(regularFont);
            bottomView.setTypeface(regularFont);
            apply.setTypeface(blackFont);
            applyDisabled.setTypeface(blackFont);
            // List tags are flattened into line breaks and bullet characters (&#8226;) before
            // rendering.
            String descriptionHtml = fullDescription.replace("</li>", "<br />").replace("<li>", " &#8226; ")
                    .replace("<ul>", "<br />").replace("</ul>", "<br />");
            // The overload with flags is used from API 24 (N); older versions only offer the
            // one-argument fromHtml.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                description.setText(Html.fromHtml(descriptionHtml, Html.FROM_HTML_MODE_LEGACY));
            } else {
                description.setText(Html.fromHtml(descriptionHtml));
            }
            // The description shows only when the screen is at least 530 dp tall: 1920 px at
            // density 3.0 gives 640 dp and shows it, while 1200 px at 2.5 gives 480 dp and hides
            // it.
            Double height = (double) getResources().getDisplayMetrics().heightPixels;
            height /= getResources().getDisplayMetrics().density;
            height = Math.floor(height);
            if (height >= 530) {
                description.setVisibility(View.VISIBLE);
            } else {
                description.setVisibility(View.GONE);
            }
            // Each opening resets the splash: the full option unselected, apply disabled and the
            // input empty, so nothing carries over from an earlier visit.
            next.setVisibility(View.VISIBLE);
            containerSelected.setVisibility(View.GONE);
            applyDisabled.setVisibility(View.VISIBLE);
            apply.setVisibility(View.GONE);
            litersInput.setText("");
            // Alpha is set to 0 before the layout becomes visible, so the 350 ms fade starts from
            // transparent.
            fullSplashLayout.setAlpha(0);
            fullSplashLayout.setVisibility(View.VISIBLE);
            fullSplashLayout.animate().alpha(1).setDuration(350);
        }
    }

    /**
     * Marks the full option as chosen in the splash; applySplashFull reads this visibility as full
     * flag "1".
     */
    public void setNextSplashFull(View view) {
        RelativeLayout next = (RelativeLayout) findViewById(R.id.fullSplashNextContainer);
        RelativeLayout containerSelected = (RelativeLayout) findViewById(R.id.fullSplashNextSelectedContainer);
        containerSelected.setVisibility(View.VISIBLE);
        next.setVisibility(View.GONE);
    }

    /**
     * Opens LoginActivity as an intentional exit, so onPause stores no timestamp.
     */
    public void showAuth(View view) {
        leaving = true;
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * Fill button handler. It builds the list of pay systems allowed for the chosen fuel, then
     * either shows the no-payment splash or computes the bonus and starts ConfirmActivity with a
     * JSON summary of the order.
     */
    public void showSplashTotal(View view) {
        JSONArray paysystemsFiltered = new JSONArray();
        for (int j = 0; j < paysystems.length(); j++) {
            Boolean add = true;
            // A pay system without fuels_values entries is kept unchanged. One with entries is
            // kept for each entry whose id equals fuelId: its available, liters and connected keys
            // are removed, and connected is set to that entry's balance when the balance is
            // non-empty. These edits are made on the object held inside paysystems, so they
            // persist across later calls.
            JSONArray fuelsValues = paysystems.optJSONObject(j).optJSONArray("fuels_values");
            if (fuelsValues.length() > 0) {
                add = false;
                for (int k = 0; k < fuelsValues.length(); k++) {
                    String fuelsValuesId = fuelsValues.optJSONObject(k).optString("id", "");
                    String fuelsValuesBalance = fuelsValues.optJSONObject(k).optString("balance", "");
                    if (fuelsValuesId.length() > 0 && fuelsValuesId.equals(fuelId)) {
                        JSONObject paysystem = paysystems.optJSONObject(j);
                        try {
                            paysystem.remove("available");
                            paysystem.remove("liters");
                            paysystem.remove("connected");
                            if (fuelsValuesBalance.length() > 0) {
                                paysystem.put("connected", fuelsValuesBalance);
                            }
                        } catch (Exception e) {}
                        paysystemsFiltered.put(paysystem);
                    }
                }
            }
            if (add) {
                paysystemsFiltered.put(paysystems.optJSONObject(j));
            }
        }
        // The no-payment splash appears only below API 19 (KitKat), when no pay system matched and
        // card pay is on; its text comes from the stored androidNopay setting. In every other case
        // the order proceeds to confirmation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && paysystemsFiltered.length() <= 0 && cardPayEnabled) {
            Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/GothamPro.otf");
            Typeface blackFont = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Black.otf");
            Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Bold.otf");
            TextView header = (TextView) findViewById(R.id.nopaySplashHeader);
            TextView nopaySplashText = (TextView) findViewById(R.id.nopaySplashText);
            Button nopaySplashButton = (Button) findViewById(R.id.nopaySplashButton);
            header.setTypeface(blackFont);
            nopaySplashText.setTypeface(regularFont);
            nopaySplashButton.setTypeface(blackFont);
            PreferencesStore prefs = new PreferencesStore(this);
            String descriptionHtml = prefs.getSetting("androidNopay").replace("</li>", "<br />").replace("<li>", " &#8226; ")
                    .replace("<ul>", "<br />").replace("</ul>", "<br />");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                nopaySplashText.setText(Html.fromHtml(descriptionHtml, Html.FROM_HTML_MODE_LEGACY));
            } else {
                nopaySplashText.setText(Html.fromHtml(descriptionHtml));
            }
            nopaySplashLayout.setAlpha(0);
            nopaySplashLayout.setVisibility(View.VISIBLE);
            nopaySplashLayout.animate().alpha(1).setDuration(350);
        } else {
            // The bonus applies only when the program is enabled, the balance and percent are
            // positive, and total is at least the minimum. It is total times percent over 100,
            // floored to cents, capped by maximum when that is positive, always capped by the
            // balance, and then lowered so that at least 2 remains payable. For example, a total
            // of 1010.00 at 5 percent with a large balance gives 50.50, leaving 959.50.
            BigDecimal bonusValue = new BigDecimal("0");
            if (bonus.optString("enabled", "").equals("1")) {
                BigDecimal bonusBalanceRaw = new BigDecimal(bonus.optString("balance_raw", "0"));
                BigDecimal bonusMinimum = new BigDecimal(bonus.optString("minimum", "0"));
                BigDecimal bonusPercent = new BigDecimal(bonus.optString("percent", "0"));
                BigDecimal bonusMaximum = new BigDecimal(bonus.optString("maximum", "0"));
                if (bonusBalanceRaw.compareTo(new BigDecimal("0")) == 1 && bonusPercent.compareTo(new BigDecimal("0")) == 1 && total.compareTo(bonusMinimum) != -1) {
                    bonusValue = total.multiply(bonusPercent);
                    bonusValue = bonusValue.divide(new BigDecimal("100"), 2, BigDecimal.ROUND_FLOOR);
                    if (bonusMaximum.compareTo(new BigDecimal("0")) == 1 && bonusValue.compareTo(bonusMaximum) == 1) {
                        bonusValue = bonusMaximum;
                    }
                    if (bonusValue.compareTo(bonusBalanceRaw) == 1) {
                        bonusValue = bonusBalanceRaw;
                    }
                    if (total.subtract(bonusValue).compareTo(new BigDecimal("2")) == -1) {
                        bonusValue = total.subtract(new BigDecimal("2"));
                    }
                    // Price per unit after the bonus, floored to cents. If it would drop below
                    // 0.01, the bonus is cut so the payable part equals liters rounded up and
                    // divided by 100; for example, 20.20 liters leaves 0.21 to pay.
                    BigDecimal bonusCheckPrice = total.subtract(bonusValue).multiply(new BigDecimal("100")).divide(liters, 0, BigDecimal.ROUND_FLOOR);
                    bonusCheckPrice = bonusCheckPrice.divide(new BigDecimal("100"), 2, BigDecimal.ROUND_FLOOR);
                    if (bonusCheckPrice.compareTo(new BigDecimal("0.01")) == -1) {
                        bonusValue = total.subtract(liters.setScale(0, BigDecimal.ROUND_CEILING).divide(new BigDecimal("100"), 2, BigDecimal.ROUND_FLOOR));
                    }
                    // Lowers the bonus one cent at a time until the payable amount equals a
                    // whole-cent unit price times liters, floored to cents. For 959.50 over 20.20
                    // liters the unit price is 47.50, and 47.50 times 20.20 is exactly 959.50, so
                    // no steps are taken.
                    while (bonusValue.compareTo(new BigDecimal("0")) == 1 && total.subtract(bonusValue).divide(liters, 2, BigDecimal.ROUND_FLOOR).multiply(liters).setScale(2, BigDecimal.ROUND_FLOOR).compareTo(total.subtract(bonusValue)) == -1) {
                        bonusValue = bonusValue.subtract(new BigDecimal("0.01"));
                    }
                }
            }
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ROOT);
            otherSymbols.setDecimalSeparator('.');
            otherSymbols.setGroupingSeparator(' ');
            DecimalFormat df = new DecimalFormat();
            df.setDecimalFormatSymbols(otherSymbols);
            df.setGroupingUsed(false);
            df.setMinimumFractionDigits(2);
            df.setMaximumFractionDigits(2);
            // Summary handed to ConfirmActivity. All amounts are two-decimal strings, units
            // follows fuelUnit, totalwbonus is total minus the bonus, and the filtered pay systems
            // go in as an array.
            JSONObject fields = new JSONObject();
            try {
                fields.put("brand", station.optString("name", ""));
                fields.put("address", station.optString("address", ""));
                fields.put("logo", station.optString("logo", ""));
                fields.put("station", station.optString("id", ""));
                fields.put("filler", fillerId);
                fields.put("type", fuelId);
                fields.put("fuel", fuelName);
                fields.put("units", getString(fuelUnit.equals("1") ? R.string.station_m3 : R.string.station_lit));
                fields.put("full", fullTank ? "1" : "0");
                fields.put("price", df.format(price));
                fields.put("liters", df.format(liters));
                fields.put("total", df.format(total));
                fields.put("bonus", df.format(bonusValue));
                fields.put("totalwbonus", df.format(total.subtract(bonusValue)));
                fields.put("currency", station.optString("currency", ""));
                fields.put("paysystems", paysystemsFiltered);
                fields.put("cardpayAvailable", cardPayEnabled);
                fields.put("androidpayAvailable", androidPayEnabled);
                fields.put("androidpayCurrency", androidPayCurrency);
            } catch (Exception e) {}
            // Set before startActivity so that the onPause that follows does not store a
            // background timestamp.
            leaving = true;
            Intent intent = new Intent(this, ConfirmActivity.class);
            intent.putExtra("json", fields.toString());
            startActivity(intent);
        }
    }

    /**
     * Clears the amount and the full-tank mark but keeps the pump, fuel and fuelValue, so pressing
     * the full-tank button again reapplies the same quantity without the splash.
     */
    public void unsetFullItem(View view) {
        liters = new BigDecimal("0");
        total = new BigDecimal("0");
        fullTank = false;
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ROOT);
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(' ');
        DecimalFormat df = new DecimalFormat();
        df.setDecimalFormatSymbols(otherSymbols);
        df.setGroupingUsed(false);
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(2);
        ((StationAdapter2) listView.getAdapter()).setAmounts(df.format(total), df.format(liters), fullTank);
        updateFillButtons();
    }

    /**
     * Returns the splash to the unselected full option, which applySplashFull sends as full flag
     * "0".
     */
    public void unsetNextSplashFull(View view) {
        RelativeLayout next = (RelativeLayout) findViewById(R.id.fullSplashNextContainer);
        RelativeLayout containerSelected = (RelativeLayout) findViewById(R.id.fullSplashNextSelectedContainer);
        next.setVisibility(View.VISIBLE);
        containerSelected.setVisibility(View.GONE);
    }

    /**
     * Sends the full-tank quantity and flag, with the stored credentials, to profile/full off the
     * main thread; applySplashFull starts it only when both credentials are set.
     */
    private class FuelSubmitTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return requestFullProfile((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleFullResult((JSONObject) result);
        }

        protected JSONObject requestFullProfile(String[] params) {
            ApiClient client = new ApiClient();
            return client.request(StationActivity.this, "profile/full", params, false);
        }

        protected void handleFullResult(JSONObject json) {}
    }
}
