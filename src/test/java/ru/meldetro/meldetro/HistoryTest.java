/*
 * Robolectric tests of HistoryActivity and the receipt screens. The fillings behind them are made
 * directly against the backend server over HTTP with station/pay and station/status. fill pays,
 * marks the transaction paid on the server and polls until the status code is "0"; call builds the
 * query and parses the JSON reply. The tests then open the history, check which row is expanded
 * and that its receipt button carries the transaction id, and follow that button to the receipt
 * screen chosen by the filling's country.
 */
package ru.meldetro.meldetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** History and receipts, from the stand-in's own record of paid fillings. */
@Config(qualifiers = "w360dp-h1200dp")
public class HistoryTest extends JobTest {
    /**
     * Set by open and by the tests that launch the screen directly. list and receiptButton read
     * it, so a screen must be launched before they are used.
     */
    private HistoryActivity screen;

    @Test
    public void historyShowsThisUsersFillingsAndATapOrAPushExpandsOne() throws Exception {
        String[] other = server.signIn("79169990000");
        // This other user's filling must stay out of the history, which is why the count below is
        // 2.
        fill(other, "1", "92", "52.30", "10", "523.00");
        String[] me = signIn("79161234567");
        String first = fill(me, "1", "92", "52.30", "10", "523.00");
        String second = fill(me, "2", "95", "56.90", "20", "1138.00");

        open(new Intent(app(), HistoryActivity.class).putExtra("from_map", "1"));
        assertEquals(2, list().getCount());
        // Newest first: row 0 is the second filling, and it starts expanded. Only the expanded row
        // has a receipt button.
        assertEquals(second, receiptButton(0).getTag());
        assertNull(list().getChildAt(1).findViewById(R.id.receiptButton));
        assertTrue(((TextView) list().getChildAt(0).findViewById(R.id.totalView)).getText().toString().startsWith("1138.00"));
        // Tapping row 1 expands it and collapses row 0.
        list().performItemClick(list().getChildAt(1), 1, 0);
        pass(100);
        assertEquals(first, receiptButton(1).getTag());
        assertNull(list().getChildAt(0).findViewById(R.id.receiptButton));

        // A "history" push opens the screen through the map with the filling's id.
        screen.finish();
        // With history_id given, the matching row, here row 1, opens already expanded.
        open(new Intent(app(), HistoryActivity.class).putExtra("from_map", "1").putExtra("history_id", first));
        assertEquals(first, receiptButton(1).getTag());
    }

    @Test
    public void theReceiptOpensForTheFillingsCountryAndItsLinkOpensTheBrowser() throws Exception {
        String[] me = signIn("79161234567");
        String id = fill(me, "1", "92", "52.30", "10", "523.00");
        open(new Intent(app(), HistoryActivity.class).putExtra("from_map", "1"));
        receiptButton(0).performClick();
        // started waits until the screen has started something, then takes that Intent.
        Intent next = started(screen);
        assertEquals(ReceiptActivity.class.getName(), next.getComponent().getClassName());
        ReceiptActivity receipt = launch(ReceiptActivity.class, next);
        assertEquals("523.00", text(receipt, R.id.receiptTotalView));
        assertEquals(id, text(receipt, R.id.receiptOrderView));
        // The name block is hidden on this receipt and shown on the KZ receipt below.
        assertEquals(View.GONE, receipt.findViewById(R.id.receiptNameLayout).getVisibility());
        receipt.findViewById(R.id.checkButton).performClick();
        Intent browser = nextStarted(receipt);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser must get exactly the receipt_link from the receipt JSON that the history
        // passed.
        assertEquals(new JSONObject(next.getStringExtra("receipt")).getString("receipt_link"), browser.getDataString());
        assertTrue(browser.getDataString().startsWith("https://"));

        String[] kz = signIn("77011234567");
        // A second user's filling at station 5; the history then opens ReceiptKZActivity for it,
        // and its link path contains /kz/.
        fill(kz, "5", "92", "205.00", "10", "2050.00");
        screen.finish();
        open(new Intent(app(), HistoryActivity.class).putExtra("from_map", "1"));
        receiptButton(0).performClick();
        next = started(screen);
        assertEquals(ReceiptKZActivity.class.getName(), next.getComponent().getClassName());
        ReceiptKZActivity receiptKz = launch(ReceiptKZActivity.class, next);
        assertEquals(View.VISIBLE, receiptKz.findViewById(R.id.receiptNameLayout).getVisibility());
        assertEquals("2050.00", text(receiptKz, R.id.receiptTotalView));
        receiptKz.findViewById(R.id.checkButton).performClick();
        assertTrue(nextStarted(receiptKz).getDataString().contains("/kz/"));
    }

    @Test
    public void withoutCredentialsOrWhenTheLoadFailsTheScreenCloses() throws Exception {
        // No credentials are stored, so the screen finishes and leaves no dialog showing.
        screen = launch(HistoryActivity.class, new Intent(app(), HistoryActivity.class).putExtra("from_map", "1"));
        assertTrue(screen.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        signIn("79161234567");
        // With the server stopped the load fails, and the screen starts MapActivity.
        server.stop();
        screen = launch(HistoryActivity.class, new Intent(app(), HistoryActivity.class));
        waitFor("the map", () -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(MapActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- helpers ----

    private void open(Intent intent) {
        screen = launch(HistoryActivity.class, intent);
        waitFor("the history", () -> list() != null && list().getChildCount() > 0);
    }

    private ListView list() {
        return screen.findViewById(R.id.content_history);
    }

    private View receiptButton(int row) {
        // Also asserts the button is visible, so a collapsed row fails here instead of being
        // clicked.
        View button = list().getChildAt(row).findViewById(R.id.receiptButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        return button;
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Intent started(android.app.Activity from) {
        waitFor("the next screen", () -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        return Shadows.shadowOf(from).getNextStartedActivity();
    }

    /** A filling at the station's pump 1 as the station and filling screens make it: paid by card, then polled until done. */
    private String fill(String[] auth, String station, String fuel, String price, String liters, String total) throws Exception {
        // Uses pump 1 at the given station. The reply's transaction field is the id that the
        // history and the receipts later show.
        String id = call("station/pay", "station_id", station, "filler_id", "1", "fuel_id", fuel, "price", price,
                "liters", liters, "total", total, "authId", auth[0], "authKey", auth[1]).getString("transaction");
        // markPaid settles the payment on the server side; if it returns false, the test fails
        // here.
        assertTrue(server.markPaid(id));
        // Polls every 10 ms, with no limit, until station/status returns code "0".
        while (!call("station/status", "transaction_id", id, "authId", auth[0], "authKey", auth[1]).getString("code").equals("0")) {
            Thread.sleep(10);
        }
        return id;
    }

    private JSONObject call(String task, String... pairs) throws Exception {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            // Names and values alternate, and only the values are URL-encoded. ("a","1","b","x y")
            // gives ?a=1&b=x+y. An odd number of arguments throws ArrayIndexOutOfBoundsException
            // at the last name.
            query.append(i == 0 ? "?" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        // The request goes to the app API path under the server's URL. The reply is read whole as
        // UTF-8 and parsed as a single JSON object.
        try (InputStream in = new URL(server.url() + "/app/1.1/" + task + query).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
