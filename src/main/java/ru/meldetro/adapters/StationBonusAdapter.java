/*
 * Lists station counts per network under a fixed header row. Position 0 always uses the
 * noitems-header layout. Each later position n shows items[n-1] with its "counts" value, the
 * bonus_stations label, "name" and a logo loaded asynchronously. getCount() adds one for the
 * header, so an empty array still yields the header row alone.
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

public class StationBonusAdapter extends BaseAdapter {

    private Context context;
    private JSONArray items;

    public StationBonusAdapter(Context c, JSONArray a) {
        context = c;
        items = a;
    }

    @Override
    public int getCount() {
        // For example, 3 entries give 4 rows and an empty array gives 1.
        if(items.length() > 0) {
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

        // Rows after the header read items[i-1], so position 1 shows items[0] and the last
        // position shows the final element.
        if(i > 0){
            v = vi.inflate(R.layout.list_bonus_item, null);

            TextView bonusValue = (TextView) v.findViewById(R.id.bonusValue);
            bonusValue.setTypeface(tfMain);
            // A missing "counts" shows "0", and the word beside it is always the bonus_stations
            // string rather than a value from the data.
            bonusValue.setText(items.optJSONObject(i-1).optString("counts", "0"));

            TextView bonusWord = (TextView) v.findViewById(R.id.bonusWord);
            bonusWord.setTypeface(tfMain);
            bonusWord.setText(R.string.bonus_stations);

            TextView bonusName = (TextView) v.findViewById(R.id.bonusName);
            bonusName.setTypeface(tfMain);
            bonusName.setText(items.optJSONObject(i-1).optString("name", ""));

            ImageView logo = (ImageView) v.findViewById(R.id.bonusLogo);
            if (items.optJSONObject(i-1).optString("logo", "").length() > 0) {
                logo.setVisibility(View.VISIBLE);
                ImageLoader imageLoader = new ImageLoader(context, logo, items.optJSONObject(i-1).optString("logo", ""));
                ((Meldetro) context.getApplicationContext()).executor.execute(imageLoader);
            } else {
                logo.setVisibility(View.GONE);
            }
        } else {
            // Header row. Only its typeface is set here, so its text comes from the layout.
            v = vi.inflate(R.layout.list_bonus_noitems_header, null);
            TextView emptyView = (TextView) v.findViewById(R.id.emptyView);
            emptyView.setTypeface(tfMain);
        }

        return v;
    }
}
