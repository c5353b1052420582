/*
 * Feeds hand-built push Intents to the app's Firebase messaging service under Robolectric. It then
 * checks what the service posts to the NotificationManager, where a tap on that notification
 * leads, and that the registration token reaches the sign-in request. push() takes the posted
 * notifications before and after starting FCMListener, so each call returns only what that push
 * added. tap() follows a notification's content intent into MapActivity and returns the Intent the
 * map starts next. The tests lean on JobTest's signIn, launch, waitFor, pass and its server.
 */
package ru.meldetro.meldetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.meldetro.library.FCMIDListener;
import ru.meldetro.library.FCMListener;

/** Pushes as Firebase hands them to the app, their notifications, and the token sign-in sends. */
public class PushTest extends JobTest {

    /** Hands the push to the app as Firebase would; returns the notifications it posted. */
    private static List<Notification> push(String from, String... data) {
        // The notifications already posted are captured first so that removeAll below leaves only
        // this push's own; without it, a second push in the same test would also count the first
        // one's notification.
        List<Notification> before = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
        Intent intent = new Intent().putExtra("from", from);
        // data is read as key, value pairs: ("type", "message", "body", "x") gives two extras, and
        // an odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        // The "from" extra carries the sender; pushesFromOthersOrIncompleteAreDropped shows that a
        // sender other than sender() gets nothing posted.
        Robolectric.buildService(FCMListener.class, intent).create().startCommand(0, 1);
        // Copied into a new ArrayList because removeAll changes the list it is called on.
        List<Notification> posted = new ArrayList<>(shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications());
        posted.removeAll(before);
        return posted;
    }

    private static String sender() {
        return app().getString(R.string.GCM_SENDER_ID);
    }

    /** The map screen the notification's tap opens, and the screen it then leads on to. */
    private static Intent tap(Notification notification, Class<?> next) {
        assertEquals("ru.meldetro.Meldetro.Notifications", notification.getChannelId());
        // getSavedIntent gives the Intent wrapped in the notification's PendingIntent, i.e. what a
        // tap would start.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MapActivity.class.getName(), open.getComponent().getClassName());
        // The map is launched with the tapped intent, and the Intent it then starts for next is
        // returned, so callers check the extras passed along.
        return MessagesTest.started(launch(MapActivity.class, open), next);
    }

    @Test
    public void messagePushReloadsListAndLeadsToThread() throws Exception {
        String[] auth = signIn("79161234567");
        ListView list = launch(MessagesActivity.class, new Intent(app(), MessagesActivity.class)).findViewById(R.id.content_messages);
        waitFor("the list", () -> list.getAdapter() != null);
        // The message is created on the server before the push, so the list's reload triggered by
        // the push has it to show.
        String id = server.postMessage(auth[0], "Акция", "Двойные баллы до пятницы");

        List<Notification> shown = push(sender(), "type", "message", "message_id", id, "body", "Двойные баллы до пятницы");
        assertEquals(1, shown.size());
        assertEquals("Двойные баллы до пятницы", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The reload must put the new message above the one already listed.
        waitFor("the list to reload", () -> MessagesTest.rows(list).equals(List.of("*Акция", "*Welcome")));

        Intent open = tap(shown.get(0), MessageActivity.class);
        assertEquals(id, open.getStringExtra("message_id"));
        MessageActivity thread = launch(MessageActivity.class, open);
        ListView items = thread.findViewById(R.id.content_message);
        waitFor("the thread", () -> items.getAdapter() != null);
        // The short pass lets the thread's rows lay out before child 0 is read, since getChildAt
        // returns null on a list with no laid-out rows.
        pass(300);
        assertEquals("Двойные баллы до пятницы", ((TextView) items.getChildAt(0).findViewById(R.id.bodyView)).getText().toString());
    }

    @Test
    public void historyAndBonusPushesLeadOnFromTheMap() throws Exception {
        signIn("79161234567");
        // No size check here: an empty result fails at get(0) with IndexOutOfBoundsException
        // rather than an assertion.
        List<Notification> shown = push(sender(), "type", "history", "history_id", "1001", "body", "Чек готов");
        assertEquals("1001", tap(shown.get(0), HistoryActivity.class).getStringExtra("history_id"));

        shown = push(sender(), "type", "bonus", "bonus_id", "1", "bonus_title", "Север Бонус", "body", "Начислены баллы");
        assertEquals(1, shown.size());
        Intent details = tap(shown.get(0), BonusDetailsActivity.class);
        assertEquals("Север Бонус", details.getStringExtra("name"));
        assertTrue(details.getStringExtra("json").contains("250.00"));
    }

    @Test
    public void pushesFromOthersOrIncompleteAreDropped() {
        // Three drops: a sender other than sender(), a message push without "body", and a bonus
        // push without "bonus_title".
        assertTrue(push("123456789", "type", "message", "message_id", "n1", "body", "Чужое").isEmpty());
        assertTrue(push(sender(), "type", "message", "message_id", "n1").isEmpty());
        assertTrue(push(sender(), "type", "bonus", "bonus_id", "1", "body", "Без названия").isEmpty());
    }

    @Test
    public void tokenIsStoredAndSentAtSignIn() {
        // Starting FCMIDListener stores the current Firebase token under "token", which is then
        // compared with what FirebaseInstanceId reports.
        Robolectric.buildService(FCMIDListener.class, new Intent()).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, prefs().getSetting("token"));

        // The countries setting gives prefix 7 a length of 11, so the typed 11-digit number counts
        // as complete and the sign-in request goes out without further taps.
        prefs().putSetting("countries", "[{\"prefix\":\"7\",\"codeiso\":\"ru\",\"length\":\"11\",\"format\":\"+0 (000) 000-00-00\",\"mobile\":[\"79\"]}]");
        LoginActivity login = launch(LoginActivity.class, new Intent(app(), LoginActivity.class));
        ((TextView) login.findViewById(R.id.phoneText)).setText("79161234567");
        waitFor("the sign-in request", () -> server.requests().stream().anyMatch(r -> r.startsWith("auth/login") && r.contains("token=" + token)));
    }
}
