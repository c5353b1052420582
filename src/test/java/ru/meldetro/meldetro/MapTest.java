package ru.meldetro.meldetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import ru.meldetro.adapters.MapAdapter;

/** Stations on the map and in the nearby list, location, choosing a station and the route menu. */
@Config(qualifiers = "w360dp-h640dp")
public class MapTest extends JobTest {

    /** The phone has GPS, the app may use it and it is on. */
    static LocationManager gpsOn() {
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Shadows.shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    static void fix(LocationManager lm, double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        Shadows.shadowOf(lm).simulateLocation(location);
    }

    /** Starts the app from the launcher (tutorial already seen) and waits for the start splash to end. */
    static MapActivity openMap() {
        prefs().putSetting("tutorial_viewed", "1");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), MapActivity.class);
        MapActivity map = launch(MapActivity.class, launcher);
        waitFor("the start splash to end", () -> map.findViewById(R.id.startSplash).getVisibility() == View.GONE);
        return map;
    }

    /** Opens the map with a fix at lat/lng and waits for the nearby list. */
    static MapActivity openNear(double lat, double lng) {
        LocationManager lm = gpsOn();
        MapActivity map = openMap();
        fix(lm, lat, lng);
        waitFor("the nearby list", () -> adapter(map).getJsonItem(0) != null);
        pass(1500);
        return map;
    }

    static MapAdapter adapter(MapActivity map) {
        return (MapAdapter) ((ListView) map.findViewById(R.id.content_map)).getAdapter();
    }

    static List<String> rowIds(MapActivity map) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter(map).getCount(); i++) {
            JSONObject item = adapter(map).getJsonItem(i);
            if (item != null) ids.add(item.optString("id"));
        }
        return ids;
    }

    static GoogleMap googleMap(MapActivity map) {
        try {
            Field f = MapActivity.class.getDeclaredField("googleMap");
            f.setAccessible(true);
            return (GoogleMap) f.get(map);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String icon(MapActivity map, Marker marker) {
        return marker.getIcon().resourceId == 0 ? "cluster" : map.getResources().getResourceEntryName(marker.getIcon().resourceId);
    }

    static Marker markerAt(MapActivity map, double lat, double lng) {
        for (Marker m : googleMap(map).getMarkers()) {
            if (Math.abs(m.getPosition().latitude - lat) < 1e-6 && Math.abs(m.getPosition().longitude - lng) < 1e-6) return m;
        }
        return null;
    }

    int stationGets() {
        int n = 0;
        for (String r : server.requests()) if (r.startsWith("station/get?x1=")) n++;
        return n;
    }

    @Test
    public void stationsOnTheMapClusterAndPoint() {
        MapActivity map = openMap();
        GoogleMap gm = googleMap(map);
        waitFor("markers", () -> gm.getMarkers().size() == 2);
        // Start view: the four Moscow stations form one cluster, Almaty is a point.
        assertEquals("cluster", icon(map, markerAt(map, 55.768, 37.601)));
        assertEquals("icon_map_point", icon(map, markerAt(map, 43.238, 76.945)));

        // A cluster tap zooms in one level; the new box is asked for one second after the camera stops.
        int gets = stationGets();
        float zoom = gm.a().b;
        assertTrue(gm.click(markerAt(map, 55.768, 37.601)));
        assertEquals(zoom + 1, gm.a().b, 0.001);
        pass(600);
        assertEquals(gets, stationGets());
        pass(800);
        assertEquals(gets + 1, stationGets());

        for (int i = 0; i < 12 && markerAt(map, 55.705, 37.583) == null; i++) {
            gm.click(markerAt(map, 55.768, 37.601));
            pass(1500);
        }
        Marker point = markerAt(map, 55.705, 37.583);
        assertEquals("icon_map_point", icon(map, point));

        // A marker tap selects its station: first row and the highlighted marker; the camera stays.
        zoom = gm.a().b;
        assertTrue(gm.click(point));
        assertEquals("2", rowIds(map).get(0));
        assertEquals("icon_map_point_selected", icon(map, markerAt(map, 55.705, 37.583)));
        assertEquals(zoom, gm.a().b, 0.001);
    }

    @Test
    public void nearbyListRowTapAndLocationButton() {
        MapActivity map = openNear(55.75, 37.62);
        GoogleMap gm = googleMap(map);
        // The stations around the user, nearest first, distances computed by the app.
        assertEquals(List.of("1", "2", "3", "4"), rowIds(map));
        assertEquals("2 \u043a\u043c", adapter(map).getJsonItem(0).optString("distance"));
        assertTrue(server.requests().contains("station/get?position_x=55.75&position_y=37.62&x1=51.75&x2=59.75&y1=33.62&y2=41.62&lng=en"));
        // The first answer centres the map on the user, zoomed so the nearest station (2 km) fits.
        assertEquals(55.75, gm.a().a.latitude, 1e-9);
        assertEquals(12, gm.a().b, 0.001);

        // A row tap makes that station the first row and centres the map on it.
        ListView list = map.findViewById(R.id.content_map);
        list.performItemClick(list.getChildAt(2), 2, 0);
        waitFor("the tapped station first", () -> rowIds(map).get(0).equals("3"));
        assertEquals(List.of("3", "1", "2", "4"), rowIds(map));
        assertEquals(55.651, gm.a().a.latitude, 1e-9);
        assertEquals(16, gm.a().b, 0.001);

        // The location button brings the user back, zoomed so the first row's station (11 km) fits.
        map.findViewById(R.id.mapLocationButton).performClick();
        assertEquals(55.75, gm.a().a.latitude, 1e-9);
        assertEquals(10, gm.a().b, 0.001);

        // An upward drag on the list moves the outer view (2.5 times the finger), not the list.
        View scroll = map.findViewById(R.id.scrollView);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        for (int y = 190; y >= 160; y -= 10) list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 160, 0));
        pass(1000);
        assertEquals(100, scroll.getScrollY());
    }

    @Test
    public void firstAnswerBeforeTheMapIsReadyStillCentresIt() {
        LocationManager lm = gpsOn();
        prefs().putSetting("tutorial_viewed", "1");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), MapActivity.class);
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, launcher).create();
        // The map is still loading: its hand-over, posted by MapView, is held back.
        Runnable mapLoad = null;
        ShadowPausedMessageQueue queue = (ShadowPausedMessageQueue) Shadows.shadowOf(Looper.getMainLooper().getQueue());
        for (Message m = queue.getHead(), prev = null; m != null; prev = m, m = Shadows.shadowOf(m).getNext()) {
            if (m.getCallback() != null && m.getCallback().getClass().getName().contains("MapView")) {
                mapLoad = m.getCallback();
                if (prev == null) queue.setHead(Shadows.shadowOf(m).getNext()); else Shadows.shadowOf(prev).setNext(Shadows.shadowOf(m).getNext());
                break;
            }
        }
        assertNotNull(mapLoad);
        MapActivity map = controller.start().postCreate(null).resume().visible().get();
        fix(lm, 55.75, 37.62);
        waitFor("the nearby list", () -> adapter(map).getJsonItem(0) != null);
        assertNull(googleMap(map));

        mapLoad.run();
        pass(200);
        assertEquals(55.75, googleMap(map).a().a.latitude, 1e-9);
        assertEquals(12, googleMap(map).a().b, 0.001);
    }
}
