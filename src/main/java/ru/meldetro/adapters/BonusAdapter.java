/*
 * Lists bonus balances with one row per JSON object. It starts with an empty array and loaded set
 * to false, so it shows nothing until setItems() supplies data. After that it shows one row per
 * entry, or a single empty-state row if the array is empty. Each entry row shows "total", "word",
 * "name" and a logo loaded asynchronously through ImageLoader.
 */
package ru.meldetro.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;

import ru.meldetro.meldetro.Meldetro;
import ru.meldetro.meldetro.R;
import ru.meldetro.library.ImageLoader;

public class BonusAdapter extends BaseAdapter {

    private Context context;
    private JSONArray items;
    /**
     * Separates "not fetched yet" from "fetched but empty": the first gives 0 rows, the second
     * gives one placeholder row.
     */
    private Boolean loaded;

    public BonusAdapter(Context c) {
        context = c;
        items = new JSONArray();
        loaded = false;
    }

    public void setItems(JSONArray a){
        items = a;
        loaded = true;
        // Makes the attached list call getCount() and getView() again with the new array.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // For example, before setItems() the count is 0. After setItems() with 3 entries it is 3.
        // After setItems() with an empty array it is 1, the placeholder.
        if(loaded) {
            if(items.length() > 0) {
                return items.length();
            } else {
                return 1;
            }
        } else {
            return 0;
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

        // With an empty array the single row counted by getCount() is the no-items layout, so
        // position 0 never indexes the empty array.
        if(items.length() > 0) {

            v = vi.inflate(R.layout.list_bonus_item, null);

            TextView bonusValue = (TextView) v.findViewById(R.id.bonusValue);
            bonusValue.setTypeface(tfMain);
            // A missing "total" shows "0.00", and a missing "word" falls back to the
            // bonus_word_default string resource.
            bonusValue.setText(items.optJSONObject(i).optString("total", "0.00"));

            TextView bonusWord = (TextView) v.findViewById(R.id.bonusWord);
            bonusWord.setTypeface(tfMain);
            bonusWord.setText(items.optJSONObject(i).optString("word", context.getString(R.string.bonus_word_default)));

            TextView bonusName = (TextView) v.findViewById(R.id.bonusName);
            bonusName.setTypeface(tfMain);
            bonusName.setText(items.optJSONObject(i).optString("name", ""));

            ImageView logo = (ImageView) v.findViewById(R.id.bonusLogo);
            // A logo URL is loaded on the application's executor. An empty or missing "logo" hides
            // the image view.
            if (items.optJSONObject(i).optString("logo", "").length() > 0) {
                logo.setVisibility(View.VISIBLE);
                ImageLoader imageLoader = new ImageLoader(context, logo, items.optJSONObject(i).optString("logo", ""));
                ((Meldetro) context.getApplicationContext()).executor.execute(imageLoader);
            } else {
                logo.setVisibility(View.GONE);
            }

        } else {
            v = vi.inflate(R.layout.list_bonus_noitems, null);
            TextView emptyView = (TextView) v.findViewById(R.id.emptyView);
            emptyView.setTypeface(tfMain);
        }

        return v;
    }
}
