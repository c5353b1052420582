/*
 * Base activity for screens that share a toolbar and a left navigation drawer. A subclass reports
 * which screen it is through setMode, and onNavigationItemSelected uses that mode, the saved auth
 * values and the last server status to choose which activity to start, passing "from_map" when
 * leaving the map. While the activity is resumed, a status check runs 100 ms after onResume and
 * then every 7 s until onPause. Each check swaps the toolbar title between an online and an
 * offline version when the result changes. The unread-message badge is refreshed on resume and on
 * a broadcast, first from the stored counter and then from the server.
 */
package ru.meldetro.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

import ru.meldetro.meldetro.AboutActivity;
import ru.meldetro.meldetro.Meldetro;
import ru.meldetro.meldetro.BonusActivity;
import ru.meldetro.meldetro.HistoryActivity;
import ru.meldetro.meldetro.LoginActivity;
import ru.meldetro.meldetro.MapActivity;
import ru.meldetro.meldetro.MessagesActivity;
import ru.meldetro.meldetro.ProfileActivity;
import ru.meldetro.meldetro.R;
import ru.meldetro.meldetro.SupportActivity;

public class NavigationActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Screen id set by the subclass through setMode. Items whose target equals the current mode
     * are ignored, and mode 0 stops the login screen from being opened again.
     */
    private int mode;
    /**
     * True when the activity was started with the extra from_map "1"; the map item then finishes
     * this activity instead of starting a new map.
     */
    private Boolean fromMap;
    /**
     * Result of the last status check, set to true in onCreate. While it is false, the profile,
     * history, bonus, messages and about items do nothing.
     */
    private Boolean serverOk;
    Toolbar toolbar;
    private TextView titleView;
    private TextView menuBadgeView;
    private RelativeLayout badgeContainer;
    private TextView badgeText;
    /**
     * Makes the drawer badge margin be computed once, on the first focus gain, when the drawer
     * width is known.
     */
    private Boolean marginsApplied;
    /**
     * Toolbar left padding read in onCreate; both badge offset formulas depend on it.
     */
    private int toolbarPaddingLeft;
    /**
     * Created with the activity and used to schedule checkTask.
     */
    private Handler handler = new Handler();
    /**
     * Kept so onPause can cancel the check that is running.
     */
    private AsyncTask checkStatusTask;
    /**
     * Starts a new status check with an empty parameter array. handleStatus reposts it, which
     * makes the checks repeat.
     */
    private Runnable checkTask = new Runnable() {
        public void run() {
            checkStatusTask = new CheckStatusTask().execute(new String[0]);
        }
    };
    /**
     * Registered in onCreate for the messages-update action and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMessageCounter();
        }
    };
    private com.google.android.gms.analytics.Tracker tracker;

    /**
     * Loads the typeface from assets on every call and applies it to the whole title through a
     * span.
     */
    private void applyMenuFont(MenuItem menuItem) {
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Black.otf");
        SpannableString mNewTitle = new SpannableString(menuItem.getTitle());
        mNewTitle.setSpan(new StyledTypefaceSpan("", font), 0 , mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        menuItem.setTitle(mNewTitle);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Ignored on the map itself. A screen opened from the map finishes and returns to it;
        // otherwise the map is started with CLEAR_TOP, which reuses an instance already in the
        // stack.
        if (id == R.id.nav_map) {
            if (mode != 1) {
                if (fromMap) {
                    finish();
                } else {
                    Intent intent = new Intent(NavigationActivity.this, MapActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        } else if (id == R.id.nav_profile) {
            // A user counts as logged in only when both authId and authKey are non-empty. When
            // logged in, the screen opens only if it is not the current one and the server is
            // reachable; otherwise the login screen opens unless mode is 0. For example, on the
            // map (mode 1) while logged out, this opens LoginActivity with from_map "1".
            PreferencesStore storage = new PreferencesStore(this);
            if (storage.getSetting("authId").length() > 0 && storage.getSetting("authKey").length() > 0) {
                if (mode != 2 && serverOk) {
                    Intent intent = new Intent(NavigationActivity.this, ProfileActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (mode == 1) intent.putExtra("from_map", "1");
                    startActivity(intent);
                }
            } else if (mode != 0) {
                Intent intent = new Intent(NavigationActivity.this, LoginActivity.class);
                if (mode == 1) intent.putExtra("from_map", "1");
                startActivity(intent);
            }
        } else if (id == R.id.nav_history) {
            PreferencesStore storage = new PreferencesStore(this);
            if (storage.getSetting("authId").length() > 0 && storage.getSetting("authKey").length() > 0) {
                if (mode != 3 && serverOk) {
                    Intent intent = new Intent(NavigationActivity.this, HistoryActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (mode == 1) intent.putExtra("from_map", "1");
                    startActivity(intent);
                }
            } else if (mode != 0) {
                Intent intent = new Intent(NavigationActivity.this, LoginActivity.class);
                if (mode == 1) intent.putExtra("from_map", "1");
                startActivity(intent);
            }
        } else if (id == R.id.nav_bonus) {
            PreferencesStore storage = new PreferencesStore(this);
            if (storage.getSetting("authId").length() > 0 && storage.getSetting("authKey").length() > 0) {
                if (mode != 4 && serverOk) {
                    Intent intent = new Intent(NavigationActivity.this, BonusActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (mode == 1) intent.putExtra("from_map", "1");
                    startActivity(intent);
                }
            } else if (mode != 0) {
                Intent intent = new Intent(NavigationActivity.this, LoginActivity.class);
                if (mode == 1) intent.putExtra("from_map", "1");
                startActivity(intent);
            }
        } else if (id == R.id.nav_messages) {
            // Messages needs no login, only a reachable server and a different current screen.
            if (mode != 5 && serverOk) {
                Intent intent = new Intent(NavigationActivity.this, MessagesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (mode == 1) intent.putExtra("from_map", "1");
                startActivity(intent);
            }
        } else if (id == R.id.nav_support) {
            // Support opens in every state, even offline and even from itself.
            Intent intent = new Intent(NavigationActivity.this, SupportActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (mode == 1) intent.putExtra("from_map", "1");
            startActivity(intent);
        } else if (id == R.id.nav_about) {
            if (serverOk) {
                Intent intent = new Intent(NavigationActivity.this, AboutActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (mode == 1) intent.putExtra("from_map", "1");
                startActivity(intent);
            }
        }

        // The drawer closes after every tap, including taps that opened nothing.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context makes every resource this activity loads use the saved
        // language.
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
    }

    public void setMode(int newMode) {
        mode = newMode;
    }

    /**
     * Shows the stored counter at once, then asks the server for a fresh one. A stored empty or
     * "0" does not hide the badges here; only the server reply hides them. Nothing happens when
     * logged out.
     */
    public void updateMessageCounter() {
        PreferencesStore storage = new PreferencesStore(this);
        if (storage.getSetting("authId").length() > 0 && storage.getSetting("authKey").length() > 0) {
            String counter = storage.getSetting("messages_counter");
            if (counter.length() > 0 && !counter.equals("0")) {
                menuBadgeView.setText(counter);
                menuBadgeView.setVisibility(View.VISIBLE);
                badgeText.setText(counter);
                badgeContainer.setVisibility(View.VISIBLE);
            }
            // The array alternates names and values: name, value, name, value.
            String[] params = {"authId", storage.getSetting("authId"), "authKey", storage.getSetting("authKey")};
            new MessageCounterTask().execute(params);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is closed.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracker = ((Meldetro) getApplication()).getTracker();

        fromMap = false;
        try {
            // getStringExtra returns null when the extra is missing, and the equals call then
            // throws; the catch leaves fromMap false.
            String flag = getIntent().getStringExtra("from_map");
            if (flag.equals("1")) fromMap = true;
        } catch (Exception e) {}

        // These lookups run during onCreate, so the layout with the toolbar, the drawer and the
        // badge views must already be set by then, or they return null.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarPaddingLeft = toolbar.getPaddingLeft();
        titleView = (TextView) findViewById(R.id.toolbar_title);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Bender-Black.otf");
        titleView.setTypeface(font);
        setSupportActionBar(toolbar);

        ImageView deleteButton = (ImageView) findViewById(R.id.toolbar_delete);
        deleteButton.setVisibility(View.GONE);

        font = Typeface.createFromAsset(getAssets(), "fonts/GothamPro.otf");
        menuBadgeView = (TextView) findViewById(R.id.menu_badge_counter);
        menuBadgeView.setTypeface(font);
        menuBadgeView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // Puts the toolbar badge near the drawer icon. With padding 0 and density 2, the margins
        // are 60 px left and 10 px top.
        lp.setMargins((int)Math.floor((toolbarPaddingLeft + 30) * metrics.density), (int)Math.floor(5 * metrics.density), 0, 0);
        menuBadgeView.setLayoutParams(lp);

        // Starts as true so the menu works before the first check returns.
        serverOk = true;

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar's navigation icon; syncState makes the icon match the
        // drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        PreferencesStore storage = new PreferencesStore(this);
        // The bonus item is shown only when the stored "bonus" setting is exactly "1".
        String bonusFlag = storage.getSetting("bonus");

        NavigationView navigationView = (NavigationView) findViewById(R.id.left_menu_view);
        navigationView.setNavigationItemSelectedListener(this);

        Menu menu = navigationView.getMenu();
        // Walks only the top-level items; items inside submenus get no font and are not checked
        // here.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            applyMenuFont(menuItem);
            if (menuItem.getItemId() == R.id.nav_messages) {
                marginsApplied = false;
                // The messages item gets a badge layout as its action view, hidden until there is
                // a counter to show.
                MenuItemCompat.setActionView(menuItem, R.layout.layout_menu_badge);
                badgeContainer = (RelativeLayout) MenuItemCompat.getActionView(menuItem);
                badgeText = (TextView) badgeContainer.findViewById(R.id.actionbar_notifcation_textview);
                badgeContainer.setVisibility(View.GONE);
            } else if (menuItem.getItemId() == R.id.nav_bonus) {
                if (bonusFlag.equals("1")) {
                    menuItem.setVisible(true);
                } else {
                    menuItem.setVisible(false);
                }
            }
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(getString(R.string.BROADCAST_MESSAGES_UPDATE));
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a pending check, and the reply of one in flight, so that none fires while paused.
        handler.removeCallbacks(checkTask);
        if (checkStatusTask != null) checkStatusTask.cancel(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first check runs 100 ms after resume, and handleStatus then keeps a 7 s period.
        handler.postDelayed(checkTask, 100);
        updateMessageCounter();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The drawer width is 0 until layout, so the margin waits for the first focus. The right
        // margin equals the width minus a fixed span. With width 840, density 3, nonzero padding
        // and Lollipop or later: 840 - floor(259 * 3) = 63 px. Older versions use a 220 span and a
        // 13 instead of 9 top factor.
        if (!marginsApplied && hasFocus) {
            marginsApplied = true;
            NavigationView navigationView = (NavigationView) findViewById(R.id.left_menu_view);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            DisplayMetrics metrics = this.getResources().getDisplayMetrics();
            int topMargin;
            int offsetX;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                topMargin = (int)Math.floor(9 * metrics.density);
                offsetX = navigationView.getWidth() - (int)Math.floor((((toolbarPaddingLeft > 0) ? 22 : 0) + 237) * metrics.density);
            }
            else {
                topMargin = (int)Math.floor(13 * metrics.density);
                offsetX = navigationView.getWidth() - (int)Math.floor((((toolbarPaddingLeft > 0) ? 22 : 0) + 220) * metrics.density);
            }
            lp.setMargins(0, topMargin, offsetX, 0);
            badgeText.setLayoutParams(lp);
        }
    }

    /**
     * Runs the "check" request in the background and handles the reply on the main thread.
     */
    private class CheckStatusTask extends AsyncTask{
        protected JSONObject fetchStatus(String[] params){
            ApiClient apiClient = new ApiClient();
            return apiClient.request(NavigationActivity.this, "check", params, false);
        }

        protected void handleStatus(JSONObject json){
            Boolean statusOk = false;
            try {
                // A null reply, a missing key or any status other than "ok" counts as offline.
                if (json != null && json.getString("status").equals("ok")) {
                    statusOk = true;
                }
            } catch (Exception e) {}

            if (statusOk) {
                // Only a change of state animates: the toolbar fades to 0.1 over 200 ms, the title
                // is swapped after 200 ms, and it fades back in. The offline title uses a
                // different typeface and a size of 21 instead of 29.
                if (!serverOk) {
                    toolbar.animate().alpha(0.1f).setDuration(200);
                    Handler handler = new Handler();
                    Runnable mPendingRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Bender-Black.otf");
                            titleView.setTypeface(font);
                            titleView.setTextSize(29.0f);
                            titleView.setText(R.string.app_name_title);
                            toolbar.animate().alpha(1.0f).setDuration(200);
                        }
                    };
                    handler.postDelayed(mPendingRunnable, 200);
                }
            } else {
                if (serverOk) {
                    toolbar.animate().alpha(0.1f).setDuration(200);
                    Handler handler = new Handler();
                    Runnable mPendingRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Black.otf");
                            titleView.setTypeface(font);
                            titleView.setTextSize(21.0f);
                            titleView.setText(R.string.app_nolink_title);
                            toolbar.animate().alpha(1.0f).setDuration(200);
                        }
                    };
                    handler.postDelayed(mPendingRunnable, 200);
                }
            }
            // Stored after the comparisons, so the next check can detect the next change.
            serverOk = statusOk;

            // keep alive
            handler.postDelayed(checkTask, 7000);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchStatus((String[])params);
        }
        /**
         * Runs on the main thread and is skipped for a task cancelled in onPause, so the chain of
         * checks stops until onResume posts again.
         */
        @Override
        protected void onPostExecute(Object result) {
            handleStatus((JSONObject)result);
        }
    }

    /**
     * Fetches the unread count from "messages/counter" and updates both badges and the stored
     * counter.
     */
    private class MessageCounterTask extends AsyncTask{
        protected JSONObject fetchCounter(String[] params){
            ApiClient apiClient = new ApiClient();
            return apiClient.request(NavigationActivity.this, "messages" + "/counter", params, false);
        }

        protected void handleCounter(JSONObject json){
            try {
                if (json != null) {
                    String status = json.getString("status");
                    if (status.equals("ok")) {
                        String counter = json.getString("counter");
                        // A non-empty count other than "0" shows both badges and saves the count.
                        // Otherwise both badges are hidden and the stored count is removed. A null
                        // reply or a status other than "ok" leaves everything unchanged.
                        if (counter.length() > 0 && !counter.equals("0")) {
                            menuBadgeView.setText(counter);
                            menuBadgeView.setVisibility(View.VISIBLE);
                            badgeText.setText(counter);
                            badgeContainer.setVisibility(View.VISIBLE);
                            PreferencesStore storage = new PreferencesStore(NavigationActivity.this);
                            storage.putSetting("messages_counter", counter);
                        } else {
                            menuBadgeView.setVisibility(View.GONE);
                            badgeContainer.setVisibility(View.GONE);
                            PreferencesStore storage = new PreferencesStore(NavigationActivity.this);
                            storage.removeSetting("messages_counter");
                        }
                    }
                }
            } catch (Exception e) {}
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchCounter((String[])params);
        }
        @Override
        protected void onPostExecute(Object result) {
            handleCounter((JSONObject)result);
        }
    }
}
