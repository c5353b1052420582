/*
 * Turns a JSON array of station fillers into one button per entry, choosing the button's layout
 * from the entry's "status" and from whether its "id" equals selectedId. getCount is the array
 * length and getView reads the entry at the same position, so every entry must be a JSON object.
 * The button's text and its tag are both the id, or "0" when the entry has none.
 */
package ru.meldetro.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.meldetro.meldetro.R;

public class FillerAdapter extends BaseAdapter {
    private Context context;
    private String selectedId;
    private JSONArray stations;

    public FillerAdapter(Context c, JSONArray stations, String selectedId){
        context = c;
        this.stations = stations;
        this.selectedId = selectedId;
    }

    @Override
    public int getCount() {
        return stations.length();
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
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Typeface gpBoldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro-Bold.otf");
        final View itemView;
        int layout = R.layout.list_station_filler_item;
        JSONObject filler = stations.optJSONObject(position);
        // Busy or filling wins over selection, and selection wins over unpaid, so a selected
        // filler whose status is "busy" still gets the unavailable layout. An empty selectedId
        // turns highlighting off, so entries without "id" are not highlighted through the "0"
        // default.
        if (filler.optString("status", "0").equals("filling") || filler.optString("status", "0").equals("busy")){
            layout = R.layout.list_station_filler_item_unavailable;
        } else if (selectedId.length() > 0 && filler.optString("id", "0").equals(selectedId)){
            layout = R.layout.list_station_filler_item_selected;
        } else if (filler.optString("status", "0").equals("unpaid")){
            layout = R.layout.list_station_filler_item_unpaid;
        }
        itemView = inflater.inflate(layout, null);
        Button fillerButton = itemView.findViewById(R.id.fillerButton);
        fillerButton.setText(filler.optString("id", "0"));
        fillerButton.setTypeface(gpBoldTypeface);
        fillerButton.setTag(filler.optString("id", "0"));
        return itemView;
    }
}
