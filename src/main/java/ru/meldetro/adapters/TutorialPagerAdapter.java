/*
 * Feeds a ViewPager one tutorial page per JSON item. Each page is inflated, added to the container
 * and filled with the item's title and description, and the image is loaded on the application's
 * executor. The page View itself is the key object: isViewFromObject compares by identity, and
 * destroyItem removes that View.
 */
package ru.meldetro.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;

import ru.meldetro.meldetro.Meldetro;
import ru.meldetro.meldetro.R;
import ru.meldetro.library.ImageLoader;

public class TutorialPagerAdapter extends PagerAdapter {

    private Context context;
    private JSONArray items;

    public TutorialPagerAdapter(Context context, JSONArray items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // One page per array entry; every entry is read with optJSONObject and expected to be an
        // object.
        return items.length();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // Works because instantiateItem returns the page view itself as its key.
        return obj == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false and then added by hand, because the pager expects
        // instantiateItem itself to add the page to the container.
        View v = inflater.inflate(R.layout.list_tutorial_item, container, false);
        container.addView(v);

        // Typefaces
        Typeface typefaceReg = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro.otf");
        Typeface typefaceBlack = Typeface.createFromAsset(context.getAssets(), "fonts/Bender-Black.otf");

        // Image view
        ImageView imageView = (ImageView)v.findViewById(R.id.imageView);
        String imageUrl = items.optJSONObject(position).optString("image", "");
        if (imageUrl.length() > 0) {
            // Threading
            ((Meldetro)context.getApplicationContext()).executor.execute(new ImageLoader(context, imageView, imageUrl));
        } else {
            // With no URL the image is cleared, so the page shows no picture.
            imageView.setImageBitmap(null);
        }
        // Title view
        TextView title = (TextView)v.findViewById(R.id.titleView);
        title.setTypeface(typefaceBlack);
        title.setText(items.optJSONObject(position).optString("title", ""));
        // Description view
        TextView description = (TextView)v.findViewById(R.id.descriptionView);
        description.setTypeface(typefaceReg);
        description.setText(items.optJSONObject(position).optString("description", ""));

        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the View that instantiateItem returned, so it can be removed directly.
        container.removeView((View) object);
    }
}
