/*
 * Renders map markers for station items: a single item gets a fixed pin drawable, and a group of
 * two or more is drawn as a badge with its member count painted in the middle. Groups of 100 or
 * more use the big badge background, smaller ones the regular one. Both backgrounds come from an
 * application-wide bitmap cache keyed by name; on a miss the drawable is decoded and an immutable
 * copy is stored. Each render draws on its own mutable copy, so the count is never painted onto
 * the cached bitmap. The typeface and text size are set up once in the constructor.
 */
package ru.meldetro.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import ru.meldetro.meldetro.Meldetro;
import ru.meldetro.meldetro.R;

public class ClusterRenderer extends DefaultClusterRenderer<StationClusterItem> {

    private Context context;
    private int titleTextSize;
    private Typeface clusterTypeface;

    public ClusterRenderer(Context context, GoogleMap map, ClusterManager<StationClusterItem> clusterManager) {
        super(context, map, clusterManager);
        this.context = context;

        clusterTypeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/GothamPro-Black.otf");
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Scales 21 by screen density and rounds down, e.g. density 2.0 gives 42 px and density
        // 1.5 gives 31 px.
        this.titleTextSize = (int)Math.floor(21 * metrics.density);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<StationClusterItem> cluster) {
        // A one-item cluster falls through to the plain item pin instead of a badge showing "1".
        return cluster.getSize() > 1;
    }

    @Override
    protected void onBeforeClusterItemRendered(StationClusterItem item, MarkerOptions markerOptions) {
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_point));
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<StationClusterItem> cluster, MarkerOptions markerOptions) {
        Bitmap bitmap;
        int count = cluster.getSize();

        if (count >= 100) {
            bitmap = ((Meldetro)context.getApplicationContext()).bitmapCache.get("icon_map_cluster_big");
            // A missing entry and a zero-sized entry are both treated as a cache miss and decoded
            // again.
            if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_map_cluster_big).copy(Bitmap.Config.ARGB_8888, true);
                // The cache gets its own immutable copy, separate from the mutable bitmap about to
                // be drawn on.
                if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) ((Meldetro)context.getApplicationContext()).bitmapCache.put("icon_map_cluster_big", bitmap.copy(Bitmap.Config.ARGB_8888, false));
            } else {
                // The copy is mutable so the Canvas below can draw on it while the cached bitmap
                // stays unchanged.
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
        } else {
            bitmap = ((Meldetro)context.getApplicationContext()).bitmapCache.get("icon_map_cluster");
            if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_map_cluster).copy(Bitmap.Config.ARGB_8888, true);
                if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) ((Meldetro)context.getApplicationContext()).bitmapCache.put("icon_map_cluster", bitmap.copy(Bitmap.Config.ARGB_8888, false));
            } else {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
        }

        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(Color.parseColor("#FFF212"));
            paint.setTextSize(titleTextSize);
            paint.setTypeface(clusterTypeface);
            paint.setTextAlign(Paint.Align.CENTER);
            int x = canvas.getWidth() / 2;
            // Ascent is negative and descent positive, so subtracting their average moves the
            // baseline until the glyphs sit centred, then 2 px lower. For example, height 100,
            // ascent -40 and descent 10 give 50 + 15 + 2 = 67.
            float y = canvas.getHeight() / 2 - ((paint.getFontMetrics().ascent + paint.getFontMetrics().descent) / 2) + 2;
            canvas.drawText(String.valueOf(count), x, y, paint);
            canvas.save();
        }

        // The marker gets a separate immutable copy, which is why the working bitmap can be
        // recycled on the next line.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, false)));
        bitmap.recycle();
    }
}
