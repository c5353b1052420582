/*
 * Lists message titles from a JSONArray and styles each row as unread or read according to its
 * "new" flag. Read rows show a bottom shadow when the previous row is unread and a top shadow when
 * the next row is unread. An empty array yields one placeholder row. getMessageId and getJsonItem
 * let callers map a clicked position back to its message, returning empty values for the
 * placeholder position.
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
import org.json.JSONObject;

import ru.meldetro.meldetro.R;

/**
 * Адаптер сообщений
 */
public class MessageListAdapter extends BaseAdapter {

    private Context context;
    private JSONArray items;

    public MessageListAdapter(Context context, JSONArray items) {

        this.context = context;
        this.items = items;
    }

    /**
     * The bounds check covers the placeholder row. On an empty array, position 0 returns "" rather
     * than failing.
     */
    public String getMessageId(int position) {

        if (items.length() > position) {
            return items.optJSONObject(position).optString("id", "");
        } else {
            return "";
        }
    }

    public void setItems(JSONArray array) {

        this.items = array;
        notifyDataSetChanged();
    }

    /**
     * Returns null for positions at or past the end, including the placeholder row, so callers
     * must check for null.
     */
    public JSONObject getJsonItem(int position) {

        if (items.length() > position) {
            return items.optJSONObject(position);
        } else {
            return null;
        }
    }

    @Override
    public int getCount() {
        // An empty array still shows one row, the no-items layout.
        if (items.length() > 0) {
            return items.length();
        } else {
            return 1;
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
     * Inflates a new view on every call and ignores convertView. Only the regular font is applied.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Typeface regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro.otf");
        Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro-Black.otf");
        Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro-Bold.otf");


        if (items.length() > 0) {

            // Only "new" equal to "1" marks a message as unread. A missing flag counts as read.
            if (items.optJSONObject(position).optString("new", "0").equals("1")) {

                view = inflater.inflate(R.layout.list_messages_unreaded, null);
                TextView titleView = view.findViewById(R.id.titleView);
                titleView.setTypeface(regularFont);
                titleView.setText(items.optJSONObject(position).optString("title", ""));

            } else {

                view = inflater.inflate(R.layout.list_messages_readed, null);
                TextView titleView = view.findViewById(R.id.titleView);
                titleView.setTypeface(regularFont);
                titleView.setText(items.optJSONObject(position).optString("title", ""));

                ImageView topShadowImageView = view.findViewById(R.id.topShadow);
                ImageView shadowImageView = view.findViewById(R.id.shadow);

                // Bottom shadow on a read row whose previous row is unread. The position > 0 check
                // keeps the first row from reading index -1.
                if  (position > 0 && items.optJSONObject(position - 1).optString("new", "0").equals("1")) {

                    shadowImageView.setVisibility(View.VISIBLE);
                } else {

                    shadowImageView.setVisibility(View.GONE);
                }

                // Top shadow on a read row whose next row is unread. The length check keeps the
                // last row from reading past the end.
                if (position < items.length() - 1 && items.optJSONObject(position + 1).optString("new", "0").equals("1")) {

                    topShadowImageView.setVisibility(View.VISIBLE);
                } else {

                    topShadowImageView.setVisibility(View.GONE);
                }
            }

        } else {

            // Placeholder row for an empty list. Only its font is set here; its text comes from
            // the layout.
            view = inflater.inflate(R.layout.list_messages_noitems, null);
            TextView emptyView = view.findViewById(R.id.emptyView);
            emptyView.setTypeface(regularFont);
        }

        return view;
    }
}
