/*
 * Tests StationActivity, reached the way a user reaches it: openStation stands near a station on
 * the map, presses its fill button and launches the screen the map started. Views are found by
 * string tags, pumps by number and fuels by code. screen() flattens visible texts and tags into
 * one string that the tests search with contains. The pass waits let rounding, limit warnings and
 * the seven-second refresh run. payOnPump places orders straight on the server over HTTP, acting
 * as other devices.
 */
package ru.meldetro.meldetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** The station screen: pumps, fuels, the amount and its rules, full tank, sign-in, bonus card and Fill. */
// A tall screen, so the whole order form is on it.
@Config(qualifiers = "w360dp-h1000dp")
public class StationTest extends JobTest {
    static final String PHONE = "79161234567";

    /** Stands next to a station on the map, presses its fill button and opens the screen the map sends. */
    static StationActivity openStation(double lat, double lng) {
        MapActivity map = MapTest.openNear(lat, lng);
        MapTest.rowButton(map, R.id.selectedFill).performClick();
        StationActivity station = launch(StationActivity.class, MapTest.stationScreen(map));
        // The short pass lets the screen's first load of the station arrive before the caller
        // reads it.
        pass(300);
        return station;
    }

    /** The texts on screen, "#tag" after tagged views. */
    static String screen(StationActivity s) {
        StringBuilder out = new StringBuilder();
        collect(s.getWindow().getDecorView(), out);
        return out.toString();
    }

    static void collect(View v, StringBuilder out) {
        // Hidden subtrees are skipped, so contains checks see only what the user sees; "#dt[ДТ]"
        // vanishes once its row is hidden.
        if (v.getVisibility() != View.VISIBLE) return;
        // Text comes before the view's own tag and before its children: a fuel row tagged "92"
        // holding two texts yields "#92[АИ-92][52.30 руб.]".
        if (v instanceof TextView) out.append('[').append(((TextView) v).getText()).append(']');
        if (v.getTag() instanceof String) out.append('#').append(v.getTag());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static void tap(StationActivity s, String tag) {
        // An unknown tag makes findViewWithTag return null and the click throw
        // NullPointerException.
        s.getWindow().getDecorView().findViewWithTag(tag).performClick();
        pass(300);
    }

    /** A tap on the list row holding the view with this id. */
    static void tapRow(StationActivity s, int id) {
        View v = s.getWindow().getDecorView().findViewById(id);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** Types into the money or litres field of the sale row, then presses Done when asked. */
    static void enter(StationActivity s, int field, String value, boolean done) {
        EditText edit = s.findViewById(field);
        edit.setText(value);
        // Done takes the value at once; without it the screen waits (litres are taken 3 s after
        // the last edit).
        if (done) edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        pass(300);
    }

    static String field(StationActivity s, int id) {
        return ((EditText) s.findViewById(id)).getText().toString();
    }

    /** An order on a pump of station 1 from another phone (or another device of the user). */
    void payOnPump(String pump, String... auth) throws Exception {
        // A fixed order of 10 L of fuel 92 at 52.30 = 523.00 on station 1; credentials are
        // appended only when auth is given, making it the user's own order.
        String query = "station_id=1&filler_id=" + pump + "&fuel_id=92&price=52.30&liters=10.00&total=523.00"
                + (auth.length > 0 ? "&authId=" + auth[0] + "&authKey=" + auth[1] : "");
        try (InputStream in = new URL(server.url() + "/app/1.1/station/pay?" + query).openStream()) {
            // The server must answer with a JSON body containing "ok" in quotes.
            assertTrue(new String(in.readAllBytes()).contains("\"ok\""));
        }
    }

    @Test
    public void pumpFuelMoneyAndFillWithBonus() throws Exception {
        signIn(PHONE);
        StationActivity s = openStation(55.7681, 37.6011);
        assertEquals("250.00", ((TextView) s.findViewById(R.id.bonusValue)).getText().toString());
        tap(s, "1");
        assertTrue(screen(s).contains("#92[АИ-92][52.30 руб.]#95[АИ-95][57.10 руб.]"));
        tap(s, "92");
        enter(s, R.id.priceText, "500", true);
        // 500 / 52.30 = 9.56 L, which costs 499.98.
        assertEquals("499.98", field(s, R.id.priceText));
        assertEquals("9.56", field(s, R.id.litersText));

        enter(s, R.id.litersText, "10", true);
        // 10 L at 52.30 is 523, shown without decimals.
        assertEquals("523", field(s, R.id.priceText));
        s.findViewById(R.id.fill).performClick();
        Intent confirm = nextStarted(s);
        assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        JSONObject order = new JSONObject(confirm.getStringExtra("json"));
        // Pump, fuel, litres and total are joined into one string so one assert checks all four.
        assertEquals("1 92 10.00 523.00", order.getString("filler") + " " + order.getString("type") + " " + order.getString("liters") + " " + order.getString("total"));
        // 5 % is 26.15, trimmed so the price per litre stays in whole kopecks: 49.69 x 10.
        assertEquals("26.10", order.getString("bonus"));
        // 523.00 minus the 26.10 bonus gives 496.90.
        assertEquals("496.90", order.getString("totalwbonus"));

        tapRow(s, R.id.bonusValue);
        Intent info = nextStarted(s);
        assertEquals(BonusInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("1", info.getStringExtra("bonusId"));
    }

    @Test
    public void amountsAreRoundedToStepsAndLimitsWarn() {
        StationActivity s = openStation(55.6511, 37.6181);
        tap(s, "1");
        tap(s, "92");
        // Litres are taken 3 s after the last edit.
        enter(s, R.id.litersText, "1", false);
        assertEquals("1", field(s, R.id.litersText));
        // Before the 3 s delay no limit warning is shown yet.
        assertFalse(screen(s).contains("Minimum"));
        pass(3000);
        assertTrue(screen(s).contains("[Minimum volume: 2.00L]"));
        // Signed out, the sign-in button is showing.
        assertEquals(View.VISIBLE, s.findViewById(R.id.auth).getVisibility());
        enter(s, R.id.litersText, "150", true);
        assertTrue(screen(s).contains("[Maximum volume: 100.00L]"));
        // A price of 0 clears the litres and removes both volume warnings.
        enter(s, R.id.priceText, "0", true);
        assertEquals("", field(s, R.id.litersText));
        assertFalse(screen(s).contains("volume:"));

        // Methane is sold in steps of 10 roubles: 12.34 m3 would cost 308.50, so it becomes 300 for 12 m3.
        tap(s, "2");
        tap(s, "cng");
        enter(s, R.id.litersText, "12.34", true);
        assertEquals("300", field(s, R.id.priceText));
        assertEquals("12", field(s, R.id.litersText));

        // Signed out, the sign-in button stands in for Fill.
        s.findViewById(R.id.auth).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(s).getComponent().getClassName());
    }

    @Test
    public void fullTankAsksForTheVolumeOnceAndRemembersIt() throws Exception {
        String authId = signIn(PHONE)[0];
        StationActivity s = openStation(55.7681, 37.6011);
        tap(s, "1");
        tap(s, "92");
        View splash = s.findViewById(R.id.fullSplash);
        tapRow(s, R.id.fullView);
        assertEquals(View.VISIBLE, splash.getVisibility());
        ((EditText) s.findViewById(R.id.fullLitersText)).setText("45");
        assertEquals(View.VISIBLE, s.findViewById(R.id.fullSplashApplyButton).getVisibility());
        // Tapping the next container first brings the form to the apply step.
        s.findViewById(R.id.fullSplashNextContainer).performClick();
        s.findViewById(R.id.fullSplashApplyButton).performClick();
        pass(500);
        assertEquals(View.GONE, splash.getVisibility());
        // 45 L at 52.30 is 2353.50; the amount fields are locked.
        assertEquals("2353.50", field(s, R.id.priceText));
        assertFalse(s.findViewById(R.id.litersText).isEnabled());
        // The remembered volume is sent as a decimal, 45 typed becoming fuelValue=45.0, together
        // with the session's authId.
        waitFor("profile/full", () -> server.requests().stream().anyMatch(r -> r.startsWith("profile/full?fuelValue=45.0&full=1&authId=" + authId)));

        // Next time the remembered volume is filled in as soon as the fuel is chosen.
        StationActivity again = openStation(55.7681, 37.6011);
        tap(again, "1");
        tap(again, "92");
        // The remembered 45 is filled in as soon as the fuel is chosen, and the money field is
        // locked.
        assertEquals("45", field(again, R.id.litersText));
        assertFalse(again.findViewById(R.id.priceText).isEnabled());
    }

    /** A refresh on its way when the screen pauses is the last until it resumes. */
    @Test
    public void refreshesOnlyWhileShown() throws Exception {
        MapActivity map = MapTest.openNear(55.7681, 37.6011);
        MapTest.rowButton(map, R.id.selectedFill).performClick();
        // 7000 ms is the refresh interval; station/show is the request counted while resumed and
        // after pausing.
        assertPollsOnlyWhileResumed(Robolectric.buildActivity(StationActivity.class, MapTest.stationScreen(map)).setup(), 7000, "station/show");
    }

    @Test
    public void pumpsRefreshEverySevenSeconds() throws Exception {
        String[] auth = signIn(PHONE);
        StationActivity s = openStation(55.7681, 37.6011);
        tap(s, "2");
        tap(s, "92");
        // Another phone starts an order on pump 2: at the next refresh it is busy and the choice is gone.
        payOnPump("2");
        // At 5 s the 7 s refresh has not run, so fuel dt is still offered; after 7.5 s in all it
        // has, and pump 2 is busy.
        pass(5000);
        assertTrue(screen(s).contains("#dt[ДТ]"));
        pass(2500);
        assertFalse(screen(s).contains("#dt[ДТ]"));
        // The busy pump's button loses its click listener and the disabled Fill state shows.
        assertFalse(s.getWindow().getDecorView().findViewWithTag("2").hasOnClickListeners());
        assertEquals(View.VISIBLE, s.findViewById(R.id.fillDisabled).getVisibility());

        // The user's own unpaid order on pump 1 shows as unpaid; choosing it offers to pay it.
        payOnPump("1", auth);
        // 7.5 s covers one full refresh interval, so the user's own order on pump 1 is in the
        // screen's data.
        pass(7500);
        tap(s, "1");
        // The unpaid order's 10 L shows, and Fill turns into confirm_apply to pay it.
        assertTrue(screen(s).contains("[10 L]"));
        assertEquals(s.getString(R.string.confirm_apply), ((Button) s.findViewById(R.id.fill)).getText().toString());

        // A failed refresh keeps the screen as it is.
        server.stop();
        // A refresh interval passes with the server down; the unpaid order stays on screen.
        pass(7500);
        assertTrue(screen(s).contains("[10 L]"));
    }
}
