/*
 * Robolectric tests of the messages list, a single message thread, the support form and the about
 * screen, each launched from its Intent against JobTest's backend server. Data is seeded with
 * signIn and server.postMessage. Robolectric does not start the screens an activity asks for, so
 * started reads the Intent the current screen asked to start and launch opens that screen by hand.
 * rows turns a ListView into title strings, with "*" marking unread rows, so each step can be
 * checked as a list. Failure cases stop the server, and one test replaces it with a new instance.
 */
package ru.meldetro.meldetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ru.meldetro.backend.BackendServer;
import ru.meldetro.library.ImageLoader;

/** Messages, a message thread, support and about, each from the Intent that opens it. */
public class MessagesTest extends JobTest {

    /** The list's rows as shown: the title ("*" before an unread one), or the no-items text. */
    static List<String> rows(ListView list) {
        // The 300 ms pass lets a newly set adapter lay out its children before they are read.
        pass(300);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.titleView);
            // A row without titleView is the no-items row, read from emptyView. When findViewById
            // returns the row itself, the row's root carries the titleView id; that is the unread
            // layout and gets "*".
            rows.add(title == null ? ((TextView) row.findViewById(R.id.emptyView)).getText().toString()
                    : (row == title ? "*" : "") + title.getText());
        }
        return rows;
    }

    /** Waits for the screen to start one of the given class and returns its Intent. */
    static Intent started(Activity from, Class<?> screen) {
        Intent[] found = new Intent[1];
        waitFor(screen.getSimpleName() + " to start", () -> {
            // Takes started Intents one by one until one targets the wanted class; any Intents
            // before it are used up and dropped.
            for (Intent i; found[0] == null && (i = nextStarted(from)) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String dialogText(Dialog dialog) {
        // Reads the framework's android.R.id.message view, so this works for any dialog built with
        // a message, alert or not.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static ListView loaded(Activity screen, int id) {
        ListView list = screen.findViewById(id);
        waitFor("the list", () -> list.getAdapter() != null);
        return list;
    }

    private static Intent messagesIntent() {
        // CLEAR_TOP and from_map "1" are the flags and extra this screen gets when it is opened
        // from the map.
        return new Intent(app(), MessagesActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("from_map", "1");
    }

    private static long shows(ru.meldetro.backend.BackendServer server) {
        // Counts thread loads, requests starting with messages/show, so a test can tell whether a
        // reload or send reached the server.
        return server.requests().stream().filter(r -> r.startsWith("messages/show")).count();
    }

    private static void tapDelete(Activity thread) {
        // Only ACTION_DOWN is sent to the toolbar button, so deletion reacts on touch-down and not
        // on a click; the confirmation's positive button is then pressed.
        thread.findViewById(R.id.toolbar_delete).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void messagesListOpensMarksReadAndDeletes() throws Exception {
        // auth[0] identifies the signed-in user to the server's postMessage.
        String[] auth = signIn("79161234567");
        server.postMessage(auth[0], "Скидка", "Скидка 5% в выходные");
        // setup() keeps the controller so the list can later be refreshed through pause() and
        // resume().
        ActivityController<MessagesActivity> controller = Robolectric.buildActivity(MessagesActivity.class, messagesIntent()).setup();
        MessagesActivity screen = controller.get();
        ListView list = loaded(screen, R.id.content_messages);
        assertEquals(List.of("*Скидка", "*Welcome"), rows(list));

        // An unread message cannot be deleted: no dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        // The long press is consumed (it returns true) but opens no dialog: the latest dialog is
        // the same object as before.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0));
        assertSame(before, ShadowDialog.getLatestDialog());

        // Opening it marks it read.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = started(screen, MessageActivity.class);
        MessageActivity thread = launch(MessageActivity.class, open);
        ListView items = loaded(thread, R.id.content_message);
        pass(300);
        assertEquals("Скидка 5% в выходные", ((TextView) items.getChildAt(0).findViewById(R.id.bodyView)).getText().toString());
        thread.onBackPressed();
        // The list reloads on resume, which is how the read state appears after returning from the
        // thread.
        controller.pause().resume();
        waitFor("it to be read", () -> rows(list).equals(List.of("Скидка", "*Welcome")));

        // A read message is deleted after the confirmation.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertEquals(screen.getString(R.string.messages_delete_value), dialogText(ShadowAlertDialog.getLatestAlertDialog()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the list without it", () -> rows(list).equals(List.of("*Welcome")));

        // A message that cannot be answered shows no reply box; once it is deleted too, the list is empty.
        list.performItemClick(list.getChildAt(0), 0, 0);
        thread = launch(MessageActivity.class, started(screen, MessageActivity.class));
        // The thread for this message hides the reply box entirely.
        assertEquals(View.GONE, thread.findViewById(R.id.composeLayout).getVisibility());
        thread.onBackPressed();
        controller.pause().resume();
        waitFor("it to be read", () -> rows(list).equals(List.of("Welcome")));
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the no-items row", () -> rows(list).equals(List.of(screen.getString(R.string.messages_empty))));
    }

    @Test
    public void threadAnswersKeepsDraftAndDeletes() throws Exception {
        String[] auth = signIn("79161234567");
        server.postMessage(auth[0], "Вопрос", "Как вам заправка?");
        MessagesActivity messages = launch(MessagesActivity.class, messagesIntent());
        ListView list = loaded(messages, R.id.content_messages);
        pass(300);
        list.performItemClick(list.getChildAt(0), 0, 0);
        MessageActivity thread = launch(MessageActivity.class, started(messages, MessageActivity.class));
        ListView items = loaded(thread, R.id.content_message);
        EditText input = thread.findViewById(R.id.newMessageText);
        // The send control is the second child of the compose layout.
        View send = ((ViewGroup) thread.findViewById(R.id.composeLayout)).getChildAt(1);
        assertEquals(View.VISIBLE, thread.findViewById(R.id.toolbar_delete).getVisibility());

        // An empty reply is refused with a notice.
        long sent = shows(server);
        send.performClick();
        assertEquals(thread.getString(R.string.message_alert_message), dialogText(ShadowDialog.getLatestDialog()));
        pass(500);
        // A refused empty reply sends no request: the messages/show count is unchanged.
        assertEquals(sent, shows(server));

        input.setText("Отлично");
        send.performClick();
        waitFor("the reply in the thread", () -> items.getCount() == 2);
        pass(300);
        View reply = items.getChildAt(1);
        assertEquals("Отлично", ((TextView) reply.findViewById(R.id.bodyView)).getText().toString());
        assertEquals("", input.getText().toString());

        // A push reloads the thread but keeps the reply not sent yet.
        input.setText("Ещё вопрос");
        // The broadcast action comes from a string resource; the thread reloads on it, shown by a
        // new messages/show request, and the typed draft must survive the reload.
        thread.sendBroadcast(new Intent(thread.getString(R.string.BROADCAST_MESSAGES_UPDATE)));
        long before = shows(server);
        waitFor("the reload", () -> shows(server) > before);
        pass(500);
        assertEquals("Ещё вопрос", input.getText().toString());

        tapDelete(thread);
        waitFor("the thread to close", thread::isFinishing);
        // After the thread is deleted, a freshly launched list holds only the unread welcome row.
        assertEquals(List.of("*Welcome"), rows(loaded(launch(MessagesActivity.class, messagesIntent()), R.id.content_messages)));
    }

    @Test
    public void supportSendsMessageThatShowsInMessages() throws Exception {
        signIn("79161234567");
        SupportActivity support = launch(SupportActivity.class, new Intent(app(), SupportActivity.class).putExtra("from_map", "1"));
        View apply = support.findViewById(R.id.applyButton);
        // Signed in, the support screen hides its sign-in button.
        assertEquals(View.GONE, support.findViewById(R.id.authButton).getVisibility());

        apply.performClick();
        assertEquals(support.getString(R.string.message_alert_message), dialogText(ShadowDialog.getLatestDialog()));

        ((EditText) support.findViewById(R.id.messageText)).setText("Не прошла оплата");
        apply.performClick();
        MessagesActivity messages = launch(MessagesActivity.class, started(support, MessagesActivity.class));
        ListView list = loaded(messages, R.id.content_messages);
        // The support request appears already read, with no "*", above the unread welcome.
        assertEquals(List.of("Support request", "*Welcome"), rows(list));
        list.performItemClick(list.getChildAt(0), 0, 0);
        MessageActivity thread = launch(MessageActivity.class, started(messages, MessageActivity.class));
        pass(300);
        assertEquals("Не прошла оплата", ((TextView) ((ListView) thread.findViewById(R.id.content_message)).getChildAt(0).findViewById(R.id.bodyView)).getText().toString());
    }

    @Test
    public void supportSignInAndCall() {
        // phone is the number that gets dialled and phone_value is the text that is shown, so the
        // checks below can tell the two apart.
        prefs().putSetting("phone", "88005550101");
        prefs().putSetting("phone_value", "8 800 555-01-01");
        SupportActivity support = launch(SupportActivity.class, new Intent(app(), SupportActivity.class));
        // Signed out, the message field is disabled and the sign-in button opens LoginActivity.
        assertFalse(support.findViewById(R.id.messageText).isEnabled());
        support.findViewById(R.id.authButton).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(support).getComponent().getClassName());

        assertEquals("8 800 555-01-01", ((TextView) support.findViewById(R.id.phoneView)).getText().toString());
        support.findViewById(R.id.callLayout).performClick();
        // Without CALL_PHONE, tapping call first starts the system permission request; only after
        // the result with request code 100 and 0, granted, does the ACTION_CALL Intent follow,
        // using the raw phone setting.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted(support).getAction());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(support).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        support.onRequestPermissionsResult(100, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        Intent call = nextStarted(support);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:88005550101", call.getDataString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aboutShowsRowsByType() {
        AboutActivity about = launch(AboutActivity.class, new Intent(app(), AboutActivity.class).putExtra("from_map", "1"));
        ListView list = loaded(about, R.id.content_about);
        pass(300);
        // Five rows, one of each kind shown: a header, plain text, a bulleted list and an image.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("About", ((TextView) list.getChildAt(0)).getText().toString().trim());
        assertEquals("A fuel payment service at partner stations.", ((TextView) list.getChildAt(1).findViewById(R.id.itemView)).getText().toString());
        assertTrue(((TextView) list.getChildAt(2).findViewById(R.id.itemView)).getText().toString().contains("• Card payment"));
        ImageView image = list.getChildAt(3).findViewById(R.id.itemView);
        waitForPicture("the image", image, 96, 48);
    }

    /** A picture whose download failed is fetched again when it is asked for next. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureIsFetchedAgainAfterAFailedDownload() {
        ImageView image = new ImageView(app());
        // With the server stopped, the first load fails; the restarted server is stored back in
        // the field so later helpers use it. The second loader for the same path must then fetch
        // the picture rather than keep the failure.
        server.stop();
        new ImageLoader(app(), image, "logo/about.png").run();
        server = BackendServer.start();
        new ImageLoader(app(), image, "logo/about.png").run();
        waitForPicture("the picture", image, 96, 48);
    }

    @Test
    public void failedRequestsLeaveOrKeepTheScreen() throws Exception {
        signIn("79161234567");
        SupportActivity support = launch(SupportActivity.class, new Intent(app(), SupportActivity.class).putExtra("from_map", "1"));
        // The server is stopped after the screen has loaded, so only the send fails: a
        // no-connection notice appears, no screen is started and the typed text stays.
        server.stop();
        ((EditText) support.findViewById(R.id.messageText)).setText("Не прошла оплата");
        support.findViewById(R.id.applyButton).performClick();
        waitFor("the no-connection notice", () -> dialogText(ShadowDialog.getLatestDialog()).equals(support.getString(R.string.alert_noc_message)));
        pass(500);
        assertNull(nextStarted(support));
        assertEquals("Не прошла оплата", ((EditText) support.findViewById(R.id.messageText)).getText().toString());

        MessagesActivity messages = launch(MessagesActivity.class, messagesIntent());
        // With the server down, the messages screen closes itself, while About, opened without
        // from_map, starts MapActivity.
        waitFor("messages to close", messages::isFinishing);
        AboutActivity about = launch(AboutActivity.class, new Intent(app(), AboutActivity.class));
        assertEquals(MapActivity.class.getName(), started(about, MapActivity.class).getComponent().getClassName());
    }
}
