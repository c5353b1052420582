/*
 * Robolectric tests that drive the bonus screens against the backend server JobTest starts for
 * each test. BonusActivity lists the user's programs, or, for a user in none, nearby partners
 * found from simulated location fixes, and its rows lead to the details, rules and
 * partner-stations screens. Each next screen is launched from the Intent the previous one sent,
 * taken off the shadow with nextStarted, so the extras passed between screens are checked as well.
 * The helpers sign in, grant location, build fixes with rising times, flatten the visible text for
 * matching and count bonus/near requests.
 */
package ru.meldetro.meldetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.meldetro.library.ApiClient;

/** Bonus programs: the list from the drawer, details, rules, nearby partners and their stations. */
@Config(qualifiers = "w360dp-h1000dp")
public class BonusTest extends JobTest {
    private static final String MEMBER = "79161234567"; // data.json: 250.00 points in "Север Бонус"
    private static final String NEWCOMER = "79995550011"; // in no program

    /**
     * The from_map extra set to "1" is what MapActivity itself sends, as the drawer test asserts,
     * so screens started with this Intent see what they would see from the map.
     */
    private static Intent fromMap(Class<? extends Activity> screen) {
        return new Intent(app(), screen).putExtra("from_map", "1");
    }

    /**
     * Concatenates the text of every visible TextView under the view, depth first in child order,
     * each followed by '|'. A row with a name, a value and a unit gives "name|value|unit|", so
     * assertions can match fields in sequence. A hidden group contributes nothing, including its
     * children.
     */
    private static String texts(View view) {
        StringBuilder b = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) b.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) b.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return b.toString();
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(R.id.content_bonus);
    }

    /**
     * Goes through performItemClick so the list's item click listener runs as it would for a tap.
     * The row index picks a laid-out child, so the list must already have one at that index.
     */
    private static void tapRow(Activity screen, int row) {
        ListView list = list(screen);
        list.performItemClick(list.getChildAt(row), row, 0);
    }

    /**
     * Each call grants both location permissions and returns the LocationManager shadow, which is
     * used to feed fixes or switch providers off.
     */
    private static ShadowLocationManager location() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Shared across tests and advanced by one minute per fix, so every fix is newer than any fix
     * built before it.
     */
    private static long fixTime = System.currentTimeMillis();

    private static Location fix(String provider, double lat, double lng, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(fixTime += 60000);
        // Elapsed realtime comes from the same counter in nanoseconds, so both clocks of a fix
        // move forward together; 1,000 ms becomes 1,000,000,000 ns.
        l.setElapsedRealtimeNanos(fixTime * 1000000L);
        return l;
    }

    /**
     * Counts every logged request whose path starts with bonus/near, with or without a query,
     * unlike JobTest.count, which needs the '?'.
     */
    private int near() {
        int n = 0;
        for (String r : server.requests()) if (r.startsWith("bonus/near")) n++;
        return n;
    }

    /** BonusActivity as the drawer opens it, its own list loaded. */
    private BonusActivity bonusList() {
        BonusActivity screen = launch(BonusActivity.class, fromMap(BonusActivity.class));
        // Waits for adapter entries and for laid-out children both, because tapRow and texts read
        // child views, and those exist only after layout.
        waitFor("bonus/get", () -> list(screen).getAdapter().getCount() > 0 && list(screen).getChildCount() > 0);
        return screen;
    }

    /** The Intent BonusActivity sends for the member's program after bonus/details. */
    private Intent detailsIntent() throws Exception {
        signIn(MEMBER);
        BonusActivity screen = bonusList();
        tapRow(screen, 0);
        // A one-element array lets the lambda keep the Intent it polled, because nextStarted
        // removes each Intent as it returns it.
        Intent[] next = new Intent[1];
        waitFor("bonus/details", () -> (next[0] = nextStarted(screen)) != null);
        return next[0];
    }

    /** Nearby partners around central Moscow for a user with no program; returns the list screen. */
    private BonusActivity nearbyList() throws Exception {
        signIn(NEWCOMER);
        ShadowLocationManager locations = location();
        BonusActivity screen = bonusList();
        // The empty message must show before any fix is fed, which proves the listing came back
        // empty first.
        assertTrue(texts(list(screen)).contains(app().getString(R.string.bonus_empty)));
        // An accuracy of 20 m is tight enough; the pause test shows that a 500 m fix is ignored.
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 55.7558, 37.6173, 20));
        // Three children are expected: the header row and the two partners.
        waitFor("bonus/near", () -> list(screen).getChildCount() == 3);
        return screen;
    }

    @Test
    public void drawerOpensTheBonusListAndATapOpensDetails() throws Exception {
        signIn(MEMBER);
        // With the bonus setting at "1", the drawer is expected to show the bonus item, as the
        // visibility assertion checks.
        prefs().putSetting("bonus", "1");
        MapActivity map = Robolectric.buildActivity(MapActivity.class, new Intent(app(), MapActivity.class)).setup().get();
        // The drawer is used only after the startup splash has gone.
        waitFor("the splash", () -> map.findViewById(R.id.startSplash).getVisibility() == View.GONE);
        MenuItem item = ((NavigationView) map.findViewById(R.id.left_menu_view)).getMenu().findItem(R.id.nav_bonus);
        assertTrue(item.isVisible());
        map.onNavigationItemSelected(item);
        Intent intent = nextStarted(map);
        while (intent != null && !BonusActivity.class.getName().equals(intent.getComponent().getClassName())) intent = nextStarted(map);
        assertEquals("1", intent.getStringExtra("from_map"));

        BonusActivity screen = launch(BonusActivity.class, intent);
        waitFor("bonus/get", () -> list(screen).getChildCount() > 0);
        String shown = texts(list(screen));
        // The row holds the name, the balance and the unit, in that order.
        assertTrue(shown, shown.contains("Север Бонус|250.00|баллов|"));
        assertEquals(1, list(screen).getChildCount());

        tapRow(screen, 0);
        Intent[] next = new Intent[1];
        waitFor("bonus/details", () -> (next[0] = nextStarted(screen)) != null);
        assertEquals(BonusDetailsActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("Север Бонус", next[0].getStringExtra("name"));
        // The details Intent carries the bonus/details reply as JSON text. Its bonus.id is the
        // program id that the details screen later hands to the rules screen.
        assertEquals("1", new JSONObject(next[0].getStringExtra("json")).getJSONObject("bonus").getString("id"));
    }

    @Test
    public void detailsShowTheCardOperationsAndMonthAndLinkToTheRules() throws Exception {
        BonusDetailsActivity details = launch(BonusDetailsActivity.class, detailsIntent());
        // pass lets layout and any posted work run before texts reads the rows.
        pass(300);
        String shown = texts(list(details));
        assertTrue(shown, shown.contains("250.00|баллов|Status \"Стандарт\"|"));
        assertTrue(shown, shown.contains("Earned 250.00, spent 0.00|"));
        assertTrue(shown, shown.contains("+250.00|баллов|Welcome points|"));
        assertEquals("Север Бонус", ((TextView) details.findViewById(R.id.toolbar_title)).getText().toString());

        // The first row is the card, and clicking it must open the rules for the same program id.
        list(details).getChildAt(0).performClick();
        Intent info = nextStarted(details);
        assertEquals(BonusInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("1", info.getStringExtra("bonusId"));
    }

    /**
     * Native graphics make the rules image decode to its real size, which waitForPicture checks;
     * in legacy mode every image would be a blank 100x100.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rulesShowTextAndImageRowsAndTheStationCardLeadsThere() throws Exception {
        Intent intent = new Intent(app(), BonusInfoActivity.class).putExtra("bonusId", "1");
        BonusInfoActivity info = launch(BonusInfoActivity.class, intent);
        // There are four rows, mixing text and image rows; child 2 is the image.
        waitFor("bonus/info", () -> list(info).getChildCount() == 4);
        String shown = texts(list(info));
        assertTrue(shown, shown.contains("How points are earned|"));
        assertTrue(shown, shown.contains("• 5% of each filling"));
        assertTrue(shown, shown.contains("Points pay all but 2 roubles of a filling.|"));
        ImageView image = (ImageView) list(info).getChildAt(2).findViewById(R.id.itemView);
        waitForPicture("the rules image", image, 96, 48);

        signIn(MEMBER);
        // Fetches station/show through the app's own ApiClient with the stored credentials, then
        // hands the reply to StationActivity as JSON, as the map passes it.
        JSONObject show = new ApiClient().request(info, "station/show",
                new String[]{"id", "1", "authId", prefs().getSetting("authId"), "authKey", prefs().getSetting("authKey")}, false);
        StationActivity station = launch(StationActivity.class, fromMap(StationActivity.class).putExtra("json", show.toString()));
        pass(300);
        ListView rows = station.findViewById(R.id.content_station);
        // Row 0 of the station screen is expected to be the bonus card, linking to the rules of
        // program 1.
        rows.getChildAt(0).performClick();
        Intent next = nextStarted(station);
        assertEquals(BonusInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("bonusId"));
    }

    @Test
    public void withNoProgramNearbyPartnersLoadFromLocationFixes() throws Exception {
        BonusActivity screen = nearbyList();
        String shown = texts(list(screen));
        // The header row comes first, then the partners, each shown as name, station count and
        // label.
        assertTrue(shown, shown.startsWith(app().getString(R.string.bonus_nearby) + "|"));
        assertTrue(shown, shown.contains("Север Бонус|2|Stations|"));
        assertTrue(shown, shown.contains("Юг Клуб|2|Stations|"));

        // Row 1 is the first partner, because row 0 is the header.
        tapRow(screen, 1);
        Intent next = nextStarted(screen);
        assertEquals(BonusStationsActivity.class.getName(), next.getComponent().getClassName());
        // The fix's latitude and longitude travel as position_x and position_y, so the stations
        // screen starts from the same position.
        assertEquals(55.7558, next.getDoubleExtra("position_x", 0), 1e-9);
        assertEquals(37.6173, next.getDoubleExtra("position_y", 0), 1e-9);
        assertEquals("Север Бонус", new JSONObject(next.getStringExtra("json")).getString("name"));
    }

    @Test
    public void partnerStationsAreSortedByDistanceAndResortedAsTheUserMoves() throws Exception {
        BonusActivity nearby = nearbyList();
        tapRow(nearby, 1);
        BonusStationsActivity screen = launch(BonusStationsActivity.class, nextStarted(nearby));
        pass(300);
        assertEquals("Stations Север Бонус", ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
        String shown = texts(list(screen));
        // The nearer station is listed first, with distances rounded to whole kilometres: 1 km,
        // then 6 km.
        assertTrue(shown, shown.matches("Север\\|Москва, ул. Тверская, 22\\|Distance: 1 км\\|Север\\|Москва, Ленинский проспект, 45\\|Distance: 6 км\\|"));

        // A new fix next to the second station must re-sort the list and switch that distance to
        // metres. It shows 55 m, while the other station becomes 7 km.
        location().simulateLocation(fix(LocationManager.GPS_PROVIDER, 55.7055, 37.5830, 10));
        pass(300);
        shown = texts(list(screen));
        assertTrue(shown, shown.matches("Север\\|Москва, Ленинский проспект, 45\\|Distance: 55 м\\|Север\\|Москва, ул. Тверская, 22\\|Distance: 7 км\\|"));
    }

    @Test
    public void locationOffDialogOffersTheSettings() throws Exception {
        signIn(NEWCOMER);
        ShadowLocationManager locations = location();
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off, the screen asks the user to turn location on instead of waiting
        // for fixes.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        BonusActivity screen = bonusList();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(app().getString(R.string.bonus_location_query), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button must close the dialog and start the system location settings action.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(100);
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(screen).getAction());
    }

    /** An empty list that comes back while the screen is paused leaves location off until it resumes. */
    @Test
    public void anEmptyListWhilePausedWaitsForTheResumeToUseLocation() throws Exception {
        signIn(NEWCOMER);
        ShadowLocationManager locations = location();
        PausedExecutorService requests = new PausedExecutorService();
        // The paused executor holds back the AsyncTask requests, so the listing reply arrives only
        // after the screen has been paused.
        ShadowPausedAsyncTask.overrideExecutor(requests);
        ActivityController<BonusActivity> controller = Robolectric.buildActivity(BonusActivity.class, fromMap(BonusActivity.class)).setup().pause();
        // runAll executes the queued request now, while the screen is paused; pass then lets its
        // result reach the main thread.
        requests.runAll();
        pass(500);
        assertTrue(texts(list(controller.get())).contains(app().getString(R.string.bonus_empty)));
        // No listener is registered while the screen is paused; one appears only on resume.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        controller.resume();
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
    }

    /** Partner data without stations opens an empty list. */
    @Test
    public void aPartnerWithoutStationsOpensAnEmptyList() {
        // The JSON has a name but no stations array.
        BonusStationsActivity screen = launch(BonusStationsActivity.class, new Intent(app(), BonusStationsActivity.class).putExtra("json", "{\"name\":\"Север\"}"));
        assertFalse(screen.isFinishing());
        assertEquals(0, list(screen).getAdapter().getCount());
    }

    @Test
    public void nearbyPartnersStillLoadAfterAPauseAndInaccurateFixesAreIgnored() throws Exception {
        signIn(NEWCOMER);
        ShadowLocationManager locations = location();
        ActivityController<BonusActivity> controller = Robolectric.buildActivity(BonusActivity.class, fromMap(BonusActivity.class)).setup();
        BonusActivity screen = controller.get();
        waitFor("bonus/get", () -> list(screen).getChildCount() > 0);
        // A pause and a resume in between must not stop the nearby lookup from starting.
        controller.pause().resume();
        // A fix with 500 m accuracy is rejected, so no bonus/near request may follow.
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 55.7558, 37.6173, 500));
        pass(500);
        assertEquals(0, near());
        // The 50 m fix is accepted and must trigger exactly one bonus/near request.
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 55.7600, 37.6173, 50));
        waitFor("bonus/near", () -> list(screen).getChildCount() == 3);
        assertEquals(1, near());
    }

    @Test
    public void listFailuresReturnToTheMap() throws Exception {
        prefs().putSetting("authId", "1");
        // Credentials the server does not recognise make the list screen finish.
        prefs().putSetting("authKey", "wrong");
        BonusActivity refused = launch(BonusActivity.class, fromMap(BonusActivity.class));
        waitFor("the refusal", refused::isFinishing);

        signIn(MEMBER);
        // The server is stopped after signing in, so the request fails. The screen then starts
        // MapActivity, even without the from_map extra.
        server.stop();
        BonusActivity offline = launch(BonusActivity.class, new Intent(app(), BonusActivity.class));
        Intent[] next = new Intent[1];
        waitFor("the failed request", () -> (next[0] = nextStarted(offline)) != null);
        assertEquals(MapActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void detailsFailureShowsTheNoConnectionDialogAndStays() throws Exception {
        signIn(MEMBER);
        BonusActivity screen = bonusList();
        // Stopping the server after the list has loaded makes only the details request fail.
        server.stop();
        tapRow(screen, 0);
        waitFor("the no-connection dialog", () -> ShadowAlertDialog.getLatestDialog() != null
                && ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                        .equals(app().getString(R.string.alert_noc_message)));
        // After the dialog, the screen must stay open and must have started nothing.
        pass(500);
        assertNull(nextStarted(screen));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void rulesWithoutAnIdCloseAndAnUnknownProgramReturnsToTheMap() {
        // Without a bonusId extra, the rules screen finishes at once.
        assertTrue(launch(BonusInfoActivity.class, new Intent(app(), BonusInfoActivity.class)).isFinishing());
        // The server does not know id 99, so the screen goes back to the map.
        BonusInfoActivity info = launch(BonusInfoActivity.class, new Intent(app(), BonusInfoActivity.class).putExtra("bonusId", "99"));
        Intent[] next = new Intent[1];
        waitFor("bonus/info", () -> (next[0] = nextStarted(info)) != null);
        assertEquals(MapActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void anOperationWithAnEmptyValueIsShown() throws Exception {
        Intent intent = detailsIntent();
        JSONObject json = new JSONObject(intent.getStringExtra("json"));
        // Adds a stats entry whose value is an empty string; its description must still be shown.
        json.getJSONArray("stats").put(new JSONObject().put("mode", "1").put("value", "").put("description", "Correction"));
        BonusDetailsActivity details = launch(BonusDetailsActivity.class, intent.putExtra("json", json.toString()));
        pass(300);
        assertTrue(texts(list(details)).contains("Correction|"));
    }
}
