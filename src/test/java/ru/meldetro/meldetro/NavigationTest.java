/*
 * Drives the navigation drawer, the toolbar title and the unread-messages badge through
 * Robolectric activities backed by the test server that JobTest supplies. Each test reaches the
 * map through startedMap. select then reduces a drawer tap to the class name of the next started
 * Intent, plus a from-map marker, so expectations read as plain strings. Tests that stop the
 * server start a new one and assign it back to the shared field, so later requests in the same
 * test reach a running instance.
 */
package ru.meldetro.meldetro;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.meldetro.backend.BackendServer;
import ru.meldetro.library.ApiClient;
import ru.meldetro.library.FCMListener;

/** The drawer of NavigationActivity, the offline title and the unread-messages badge. */
public class NavigationTest extends JobTest {

    /** The app started from the launcher, past its splash (the tutorial counts as viewed). */
    private static ActivityController<MapActivity> startedMap() {
        // Stored before the activity is built, so the setting is already present on the activity's
        // first start.
        prefs().putSetting("tutorial_viewed", "1");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), MapActivity.class);
        // setup() runs the whole create-start-resume sequence, so the returned controller holds a
        // resumed map.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, launcher).setup();
        View splash = controller.get().findViewById(R.id.startSplash);
        // The splash view is captured once and polled until GONE, so callers never tap the drawer
        // or toolbar while the splash still covers them.
        waitFor("the splash to end", () -> splash.getVisibility() == View.GONE);
        return controller;
    }

    /** Taps a drawer item; returns the screen it started, or null. */
    private static String select(Activity screen, int item) {
        NavigationView drawer = screen.findViewById(R.id.left_menu_view);
        // A flags value of 0 makes the menu run the item's selection as a tap would, including its
        // listener.
        drawer.getMenu().performIdentifierAction(item, 0);
        Intent next = nextStarted(screen);
        // getShortClassName is relative to the package, so an Intent for LoginActivity carrying
        // from_map yields ".LoginActivity from map". Null means the tap started nothing.
        return next == null ? null : next.getComponent().getShortClassName() + (next.hasExtra("from_map") ? " from map" : "");
    }

    @Test
    public void drawerOpensEachScreen() throws Exception {
        MapActivity map = startedMap().get();
        DrawerLayout drawer = map.findViewById(R.id.drawer_layout);
        Toolbar toolbar = map.findViewById(R.id.toolbar);
        // The toolbar's navigation button is an ImageButton child with no id of its own, so every
        // ImageButton child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        // Robolectric draws no frames: the slide is stepped here as drawing would.
        waitFor("the drawer to open", () -> {
            // Each poll steps the drawer's settle animation one frame; without this the open state
            // would never be reached.
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        // The bonus flag was not stored before this first start.
        NavigationView menu = map.findViewById(R.id.left_menu_view);
        assertFalse(menu.getMenu().findItem(R.id.nav_bonus).isVisible());
        // While signed out, the profile, history and bonus items all lead to the sign-in screen.
        assertEquals(".LoginActivity from map", select(map, R.id.nav_profile));
        // The drawer closes after the first selection, and the wait makes the later taps start
        // from a closed drawer.
        waitFor("the drawer to close", () -> {
            drawer.computeScroll();
            return !drawer.isDrawerVisible(GravityCompat.START);
        });
        assertEquals(".LoginActivity from map", select(map, R.id.nav_history));
        assertEquals(".LoginActivity from map", select(map, R.id.nav_bonus));
        assertEquals(".MessagesActivity from map", select(map, R.id.nav_messages));
        assertEquals(".SupportActivity from map", select(map, R.id.nav_support));
        assertEquals(".AboutActivity from map", select(map, R.id.nav_about));
        // The map item on the map itself starts no screen.
        assertNull(select(map, R.id.nav_map));

        // On the sign-in screen (no map mode), the map item goes back to the map below.
        LoginActivity login = launch(LoginActivity.class, new Intent(app(), LoginActivity.class).putExtra("from_map", "1"));
        // The profile item on the sign-in screen starts nothing, since that screen already stands
        // for the profile here.
        assertNull(select(login, R.id.nav_profile));
        select(login, R.id.nav_map);
        assertTrue(login.isFinishing());

        // After sign-in, a fresh map start shows the bonus item, and the same items now open their
        // own screens.
        signIn("79161234567");
        map = startedMap().get();
        assertTrue(((NavigationView) map.findViewById(R.id.left_menu_view)).getMenu().findItem(R.id.nav_bonus).isVisible());
        assertEquals(".ProfileActivity from map", select(map, R.id.nav_profile));
        assertEquals(".HistoryActivity from map", select(map, R.id.nav_history));
        assertEquals(".BonusActivity from map", select(map, R.id.nav_bonus));
    }

    @Test
    public void titleShowsWhileServerIsUnreachable() {
        MapActivity map = startedMap().get();
        TextView title = map.findViewById(R.id.toolbar_title);
        String name = map.getString(R.string.app_name_title), offline = map.getString(R.string.app_nolink_title);
        assertEquals(name, title.getText().toString());
        // Stopping the server is what switches the title to the offline text.
        server.stop();
        waitFor("the offline title", () -> title.getText().toString().equals(offline));
        // Screens that need the server stay closed meanwhile; support still opens.
        assertNull(select(map, R.id.nav_about));
        assertEquals(".SupportActivity from map", select(map, R.id.nav_support));
        // BackendServer.start returns a new instance, which must replace the stopped one in the
        // field.
        server = BackendServer.start();
        waitFor("the title to come back", () -> title.getText().toString().equals(name));

        // The same in a toolbar screen, which keeps its own title.
        SupportActivity support = launch(SupportActivity.class, new Intent(app(), SupportActivity.class));
        TextView header = support.findViewById(R.id.toolbar_title);
        // The screen's own title is captured before the outage, so the comparison afterwards
        // checks for this title and not the app name.
        String own = header.getText().toString();
        server.stop();
        waitFor("the offline title", () -> header.getText().toString().equals(offline));
        server = BackendServer.start();
        waitFor("the screen's title to come back", () -> header.getText().toString().equals(own));
    }

    /** A check on its way when the screen pauses is the last until it resumes, in the drawer screens and in the toolbar ones. */
    @Test
    public void checksStopWhilePaused() throws Exception {
        ActivityController<MapActivity> map = startedMap();
        assertPollsOnlyWhileResumed(map, 100, "check");
        // The map is paused first so that its own checks do not mix with those counted for the
        // support screen.
        map.pause();
        assertPollsOnlyWhileResumed(Robolectric.buildActivity(SupportActivity.class, new Intent(app(), SupportActivity.class)).setup(), 100, "check");
    }

    @Test
    public void unreadBadgeFollowsCounter() throws Exception {
        // signIn returns the credentials: index 0 is the authId and index 1 is the authKey, as the
        // request below uses them.
        String[] auth = signIn("79161234567");
        ActivityController<MapActivity> controller = startedMap();
        MapActivity map = controller.get();
        TextView badge = map.findViewById(R.id.menu_badge_counter);
        // The messages item carries its badge as an action view, and its count text lives inside
        // that view.
        View drawerBadge = ((NavigationView) map.findViewById(R.id.left_menu_view)).getMenu().findItem(R.id.nav_messages).getActionView();
        TextView drawerCount = drawerBadge.findViewById(R.id.actionbar_notifcation_textview);
        waitFor("the badge", () -> badge.getVisibility() == View.VISIBLE);
        // Right after sign-in there is one unread message, "n1", which is marked read further
        // down.
        assertEquals("1", badge.getText().toString());
        assertEquals("1", drawerCount.getText().toString());
        assertEquals(View.VISIBLE, drawerBadge.getVisibility());

        // A pushed message's broadcast updates it.
        String thread = server.postMessage(auth[0], "Hello", "A new offer");
        // The push Intent carries the sender id in "from", which must match the app's sender-id
        // string. startCommand(0, 1) delivers it as a service command with no flags and start id
        // 1.
        Intent push = new Intent().putExtra("from", app().getString(R.string.GCM_SENDER_ID)).putExtra("type", "message")
                .putExtra("message_id", thread).putExtra("body", "A new offer");
        Robolectric.buildService(FCMListener.class, push).create().startCommand(0, 1);
        waitFor("the new count", () -> badge.getText().toString().equals("2"));
        assertEquals("2", drawerCount.getText().toString());
        // The count is also persisted in the messages_counter setting, which both badges follow.
        assertEquals("2", prefs().getSetting("messages_counter"));

        // All read: the next resume hides both badges.
        for (String id : new String[]{"n1", thread}) {
            new ApiClient().request(map, "messages/show", new String[]{"id", id, "authId", auth[0], "authKey", auth[1]}, false);
        }
        // The count is refreshed on resume, so a pause and resume cycle is what hides the badges.
        controller.pause().resume();
        waitFor("the badges to hide", () -> badge.getVisibility() == View.GONE && drawerBadge.getVisibility() == View.GONE);
        // With nothing unread, the setting is emptied rather than set to zero.
        assertEquals("", prefs().getSetting("messages_counter"));
    }
}
