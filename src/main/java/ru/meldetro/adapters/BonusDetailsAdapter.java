/*
 * Shows one station's bonus history. Position 0 is a summary row built from the station object,
 * and every later position shows one element of items, shifted back by one. Elements whose "mode"
 * is "1" become amount rows with value, word, HTML description and two dates. All other elements
 * become month header rows with a description. Because getCount() adds one for the summary, the
 * summary row appears even when items is empty.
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
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.meldetro.meldetro.Meldetro;
import ru.meldetro.meldetro.R;
import ru.meldetro.library.ImageLoader;

public class BonusDetailsAdapter extends BaseAdapter {

    private Context context;
    private JSONArray items;
    /**
     * Feeds only the summary row at position 0: "balance", "word", "status" and "logo".
     */
    private JSONObject station;

    public BonusDetailsAdapter(Context c, JSONArray a, JSONObject s) {
        context = c;
        items = a;
        station = s;
    }

    @Override
    public int getCount() {
        if(items.length() > 0) {
            // For example, 4 history entries give 5 rows (summary plus 4), and an empty array
            // gives just the summary row.
            return items.length() + 1;
        } else {
            return 1;
        }
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View v;
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Typeface tfMain = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro.otf");
        Typeface tfMainBlack = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro-Black.otf");
        Typeface tfMainBold = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro-Bold.otf");

        if(i > 0) {

            // Maps the list position to an array index, so position 1 reads items[0]. Every lookup
            // below uses the shifted value.
            i = i - 1;
            String tag = items.optJSONObject(i).optString("mode", "");

            // Only the exact string "1" selects the amount layout. A missing "mode" gives "" and
            // falls to the header layout.
            if (tag.equals("1")) {

                v = vi.inflate(R.layout.list_bonus_details_item, null);

                TextView bonusValue = (TextView) v.findViewById(R.id.valueView);
                bonusValue.setTypeface(tfMain);
                bonusValue.setText(items.optJSONObject(i).optString("value", "0.00"));

                TextView bonusWord = (TextView) v.findViewById(R.id.wordView);
                bonusWord.setTypeface(tfMain);
                bonusWord.setText(items.optJSONObject(i).optString("word", context.getString(R.string.bonus_word_default)));

                TextView description = (TextView) v.findViewById(R.id.descriptionView);
                description.setTypeface(tfMain);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    description.setText(Html.fromHtml(items.optJSONObject(i).optString("description", ""),Html.FROM_HTML_MODE_LEGACY));
                }else{
                    description.setText(Html.fromHtml(items.optJSONObject(i).optString("description", "")));
                }
                // A value with a leading "-", such as "-12.50", is drawn in red, and "12.50" is
                // drawn in black. For a negative value the HTML description is replaced by
                // bonus_discharge unless "fill" is "1".
                if (items.optJSONObject(i).optString("value", "0.00").startsWith("-")) {
                    if (!items.optJSONObject(i).optString("fill", "").equals("1")) {
                        description.setText(R.string.bonus_discharge);
                    }
                    // getColor(int, Theme) exists from API 23 (M). Older versions use the
                    // single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        bonusValue.setTextColor(context.getResources().getColor(R.color.colorRed, null));
                        bonusWord.setTextColor(context.getResources().getColor(R.color.colorRed, null));
                    } else {
                        bonusValue.setTextColor(context.getResources().getColor(R.color.colorRed));
                        bonusWord.setTextColor(context.getResources().getColor(R.color.colorRed));
                    }
                } else {
                    // Both branches set a colour, so every amount row gets its colour from the
                    // sign of its own value.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        bonusValue.setTextColor(context.getResources().getColor(R.color.colorBlack, null));
                        bonusWord.setTextColor(context.getResources().getColor(R.color.colorBlack, null));
                    } else {
                        bonusValue.setTextColor(context.getResources().getColor(R.color.colorBlack));
                        bonusWord.setTextColor(context.getResources().getColor(R.color.colorBlack));
                    }
                }

                TextView bonusDate = (TextView) v.findViewById(R.id.dateView);
                bonusDate.setTypeface(tfMain);
                bonusDate.setText(items.optJSONObject(i).optString("date", ""));

                // "date" and "date2" are shown as given. A missing key leaves the view blank.
                TextView bonusDateTo = (TextView) v.findViewById(R.id.date2View);
                bonusDateTo.setTypeface(tfMain);
                bonusDateTo.setText(items.optJSONObject(i).optString("date2", ""));

            } else {

                v = vi.inflate(R.layout.list_bonus_details_header, null);

                TextView bonusMonth = (TextView) v.findViewById(R.id.monthView);
                bonusMonth.setTypeface(tfMain);
                bonusMonth.setText(items.optJSONObject(i).optString("month", ""));

                TextView description = (TextView) v.findViewById(R.id.descriptionView);
                description.setTypeface(tfMain);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    description.setText(Html.fromHtml(items.optJSONObject(i).optString("description", ""), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    description.setText(Html.fromHtml(items.optJSONObject(i).optString("description", "")));
                }

            }

        } else {

            // Summary row, built from the station object alone and independent of items.
            v = vi.inflate(R.layout.list_station_bonus, null);

            TextView bonusValue = (TextView) v.findViewById(R.id.bonusValue);
            bonusValue.setTypeface(tfMain);
            bonusValue.setText(station.optString("balance", "0.00"));

            TextView bonusWord = (TextView) v.findViewById(R.id.bonusWord);
            bonusWord.setTypeface(tfMain);
            bonusWord.setText(station.optString("word", context.getString(R.string.station_bonus_word_default)));

            TextView bonusStatus = (TextView) v.findViewById(R.id.bonusStatus);
            bonusStatus.setTypeface(tfMain);
            // The status is wrapped in quotes after the station_bonus_status string. For example,
            // a status of X renders as that label, a space, then "X".
            bonusStatus.setText(context.getString(R.string.station_bonus_status) + " \"" + station.optString("status", "") + "\"");

            ImageView logo = (ImageView) v.findViewById(R.id.bonusLogo);
            // An empty or missing "logo" hides the image. Otherwise the logo is fetched on the
            // application's executor.
            if (station.optString("logo", "").length() > 0) {
                logo.setVisibility(View.VISIBLE);
                ImageLoader imageLoader = new ImageLoader(context, logo, station.optString("logo", ""));
                ((Meldetro) context.getApplicationContext()).executor.execute(imageLoader);
            } else {
                logo.setVisibility(View.GONE);
            }
        }

        return v;
    }
}
