/*
 * Shows stations as rows, reading "name", "address", "distance" and "logo" from the JSON object at
 * each position. setItems() swaps in a new array and asks the list to redraw, and getCount()
 * follows the array's length. Logos load on the application's executor through ImageLoader, and
 * rows without a logo hide the image view.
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

public class StationAdapter extends BaseAdapter {

    private Context context;
    private JSONArray items;

    public StationAdapter(Context c, JSONArray a) {
        context = c;
        items = a;
    }

    /**
     * Replaces the data wholesale. notifyDataSetChanged() then makes the list rebuild its rows
     * from the new array.
     */
    public void setItems(JSONArray a){
        this.items = a;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.length();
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

        // A new row is inflated on every call. The recycled view argument is not used.
        v = vi.inflate(R.layout.list_bonus_station, null);

        TextView regularName = (TextView) v.findViewById(R.id.regularName);
        regularName.setTypeface(tfMain);
        String value = items.optJSONObject(i).optString("name", "");
        // optString with a "" default gives an empty string for a missing key, so a row with no
        // name shows blank text.
        if (value.length() <= 0) {
            value = "";
        }
        regularName.setText(value);

        TextView regularAddress = (TextView) v.findViewById(R.id.regularAddress);
        regularAddress.setTypeface(tfMain);
        value = items.optJSONObject(i).optString("address", "");
        if (value.length() <= 0) {
            value = "";
        }
        regularAddress.setText(value);

        TextView regularDistance = (TextView) v.findViewById(R.id.regularDistance);
        regularDistance.setTypeface(tfMain);
        value = items.optJSONObject(i).optString("distance", "");
        // The bonus_distance label is added only when a distance exists. For example, "350"
        // becomes the label, a space, then "350", and a missing distance leaves the view empty
        // with no label.
        if (value.length() > 0) {
            value = context.getString(R.string.bonus_distance) + " " + value;
        } else {
            value = "";
        }
        regularDistance.setText(value);

        ImageView logo = (ImageView) v.findViewById(R.id.regularLogo);
        // An empty "logo" sets the image view to GONE. Otherwise the view is shown and the URL is
        // handed to ImageLoader on the application executor.
        if (items.optJSONObject(i).optString("logo", "").length() > 0) {
            logo.setVisibility(View.VISIBLE);
            ImageLoader imageLoader = new ImageLoader(context, logo, items.optJSONObject(i).optString("logo", ""));
            ((Meldetro) context.getApplicationContext()).executor.execute(imageLoader);
        } else {
            logo.setVisibility(View.GONE);
        }

        return v;
    }
}
