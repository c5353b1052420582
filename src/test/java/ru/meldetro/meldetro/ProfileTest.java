/*
 * Exercises the profile screen by finding list rows through their visible text and driving them as
 * a user would. It then checks the requests the server recorded, saved settings and the rebuilt
 * list. open signs in and builds the screen, setting the auth and screen fields that every helper
 * reads. Tests that relaunch the screen assign screen again, so later row lookups search the new
 * list. rowAt reaches only rows attached as children of the list, so lookups depend on the rows
 * being laid out on screen.
 */
package ru.meldetro.meldetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Profile screen: edits, language, PIN, cards and sign-out, against the backend stand-in. */
@Config(qualifiers = "w360dp-h2400dp")
public class ProfileTest extends JobTest {
    /**
     * Set by open: index 0 is the authId and index 1 the authKey, the latter checked in the logout
     * request.
     */
    private String[] auth;
    /**
     * The profile screen the helpers search; it is replaced whenever a test relaunches it.
     */
    private ProfileActivity screen;

    @Test
    public void editsAreSavedThreeSecondsAfterTheLastChangeAndComeBack() throws Exception {
        open("79161234567");
        assertEquals("+7 (916) 123-45-67", field(R.string.profile_phone_header).getText().toString());
        // The email is changed 2 s after the name. At 4 s there is still no save, and 1.5 s later
        // one save carries both, so each edit restarts a 3 s wait.
        field(R.string.profile_name_header).setText("Ivan");
        pass(2000);
        field(R.string.profile_email_header).setText("ivan@mail.example");
        pass(2000);
        assertNull(last("profile/save"));
        pass(1500);
        // A count of 0 waits for the first save; the later call with 1 waits for the second.
        String save = awaitRequest("profile/save", 0);
        assertTrue(save, save.contains("name=Ivan&") && save.contains("email=ivan@mail.example&"));

        field(R.string.profile_value_header).setText("40");
        pass(3500);
        // The always-full toggle and the spinner's third type both go into the next save, together
        // with the value of 40.
        row(R.string.profile_always_full).performClick();
        ((Spinner) row(R.string.profile_type_header).findViewById(R.id.spinnerSpinner)).setSelection(2);
        pass(3500);
        save = awaitRequest("profile/save", 1);
        assertTrue(save, save.contains("fuelType=\u0410\u0418-95&fuelValue=40&full=1&"));

        // The screen is finished and a new one launched; a row reading "Ivan" shows that the saved
        // profile came back from the server.
        screen.finish();
        screen = launch(ProfileActivity.class, new Intent(app(), ProfileActivity.class).putExtra("from_map", "1"));
        waitFor("the saved profile", () -> row("Ivan") != null);
        assertEquals("\u0410\u0418-95", ((Spinner) row(R.string.profile_type_header).findViewById(R.id.spinnerSpinner)).getSelectedItem());
        assertEquals(View.VISIBLE, row(R.string.profile_always_full).findViewById(R.id.checkBoxImageView).getVisibility());
        // The warning text on the email-verify row is what sends profile/send.
        row(R.string.profile_email_verify).findViewById(R.id.warnTextView).performClick();
        awaitRequest("profile/send", 0);
    }

    @Test
    public void aTapOnTheListBeforeTheFuelValueIsSavedKeepsTheScreen() throws Exception {
        open("79161234567");
        field(R.string.profile_value_header).setText("40");
        // A tap on a row lays the list out again at once, before the save.
        View header = row(R.string.profile_header_security);
        // The tap lands at the middle of the security header, with down and up 50 ms apart, going
        // through the list's own touch handling.
        float x = header.getWidth() / 2f, y = header.getTop() + header.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        pass(100);
        // 100 ms after the tap, the always-full row is not among the rows. 3 s later it is there
        // again, so the screen stayed open.
        assertNull(row(R.string.profile_always_full));
        pass(3000);
        assertTrue(row(R.string.profile_always_full) != null);
    }

    @Test
    public void pickingACountrySavesItAndReloads() throws Exception {
        open("79161234567");
        row("Kazakhstan").performClick();
        pass(3100);
        assertTrue(awaitRequest("profile/save", 0).contains("country=kz&"));
        // Load count taken after the save; the reload must push it higher.
        int loads = count("profile/get");
        pass(2100);
        waitFor("the reload", () -> count("profile/get") > loads);
        assertEquals(View.VISIBLE, row("Kazakhstan").findViewById(R.id.checkBoxImageView).getVisibility());
        assertEquals(View.GONE, row("Russia").findViewById(R.id.checkBoxImageView).getVisibility());
    }

    @Test
    public void choosingALanguageStoresItAndTheAppComesUpInIt() throws Exception {
        open("77011234567");
        row("\u049a\u0430\u0437\u0430\u049b\u0448\u0430").performClick();
        // The tapped language row shows its check at once, before any save, and English loses its
        // check.
        assertEquals(View.VISIBLE, row("\u049a\u0430\u0437\u0430\u049b\u0448\u0430").findViewById(R.id.checkBoxImageView).getVisibility());
        assertEquals(View.GONE, row("English").findViewById(R.id.checkBoxImageView).getVisibility());
        // The save runs 3 s after the tap; the process ends 2 s after it, so the clock stops short of that.
        pass(2900);
        // The choice is stored in the default SharedPreferences under defaultLanguage.
        waitFor("the language stored", () -> "kk".equals(PreferenceManager.getDefaultSharedPreferences(app()).getString("defaultLanguage", "")));
        awaitRequest("profile/save", 0);

        // What the restart brings up: a screen in Kazakh that asks the server in Kazakh.
        int loads = count("profile/get");
        screen = launch(ProfileActivity.class, new Intent(app(), ProfileActivity.class).putExtra("from_map", "1"));
        // The profile request of the new screen ends with the stored language.
        assertTrue(awaitRequest("profile/get", loads).endsWith("&lng=kk"));
        // Idles the main looper and sleeps in real time, up to 500 rounds of 20 ms, until the list
        // has rows.
        for (int i = 0; i < 500 && list().getCount() == 0; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(row("\u0422\u0456\u043b") != null);
    }

    @Test
    public void pinEnteredTwiceIsStoredAndTappingTheRowAgainRemovesIt() throws Exception {
        open("79161234567");
        row(R.string.profile_pin_header).performClick();
        // 500 ms lets the PIN overlay show and take focus for the field.
        pass(500);
        EditText pass = screen.findViewById(R.id.passEdit);
        assertTrue(pass.hasFocus());
        // Four digits move the overlay to its verify title. A mismatching 1235 stores nothing and
        // keeps the overlay, while a matching 1234 stores passCode.
        type(pass, "1234");
        assertEquals(screen.getString(R.string.profile_pin_verify), ((TextView) screen.findViewById(R.id.pinSplashTitle)).getText().toString());
        type(pass, "1235");
        assertEquals("", prefs().getSetting("passCode"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pinSplash).getVisibility());
        type(pass, "1234");
        assertEquals("1234", prefs().getSetting("passCode"));
        pass(500);
        assertEquals(View.GONE, screen.findViewById(R.id.pinSplash).getVisibility());
        assertEquals(View.VISIBLE, row(R.string.profile_pin_header).findViewById(R.id.checkBoxImageView).getVisibility());

        // Tapping the row while a PIN is set clears it.
        row(R.string.profile_pin_header).performClick();
        assertEquals("", prefs().getSetting("passCode"));
        assertEquals(View.GONE, row(R.string.profile_pin_header).findViewById(R.id.checkBoxImageView).getVisibility());
    }

    @Test
    public void aCardIsBoundThroughAttachAndDetachedAfterConfirmation() throws Exception {
        ActivityController<ProfileActivity> profile = open("79161234567");
        row(R.string.profile_attach).performClick();
        Intent next = nextStarted(screen);
        assertEquals(AttachActivity.class.getName(), next.getComponent().getClassName());
        // The profile is paused and stopped as when the attach screen covers it, and later
        // restarted and resumed on return.
        profile.pause().stop();
        AttachActivity attach = launch(AttachActivity.class, next);
        attach.findViewById(R.id.applyButton).performClick();
        // Apply finishes the attach screen and starts the payment page, whose WebView loads the
        // given URL.
        waitFor("the payment page", attach::isFinishing);
        next = nextStarted(attach);
        assertEquals(PayAttachActivity.class.getName(), next.getComponent().getClassName());
        PayAttachActivity pay = launch(PayAttachActivity.class, next);
        assertEquals(next.getStringExtra("url"), Shadows.shadowOf((WebView) pay.findViewById(R.id.content_payattach)).getLastLoadedUrl());
        // Polling alone binds nothing: only the bank's confirmation does.
        int polls = count("profile/get");
        // Two more polls with no card bound must leave the page open.
        waitFor("two polls", () -> count("profile/get") >= polls + 2);
        assertFalse(pay.isFinishing());
        server.bindCard(auth[0], "4276 38** **** 1234");
        waitFor("the screen to close on the new card", pay::isFinishing);

        profile.restart().resume();
        waitFor("the card", () -> row("4276 38** **** 1234") != null);
        // The detach icon's tag holds the card value that the detach request sends.
        View detach = row("4276 38** **** 1234").findViewById(R.id.detachImageView);
        detach.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.distanceSplash).getVisibility());
        // "No" hides the dialog after 500 ms and sends nothing, so the card stays.
        screen.findViewById(R.id.distanceSplashButtonNo).performClick();
        pass(500);
        assertEquals(View.GONE, screen.findViewById(R.id.distanceSplash).getVisibility());
        assertNull(last("profile/detach"));
        assertTrue(row("4276 38** **** 1234") != null);

        row("4276 38** **** 1234").findViewById(R.id.detachImageView).performClick();
        screen.findViewById(R.id.distanceSplashButtonYes).performClick();
        assertTrue(awaitRequest("profile/detach", 0).contains("card=" + detach.getTag() + "&"));
        pass(500);
        assertNull(row("4276 38** **** 1234"));
    }

    /** A card poll on its way when the payment page pauses is the last until it resumes. */
    @Test
    public void thePaymentPagePollsOnlyWhileShown() throws Exception {
        signIn("79161234567");
        // about:blank keeps the WebView off the network while only the profile/get polls are
        // counted.
        assertPollsOnlyWhileResumed(Robolectric.buildActivity(PayAttachActivity.class, new Intent(app(), PayAttachActivity.class).putExtra("url", "about:blank")).setup(), 1000, "profile/get");
    }

    @Test
    public void signOutClearsTheCredentialsAndOpensLogin() throws Exception {
        open("79161234567");
        // The last row of the list is sign-out.
        rowAt(list().getCount() - 1).performClick();
        waitFor("the login screen", () -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertTrue(last("auth/logout").contains("authKey=" + auth[1]));
        assertEquals("", prefs().getSetting("authId"));
        assertEquals("", prefs().getSetting("authKey"));
    }

    @Test
    public void aFailedAttachStaysAndAFailedLoadLeaves() throws Exception {
        ActivityController<ProfileActivity> profile = open("79161234567");
        row(R.string.profile_attach).performClick();
        profile.pause().stop();
        AttachActivity attach = launch(AttachActivity.class, nextStarted(screen));
        // With the server stopped, apply fails: an alert shows, the attach screen stays, and
        // nothing starts.
        server.stop();
        attach.findViewById(R.id.applyButton).performClick();
        waitFor("the error notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        pass(500);
        assertFalse(attach.isFinishing());
        assertNull(nextStarted(attach));

        // Resumed while the server is still down, the profile fails to load and closes itself.
        profile.restart().resume();
        waitFor("the profile to close", screen::isFinishing);
    }

    // ---- helpers ----

    /** Signs in and opens the profile as the drawer does from the map. */
    private ActivityController<ProfileActivity> open(String phone) throws Exception {
        auth = signIn(phone);
        ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(app(), ProfileActivity.class).putExtra("from_map", "1")).setup();
        screen = c.get();
        // Returns only once the list has rows, so row lookups find something.
        waitFor("the profile", () -> list().getCount() > 0);
        return c;
    }

    private static void type(EditText field, String digits) {
        // Appends one character at a time, so each digit reaches the field as its own edit.
        for (char c : digits.toCharArray()) field.append(String.valueOf(c));
    }

    private ListView list() {
        return screen.findViewById(R.id.content_profile);
    }

    private View rowAt(int position) {
        // The looper is idled first so pending layout runs. The position is turned into a child
        // index, and the result is null for rows not currently attached.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return list().getChildAt(position - list().getFirstVisiblePosition());
    }

    /** The list row showing this text, or null. */
    private View row(String text) {
        for (int i = 0; i < list().getCount(); i++) {
            // A match is fetched again through rowAt, so the looper idles once more before it is
            // returned.
            if (has(rowAt(i), text)) return rowAt(i);
        }
        return null;
    }

    private View row(int textId) {
        return row(screen.getString(textId));
    }

    private EditText field(int headerId) {
        return row(headerId).findViewById(R.id.editEditText);
    }

    private static boolean has(View view, String text) {
        // Only a TextView's whole text counts, and the search is depth-first over the view's
        // subtree.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (has(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The last request for this task, decoded, or null. */
    private String last(String task) {
        String found = null;
        // Decoding lets assertions compare plain characters, such as an '@' or Cyrillic letters,
        // instead of percent escapes.
        for (String r : server.requests()) if (r.startsWith(task + "?")) found = URLDecoder.decode(r, StandardCharsets.UTF_8);
        return found;
    }

    /** Waits in real time, without moving the screen's clock, for one more request than seen before. */
    private String awaitRequest(String task, int before) throws InterruptedException {
        // Up to 500 rounds of 20 ms, until the count of this task exceeds before.
        for (int i = 0; i < 500 && count(task) <= before; i++) Thread.sleep(20);
        assertTrue("no " + task, count(task) > before);
        return last(task);
    }
}
