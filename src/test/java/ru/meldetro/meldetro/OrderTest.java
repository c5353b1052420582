/*
 * Walks an order from the station screen through confirmation, the payment page, filling and the
 * result, each step being an activity built with Robolectric from the Intent the previous screen
 * started. start records each screen's controller in screens. follow uses that record to pause,
 * stop and, if the screen finished itself, destroy the screen being left before it builds the
 * next, as the system's back stack would. Assertions read the visible texts of view trees, the
 * query strings recorded by the server and saved settings such as transactionId. The Choreographer
 * pause and the static Wallet flags are set per test and restored in reset so that no test leaks
 * into the next.
 */
package ru.meldetro.meldetro;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.wallet.Wallet;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.meldetro.library.ApiClient;

/** The order: confirmation, the payment page, filling and the result, with the backend stand-in behind them. */
public class OrderTest extends JobTest {
    /**
     * Keyed by activity instance. follow looks up the controller of the screen being left, so
     * every screen it leaves must have been built through start.
     */
    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    /** View animations advance with the looper's clock, not at once (the filling screen runs 7 s ones). */
    @Before
    public void realAnimations() {
        // This setting is global to the shadow, which is why reset turns it off again after each
        // test.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void reset() {
        ShadowChoreographer.setPaused(false);
        // Wallet's flags are static and would otherwise carry over into the next test's
        // confirmation.
        Wallet.setReadyToPay(false);
        Wallet.setPaymentToken(null);
    }

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        screens.put(c.get(), c);
        return c.get();
    }

    /** Waits for the screen's next Intent and follows it as the system would: the old screen pauses, and goes if finished. */
    private <T extends Activity> T follow(Activity from, Class<T> screen) {
        // A one-element array is used because the lambda can only capture effectively final
        // locals; the condition both stores the Intent and tests it.
        Intent[] next = new Intent[1];
        waitFor(screen.getSimpleName(), () -> (next[0] = nextStarted(from)) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        ActivityController<?> c = screens.get(from);
        // Pause and then stop, as when another screen covers this one. A screen that did not
        // finish stays alive, so a confirmation left under the payment page can still be used
        // later.
        c.pause().stop();
        // Only screens that called finish are destroyed.
        if (from.isFinishing()) c.destroy();
        return start(screen, next[0]);
    }

    /** The station screen as the map opens it; a pump, a fuel and liters chosen; its Pay opens the confirmation. */
    private ConfirmActivity confirm(String station, String pump, String fuel, String liters) {
        // authId is empty while signed out, and the station request then goes without credentials.
        String id = prefs().getSetting("authId"), key = prefs().getSetting("authKey");
        String[] ask = id.isEmpty() ? new String[]{"id", station} : new String[]{"id", station, "authId", id, "authKey", key};
        // A bare Activity serves as the context for the request. Its JSON reply is handed to the
        // station screen as the map hands it over.
        JSONObject show = new ApiClient().request(Robolectric.buildActivity(Activity.class).get(), "station/show", ask, false);
        StationActivity s = start(StationActivity.class, new Intent(app(), StationActivity.class).putExtra("from_map", "1").putExtra("json", show.toString()));
        // The selection handlers are given a throwaway View whose tag holds the chosen pump, then
        // the fuel, as a tapped button would.
        View tap = new View(s);
        tap.setTag(pump);
        s.selectFillerButton(tap);
        tap.setTag(fuel);
        s.selectFuelItem(tap);
        s.onLitersSubmit(liters);
        // This call stands for the Pay tap, after which the confirmation should be the next
        // Intent.
        s.showSplashTotal(null);
        ConfirmActivity c = follow(s, ConfirmActivity.class);
        pass(300);
        return c;
    }

    private static String texts(View v) {
        // Hidden views contribute nothing, together with their whole subtree. Each non-empty
        // TextView adds its text and a '|' in depth-first order, so a row with "Pump" and "2"
        // yields "Pump|2|".
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    private static String row(ConfirmActivity c, int position) {
        ListView list = c.findViewById(R.id.content_confirm);
        // getView with no convertView inflates a fresh row. A position past the count yields "" so
        // that an assertion fails by mismatch rather than by an exception.
        return position < list.getAdapter().getCount() ? texts(list.getAdapter().getView(position, null, list)) : "";
    }

    private static int rows(ConfirmActivity c) {
        return ((ListView) c.findViewById(R.id.content_confirm)).getAdapter().getCount();
    }

    private static void tapRow(ConfirmActivity c, int position) {
        ((ListView) c.findViewById(R.id.content_confirm)).performItemClick(null, position, 0);
    }

    private String lastRequest(String task) {
        String last = "";
        // Keeps the last matching request. The "?" after the task keeps "station/pay" from
        // matching longer task names. The result is "" when no request matches.
        for (String q : server.requests()) if (q.startsWith(task + "?")) last = q;
        return last;
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void touch(View v, int action) {
        // A single event at (1, 1) with equal down and event times; the action alone decides
        // whether the button is pressed or released, which lets a test hold the cancel button
        // across clock steps.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    /** Rows and pay systems, the bonus toggle, no Google Pay by default; Pay by card with a redirect opens the payment page. */
    @Test
    public void confirmAndPayByCard() throws Exception {
        signIn("79161234567");
        ConfirmActivity c = confirm("1", "2", "95", "10");
        assertEquals("Север|Москва, ул. Тверская, 22|Pump|2|Fuel|АИ-95|Volume|10 L|Amount|571.00 руб.|", row(c, 0));
        // Signed in, the list starts with 4 rows. Tapping "Another card" at row 3 expands it to 6,
        // with the bonus toggle at row 5.
        assertEquals(4, rows(c));
        assertTrue(row(c, 2).startsWith("Fuel card|Connected:|120.00 л"));
        assertEquals("Another card|", row(c, 3));
        tapRow(c, 3);
        assertEquals(6, rows(c));
        assertEquals("Use bonuses|28.50|", row(c, 5));
        tapRow(c, 5);
        // confirmApply(null) stands for the Pay button.
        c.confirmApply(null);
        PaymentActivity p = follow(c, PaymentActivity.class);
        String tx = prefs().getSetting("transactionId");
        // The payment page URL is the server URL, then "/pay/", then the transactionId the order
        // saved.
        assertEquals(server.url() + "/pay/" + tx, p.getIntent().getStringExtra("url"));
        // "Another card" is sent as paysystem_id=0, with the 28.50 bonus taken and an empty
        // odometer.
        assertTrue(lastRequest("station/pay").contains("&paysystem_id=0&bonus=28.50&odo_value=&"));
    }

    /** A pay system that asks for the odometer opens the overlay; only 1..999999 is accepted; no redirect opens filling. */
    @Test
    public void fuelCardAsksOdometer() throws Exception {
        signIn("79161234567");
        ConfirmActivity c = confirm("1", "2", "95", "10");
        // With no row tapped, Pay uses the preselected fuel card, which asks for the odometer, so
        // the overlay shows and no request is sent.
        c.confirmApply(null);
        assertTrue(shown(c, R.id.odoSplash));
        EditText odo = c.findViewById(R.id.odometerText);
        // 0 is below the accepted range, so the disabled button shows and applying sends nothing.
        odo.setText("0");
        assertTrue(shown(c, R.id.odoSplashApplyDisabledButton));
        c.applySplashOdo(null);
        assertEquals("", lastRequest("station/pay"));
        // 12345 is within 1..999999, so the enabled button shows and applying sends the order.
        odo.setText("12345");
        assertTrue(shown(c, R.id.odoSplashApplyButton));
        c.applySplashOdo(null);
        follow(c, FillActivity.class);
        assertTrue(lastRequest("station/pay").contains("&paysystem_id=fuelcard&bonus=0&odo_value=12345&"));
    }

    /** Google Pay is offered once the wallet is ready, and its token pays the order. */
    @Test
    public void googlePayWhenWalletReady() {
        ConfirmActivity plain = confirm("1", "1", "92", "10");
        // Signed out with the wallet not ready, the confirmation has a single row.
        assertEquals(1, rows(plain));
        // The flags are set before the second confirmation is built, because readiness is checked
        // when that screen opens.
        Wallet.setReadyToPay(true);
        Wallet.setPaymentToken("wallet-token");
        ConfirmActivity c = confirm("1", "1", "92", "10");
        assertEquals("Google Pay|", row(c, 2));
        assertEquals("Another card|", row(c, 3));
        c.confirmApply(null);
        follow(c, FillActivity.class);
        // A Google Pay order carries android_pay=1 and flag=A and has no redirect, so filling
        // opens directly.
        assertTrue(lastRequest("station/pay").contains("&android_pay=1&flag=A&"));
    }

    /** The pump taken meanwhile: invalid_params shows the error splash for a while; a failed request shows the no-connection alert. */
    @Test
    public void refusedOrderShowsErrorSplash() {
        // Both orders are for station 2, pump 2. Once the first goes to payment, the pump is taken
        // and the second order is refused.
        ConfirmActivity first = confirm("2", "2", "95", "10");
        ConfirmActivity second = confirm("2", "2", "98", "5");
        first.confirmApply(null);
        follow(first, PaymentActivity.class);
        second.confirmApply(null);
        waitFor("the error splash", () -> shown(second, R.id.errorSplash));
        assertEquals(second.getString(R.string.splash_order_error), text(second, R.id.errorSplashText));
        // The error splash is still shown just before this point and hidden 3.5 s in, and the
        // screen stays open.
        pass(3500);
        assertFalse(shown(second, R.id.errorSplash));
        assertFalse(second.isFinishing());

        // With the server stopped, the request fails outright: an alert shows instead of the
        // splash, and no screen starts.
        server.stop();
        second.confirmApply(null);
        waitFor("the no-connection alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(shown(second, R.id.errorSplash));
        assertNull(nextStarted(second));
    }

    /** The payment page loads the redirect and polls; unpaid it stays; once paid, its return address leads to filling. */
    @Test
    public void paymentPage() throws Exception {
        ConfirmActivity c = confirm("1", "1", "92", "10");
        c.confirmApply(null);
        PaymentActivity p = follow(c, PaymentActivity.class);
        String tx = prefs().getSetting("transactionId");
        WebView web = p.findViewById(R.id.content_payment);
        String url = Shadows.shadowOf(web).getLastLoadedUrl();
        assertEquals(p.getIntent().getStringExtra("url"), url);
        // The status poll carries the transaction id as its first parameter.
        waitFor("a status poll", () -> lastRequest("station/status").startsWith("station/status?transaction_id=" + tx + "&"));
        // 7.5 s of polling while unpaid leaves the page in place without starting anything.
        pass(7500);
        assertNull(nextStarted(p));

        assertTrue(server.markPaid(tx));
        String page;
        // The page is fetched over real HTTP, because after markPaid it contains the return link.
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // (?s) lets .* cross line breaks. The leading greedy .* means the last href on the page is
        // the one captured, and the whole page is replaced by it.
        String back = page.replaceAll("(?s).*href=\"([^\"]+)\".*", "$1");
        // Calling the page's client as if the WebView had started loading the return address is
        // what makes the screen move on to filling.
        Shadows.shadowOf(web).getWebViewClient().onPageStarted(web, back, null);
        follow(p, FillActivity.class);
    }

    /** Back on the payment page cancels the payment. */
    @Test
    public void paymentBackCancels() {
        ConfirmActivity c = confirm("1", "1", "92", "10");
        c.confirmApply(null);
        PaymentActivity p = follow(c, PaymentActivity.class);
        String tx = prefs().getSetting("transactionId");
        p.onBackPressed();
        waitFor("the screen to close", p::isFinishing);
        assertTrue(lastRequest("station/status").startsWith("station/status?transaction_id=" + tx + "&action=paycancel&"));
        assertEquals("", prefs().getSetting("transactionId"));
    }

    /** Once paid (the page's poll sees it), filling shows the order and its progress; too late to cancel once the pump runs; the final status opens the result with its sums, then history or the map. */
    @Test
    public void fillingToResult() throws Exception {
        signIn("79161234567");
        ConfirmActivity c = confirm("1", "2", "95", "10");
        tapRow(c, 3);
        tapRow(c, 5);
        c.confirmApply(null);
        PaymentActivity p = follow(c, PaymentActivity.class);
        // The page is never loaded here; the payment screen's own status poll has to notice the
        // payment.
        server.markPaid(prefs().getSetting("transactionId"));
        FillActivity f = follow(p, FillActivity.class);
        // The order view fades in, and an alpha of 1 marks the end of the fade.
        waitFor("the order", () -> f.findViewById(R.id.content_fill).getAlpha() == 1f);
        assertEquals("Север|Москва, ул. Тверская, 22|2|АИ-95|10.00 L|571.00 руб.|Filling|Dispensed 3.33 L|", texts(f.findViewById(R.id.content_fill)));
        View cancel = f.findViewById(R.id.cancelButton);
        // Pressing cancel while the pump runs brings up the refusal text, and releasing the button
        // hides the overlay.
        touch(cancel, MotionEvent.ACTION_DOWN);
        waitFor("the refusal", () -> text(f, R.id.cancelDescriptionView).equals(f.getString(R.string.fill_cancel_denied)));
        touch(cancel, MotionEvent.ACTION_UP);
        waitFor("the overlay to go", () -> !shown(f, R.id.cancelSplash));

        ResultActivity res = follow(f, ResultActivity.class);
        assertTrue(shown(res, R.id.content_result_success));
        assertFalse(shown(res, R.id.content_result_error));
        assertEquals("Filling complete", text(res, R.id.successStatusView));
        assertEquals("571.00 руб.", text(res, R.id.orderPriceView));
        assertEquals("28.50", text(res, R.id.orderDiscountView));
        // 571.00 minus the 28.50 bonus gives the 542.50 paid.
        assertEquals("542.50 руб.", text(res, R.id.orderPaymentView));
        assertTrue(shown(res, R.id.orderDiscountLayout) && shown(res, R.id.orderPaymentLayout));
        assertTrue(text(res, R.id.orderAppendixView).contains("Points earned: 27.12"));
        // The saved transaction is cleared once the result is shown.
        assertEquals("", prefs().getSetting("transactionId"));
        res.findViewById(R.id.historyButton).performClick();
        assertEquals(HistoryActivity.class.getName(), nextStarted(res).getComponent().getClassName());
        res.findViewById(R.id.mapButton).performClick();
        assertEquals(MapActivity.class.getName(), nextStarted(res).getComponent().getClassName());
    }

    /** Filling for a signed-in user's order, the odometer given and nothing paid. */
    private FillActivity unpaidFilling() throws Exception {
        signIn("79161234567");
        ConfirmActivity c = confirm("1", "2", "95", "10");
        c.confirmApply(null);
        ((EditText) c.findViewById(R.id.odometerText)).setText("500");
        c.applySplashOdo(null);
        return follow(c, FillActivity.class);
    }

    /** Let go after 1.5 s nothing is sent; held about 3 s the order is cancelled and the result offers the way back to the order. */
    @Test
    public void holdingCancel() throws Exception {
        FillActivity f = unpaidFilling();
        waitFor("the order", () -> text(f, R.id.statusView).equals("Awaiting payment"));
        View cancel = f.findViewById(R.id.cancelButton);
        touch(cancel, MotionEvent.ACTION_DOWN);
        // Holding for 1.5 s shows the cancel overlay. Releasing hides it, and 3 s later still no
        // cancel has been sent.
        pass(1500);
        assertTrue(shown(f, R.id.cancelSplash));
        touch(cancel, MotionEvent.ACTION_UP);
        assertFalse(shown(f, R.id.cancelSplash));
        pass(3000);
        assertFalse(server.requests().toString().contains("&action=cancel"));

        touch(cancel, MotionEvent.ACTION_DOWN);
        // An unbroken hold of 3.1 s sends the cancel.
        pass(3100);
        assertTrue(lastRequest("station/status").contains("&action=cancel&"));
        ResultActivity res = follow(f, ResultActivity.class);
        // The result marks the order as cancelled. It shows the order button instead of the map
        // button, and that button finishes the result to return to the order.
        assertEquals("1", res.getIntent().getStringExtra("orderCancelled"));
        assertTrue(shown(res, R.id.content_result_error));
        assertEquals("Order cancelled", text(res, R.id.errorStatusView));
        assertTrue(shown(res, R.id.orderButton));
        assertFalse(shown(res, R.id.mapButton));
        res.findViewById(R.id.orderButton).performClick();
        assertTrue(res.isFinishing());
    }

    /** A status poll on its way when the hold cancels the order is dropped: the cancel is the one request that goes. */
    @Test
    public void holdingCancelDropsAPollOnItsWay() throws Exception {
        FillActivity f = unpaidFilling();
        waitFor("the order", () -> text(f, R.id.statusView).equals("Awaiting payment"));
        // AsyncTask work now queues on this executor and runs only at runAll, so a poll can be
        // caught on its way.
        PausedExecutorService requests = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(requests);
        // Requests recorded before this point are left out of the check.
        int polls = server.requests().size();
        // 7.1 s lets the next status poll be queued before the hold begins.
        pass(7100);
        touch(f.findViewById(R.id.cancelButton), MotionEvent.ACTION_DOWN);
        pass(3100);
        requests.runAll();
        String sent = server.requests().subList(polls, server.requests().size()).toString();
        // indexOf equal to lastIndexOf means "station/status" occurs exactly once: the cancel
        // request, with the queued poll dropped.
        assertTrue(sent, sent.contains("&action=cancel&") && sent.indexOf("station/status") == sent.lastIndexOf("station/status"));
    }

    /** A status poll and a link check on their way when filling pauses are the last until it resumes. */
    @Test
    public void fillingPollsOnlyWhileShown() throws Exception {
        FillActivity f = unpaidFilling();
        // Both the status polls and the link checks must stop while the screen is paused.
        assertPollsOnlyWhileResumed(screens.get(f), 100, "station/status", "check");
    }

    /** The fifth "waiting for payment" answer sends paycancel. */
    @Test
    public void unpaidOrderIsPayCancelled() throws Exception {
        FillActivity f = unpaidFilling();
        ResultActivity res = follow(f, ResultActivity.class);
        int polls = 0;
        for (String q : server.requests()) if (q.startsWith("station/status?")) polls++;
        // Six status requests: five polls answered "waiting for payment", then the paycancel that
        // follows the fifth.
        assertEquals(6, polls);
        assertTrue(lastRequest("station/status").contains("&action=paycancel&"));
        assertTrue(shown(res, R.id.content_result_error));
    }
}
