/*
 * Drives a station list from a JSONArray of station objects, showing one expanded row at
 * selectedPosition and compact rows elsewhere. Each row is one recycled list_map layout with three
 * sublayouts (selected, regular, no-items), and getView makes exactly one of them visible. Views
 * are cached in a ViewHolder tag, so every field and visibility is rewritten on each bind.
 * setItems replaces the data after a search, resets the selection to the first station and changes
 * the empty-list message from "no position" to "no items". Logos load asynchronously through
 * ImageLoader on the application's executor.
 */
package ru.meldetro.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.meldetro.meldetro.Meldetro;
import ru.meldetro.meldetro.R;
import ru.meldetro.library.ImageLoader;

/**
 * Адаптер списка станций
 */
public class MapAdapter extends BaseAdapter {

    private Context context;
    private JSONArray items;
    /**
     * Index of the expanded station. It starts at 0 and is reset to 0 by setItems.
     */
    private int selectedPosition;
    /**
     * False until setItems is first called. It only chooses which empty-list message to show.
     */
    private Boolean searched;

    /**
     * Caches the views of one inflated list_map row, so recycled rows skip findViewById. Only one
     * of the three layout groups is visible at a time.
     */
    private static class ViewHolder {
        LinearLayout selectedLayout;
        TextView selectedName;
        TextView selectedAddress;
        TextView selectedDistance;
        TextView selectedFuels;
        ImageView selectedLogo;
        Button selectedFill;

        RelativeLayout regularLayout;
        TextView regularName;
        TextView regularAddress;
        TextView regularDistance;
        TextView regularFuels;
        ImageView regularLogo;
        ImageView regularShadow;
        ImageView regularTopShadow;

        RelativeLayout noitemLayout;
        TextView noitemView;
    }

    public MapAdapter(Context context, JSONArray items) {

        this.context = context;
        this.items = items;
        selectedPosition = 0;
        searched = false;
    }

    public void setSelectedPosition(int position) {

        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Resets selectedPosition to 0 so the first station of the new results is expanded. It also
     * sets searched, so an empty result shows map_noitems rather than map_noposition.
     */
    public void setItems(JSONArray array) {

        this.items = array;
        selectedPosition = 0;
        searched = true;
        notifyDataSetChanged();
    }

    /**
     * Returns null when the index is outside the array or the element is not an object, so callers
     * must check for null.
     */
    public JSONObject getJsonItem(int position) {

        return items.optJSONObject(position);
    }

    /**
     * An empty array still reports one row, so the no-items sublayout can be shown.
     */
    @Override
    public int getCount() {
        if (items.length() == 0) {
            return 1;
        } else {
            return items.length();
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A new row is built only when the list has no recycled view. Otherwise the holder stored
        // as the view's tag is reused.
        if (convertView == null) {

            // Создаем разметку строки списка

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates against the parent without attaching it, so the row's layout parameters
            // come from the list.
            convertView = inflater.inflate(R.layout.list_map, parent, false);

            holder = new ViewHolder();

            holder.selectedLayout = convertView.findViewById(R.id.selectedLayout);
            holder.selectedName = convertView.findViewById(R.id.selectedName);
            holder.selectedAddress = convertView.findViewById(R.id.selectedAddress);
            holder.selectedDistance = convertView.findViewById(R.id.selectedDistance);
            holder.selectedFuels = convertView.findViewById(R.id.selectedFuels);
            holder.selectedLogo = convertView.findViewById(R.id.selectedLogo);
            holder.selectedFill = convertView.findViewById(R.id.selectedFill);

            holder.regularLayout = convertView.findViewById(R.id.regularLayout);
            holder.regularName = convertView.findViewById(R.id.regularName);
            holder.regularAddress = convertView.findViewById(R.id.regularAddress);
            holder.regularDistance = convertView.findViewById(R.id.regularDistance);
            holder.regularFuels = convertView.findViewById(R.id.regularFuels);
            holder.regularLogo = convertView.findViewById(R.id.regularLogo);
            holder.regularShadow = convertView.findViewById(R.id.regularShadow);
            holder.regularTopShadow = convertView.findViewById(R.id.regularTopShadow);

            holder.noitemLayout = convertView.findViewById(R.id.noitemLayout);
            holder.noitemView = convertView.findViewById(R.id.noitemView);

            // Fonts are set once per inflated row. Recycled rows keep them, because only text and
            // visibility change on rebind.
            Typeface regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro.otf");
            Typeface blackFont = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro-Black.otf");

            holder.selectedName.setTypeface(blackFont);
            holder.selectedAddress.setTypeface(regularFont);
            holder.selectedDistance.setTypeface(regularFont);
            holder.selectedFuels.setTypeface(regularFont);
            holder.selectedFill.setTypeface(blackFont);

            holder.regularName.setTypeface(blackFont);
            holder.regularAddress.setTypeface(regularFont);
            holder.regularDistance.setTypeface(regularFont);
            holder.regularFuels.setTypeface(regularFont);

            holder.noitemView.setTypeface(regularFont);

            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        // On an empty array the adapter reports one row. That row is bound to the no-items branch
        // at the end.
        if (items.length() > 0) {

            // Получаем данные по позиции

            String name = "";
            String address = "";
            String distance = "";
            String fuels = "";
            String logo = "";

            // getJSONObject throws when the element is missing or not an object. Fields read
            // before the failure keep their values.
            try {
                name = items.getJSONObject(position).optString("name", "");
                address = items.getJSONObject(position).optString("address", "");
                distance = items.getJSONObject(position).optString("distance", "");
                fuels = items.getJSONObject(position).optString("fuels", "");

                // The expanded row uses the "logo_w" image and compact rows use "logo", so
                // selecting a row switches its logo source.
                if (position == selectedPosition) {
                    logo = items.getJSONObject(position).optString("logo_w", "");
                } else {
                    logo = items.getJSONObject(position).optString("logo", "");
                }
            } catch (Exception e) {
                // Оставшиеся поля остаются пустыми
            }

            // Добавляем данные по позиции

            if (position == selectedPosition) {

                // All three sublayouts are set on every bind. A recycled view may still show the
                // layout from its previous position.
                holder.selectedLayout.setVisibility(View.VISIBLE);
                holder.regularLayout.setVisibility(View.GONE);
                holder.noitemLayout.setVisibility(View.GONE);

                holder.selectedName.setText(name);

                holder.selectedAddress.setText(address);

                // An empty distance hides the field. Otherwise the map_distance label is joined to
                // the value with a space.
                if (distance.length() > 0) {

                    holder.selectedDistance.setVisibility(View.VISIBLE);
                    holder.selectedDistance.setText(context.getString(R.string.map_distance) + " " + distance);
                } else {

                    holder.selectedDistance.setVisibility(View.GONE);
                }

                if (fuels.length() > 0) {

                    holder.selectedFuels.setVisibility(View.VISIBLE);
                    holder.selectedFuels.setText(fuels);

                } else {

                    holder.selectedFuels.setVisibility(View.GONE);
                }

                if (logo.length() > 0) {

                    holder.selectedLogo.setVisibility(View.VISIBLE);
                    // Clears the previous bitmap from the recycled ImageView before starting the
                    // async load, so a stale logo is not shown while the new one loads.
                    holder.selectedLogo.setImageBitmap(null);
                    ((Meldetro) context.getApplicationContext()).executor.execute(new ImageLoader(context, holder.selectedLogo, logo));

                } else {

                    holder.selectedLogo.setVisibility(View.GONE);
                }

            } else {

                holder.regularLayout.setVisibility(View.VISIBLE);
                holder.selectedLayout.setVisibility(View.GONE);
                holder.noitemLayout.setVisibility(View.GONE);

                holder.regularName.setText(name);

                holder.regularAddress.setText(address);

                if (distance.length() > 0) {

                    holder.regularDistance.setVisibility(View.VISIBLE);
                    holder.regularDistance.setText(context.getString(R.string.map_distance) + " " + distance);

                } else {

                    holder.regularDistance.setVisibility(View.GONE);
                }

                if (fuels.length() > 0) {

                    holder.regularFuels.setVisibility(View.VISIBLE);
                    holder.regularFuels.setText(fuels);

                } else {

                    holder.regularFuels.setVisibility(View.GONE);
                }

                if (logo.length() > 0) {

                    holder.regularLogo.setVisibility(View.VISIBLE);
                    holder.regularLogo.setImageBitmap(null);
                    ((Meldetro) context.getApplicationContext()).executor.execute(new ImageLoader(context, holder.regularLogo, logo));

                } else {

                    holder.regularLogo.setVisibility(View.GONE);
                }

                // The row just below the expanded one shows a shadow under it. Both shadow flags
                // are set either way, so recycled rows do not keep old shadows.
                if (position == selectedPosition + 1) {

                    holder.regularShadow.setVisibility(View.VISIBLE);

                } else {

                    holder.regularShadow.setVisibility(View.GONE);
                }

                // The row just above the expanded one shows a top shadow. Only rows next to
                // selectedPosition get either shadow.
                if (position == selectedPosition - 1) {

                    holder.regularTopShadow.setVisibility(View.VISIBLE);

                } else {

                    holder.regularTopShadow.setVisibility(View.GONE);
                }
            }

        } else {

            holder.noitemLayout.setVisibility(View.VISIBLE);
            holder.selectedLayout.setVisibility(View.GONE);
            holder.regularLayout.setVisibility(View.GONE);

            // The font for noitemView was already set when the row was inflated. This repeats it
            // with a freshly loaded font asset.
            Typeface regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro.otf");
            holder.noitemView.setTypeface(regularFont);

            // Before any search the empty state shows map_noposition. After setItems it shows
            // map_noitems.
            if (searched) {

                holder.noitemView.setText(R.string.map_noitems);

            } else {

                holder.noitemView.setText(R.string.map_noposition);
            }
        }

        return convertView;
    }
}
