package ru.meldetro.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.meldetro.meldetro.R;

/**
 * Spinner adapter that draws both the selected item and the popup rows in one typeface. Only the
 * selected item is also given the colorLBlue colour.
 */
public class FontArrayAdapter extends ArrayAdapter<String> {

    Context context;
    Typeface typeface;

    public FontArrayAdapter(Context context, int textViewResourceId, List<String> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        // Loaded once per adapter and shared by every row.
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/GothamPro.otf");
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Cast the drop down items (popup items) as text view
        TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
        // Set the typeface
        tv.setTypeface(typeface);
        return tv;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Cast the spinner collapsed item (selected item) as text view
        TextView tv = (TextView) super.getView(position, convertView, parent);
        // Set the typeface
        tv.setTypeface(typeface);
        // Set text color
        tv.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getResources().getColor(R.color.colorLBlue, null) : context.getResources().getColor(R.color.colorLBlue));
        // Return the view
        return tv;
    }
}
