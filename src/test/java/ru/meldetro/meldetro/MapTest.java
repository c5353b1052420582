/*
 * Robolectric tests of MapActivity, run against a simulated GPS and the backend server that
 * JobTest provides. The static helpers build the starting state in order: gpsOn grants location
 * and turns the provider on, launcher marks the tutorial as seen, openMap waits out the start
 * splash, and fix pushes a location to the listeners the activity has registered. The tests then
 * read the result back through the nearby ListView's MapAdapter, the private GoogleMap field and
 * the server's request log. Other tests reuse openNear, rowButton and stationScreen.
 */
package ru.meldetro.meldetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.meldetro.adapters.MapAdapter;

/** Stations on the map and in the nearby list, location, choosing a station and the route menu. */
@Config(qualifiers = "w360dp-h640dp")
public class MapTest extends JobTest {
    /**
     * Fine and coarse location are always granted, denied or compared together as one array, so
     * the app's permission request must name exactly these two, in this order.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** The phone has GPS, the app may use it and it is on. */
    static LocationManager gpsOn() {
        Shadows.shadowOf(app()).grantPermissions(LOCATION);
        // Declares GPS hardware on the shadow package manager as well as granting the permission;
        // the location-off test then switches only the providers off.
        Shadows.shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    /**
     * Builds a GPS-provider fix stamped with the current wall-clock time and delivers it through
     * the shadow to every listener registered at that moment; with no listener the fix is lost.
     */
    static void fix(LocationManager lm, double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        Shadows.shadowOf(lm).simulateLocation(location);
    }

    /** From the launcher, the tutorial already seen. */
    static Intent launcher() {
        // Written before the activity is built, so it is already stored when MapActivity reads its
        // settings on start.
        prefs().putSetting("tutorial_viewed", "1");
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), MapActivity.class);
    }

    static MapActivity openMap() {
        MapActivity map = launch(MapActivity.class, launcher());
        waitFor("the start splash to end", () -> map.findViewById(R.id.startSplash).getVisibility() == View.GONE);
        return map;
    }

    /** Opens the map with a fix there and waits for the nearby list. */
    static MapActivity openNear(double lat, double lng) {
        // gpsOn runs before the activity is launched and fix runs after it, so that a listener
        // exists to receive the fix.
        LocationManager lm = gpsOn();
        MapActivity map = openMap();
        fix(lm, lat, lng);
        // The adapter returns null past its end, so a first item means the nearby answer has been
        // applied; the 1.5 s pass that follows lets the camera move and the list redraw before the
        // caller reads them.
        waitFor("the nearby list", () -> adapter(map).getJsonItem(0) != null);
        pass(1500);
        return map;
    }

    static MapAdapter adapter(MapActivity map) {
        return (MapAdapter) ((ListView) map.findViewById(R.id.content_map)).getAdapter();
    }

    static List<String> rowIds(MapActivity map) {
        List<String> ids = new ArrayList<>();
        // Reads items until getJsonItem returns null; a missing "id" is recorded as an empty
        // string rather than skipped, so positions stay aligned with rows.
        for (int i = 0; adapter(map).getJsonItem(i) != null; i++) ids.add(adapter(map).getJsonItem(i).optString("id"));
        return ids;
    }

    static GoogleMap googleMap(MapActivity map) {
        // Reads the activity's private field by reflection; it stays null until the map hands
        // itself over, which firstAnswerBeforeTheMapIsReadyStillCentresIt relies on.
        return ReflectionHelpers.getField(map, "googleMap");
    }

    static void assertCamera(MapActivity map, double lat, float zoom) {
        assertEquals(lat, googleMap(map).getCameraPosition().target.latitude, 1e-9);
        assertEquals(zoom, googleMap(map).getCameraPosition().zoom, 0.001);
    }

    static String icon(MapActivity map, Marker marker) {
        // A descriptor with resource id 0 was built from a bitmap, which only cluster markers use
        // here; any other marker is named by its drawable entry, such as icon_map_point.
        return marker.getIcon().resourceId == 0 ? "cluster" : map.getResources().getResourceEntryName(marker.getIcon().resourceId);
    }

    static Marker markerAt(MapActivity map, double lat, double lng) {
        // Matches on the sum of the latitude and longitude gaps below 1e-6 degrees and returns
        // null when nothing is there, so callers can poll for a marker to appear.
        return googleMap(map).getMarkers().stream().filter(m -> Math.abs(m.getPosition().latitude - lat) + Math.abs(m.getPosition().longitude - lng) < 1e-6).findFirst().orElse(null);
    }

    long stationGets() {
        // Only box requests start with x1 right after the "?"; the nearby request starts with
        // position_x, so it is not counted.
        return server.requests().stream().filter(r -> r.startsWith("station/get?x1=")).count();
    }

    @Test
    public void stationsOnTheMapClusterAndPoint() {
        MapActivity map = openMap();
        GoogleMap gm = googleMap(map);
        // Exactly two markers at the start view: one cluster and one lone point.
        waitFor("markers", () -> gm.getMarkers().size() == 2);
        // Start view: the four Moscow stations form one cluster, Almaty is a point.
        assertEquals("cluster", icon(map, markerAt(map, 55.768, 37.601)));
        // The cluster icon's bitmap must still be usable after it is handed to the marker.
        assertFalse(markerAt(map, 55.768, 37.601).getIcon().bitmap.isRecycled());
        assertEquals("icon_map_point", icon(map, markerAt(map, 43.238, 76.945)));

        // A cluster tap zooms in one level; the new box is asked for one second after the camera stops.
        long gets = stationGets();
        float zoom = gm.getCameraPosition().zoom;
        assertTrue(gm.click(markerAt(map, 55.768, 37.601)));
        assertEquals(zoom + 1, gm.getCameraPosition().zoom, 0.001);
        // The debounce is one second: 600 ms after the tap there is no new request, and 1400 ms
        // after it there is exactly one.
        pass(600);
        assertEquals(gets, stationGets());
        pass(800);
        assertEquals(gets + 1, stationGets());

        // At most 12 further cluster taps, each followed by 1.5 s for the delayed box request and
        // re-clustering, until the station at 55.705 stands alone. If it never does, point stays
        // null and the icon check fails.
        for (int i = 0; i < 12 && markerAt(map, 55.705, 37.583) == null; i++) {
            gm.click(markerAt(map, 55.768, 37.601));
            pass(1500);
        }
        Marker point = markerAt(map, 55.705, 37.583);
        assertEquals("icon_map_point", icon(map, point));

        // A marker tap selects its station: first row and the highlighted marker; the camera stays.
        zoom = gm.getCameraPosition().zoom;
        // A marker click returns true, so the map's default camera move does not happen; the zoom
        // check below relies on that.
        assertTrue(gm.click(point));
        assertEquals("2", rowIds(map).get(0));
        assertEquals("icon_map_point_selected", icon(map, markerAt(map, 55.705, 37.583)));
        assertEquals(zoom, gm.getCameraPosition().zoom, 0.001);
    }

    @Test
    public void nearbyListRowTapAndLocationButton() {
        MapActivity map = openNear(55.75, 37.62);
        // The stations around the user, nearest first, distances computed by the app.
        assertEquals(List.of("1", "2", "3", "4"), rowIds(map));
        // The distance text is built by the app in kilometres with a localized unit, not taken
        // from the server.
        assertEquals("2 \u043a\u043c", adapter(map).getJsonItem(0).optString("distance"));
        // The nearby box spans 4 degrees each side of the fix: 55.75 ± 4 gives 51.75 to 59.75, and
        // 37.62 ± 4 gives 33.62 to 41.62.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("station/get?position_x=55.75&position_y=37.62&x1=51.75&x2=59.75&y1=33.62&y2=41.62")));
        // The first answer centres the map on the user, zoomed so the nearest station (2 km) fits.
        assertCamera(map, 55.75, 12);

        // A row tap makes that station the first row and centres the map on it.
        ListView list = map.findViewById(R.id.content_map);
        // Tapping position 2, station "3", moves it to the front while the others keep their
        // order: 1,2,3,4 becomes 3,1,2,4.
        list.performItemClick(list.getChildAt(2), 2, 0);
        waitFor("the tapped station first", () -> rowIds(map).get(0).equals("3"));
        assertEquals(List.of("3", "1", "2", "4"), rowIds(map));
        assertCamera(map, 55.651, 16);

        // The location button brings the user back, zoomed so the first row's station (11 km) fits.
        map.findViewById(R.id.mapLocationButton).performClick();
        assertCamera(map, 55.75, 10);

        // An upward drag on the list moves the outer view (2.5 times the finger), not the list.
        View scroll = map.findViewById(R.id.scrollView);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        // The finger moves from y 200 to 160, 40 px in steps of 10; 2.5 × 40 gives the scroll of
        // 100 checked below.
        for (int y = 190; y >= 160; y -= 10) list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 160, 0));
        pass(1000);
        assertEquals(100, scroll.getScrollY());
    }

    @Test
    public void firstAnswerBeforeTheMapIsReadyStillCentresIt() {
        LocationManager lm = gpsOn();
        // Only create() runs here: MapView posts its map hand-over to the main looper during
        // create, and the loop below removes that message before the looper can run it.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, launcher()).create();
        // The map is still loading: its hand-over, posted by MapView, is held back.
        Runnable mapLoad = null;
        Object queue = Looper.getMainLooper().getQueue();
        // Walks the main MessageQueue's linked list by reflection, starting at its mMessages head
        // and following each message's next. prev keeps the predecessor so the matching message
        // can be unlinked by pointing prev's link past it.
        for (Object m = queue, prev; (m = ReflectionHelpers.getField(prev = m, prev == queue ? "mMessages" : "next")) != null; ) {
            if (((Message) m).getCallback() != null && ((Message) m).getCallback().getClass().getName().contains("MapView")) {
                mapLoad = ((Message) m).getCallback();
                ReflectionHelpers.setField(prev, prev == queue ? "mMessages" : "next", ReflectionHelpers.getField(m, "next"));
                break;
            }
        }
        assertNotNull(mapLoad);
        // Finishes the lifecycle while the map has not been handed over, so the first nearby
        // answer arrives with googleMap still null.
        MapActivity map = controller.start().postCreate(null).resume().visible().get();
        fix(lm, 55.75, 37.62);
        waitFor("the nearby list", () -> adapter(map).getJsonItem(0) != null);
        assertNull(googleMap(map));

        // Running the held callback now delivers the map late; the camera must still be centred on
        // the earlier fix at zoom 12.
        mapLoad.run();
        pass(200);
        assertCamera(map, 55.75, 12);
    }

    @Test
    public void locationOffOffersSettingsOncePerProcess() {
        LocationManager lm = gpsOn();
        // Both providers are off, so the app sees location as disabled even though GPS hardware
        // and the permission are present.
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MapActivity map = openMap();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(map.getString(R.string.map_location_query), Shadows.shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pass(100);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(map).getAction());

        // The same process does not ask again.
        ShadowDialog.reset();
        // The dialog is not shown again because state kept for the process, not the activity,
        // records that it was already offered.
        openMap();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void permissionAskedOncePerProcessThenUpdatesStart() {
        LocationManager lm = gpsOn();
        Shadows.shadowOf(app()).denyPermissions(LOCATION);
        MapActivity map = openMap();
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(map).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(List.of(LOCATION), List.of(request.requestedPermissions));

        // The user allows it: the location updates start.
        Shadows.shadowOf(app()).grantPermissions(LOCATION);
        // The grant results of 0 are PackageManager.PERMISSION_GRANTED; exactly one update
        // listener registered afterwards proves that the updates started.
        map.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{0, 0});
        assertEquals(1, Shadows.shadowOf(lm).getLocationUpdateListeners().size());

        Shadows.shadowOf(app()).denyPermissions(LOCATION);
        // Denied again, yet a new MapActivity makes no request, because the request is also made
        // once per process.
        assertNull(Shadows.shadowOf(openMap()).getLastRequestedPermission());
    }

    static View rowButton(MapActivity map, int id) {
        // Child 0 is the first row of the nearby list, which holds the selected station.
        return ((ListView) map.findViewById(R.id.content_map)).getChildAt(0).findViewById(id);
    }

    static Intent stationScreen(MapActivity map) {
        Intent[] started = new Intent[1];
        // Polls nextStarted until an Intent appears and keeps it in a one-element array, because a
        // lambda cannot assign a local variable.
        waitFor("the station screen", () -> (started[0] = nextStarted(map)) != null);
        assertEquals(StationActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    @Test
    public void aFarStationAsksFirst() throws Exception {
        MapActivity map = openNear(55.75, 37.62);
        View splash = map.findViewById(R.id.distanceSplash);
        // The fix at 55.75,37.62 is far from the first row's station, so choosing it shows the
        // distance splash instead of opening the station.
        rowButton(map, R.id.selectedFill).performClick();
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertTrue(((TextView) map.findViewById(R.id.distanceSplashText)).getText().toString().contains("far from this station"));
        map.findViewById(R.id.distanceSplashButtonNo).performClick();
        pass(500);
        assertEquals(View.GONE, splash.getVisibility());
        assertNull(nextStarted(map));

        rowButton(map, R.id.selectedFill).performClick();
        map.findViewById(R.id.distanceSplashButtonYes).performClick();
        assertEquals("1", new JSONObject(stationScreen(map).getStringExtra("json")).getJSONObject("station").getString("id"));
    }

    @Test
    public void slowAnswerShowsTheWaitSplashThenAFailureTheErrorSplash() throws Exception {
        // This fix is almost on station 1, at 55.768,37.601, so choosing it skips the distance
        // prompt and goes straight to the request.
        MapActivity map = openNear(55.7681, 37.6011);
        View wait = map.findViewById(R.id.waitSplash), error = map.findViewById(R.id.errorSplash);
        // A loopback socket with a backlog of 1 takes the connection but never reads or answers
        // it.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A server that takes the request and never answers.
            System.setProperty("meldetro.server", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + silent.getLocalPort());
            rowButton(map, R.id.selectedFill).performClick();
            // The wait splash is still hidden 500 ms after the tap and is showing by 1200 ms.
            pass(500);
            assertEquals(View.GONE, wait.getVisibility());
            pass(700);
            assertEquals(View.VISIBLE, wait.getVisibility());
        }
        // The socket is closed when the try block ends; the test then waits for the error splash,
        // which goes away on its own within 3.5 s without opening a station.
        waitFor("the error splash", () -> error.getVisibility() == View.VISIBLE);
        waitFor("the wait splash to go", () -> wait.getVisibility() == View.GONE);
        pass(3500);
        assertEquals(View.GONE, error.getVisibility());
        assertNull(nextStarted(map));
    }

    @Test
    public void routeMenuSendsTheNavigatorOrItsStorePage() {
        MapActivity map = openNear(55.75, 37.62);
        rowButton(map, R.id.selectedRoute).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The route menu has three entries, and entry 1 is the navigator checked here.
        assertEquals(3, menu.getListView().getAdapter().getCount());
        // Yandex Maps is not installed: its store page opens.
        Shadows.shadowOf(menu).clickOnItem(1);
        assertEquals("market://details?id=ru.yandex.yandexmaps", nextStarted(map).getDataString());

        // Yandex Maps installed: the route from the user to the first row's station.
        Intent route = new Intent(Intent.ACTION_VIEW, Uri.parse("yandexmaps://maps.yandex.ru/?rtext=55.75,37.62~55.7680,37.6010&rtt=auto")).setPackage("ru.yandex.yandexmaps");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "ru.yandex.yandexmaps";
        info.activityInfo.name = "Maps";
        // Registers a handler for exactly this route Intent: from the fix 55.75,37.62 to station 1
        // at 55.7680,37.6010, with four decimals. The app's Intent must match it for the package
        // manager to resolve it.
        Shadows.shadowOf(map.getPackageManager()).addResolveInfoForIntent(route, info);
        rowButton(map, R.id.selectedRoute).performClick();
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent sent = nextStarted(map);
        assertEquals(route.getDataString(), sent.getDataString());
        assertEquals("ru.yandex.yandexmaps", sent.getPackage());
    }
}
