/*
 * Builds the rows of an about list from a JSONArray, one row per element, and picks the layout
 * from each element's "type" string. Header, list and default rows rewrite the list tags in
 * "value" to bullet lines and render the result with Html.fromHtml. On API 24 and above they use
 * the legacy-mode overload. Image rows pass the "value" URL to an ImageLoader run on the executor
 * held by the application object. getItem returns null and getItemId returns 0 for every position.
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

import ru.meldetro.meldetro.Meldetro;
import ru.meldetro.meldetro.R;
import ru.meldetro.library.ImageLoader;

public class AboutAdapter extends BaseAdapter {

    private Context context;
    /**
     * getCount reports this array's length, so each element becomes one row. getView reads each
     * element's "type" and "value" by position.
     */
    private JSONArray items;

    public AboutAdapter(Context c, JSONArray a) {
        context = c;
        items = a;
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
        // The recycled view argument is not used. Every call inflates a new row and loads the
        // typefaces from assets again.
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Typeface tfMain = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro.otf");
        Typeface tfMainBlack = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro-Black.otf");
        Typeface tfMainBold = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro-Bold.otf");

        // An element with no "type" gets "", which falls to the default branch.
        String tag = items.optJSONObject(i).optString("type", "");

        switch (tag) {
            case "header":
                // Header rows use the item layout in the bold face. List and default rows use the
                // regular face.
                v  = vi.inflate(R.layout.list_about_item, null);
                TextView headerItem = (TextView) v.findViewById(R.id.itemView);
                headerItem.setTypeface(tfMainBold);
                String description = items.optJSONObject(i).optString("value", "");
                // List tags become breaks and a bullet entity before parsing, so list items show
                // as bullet lines. Example: "<ul><li>A</li><li>B</li></ul>" becomes "<br />
                // &#8226; A<br /> &#8226; B<br /><br />".
                description = description
                        .replace("</li>", "<br />")
                        .replace("<li>", " &#8226; ")
                        .replace("<ul>", "<br />")
                        .replace("</ul>", "<br />");
                // FROM_HTML_MODE_LEGACY needs API 24 (N). Older devices use the one-argument
                // fromHtml.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){headerItem.setText(Html.fromHtml(description,Html.FROM_HTML_MODE_LEGACY));} else{headerItem.setText(Html.fromHtml(description));}
                break;

            case "list":
                v  = vi.inflate(R.layout.list_about_list, null);
                TextView listItem = (TextView) v.findViewById(R.id.itemView);
                listItem.setTypeface(tfMain);
                String list = items.optJSONObject(i).optString("value", "");
                // Same tag-to-bullet rewrite as the header branch, so a "list" value such as
                // "<li>A</li>" shows as " • A" followed by a line break.
                list = list
                        .replace("</li>", "<br />")
                        .replace("<li>", " &#8226; ")
                        .replace("<ul>", "<br />")
                        .replace("</ul>", "<br />");
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){listItem.setText(Html.fromHtml(list,Html.FROM_HTML_MODE_LEGACY));} else{listItem.setText(Html.fromHtml(list));}
                break;

            case "image":
                v  = vi.inflate(R.layout.list_about_image, null);
                ImageView logo = (ImageView) v.findViewById(R.id.itemView);
                String image = items.optJSONObject(i).optString("value", "");
                // An empty "value" sets the image view to GONE so the row takes no image space.
                // Otherwise the view is shown and filled later, off the calling thread.
                if (image.length() > 0) {
                    logo.setVisibility(View.VISIBLE);
                    ImageLoader imageLoader = new ImageLoader(context, logo, image);
                    ((Meldetro) context.getApplicationContext()).executor.execute(imageLoader);
                } else {
                    logo.setVisibility(View.GONE);
                }
                break;

            default:
                // For untyped or unknown rows, position 0 uses list_about_item and every later
                // position uses list_about_item_nom. For example, an untyped first row and an
                // untyped third row get different layouts.
                if(i > 0){
                    v  = vi.inflate(R.layout.list_about_item_nom, null);
                } else {
                    v  = vi.inflate(R.layout.list_about_item, null);
                }
                TextView defaultItem = (TextView) v.findViewById(R.id.itemView);
                defaultItem.setTypeface(tfMain);
                String defaultText = items.optJSONObject(i).optString("value", "");
                defaultText = defaultText
                        .replace("</li>", "<br />")
                        .replace("<li>", " &#8226; ")
                        .replace("<ul>", "<br />")
                        .replace("</ul>", "<br />");
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){defaultItem.setText(Html.fromHtml(defaultText,Html.FROM_HTML_MODE_LEGACY));} else{defaultItem.setText(Html.fromHtml(defaultText));}
                break;
        }

        return v;
    }
}
