/*
 * Builds the rows of a charge history list from a JSONArray, one JSON object per charge. The row
 * at selectedPosition gets an expanded layout: success or fault variant, payment-system logo,
 * receipt button, and an HTML description of bonus, pre-authorisation, litres, price, brand and
 * address. Every other row gets a brief layout whose shadows and divisor depend on its distance
 * from the selected row. An empty array yields one placeholder row. Callers switch the expanded
 * row with setSelectedPosition, which redraws the list.
 */
package ru.meldetro.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;

import ru.meldetro.meldetro.Meldetro;
import ru.meldetro.meldetro.R;
import ru.meldetro.library.ImageLoader;

/**
 * Адаптер истории списания
 */
public class HistoryAdapter extends BaseAdapter {

    /**
     * Used to inflate layouts, load font assets, read strings and reach the application's
     * executor.
     */
    private Context context;
    /**
     * Charge records read by index. Expected to be non-null; an empty array switches the adapter
     * to placeholder mode.
     */
    private JSONArray items;
    /**
     * Index of the expanded row. It starts at 0, so the first charge is expanded until a caller
     * picks another.
     */
    private int selectedPosition;

    public HistoryAdapter(Context context, JSONArray items) {

        this.context = context;
        this.items = items;
        selectedPosition = 0;
    }

    /**
     * No bounds check is made. A position outside the array expands no row, and every row falls
     * into the brief branch.
     */
    public void setSelectedPosition(int position) {

        this.selectedPosition = position;
        // Rebuilds the visible rows, because both the chosen row and its neighbours above and
        // below change appearance.
        notifyDataSetChanged();
    }

    /**
     * An empty array still reports one row, so getView can show the no-items layout instead of a
     * blank list.
     */
    @Override
    public int getCount() {
        if (items.length() > 0) {
            return items.length();
        } else {
            return 1;
        }
    }

    /**
     * Rows are not exposed as items. Callers cannot look up a charge through getItem or getItemId.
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
     * Inflates a fresh row on every call, with no parent, and ignores convertView. The layout
     * depends on selection and success state, and each layout is then filled in full.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Fonts are loaded from assets on each call. Regular text and the bold black style are
        // applied below.
        Typeface regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro.otf");
        Typeface blackFont = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro-Black.otf");
        Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro-Bold.otf");

        // With no records, position is only 0 and reaches the no-items branch at the end.
        if (items.length() > 0) {

            if (selectedPosition == position) {

                Boolean logoExists = false;
                Boolean receiptExists = false;

                // Only a "success" value of exactly "1" picks the success layout. A missing field
                // defaults to "0" and gets the fault layout.
                if (items.optJSONObject(position).optString("success", "0").equals("1")) {
                    view = inflater.inflate(R.layout.list_history_full_success, null);

                    // Картинка платежной системы

                    ImageView logoImageView =  view.findViewById(R.id.logoView);

                    // An empty or missing "logo" hides the image and leaves logoExists false,
                    // which affects the description height further down.
                    if (items.optJSONObject(position).optString("logo", "").length() > 0) {

                        logoImageView.setVisibility(View.VISIBLE);

                        // Known file names map to bundled drawables. Any other non-empty value is
                        // treated as an image reference and loaded off the UI thread by
                        // ImageLoader on the application's executor.
                        switch (items.optJSONObject(position).optString("logo", "")) {

                            case "icon_mir.png":
                                logoImageView.setImageResource(R.drawable.icon_mir);
                                break;

                            case "icon_amex.png":
                                logoImageView.setImageResource(R.drawable.icon_amex);
                                break;

                            case "icon_visa.png":
                                logoImageView.setImageResource(R.drawable.icon_visa);
                                break;

                            case "icon_mc.png":
                                logoImageView.setImageResource(R.drawable.icon_mc);
                                break;

                            case "icon_union.png":
                                logoImageView.setImageResource(R.drawable.icon_union);
                                break;

                            case "icon_androidpay.png":
                                logoImageView.setImageResource(R.drawable.icon_androidpay);
                                break;

                            default:
                                ((Meldetro) context.getApplicationContext()).executor.execute(new ImageLoader(context, logoImageView, items.optJSONObject(position).optString("logo", "")));
                                break;
                        }

                        logoExists = true;

                    } else {

                        logoImageView.setVisibility(View.GONE);
                    }

                    // Кнопка чека

                    Button receiptButton = view.findViewById(R.id.receiptButton);
                    receiptButton.setTypeface(blackFont);

                    // The receipt button appears only when "receipt" is "1". It then sets
                    // receiptExists, which also feeds the height rule below.
                    if (items.optJSONObject(position).optString("receipt", "0").equals("1")) {

                        receiptButton.setVisibility(View.VISIBLE);
                        // The charge id is stored on the button as its tag, defaulting to "0", so
                        // a click handler can tell which receipt to request.
                        receiptButton.setTag(items.optJSONObject(position).optString("id", "0"));

                        receiptExists = true;

                    } else {

                        receiptButton.setVisibility(View.GONE);
                    }

                } else {

                    // Failed charges show the server-supplied "status" text in place of the logo
                    // and receipt controls.
                    view = inflater.inflate(R.layout.list_history_full_fault, null);

                    TextView statusView = view.findViewById(R.id.statusView);
                    statusView.setTypeface(regularFont);
                    statusView.setText(items.optJSONObject(position).optString("status", ""));
                }

                // These four views exist in both full layouts, so they are filled after either
                // branch.
                TextView totalView = view.findViewById(R.id.totalView);
                TextView dateView = view.findViewById(R.id.dateView);
                TextView timeView = view.findViewById(R.id.timeView);
                TextView descriptionView = view.findViewById(R.id.descriptionView);

                totalView.setTypeface(blackFont);
                dateView.setTypeface(regularFont);
                timeView.setTypeface(regularFont);
                descriptionView.setTypeface(regularFont);

                totalView.setText(items.optJSONObject(position).optString("total", ""));
                dateView.setText(items.optJSONObject(position).optString("date", ""));
                timeView.setText(items.optJSONObject(position).optString("time", ""));
                // The description is cleared here, so the getText() read while building the
                // pre-authorisation line always contributes an empty string.
                descriptionView.setText("");

                String smallInfoString = "";

                // Bonus and pre-authorisation lines are added only for successful charges.
                if (items.optJSONObject(position).optString("success", "0").equals("1")) {

                    String bonusString = items.optJSONObject(position).optString("bonus", "");
                    // Values "0" and "0.00" count as no bonus. For example, bonus "15" gives
                    // "<history_bonus> 15<br />" before the main description.
                    if (bonusString.length() > 0 && !bonusString.equals("0") && !bonusString.equals("0.00")) {

                        smallInfoString = context.getString(R.string.history_bonus) + " " + bonusString + "<br />";
                    }

                    String preAuthString = items.optJSONObject(position).optString("total_preauth", "");
                    // The pre-authorised amount is shown only when its text differs from "total".
                    // For example, total "500" with total_preauth "1000" adds "<history_preauth>
                    // 1000<br />". Equal strings add nothing.
                    if (preAuthString.length() > 0 && !preAuthString.equals(items.optJSONObject(position).optString("total", ""))) {

                        smallInfoString += descriptionView.getText() + context.getString(R.string.history_preauth) + " " + preAuthString + "<br />";
                    }
                }

                // Html.fromHtml with a mode flag exists only from Android N. Older versions use
                // the single-argument form with the same markup.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    // The final text is the optional lines, then litres and price, then brand,
                    // then address, each separated by <br />.
                    descriptionView.setText(Html.fromHtml(smallInfoString +
                            items.optJSONObject(position).optString("liters", "") + " " + context.getString(R.string.history_price) +
                            " " + items.optJSONObject(position).optString("price", "") + "<br />" +
                            items.optJSONObject(position).optString("brand", "") + "<br />" +
                            items.optJSONObject(position).optString("address", ""), Html.FROM_HTML_MODE_LEGACY));

                } else {

                    descriptionView.setText(Html.fromHtml(smallInfoString +
                            items.optJSONObject(position).optString("liters", "") + " " + context.getString(R.string.history_price) +
                            " " + items.optJSONObject(position).optString("price", "") + "<br />" +
                            items.optJSONObject(position).optString("brand", "") + "<br />" +
                            items.optJSONObject(position).optString("address", "")));
                }

                // Both a logo and a receipt button are present only on successful charges. In that
                // case the description is kept at least 100 dp tall, presumably so the text column
                // lines up with those side controls.
                if (logoExists && receiptExists) {

                    // Converts 100 dp to pixels. At density 2.75 this gives floor(275.0) = 275 px.
                    descriptionView.setMinimumHeight((int) Math.floor(100 * context.getResources().getDisplayMetrics().density));
                } else {

                    // Resets the minimum height to 0 otherwise, so the text takes its natural
                    // height.
                    descriptionView.setMinimumHeight(0);
                }

            } else {

                // Brief rows use the same success rule: only "1" gives the success variant.
                if (items.optJSONObject(position).optString("success", "0").equals("1")) {

                    view = inflater.inflate(R.layout.list_history_brief_success, null);

                } else {

                    view = inflater.inflate(R.layout.list_history_brief_fault, null);
                }

                View divisorView = view.findViewById(R.id.divisor);
                ImageView shadowImageView = view.findViewById(R.id.shadow);
                ImageView topShadowImageView = view.findViewById(R.id.topShadow);

                // The row just above the expanded one hides its divisor and bottom shadow and
                // shows a top shadow instead. With selectedPosition 3, this applies to row 2.
                if (position == selectedPosition - 1) {

                    shadowImageView.setVisibility(View.GONE);
                    divisorView.setVisibility(View.GONE);
                    topShadowImageView.setVisibility(View.VISIBLE);

                } else if (position == selectedPosition + 1){

                    // The row just below the expanded one (row 4 when selectedPosition is 3) shows
                    // both the shadow and the divisor.
                    shadowImageView.setVisibility(View.VISIBLE);
                    divisorView.setVisibility(View.VISIBLE);
                    topShadowImageView.setVisibility(View.GONE);

                } else {

                    // Rows not next to the expanded row show only the divisor.
                    shadowImageView.setVisibility(View.GONE);
                    divisorView.setVisibility(View.VISIBLE);
                    topShadowImageView.setVisibility(View.GONE);
                }


                TextView totalView = view.findViewById(R.id.totalView);
                TextView descriptionView = view.findViewById(R.id.descriptionView);
                TextView dateView = view.findViewById(R.id.dateView);
                TextView timeView = view.findViewById(R.id.timeView);

                totalView.setTypeface(regularFont);
                descriptionView.setTypeface(regularFont);
                dateView.setTypeface(regularFont);
                timeView.setTypeface(regularFont);

                dateView.setText(items.optJSONObject(position).optString("date", ""));
                timeView.setText(items.optJSONObject(position).optString("time", ""));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    // Brief description is brand and litres joined by ", ", parsed as HTML like
                    // the full row.
                    descriptionView.setText(Html.fromHtml(items.optJSONObject(position).optString("brand", "") + ", " +
                            items.optJSONObject(position).optString("liters", ""), Html.FROM_HTML_MODE_LEGACY));

                } else {

                    descriptionView.setText(Html.fromHtml(items.optJSONObject(position).optString("brand", "") + ", " +
                            items.optJSONObject(position).optString("liters", "")));
                }

                // Turns list markup from "short_total" into line breaks and bullets. For example,
                // "<ul><li>A</li></ul>" becomes "<br /> &#8226; A<br /><br />".
                String htmlTotal = items.optJSONObject(position).optString("short_total", "");
                htmlTotal = htmlTotal.replace("</li>", "<br />");
                htmlTotal = htmlTotal.replace("<li>", " &#8226; ");
                htmlTotal = htmlTotal.replace("<ul>", "<br />");
                htmlTotal = htmlTotal.replace("</ul>", "<br />");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    totalView.setText(Html.fromHtml(htmlTotal, Html.FROM_HTML_MODE_LEGACY));

                } else {

                    totalView.setText(Html.fromHtml(htmlTotal));
                }
            }

        } else {

            // Placeholder row for an empty history. Only the font is set; its text comes from the
            // layout.
            view = inflater.inflate(R.layout.list_history_noitems, null);
            TextView emptyView = view.findViewById(R.id.emptyView);
            emptyView.setTypeface(regularFont);
        }

        return view;
    }
}
