/*
 * Builds one scrolling list for picking a filling station, a fuel and an amount to buy, where the
 * kind of each row is worked out from its position and not from backing items. The owner passes
 * JSON station data through the constructor or setStations and moves the selection with
 * selectStation, setAmounts or selectStationAmounts. Each of these rewrites the shared state
 * (station id, fuel list, unpaid flag, price, liters, warning) and calls notifyDataSetChanged.
 * getCount and getView test the same conditions in the same order, so they must be changed
 * together. Typed amounts go back through the Callback, either 3 s after the last keystroke or at
 * once on the Done key.
 */
package ru.meldetro.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.meldetro.meldetro.Meldetro;
import ru.meldetro.meldetro.R;
import ru.meldetro.library.ImageLoader;
import ru.meldetro.library.NestedGridView;

public class StationAdapter2 extends BaseAdapter {

    private Context context;
    /**
     * Must be set through setListener before a submit can fire, because the delayed runnables and
     * both Done handlers call it directly.
     */
    private Callback listener;
    /**
     * A bonus row is added at the top only when this object has at least one key and its "enabled"
     * value is the string "1".
     */
    private JSONObject bonus;
    private JSONArray stations;
    /**
     * Fuel array of the selected station. It is reset to an empty array whenever the selection or
     * station list changes, and it stays empty when no station id matches.
     */
    private JSONArray fuels;
    private String currency;
    /**
     * Allows the "full" row, and together with fullSelected it disables both amount fields.
     */
    private Boolean fullEnabled;
    /**
     * True when the selected station's "status" is "unpaid". The fuel, price, warning and full
     * rows are then replaced by an unpaid header and a summary row.
     */
    private Boolean unpaid;
    /**
     * Points at the price field of the most recently built sale row; resizePriceRunnable and the
     * text watcher act on whichever field was assigned last.
     */
    private EditText priceField;
    private EditText litersField;
    private String stationId;
    private String fuelId;
    /**
     * Price and liters are kept as text; the watchers overwrite them on every keystroke, and they
     * are what the Callback receives.
     */
    private String price;
    private String liters;
    private Boolean fullSelected;
    private String warning;
    /**
     * Holds the delayed submits. Every selection or amount change removes both pending runnables,
     * so an amount typed for an old selection is not sent after the selection changes.
     */
    private Handler submitHandler = new Handler();
    private Handler resizeHandler = new Handler();
    /**
     * Sends price as it is when the runnable runs, not as it was when it was posted, so the last
     * keystroke wins.
     */
    private Runnable submitPriceRunnable = new Runnable() {
        @Override
        public void run() {
            listener.onPriceSubmit(price);
        }
    };
    private Runnable submitLitersRunnable = new Runnable() {
        @Override
        public void run() {
            listener.onLitersSubmit(liters);
        }
    };
    /**
     * Shrinks the field 4 at a time until its text fits on one line, then reveals it. getView
     * starts it hidden at 28 sp. Example at scaled density 2: 56 px / 2 − 4 = 24, then 20 and 16,
     * each retried 5 ms later.
     */
    private Runnable resizePriceRunnable = new Runnable() {
        @Override
        public void run() {
            if (priceField.getLineCount() > 1) {
                priceField.setTextSize(priceField.getTextSize() / context.getResources().getDisplayMetrics().scaledDensity - 4.0f);
                resizeHandler.postDelayed(this, 5);
            } else {
                priceField.setAlpha(1.0f);
            }
        }
    };
    /**
     * Same shrink-until-one-line loop as the price field, applied to the liters field.
     */
    private Runnable resizeLitersRunnable = new Runnable() {
        @Override
        public void run() {
            if (litersField.getLineCount() > 1) {
                litersField.setTextSize(litersField.getTextSize() / context.getResources().getDisplayMetrics().scaledDensity - 4.0f);
                resizeHandler.postDelayed(this, 5);
            } else {
                litersField.setAlpha(1.0f);
            }
        }
    };

    /**
     * Receives an amount the user entered, either after the 3 s pause or when the Done key is
     * pressed.
     */
    public interface Callback {
        public void onPriceSubmit(String price);
        public void onLitersSubmit(String liters);
    }

    /**
     * Starts with no station selected, so getCount returns 3, plus one for the bonus and one for
     * the station grid when those are present.
     */
    public StationAdapter2(Context context, JSONObject bonus, JSONArray stations, Boolean fullEnabled, String currency) {
        this.context = context;
        this.bonus = bonus;
        this.stations = stations;
        this.currency = currency;
        this.fullEnabled = fullEnabled;
        this.fuels = new JSONArray();
        this.unpaid = false;
        this.stationId = "";
        this.fuelId = "";
        this.price = "";
        this.liters = "";
        this.fullSelected = false;
        this.warning = "";
    }

    /**
     * The warning row appears only when a station and a fuel are selected, the station is not
     * unpaid and the text is non-empty. Every select or setAmounts call clears the warning again.
     */
    public void setWarning(String warning) {
        this.warning = warning;
        notifyDataSetChanged();
    }

    /**
     * Looks the station up by comparing its "id" as a string (a missing id counts as "0"), and
     * clears the amounts, warning and full choice. An empty stationId skips the lookup, which
     * leaves the fuel list empty, so only the headers and the grid remain.
     */
    public void selectStation(String stationId, String fuelId) {
        // Clear
        submitHandler.removeCallbacks(submitPriceRunnable);
        submitHandler.removeCallbacks(submitLitersRunnable);
        // Select station
        this.fuels = new JSONArray();
        this.unpaid = false;
        this.stationId = stationId;
        this.fuelId = fuelId;
        // Fuels
        if (this.stationId.length() > 0) {
            // Only the first station with a matching id is used because of the break below.
            for (int i = 0; i < stations.length(); i++) {
                if (stations.optJSONObject(i).optString("id", "0").equals(this.stationId)) {
                    this.fuels = stations.optJSONObject(i).optJSONArray("fuels");
                    this.unpaid = stations.optJSONObject(i).optString("status", "").equals("unpaid");
                    break;
                }
            }
        }
        this.price = "";
        this.liters = "";
        this.fullSelected = false;
        this.warning = "";
        // Notify
        notifyDataSetChanged();
    }

    /**
     * Keeps the station and fuel selection and replaces only the amounts. Example: "150.00"
     * becomes "150", while "0.00" becomes "0" and then "", so the field shows empty rather than
     * zero.
     */
    public void setAmounts(String price, String liters, Boolean fullSelected) {
        // Clean
        submitHandler.removeCallbacks(submitPriceRunnable);
        submitHandler.removeCallbacks(submitLitersRunnable);
        // Amounts
        this.price = price.replace(".00", "");
        if (this.price.equals("0") || this.price.equals("0.00")) {
            this.price = "";
        }
        this.liters = liters.replace(".00", "");
        if (this.liters.equals("0") || this.liters.equals("0.00")) {
            this.liters = "";
        }
        this.fullSelected = fullSelected;
        this.warning = "";
        // Notify
        notifyDataSetChanged();
    }

    /**
     * Does the work of selectStation and setAmounts in one step, so pending submits are cleared
     * once and the list is redrawn once instead of twice.
     */
    public void selectStationAmounts(String stationId, String fuelId, String price, String liters, Boolean fullSelected) {
        // Clear
        submitHandler.removeCallbacks(submitPriceRunnable);
        submitHandler.removeCallbacks(submitLitersRunnable);
        // Select station
        this.fuels = new JSONArray();
        this.unpaid = false;
        this.stationId = stationId;
        this.fuelId = fuelId;
        // Fuels
        if (this.stationId.length() > 0) {
            for (int i = 0; i < stations.length(); i++) {
                if (stations.optJSONObject(i).optString("id", "0").equals(this.stationId)) {
                    this.fuels = stations.optJSONObject(i).optJSONArray("fuels");
                    this.unpaid = stations.optJSONObject(i).optString("status", "").equals("unpaid");
                    break;
                }
            }
        }
        // Amounts
        this.price = price.replace(".00", "");
        if (this.price.equals("0") || this.price.equals("0.00")) {
            this.price = "";
        }
        this.liters = liters.replace(".00", "");
        if (this.liters.equals("0") || this.liters.equals("0.00")) {
            this.liters = "";
        }
        this.fullSelected = fullSelected;
        this.warning = "";
        // Notify
        notifyDataSetChanged();
    }

    /**
     * With reset true the whole selection is cleared and pending submits are cancelled. With reset
     * false the current stationId is looked up again in the new array (here a missing id counts as
     * ""), while fuelId, price and liters are kept unchanged, and timers already posted still run.
     */
    public void setStations(JSONArray stations, Boolean reset) {
        this.stations = stations;
        this.fuels = new JSONArray();
        this.unpaid = false;
        if (reset) {
            submitHandler.removeCallbacks(submitPriceRunnable);
            submitHandler.removeCallbacks(submitLitersRunnable);
            // Clear
            stationId = "";
            fuelId = "";
            price = "";
            liters = "";
            fullSelected = false;
            warning = "";
        } else {
            // Set fuels
            if (stationId.length() > 0) {
                for (int i = 0; i < this.stations.length(); i++) {
                    if (this.stations.optJSONObject(i).optString("id", "").equals(stationId)) {
                        this.fuels = this.stations.optJSONObject(i).optJSONArray("fuels");
                        this.unpaid = this.stations.optJSONObject(i).optString("status", "").equals("unpaid");
                        break;
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    /**
     * Counts rows in the order getView draws them. The base 3 is the station header plus either
     * the fuel-type and price headers or, when unpaid, the unpaid header and summary. Example:
     * enabled bonus, stations present, selected station with 4 fuels, fuel chosen, no warning,
     * full enabled gives 3+1+1+4+1+0+1 = 11.
     */
    @Override
    public int getCount() {
        // Default
        int count = 3;
        // Bonus
        if (bonus.length() > 0 && bonus.optString("enabled", "").equals("1")) {
            count++;
        }
        // Station
        if (stations.length() > 0) {
            count++;
        }
        // Unpaid
        if (!unpaid) {
            // Fuels
            if (stationId.length() > 0 && fuels.length() > 0) {
                count += fuels.length();
            }
            // Fuel
            if (stationId.length() > 0 && fuelId.length() > 0 && fuels.length() > 0) {
                count++;
            }
            // Warning
            if (stationId.length() > 0 && fuelId.length() > 0 && fuels.length() > 0 && warning.length() > 0) {
                count++;
            }
            // Full
            if (stationId.length() > 0 && fuelId.length() > 0 && fuels.length() > 0 && fullEnabled) {
                count++;
            }
        }
        return count;
    }

    /**
     * Rows have no backing items, so a caller has to work from the position or from the fuel id
     * that getView puts in the tag of each fuel row.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Walks a counter down through the sections in getCount's order, subtracting each section's
     * row count. The section where the counter is exactly 0 inflates a new view. After a match the
     * counter goes negative, so no later section matches, and convertView is returned unchanged
     * only if no section matched. Example without a bonus and with 3 stations: position 2 skips
     * the number header and the grid and lands on the fuel-type header.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The three typefaces are read from assets again on every call.
        Typeface typefaceReg = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro.otf");
        Typeface typefaceBlack = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro-Black.otf");
        Typeface typefaceBold = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro-Bold.otf");
        // Bonus (skip logic)
        View v = convertView;
        if (bonus.length() > 0 && bonus.optString("enabled", "").equals("1")) {
            if (position == 0) {
                v = inflater.inflate(R.layout.list_station_bonus, null);
                // Value
                TextView valueView = (TextView)v.findViewById(R.id.bonusValue);
                valueView.setTypeface(typefaceReg);
                valueView.setText(bonus.optString("balance", "0.00"));
                // Word
                TextView wordView = (TextView)v.findViewById(R.id.bonusWord);
                wordView.setTypeface(typefaceReg);
                wordView.setText(bonus.optString("word", context.getString(R.string.station_bonus_word_default)));
                // Status
                TextView statusView = (TextView)v.findViewById(R.id.bonusStatus);
                statusView.setTypeface(typefaceReg);
                statusView.setText(context.getString(R.string.station_bonus_status) + " \"" + bonus.optString("status", "") + "\"");
                // Bonus logo
                ImageView bonusLogo = (ImageView)v.findViewById(R.id.bonusLogo);
                if (bonus.optString("logo", "").length() > 0) {
                    bonusLogo.setVisibility(View.VISIBLE);
                    // Threading
                    ((Meldetro)context.getApplicationContext()).executor.execute(new ImageLoader(context, bonusLogo, bonus.optString("logo", "")));
                } else {
                    bonusLogo.setVisibility(View.GONE);
                }
            }
            // Next view position
            position--;
        }
        // Station number
        if (position == 0) {
            v = inflater.inflate(R.layout.list_station_header, null);
            View spaceView = v.findViewById(R.id.spaceView);
            spaceView.setVisibility(View.GONE);
            View divisorView = v.findViewById(R.id.divisorView);
            divisorView.setVisibility(View.GONE);
            // Header
            TextView headerView = (TextView)v.findViewById(R.id.headerView);
            headerView.setTypeface(typefaceBold);
            headerView.setText(R.string.station_header_number);
        }
        // The station-number header is always present, so this decrement is unconditional.
        position--;
        // Fillers
        if (stations.length() > 0) {
            if (position == 0) {
                v = inflater.inflate(R.layout.list_station_fillers, null);
                // Grid view
                NestedGridView gridView = (NestedGridView)v.findViewById(R.id.list_station_fillers);
                // The nested grid gets the whole station array and the current stationId.
                gridView.setAdapter(new FillerAdapter(this.context, stations, stationId));
            }
            position--;
        }
        // Unpaid
        if (unpaid) {
            // Unpaid header
            if (position == 0) {
                v = inflater.inflate(R.layout.list_station_header, null);
                View spaceView = v.findViewById(R.id.spaceView);
                if (stations.length() > 0) {
                    spaceView.setVisibility(View.VISIBLE);
                } else {
                    spaceView.setVisibility(View.GONE);
                }
                // Header
                TextView headerView = (TextView)v.findViewById(R.id.headerView);
                headerView.setTypeface(typefaceBold);
                headerView.setText(R.string.station_header_unpaid);
            }
            position--;
            // Unpaid
            if (position == 0) {
                v = inflater.inflate(R.layout.list_station_unpaid, null);
                // Find views
                TextView unpaidFillerTitle = (TextView)v.findViewById(R.id.unpaidFillerTitle);
                TextView unpaidFillerValue = (TextView)v.findViewById(R.id.unpaidFillerValue);
                TextView unpaidFuelTitle = (TextView)v.findViewById(R.id.unpaidFuelTitle);
                TextView unpaidFuelValue = (TextView)v.findViewById(R.id.unpaidFuelValue);
                TextView unpaidLitersTitle = (TextView)v.findViewById(R.id.unpaidLitersTitle);
                TextView unpaidLitersValue = (TextView)v.findViewById(R.id.unpaidLitersValue);
                TextView unpaidPriceTitle = (TextView)v.findViewById(R.id.unpaidPriceTitle);
                TextView unpaidPriceValue = (TextView)v.findViewById(R.id.unpaidPriceValue);
                // Set values
                unpaidFillerTitle.setTypeface(typefaceReg);
                unpaidFillerValue.setTypeface(typefaceBlack);
                unpaidFuelTitle.setTypeface(typefaceReg);
                unpaidFuelValue.setTypeface(typefaceBlack);
                unpaidLitersTitle.setTypeface(typefaceReg);
                unpaidLitersValue.setTypeface(typefaceBlack);
                unpaidPriceTitle.setTypeface(typefaceReg);
                unpaidPriceValue.setTypeface(typefaceBlack);
                // Set values
                unpaidLitersValue.setText(liters + " " + context.getString(R.string.station_lit));
                unpaidPriceValue.setText(price + " " + currency);
                unpaidFillerValue.setText(stationId);
                // Fuel
                unpaidFuelValue.setText("");
                if (fuelId.length() > 0 && fuels.length() > 0) {
                    for (int i = 0; i < fuels.length(); i++) {
                        if (fuels.optJSONObject(i).optString("id", "").equals(fuelId)) {
                            unpaidFuelValue.setText(fuels.optJSONObject(i).optString("name", ""));
                            // A fuel with "m3" equal to "1" is measured in cubic metres, so the
                            // unit string is swapped in and rendered as HTML.
                            if (fuels.optJSONObject(i).optString("m3", "0").equals("1")) {
                                // Html.fromHtml needs a mode flag from API 24; the single-argument
                                // overload is used on older releases.
                                unpaidLitersValue.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(liters + " " + context.getString(R.string.station_m3), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(liters + " " + context.getString(R.string.station_m3)));
                            }
                            break;
                        }
                    }
                }
            }
        } else {
            // Station type
            if (position == 0) {
                v = inflater.inflate(R.layout.list_station_header, null);
                View spaceView = v.findViewById(R.id.spaceView);
                if (stations.length() > 0) {
                    spaceView.setVisibility(View.VISIBLE);
                } else {
                    spaceView.setVisibility(View.GONE);
                }
                // Header
                TextView headerView = (TextView)v.findViewById(R.id.headerView);
                headerView.setTypeface(typefaceBold);
                headerView.setText(R.string.station_header_type);
            }
            position--;
            // Fuels
            if (stationId.length() > 0 && fuels.length() > 0) {
                if (position >= 0 && position < fuels.length()) {
                    // Fuel layout
                    int layout = R.layout.list_station_fuel;
                    // Picks one of four layouts from two flags, whether this fuel is the selected
                    // one and whether its status is "inuse".
                    if (fuelId.length() > 0 && fuels.optJSONObject(position).optString("id", "").equals(fuelId)) {
                        // Selected + In use status
                        if (fuels.optJSONObject(position).optString("status", "").equals("inuse")) {
                            layout = R.layout.list_station_fuel_nozzle_selected;
                        } else {
                            layout = R.layout.list_station_fuel_selected;
                        }
                    } else {
                        // In use status
                        if (fuels.optJSONObject(position).optString("status", "").equals("inuse")) {
                            layout = R.layout.list_station_fuel_nozzle;
                        }
                    }
                    v = inflater.inflate(layout, null);
                    // Tag
                    v.setTag(fuels.optJSONObject(position).optString("id", ""));
                    // Fuel title
                    TextView title = (TextView)v.findViewById(R.id.titleView);
                    title.setTypeface(typefaceBold);
                    title.setText(fuels.optJSONObject(position).optString("name", ""));
                    // Fuel price
                    TextView price = (TextView)v.findViewById(R.id.priceView);
                    price.setTypeface(typefaceReg);
                    price.setText(fuels.optJSONObject(position).optString("price", "") + " " + currency);
                    // In use status
                    if (fuels.optJSONObject(position).optString("status", "").equals("inuse")) {
                        // Fuel status
                        TextView status = (TextView)v.findViewById(R.id.inUseView);
                        status.setTypeface(typefaceReg);
                    }
                    // Fuel logo
                    ImageView fuelLogo = (ImageView)v.findViewById(R.id.logoView);
                    if (fuels.optJSONObject(position).optString("logo", "").length() > 0) {
                        fuelLogo.setVisibility(View.VISIBLE);
                        // Threading
                        ((Meldetro) context.getApplicationContext()).executor.execute(new ImageLoader(context, fuelLogo, fuels.optJSONObject(position).optString("logo", "")));
                    } else {
                        fuelLogo.setVisibility(View.GONE);
                    }
                }
                // Next view position
                position -= fuels.length();
            }
            // Price
            if (position == 0) {
                v = inflater.inflate(R.layout.list_station_header, null);
                View spaceView = v.findViewById(R.id.spaceView);
                // The gap above the price header is shown only when fuel rows sit above it.
                if (stationId.length() > 0 && fuels.length() > 0) {
                    spaceView.setVisibility(View.VISIBLE);
                } else {
                    spaceView.setVisibility(View.GONE);
                }
                // Header
                TextView headerView = (TextView)v.findViewById(R.id.headerView);
                headerView.setTypeface(typefaceBold);
                headerView.setText(R.string.station_header_price);
            }
            position--;
            // Sale
            if (stationId.length() > 0 && fuelId.length() > 0 && fuels.length() > 0) {
                if (position == 0) {
                    v = inflater.inflate(R.layout.list_station_price, null);
                    // Price field
                    priceField = (EditText)v.findViewById(R.id.priceText);
                    priceField.setTypeface(typefaceBold);
                    // The text is set before the watchers below are attached, so filling in the
                    // stored amount does not post a submit.
                    priceField.setText(price);
                    priceField.setAlpha(0.0f);
                    priceField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                    // The 10 ms delay gives the field time to be laid out, because getLineCount
                    // returns 0 before layout, which the runnable would treat as fitting.
                    resizeHandler.postDelayed(resizePriceRunnable, 10);
                    // Currency
                    TextView currencyView = (TextView)v.findViewById(R.id.rubleView);
                    currencyView.setTypeface(typefaceBold);
                    currencyView.setText(currency);
                    // Equal
                    TextView equal = (TextView)v.findViewById(R.id.equalView);
                    equal.setTypeface(typefaceBold);
                    // Liters field
                    litersField = (EditText)v.findViewById(R.id.litersText);
                    litersField.setTypeface(typefaceBold);
                    litersField.setText(liters);
                    litersField.setAlpha(0.0f);
                    litersField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                    resizeHandler.postDelayed(resizeLitersRunnable, 10);
                    // Liters view
                    TextView litersView = (TextView)v.findViewById(R.id.litersView);
                    litersView.setTypeface(typefaceBold);
                    litersView.setText(R.string.station_lit);
                    // Check fuel m3
                    if (fuelId.length() > 0 && fuels.length() > 0) {
                        for (int i = 0; i < fuels.length(); i++) {
                            if (fuels.optJSONObject(i).optString("id", "").equals(fuelId)) {
                                if (fuels.optJSONObject(i).optString("m3", "0").equals("1")) {
                                    litersView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(context.getString(R.string.station_m3), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(context.getString(R.string.station_m3)));
                                }
                                break;
                            }
                        }
                    }
                    // Price submit listener
                    priceField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                // Clear
                                submitHandler.removeCallbacks(submitPriceRunnable);
                                submitHandler.removeCallbacks(submitLitersRunnable);
                                // Notify listener
                                listener.onPriceSubmit(price);
                                return true;
                            }
                            return false;
                        }
                    });
                    // Price text change
                    priceField.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable editable) { }
                        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) { }
                        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                            // Get value
                            price = priceField.getText().toString();
                            // Submit price (wait 3 sec before)
                            submitHandler.removeCallbacks(submitPriceRunnable);
                            submitHandler.removeCallbacks(submitLitersRunnable);
                            submitHandler.postDelayed(submitPriceRunnable, 3000);
                            // Text size change
                            priceField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                            resizeHandler.postDelayed(resizePriceRunnable, 10);
                        }
                    });
                    // Liters submit listener
                    litersField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                // Clear
                                submitHandler.removeCallbacks(submitPriceRunnable);
                                submitHandler.removeCallbacks(submitLitersRunnable);
                                // Notify listener
                                listener.onLitersSubmit(liters);
                                return true;
                            }
                            return false;
                        }
                    });
                    // Liters text change listener
                    litersField.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable editable) { }
                        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) { }
                        // Same as the price watcher: it stores liters, restarts the 3 s timer for
                        // the liters submit only, and resets and re-runs the font fit.
                        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                            // Get value
                            liters = litersField.getText().toString();
                            // Submit liters (wait 3 sec before)
                            submitHandler.removeCallbacks(submitPriceRunnable);
                            submitHandler.removeCallbacks(submitLitersRunnable);
                            submitHandler.postDelayed(submitLitersRunnable, 3000);
                            // Text size change
                            litersField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                            resizeHandler.postDelayed(resizeLitersRunnable, 10);
                        }
                    });
                    // Price & Liters enable/disable if full selected
                    if (stationId.length() > 0 && fuelId.length() > 0 && fuels.length() > 0 && fullEnabled && fullSelected) {
                        priceField.setEnabled(false);
                        litersField.setEnabled(false);
                    } else {
                        priceField.setEnabled(true);
                        litersField.setEnabled(true);
                    }
                }
                // Next view position
                position--;
            }
            // Warning
            if (stationId.length() > 0 && fuelId.length() > 0 && fuels.length() > 0 && warning.length() > 0) {
                if (position == 0) {
                    v = inflater.inflate(R.layout.list_station_warning, null);
                    // Warning
                    TextView warningView = (TextView)v.findViewById(R.id.warningView);
                    warningView.setTypeface(typefaceReg);
                    warningView.setText(warning);
                }
                // Next view position
                position--;
            }
            // Full
            if (stationId.length() > 0 && fuelId.length() > 0 && fuels.length() > 0 && fullEnabled) {
                if (position == 0) {
                    v = inflater.inflate(fullSelected ? R.layout.list_station_full_selected : R.layout.list_station_full, null);
                    // Full
                    TextView full = (TextView)v.findViewById(R.id.fullView);
                    full.setTypeface(typefaceBold);
                }
            }
        }
        // Returns either a newly inflated row or, if no section matched, the untouched
        // convertView.
        return v;
    }
}
