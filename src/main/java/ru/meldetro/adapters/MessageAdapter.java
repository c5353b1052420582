/*
 * Shows one message thread from a JSONArray, where the element at index 0 is the main message and
 * later elements are replies. The main message gets a layout with optional title, optional date,
 * body and an optional image loaded asynchronously through ImageLoader. Each reply uses an
 * outgoing or incoming layout chosen by its "out" flag, with an optional date and a body. setItems
 * swaps the array and redraws the list.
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

/**
 * Адаптер сообщения
 */
public class MessageAdapter extends BaseAdapter {

    /**
     * Used for inflation, font assets and reaching the application's executor.
     */
    private Context context;
    /**
     * Thread data. The element at index 0 is always rendered as the main message.
     */
    private JSONArray items;

    public MessageAdapter(Context context, JSONArray items) {

        this.context = context;
        this.items = items;
    }

    public void setItems(JSONArray array) {

        this.items = array;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With no elements the count is 0, so getView is never called with position 0 on an empty
        // array.
        if (items.length() > 0) {
            return items.length();
        } else {
            return 0;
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

    /**
     * Inflates a new view on every call and ignores convertView. The three row layouts differ, and
     * each is filled in full.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Typeface regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro.otf");
        Typeface blackFont = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro-Black.otf");
        Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro-Bold.otf");

        // Only the first element gets the main-message layout. Its own fields, such as "out", are
        // not consulted.
        if (position == 0) {

            view = inflater.inflate(R.layout.list_message_main, null);

            // Заголовок

            TextView titleView = view.findViewById(R.id.titleView);
            titleView.setTypeface(blackFont);

            // A title or date that is empty or missing is hidden rather than left as a blank line.
            if (items.optJSONObject(position).optString("title", "").length() > 0) {

                titleView.setText(items.optJSONObject(position).optString("title", ""));
                titleView.setVisibility(View.VISIBLE);

            } else {

                titleView.setVisibility(View.GONE);
            }

            // Дата

            TextView dateView = view.findViewById(R.id.dateView);
            dateView.setTypeface(regularFont);

            if (items.optJSONObject(position).optString("date", "").length() > 0) {

                dateView.setText(items.optJSONObject(position).optString("date", ""));
                dateView.setVisibility(View.VISIBLE);

            } else {

                dateView.setVisibility(View.GONE);
            }

            // Текст

            TextView bodyView = view.findViewById(R.id.bodyView);
            bodyView.setTypeface(regularFont);
            bodyView.setText(items.optJSONObject(position).optString("body", ""));

            // Картинка

            ImageView imageView =  view.findViewById(R.id.imageView);

            // A non-empty "image" value is made visible at once and filled by ImageLoader on the
            // executor, off the UI thread.
            if (items.optJSONObject(position).optString("image", "").length() > 0) {

                imageView.setVisibility(View.VISIBLE);
                ((Meldetro) context.getApplicationContext()).executor.execute(new ImageLoader(context, imageView, items.optJSONObject(position).optString("image", "")));

            } else {

                imageView.setVisibility(View.GONE);
            }

        } else {

            // Only "out" equal to "1" gives the outgoing layout. A missing or other value gives
            // the incoming one.
            if (items.optJSONObject(position).optString("out", "").equals("1")) {

                view = inflater.inflate(R.layout.list_message_out, null);

                // Дата

                TextView dateView = view.findViewById(R.id.dateView);
                dateView.setTypeface(regularFont);

                if (items.optJSONObject(position).optString("date", "").length() > 0) {

                    dateView.setText(items.optJSONObject(position).optString("date", ""));
                    dateView.setVisibility(View.VISIBLE);

                } else {

                    dateView.setVisibility(View.GONE);
                }

            } else {

                view = inflater.inflate(R.layout.list_message_in, null);

                // Дата

                TextView dateView = view.findViewById(R.id.dateView);
                dateView.setTypeface(regularFont);

                if (items.optJSONObject(position).optString("date", "").length() > 0) {

                    dateView.setText(items.optJSONObject(position).optString("date", ""));
                    dateView.setVisibility(View.VISIBLE);

                } else {

                    dateView.setVisibility(View.GONE);
                }
            }

            // Текст

            TextView bodyView = view.findViewById(R.id.bodyView);
            // Body text is set the same way for both directions, after whichever layout was
            // inflated.
            bodyView.setTypeface(regularFont);
            bodyView.setText(items.optJSONObject(position).optString("body", ""));
        }

        return view;
    }
}
