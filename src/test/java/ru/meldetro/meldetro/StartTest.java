/*
 * Tests MapActivity's start sequence under Robolectric. start() launches it as the launcher does,
 * and route() waits for the splash to end and returns whatever screen the map started. Each test
 * seeds prefs or the server first, then checks stored settings, requests the server saw and the
 * routed screen. The cases cover the tutorial on first start, sign-in when asked, filling for an
 * open order, sign-out on a rejected session, the passcode and fingerprint locks, and the
 * tutorial's paging. away() rewinds the stored background time to test the re-lock after an
 * absence.
 */
package ru.meldetro.meldetro;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import ru.meldetro.library.ApiClient;

/** The app's start: splash, stored support info, auth check, routing, passcode and fingerprint lock, tutorial. */
public class StartTest extends JobTest {

    private static ActivityController<MapActivity> start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), MapActivity.class);
        // setup() runs create, start and resume, so the splash is already showing when the
        // controller is returned.
        return Robolectric.buildActivity(MapActivity.class, launcher).setup();
    }

    /** Waits until the splash has faded out or another screen was started over it; returns that screen's Intent. */
    private static Intent route(MapActivity map) {
        View splash = map.findViewById(R.id.startSplash);
        // The splash goes GONE when the map stays in front but remains while another screen is
        // started over it, so either ends the wait.
        waitFor("the splash to end", () -> splash.getVisibility() == View.GONE || Shadows.shadowOf(map).peekNextStartedActivity() != null);
        // Null when the map started nothing, which the server-down and fingerprint tests assert.
        return nextStarted(map);
    }

    @Test
    public void firstStartStoresSupportInfoAndOpensTutorial() throws Exception {
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // The notification channel already exists before the map is started.
        assertNotNull(notifications.getNotificationChannel("ru.meldetro.Meldetro.Notifications"));
        MapActivity map = start().get();
        assertEquals(View.VISIBLE, map.findViewById(R.id.startSplash).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.toolbarLayout).getVisibility());
        Intent next = route(map);
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        // The progress text ends at 100 % once start-up loading is done.
        assertTrue(((TextView) map.findViewById(R.id.startText)).getText().toString().endsWith(" 100%"));
        // The logo is 130 dp converted to pixels and floored: at density 2.0 it is 260 px, at 1.5
        // it is 195 px.
        assertEquals((int) Math.floor(130 * map.getResources().getDisplayMetrics().density), map.findViewById(R.id.startLogo).getLayoutParams().height);
        assertEquals(3, new JSONArray(prefs().getSetting("splashes")).length());
        assertTrue(new JSONArray(prefs().getSetting("countries")).length() > 0);
        assertEquals("8 800 555-01-01", prefs().getSetting("phone_value"));
        assertEquals("1", prefs().getSetting("bonus"));
        assertEquals("1", prefs().getSetting("navigation_googleMaps"));
        assertEquals("1000", prefs().getSetting("distanceValue"));
        // With no stored session, the start never sends auth/check.
        assertFalse(server.requests().toString().contains("auth/check"));
    }

    @Test
    public void signedOutUserIsSentToSignInWhenServerAsks() throws Exception {
        server.setSupport("auth_on_start", "1");
        prefs().putSetting("tutorial_viewed", "1");
        Intent next = route(start().get());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The from_map extra tells sign-in that the map opened it.
        assertEquals("1", next.getStringExtra("from_map"));
    }

    @Test
    public void orderInProgressOpensFilling() throws Exception {
        signIn("79161234567");
        // Key, value pairs; the authId and authKey stored by signIn make this the user's own
        // order.
        String[] order = {"station_id", "1", "filler_id", "1", "fuel_id", "92", "price", "52.30", "liters", "10", "total", "523.00",
                "paysystem_id", "0", "authId", prefs().getSetting("authId"), "authKey", prefs().getSetting("authKey")};
        // The order is placed through ApiClient with a throwaway Activity as context before the
        // app starts, and the returned transaction id is what the start must store.
        String transaction = new ApiClient().request(Robolectric.buildActivity(Activity.class).get(), "station/pay", order, false).getString("transaction");
        Intent next = route(start().get());
        assertEquals(FillActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(transaction, prefs().getSetting("transactionId"));
        assertFalse(prefs().getSetting("authId").isEmpty());
    }

    @Test
    public void rejectedSessionSignsOut() {
        // Credentials the server does not accept: the start sends auth/check, clears all three
        // settings and, with tutorial_viewed unset, routes to the tutorial.
        prefs().putSetting("authId", "1");
        prefs().putSetting("authKey", "stale");
        prefs().putSetting("authPhone", "79161234567");
        Intent next = route(start().get());
        assertTrue(server.requests().toString().contains("auth/check"));
        // The concatenation is "" only when all three settings are empty.
        assertEquals("", prefs().getSetting("authId") + prefs().getSetting("authKey") + prefs().getSetting("authPhone"));
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashEndsWhenServerIsDown() {
        // With the server stopped, the start still ends: nothing is routed, the toolbar shows and
        // no support info is stored.
        server.stop();
        MapActivity map = start().get();
        assertNull(route(map));
        assertEquals(View.VISIBLE, map.findViewById(R.id.toolbarLayout).getVisibility());
        assertEquals("", prefs().getSetting("splashes") + prefs().getSetting("phone"));
    }

    @Test
    public void passcodeLocksStartAndRefusesWrongCode() {
        prefs().putSetting("passCode", "1234");
        prefs().putSetting("tutorial_viewed", "1");
        ActivityController<MapActivity> controller = start();
        MapActivity map = controller.get();
        View splash = map.findViewById(R.id.startSplash);
        EditText pass = map.findViewById(R.id.passEdit);
        assertEquals(View.VISIBLE, map.findViewById(R.id.passLayout).getVisibility());
        // A wrong four-digit code is cleared from the field at once.
        pass.setText("1111");
        assertEquals("", pass.getText().toString());
        // Twelve seconds pass with the splash still up: the lock has no timeout.
        pass(12000);
        assertEquals(View.VISIBLE, splash.getVisibility());
        pass.setText("1234");
        waitFor("the splash to end", () -> splash.getVisibility() == View.GONE);
        // A short absence does not lock again; one of more than 5 minutes does.
        controller.pause();
        // 299 s back stays under the five-minute limit, so resuming does not lock; 301 s below
        // crosses it.
        away(299);
        controller.resume();
        assertEquals(View.GONE, splash.getVisibility());
        controller.pause();
        away(301);
        controller.resume();
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.passLayout).getVisibility());
        assertEquals("", pass.getText().toString());
    }

    /** Dates back the time the map was left (stored in seconds by its onPause). */
    private static void away(long seconds) {
        // Long.valueOf throws NumberFormatException if onPause has not stored a timestamp yet, so
        // call this only after controller.pause().
        prefs().putSetting("backgroundTimestamp", String.valueOf(Long.valueOf(prefs().getSetting("backgroundTimestamp")) - seconds));
    }

    @Test
    public void fingerprintUnlocksInsteadOfPasscode() {
        // Hardware present and one enrolled fingerprint make the map offer a fingerprint dialog
        // and hide the passcode field.
        ShadowFingerprintManager fingerprints = Shadow.extract(app().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        prefs().putSetting("passCode", "1234");
        prefs().putSetting("tutorial_viewed", "1");
        MapActivity map = start().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(map.getString(R.string.splash_touch), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, map.findViewById(R.id.passLayout).getVisibility());
        pass(12000);
        assertEquals(View.VISIBLE, map.findViewById(R.id.startSplash).getVisibility());
        // Success closes the dialog and the start goes on; with tutorial_viewed set, no other
        // screen is started.
        fingerprints.authenticationSucceeds();
        assertFalse(dialog.isShowing());
        assertNull(route(map));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tutorialPagesThroughSlidesAndLeadsOn() {
        Intent intent = route(start().get());
        TutorialActivity tutorial = launch(TutorialActivity.class, intent);
        ViewPager pager = tutorial.findViewById(R.id.viewPager);
        Button next = tutorial.findViewById(R.id.nextButton);
        assertEquals(3, pager.getAdapter().getCount());
        View page = pager.getChildAt(0);
        assertEquals("Fill up, skip the queue", ((TextView) page.findViewById(R.id.titleView)).getText().toString());
        ImageView image = page.findViewById(R.id.imageView);
        // The slide's picture is waited for rather than read at once.
        waitForPicture("the slide's picture", image, 64, 64);
        next.performClick();
        next.performClick();
        // Two clicks from page 0 reach page 2, the last of three, where the button turns into
        // tutorial_start.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(tutorial.getString(R.string.tutorial_start), next.getText().toString());
        next.performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals("1", prefs().getSetting("tutorial_viewed"));
        // Finishing after the last slide starts no other screen when authOnStart is unset.
        assertNull(nextStarted(tutorial));

        // Closing leads to sign-in when the server asked for it at the start.
        prefs().removeSetting("tutorial_viewed");
        // With authOnStart set, closing the tutorial routes to sign-in after marking it viewed.
        prefs().putSetting("authOnStart", "1");
        tutorial = launch(TutorialActivity.class, intent);
        tutorial.closeTutorialTapped(null);
        assertEquals("1", prefs().getSetting("tutorial_viewed"));
        assertEquals(LoginActivity.class.getName(), nextStarted(tutorial).getComponent().getClassName());

        // Without slides there is nothing to show: it ends at once.
        prefs().removeSetting("tutorial_viewed");
        // With no splashes stored there are no slides, so the tutorial finishes at once and does
        // not mark itself viewed.
        prefs().removeSetting("splashes");
        tutorial = launch(TutorialActivity.class, intent);
        assertTrue(tutorial.isFinishing());
        assertEquals("", prefs().getSetting("tutorial_viewed"));
    }
}
