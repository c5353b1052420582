/*
 * Robolectric tests of LoginActivity against the backend server. The screen is opened from the
 * map's drawer once the countries are stored. The phone field formats and submits digits as they
 * are typed, and the code step confirms the SMS code the server issued. Assertions read the
 * server's auth/ requests and the stored settings to see what each step sent and saved.
 */
package ru.meldetro.meldetro;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.meldetro.library.FCMIDListener;

/** Sign-in: the phone step, the SMS code step, the resend countdown and their error paths. */
public class LoginTest extends JobTest {
    private static final String PHONE = "79161234567";

    /** The map fetches the countries; signed out, the drawer's Profile item opens the sign-in screen. */
    private LoginActivity openLogin() {
        MapActivity map = launch(MapActivity.class, new Intent(app(), MapActivity.class));
        // Waits until the map has stored the countries before the sign-in screen is opened.
        waitFor("the countries", () -> prefs().getSetting("countries").length() > 0);
        map.onNavigationItemSelected(((NavigationView) map.findViewById(R.id.left_menu_view)).getMenu().findItem(R.id.nav_profile));
        return launch(LoginActivity.class, nextStarted(map));
    }

    private static void type(LoginActivity login, String digits) {
        EditText phone = login.findViewById(R.id.phoneText);
        // Appends one character at a time, so the field's formatting sees each keystroke as it
        // would during typing.
        for (char c : digits.toCharArray()) phone.append(String.valueOf(c));
    }

    private static boolean shown(LoginActivity login, int id) {
        return login.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void enterCode(LoginActivity login, String code) {
        EditText field = login.findViewById(R.id.codeText);
        field.setText(code);
        // Firing the Done editor action is what submits the code; there is no button press.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private String lastRequest() {
        List<String> all = server.requests();
        // Returns the newest auth/ request, or an empty string if there is none, so a prefix check
        // on the result simply fails.
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).startsWith("auth/")) return all.get(i);
        return "";
    }

    @Test
    public void signIn() {
        // Running FCMIDListener first stores the token setting, which the login request must
        // carry.
        Robolectric.buildService(FCMIDListener.class, new Intent()).create().startCommand(0, 1);
        String token = prefs().getSetting("token");
        LoginActivity login = openLogin();
        EditText phone = login.findViewById(R.id.phoneText);
        assertEquals("+7", phone.getText().toString());
        type(login, "916123");
        // After six digits the field shows the partly formatted number. The tenth digit sends the
        // request without any button.
        assertEquals("+7 (916) 123", phone.getText().toString());
        type(login, "4567");
        waitFor("the code step", () -> shown(login, R.id.codeContainer));
        // flag=A and the token follow the phone in the query, with more parameters after them.
        assertTrue(lastRequest().startsWith("auth/login?phone=" + PHONE + "&flag=A&token=" + token + "&"));
        assertTrue(((TextView) login.findViewById(R.id.codeSent)).getText().toString().endsWith(" +" + PHONE));
        assertTrue(shown(login, R.id.codeTime));

        enterCode(login, server.codeFor(PHONE));
        waitFor("the key", () -> prefs().getSetting("authKey").length() > 0);
        Intent map = nextStarted(login);
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The map is started with CLEAR_TOP, and after success authPhone is left empty.
        assertTrue((map.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("", prefs().getSetting("authPhone"));
    }

    /** A wrong code is refused; the countdown runs at one second a second; afterwards the code can be sent again. */
    @Test
    public void wrongCodeThenSendAgain() {
        LoginActivity login = openLogin();
        type(login, "9161234567");
        waitFor("the code step", () -> shown(login, R.id.codeContainer));
        String code = server.codeFor(PHONE);
        // Picks a code that is sure to differ from the issued one.
        enterCode(login, code.equals("0000") ? "1111" : "0000");
        // A refused code clears the code field.
        waitFor("the refusal", () -> lastRequest().startsWith("auth/confirm") && ((TextView) login.findViewById(R.id.codeText)).getText().length() == 0);
        pass(500);
        assertEquals("", prefs().getSetting("authKey"));
        assertTrue(shown(login, R.id.codeContainer));

        // After 40 s of looper time the countdown still shows. By 61 s the resend link has
        // replaced it, so the countdown ends between those two times.
        pass(40000);
        assertTrue("countdown still running", shown(login, R.id.codeTime));
        pass(21000);
        assertTrue(shown(login, R.id.codeSendAgain));
        assertFalse(shown(login, R.id.codeTime));
        login.findViewById(R.id.codeSendAgain).performClick();
        // The resend request has lng right after the phone, where the first request had flag.
        waitFor("a new code", () -> lastRequest().startsWith("auth/login?phone=" + PHONE + "&lng="));
        waitFor("a new countdown", () -> shown(login, R.id.codeTime));
        enterCode(login, server.codeFor(PHONE));
        waitFor("the key", () -> prefs().getSetting("authKey").length() > 0);
    }

    /** "Change phone" goes back; a number no mobile prefix matches turns red and is not sent; a failed request returns to the phone step. */
    @Test
    public void changePhoneAndBadNumbers() {
        LoginActivity login = openLogin();
        type(login, "9161234567");
        waitFor("the code step", () -> shown(login, R.id.codeContainer));
        // Changing the phone goes back to the phone step with no authId stored.
        login.findViewById(R.id.codeChange).performClick();
        assertTrue(shown(login, R.id.phoneContainer));
        assertEquals("", prefs().getSetting("authId"));

        int sent = server.requests().size();
        type(login, "4951234567");
        EditText phone = login.findViewById(R.id.phoneText);
        assertEquals("+7 (495) 123-45-67", phone.getText().toString());
        // The number is fully formatted but shown in red, and no auth/login request follows within
        // a second.
        assertEquals(login.getResources().getColor(R.color.colorRed, null), phone.getCurrentTextColor());
        pass(1000);
        assertFalse(server.requests().subList(sent, server.requests().size()).toString().contains("auth/login"));

        server.stop();
        // With the server stopped, a valid number leads to the no-connection alert, and the field
        // resets to the bare "+7".
        phone.setText("+7");
        type(login, "9161234567");
        waitFor("the no-connection alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        waitFor("the phone step", () -> shown(login, R.id.phoneContainer) && phone.getText().toString().equals("+7"));
        assertEquals("", prefs().getSetting("authId"));
    }
}
