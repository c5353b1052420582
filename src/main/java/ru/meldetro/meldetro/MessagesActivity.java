/*
 * Shows the user's message list from the server, lets the user open or delete single messages, and
 * sends the user back to the map screen on leaving or when loading fails. onResume starts
 * LoadMessagesTask, whose first good reply builds the list and its tap handlers, while later
 * replies only swap the adapter's items. Taps and confirmed deletions run ShowMessageTask: an "ok"
 * reply opens MessageActivity, and a "deleted" reply reloads the list. The navigating and fromMap
 * flags are shared by onPause, leaveScreen and both tasks, and decide whether a pause counts as
 * going to background. A receiver registered in onCreate and unregistered in onDestroy reloads the
 * list on a broadcast.
 */
package ru.meldetro.meldetro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yandex.metrica.YandexMetrica;

import org.json.JSONObject;

import ru.meldetro.adapters.MessageListAdapter;
import ru.meldetro.library.ApiClient;
import ru.meldetro.library.PreferencesStore;
import ru.meldetro.library.ToolbarActivity;

public class MessagesActivity extends ToolbarActivity {
    /**
     * Stays null until the first successful load; onResume shows the loading dialog only while it
     * is null, and the load handler uses it to choose between building the list and replacing its
     * items.
     */
    private ListView messagesList;
    /**
     * Shared by every loading step on this screen; each one replaces it, and each dismissal sets
     * it to null so later checks skip it.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept so that either confirmation button can dismiss the delete dialog.
     */
    private AlertDialog deleteDialog;
    /**
     * True while the screen is left on purpose (to the map, to a message, or after a failed load),
     * so onPause neither stores the background timestamp nor redirects; onResume resets it.
     */
    private Boolean navigating;
    /**
     * True only when the starting intent's "from_map" extra is "1"; leaving then just finishes
     * this activity instead of starting MapActivity.
     */
    private Boolean fromMap;
    private Tracker tracker;

    // Reload the list when a messages update is broadcast.
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads only when both credentials are stored; unlike onResume, it never sends a
            // load without them.
            PreferencesStore storage = new PreferencesStore(MessagesActivity.this);
            if (storage.getSetting("authId").length() > 0 && storage.getSetting("authKey").length() > 0) {
                String[] params = {"authId", storage.getSetting("authId"), "authKey", storage.getSetting("authKey")};

                new LoadMessagesTask().execute(params);
            }
        }
    };

    /**
     * Sets navigating before leaving, so the onPause that follows is not treated as going to
     * background.
     */
    private void leaveScreen() {
        navigating = true;
        if (fromMap) {
            finish();
        } else {
            Intent intent = new Intent(this, MapActivity.class);
            // CLEAR_TOP brings an existing MapActivity to the front and closes the activities
            // above it, including this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        leaveScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_messages);
        super.onCreate(savedInstanceState);

        // Get tracker.
        Meldetro application = (Meldetro) getApplication();
        tracker = application.getTracker();

        navigating = false;
        fromMap = false;
        try {
            // A missing extra makes getStringExtra return null, and the exception from equals is
            // swallowed, so fromMap stays false.
            if (getIntent().getStringExtra("from_map").equals("1")) {
                fromMap = true;
            }
        } catch (Exception ex) {
        }

        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(R.string.messages_header);

        // Register to receive messages.
        IntentFilter intentFilter = new IntentFilter();
        // Any broadcast with this action name, from anywhere in the app, triggers updateReceiver.
        intentFilter.addAction(getString(R.string.BROADCAST_MESSAGES_UPDATE));
        registerReceiver(updateReceiver, intentFilter);
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregister since the activity is about to be closed.
        unregisterReceiver(updateReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar's up button, leaves the screen.
        leaveScreen();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        YandexMetrica.pauseSession(this);

        try {
            // The dialog is dismissed on pause so it is not left attached to a window that is
            // going away.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ex) {
        }

        // A pause with no planned navigation, such as pressing home, stores the current time in
        // seconds as "backgroundTimestamp", which onResume removes again.
        if (!navigating) {
            Long tsLong = System.currentTimeMillis() / 1000;
            PreferencesStore storage = new PreferencesStore(this);
            storage.putSetting("backgroundTimestamp", tsLong.toString());

            // When not opened from the map, the map is started so that the app comes back to it.
            if (!fromMap) {
                Intent intent = new Intent(this, MapActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        YandexMetrica.resumeSession(this);
        navigating = false;
        
        // The blocking dialog appears only before the list exists; later resumes refresh it
        // silently.
        if (messagesList == null) {
            progressDialog = new ProgressDialog(MessagesActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.messages_loading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        PreferencesStore storage = new PreferencesStore(this);
        storage.removeSetting("backgroundTimestamp");

        if (storage.getSetting("authId").length() > 0 && storage.getSetting("authKey").length() > 0) {
            String[] params = {"authId", storage.getSetting("authId"), "authKey", storage.getSetting("authKey")};

            new LoadMessagesTask().execute(params);
        } else {
            // Without credentials the request is sent with no parameters; a reply other than "ok"
            // then makes handleMessagesResult leave the screen.
            String[] params = {};

            new LoadMessagesTask().execute(params);
        }

        // Отправка аналитики, открыл сообщения.
        YandexMetrica.reportEvent("Открыл сообщения");
        tracker.setScreenName("Сообщения");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.GAI_EVENT)).setAction("Открыл сообщения").setLabel(null).build());
    }

    /**
     * Sends "messages/show" with a flat key/value array; it serves both opening a message ({"id",
     * id, ...}) and deleting one ({"action", "delete", "id", id, ...}).
     */
    private class ShowMessageTask extends AsyncTask<String[], Void, JSONObject> {
        protected JSONObject requestMessage(String[] arg) {
            ApiClient client = new ApiClient();

            return client.request(MessagesActivity.this, "messages/show", arg, true);
        }

        protected void handleMessageResult(JSONObject result) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception ex) {
            }

            try {
                // Setting navigating keeps onPause from redirecting to the map while
                // MessageActivity opens with the full reply JSON.
                if (result != null && result.getString("status").equals("ok")) {
                    navigating = true;
                    Intent intent = new Intent(MessagesActivity.this, MessageActivity.class);
                    intent.putExtra("json", result.toString());
                    startActivity(intent);
                } else if (result != null && result.getString("status").equals("deleted")) {
                    PreferencesStore storage = new PreferencesStore(MessagesActivity.this);
                    // The credentials are not checked here, because deletion is only offered when
                    // both are stored.
                    String[] params = {"authId", storage.getSetting("authId"), "authKey", storage.getSetting("authKey")};

                    // The "deleted" reply comes from a delete request, and reloading brings the
                    // list up to date.
                    new LoadMessagesTask().execute(params);

                    // Отправка аналитики, удалил сообщение.
                    YandexMetrica.reportEvent("Сообщение удалено");
                    tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.GAI_EVENT)).setAction("Сообщение удалено").setLabel(null).build());
                }
            } catch (Exception ex) {
            }
        }

        @Override
        protected JSONObject doInBackground(String[]... args) {
            // execute is given one String[], which arrives as the first element of the varargs.
            return requestMessage(args[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            handleMessageResult(result);
        }
    }

    /**
     * Fetches the list through "messages/get", then builds or refreshes the ListView; any failure
     * leaves the screen.
     */
    private class LoadMessagesTask extends AsyncTask<String[], Void, JSONObject> {
        protected JSONObject requestMessages(String[] arg) {
            ApiClient client = new ApiClient();

            return client.request(MessagesActivity.this, "messages/get", arg, false);
        }

        protected void handleMessagesResult(JSONObject result) {
            // Stays false unless the status is "ok"; a null reply or a JSON exception, such as a
            // missing "status", also leaves it false.
            Boolean ok = false;

            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception ex) {
            }

            try {
                if (result != null && result.getString("status").equals("ok")) {
                    ok = true;

                    // Listeners are attached only on the first load, so reloads from a broadcast
                    // or a deletion do not add them again.
                    if (messagesList == null) {
                        messagesList = (ListView) findViewById(R.id.content_messages);
                        MessageListAdapter adapter = new MessageListAdapter(MessagesActivity.this, result.optJSONArray("messages"));
                        messagesList.setAdapter(adapter);
                        messagesList.setDivider(null);
                        messagesList.setDividerHeight(0);

                        messagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                String messageId = ((MessageListAdapter) messagesList.getAdapter()).getMessageId(position);

                                // A null or empty id makes the tap do nothing, and no dialog is
                                // shown.
                                if (messageId != null && messageId.length() > 0) {
                                    progressDialog = new ProgressDialog(MessagesActivity.this);
                                    progressDialog.setMessage(getResources().getString(R.string.messages_loading));
                                    progressDialog.setIndeterminate(true);
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();

                                    PreferencesStore storage = new PreferencesStore(MessagesActivity.this);
                                    if (storage.getSetting("authId").length() > 0 && storage.getSetting("authKey").length() > 0) {
                                        // Parameters alternate key and value, for example {"id",
                                        // "42", "authId", ..., "authKey", ...}.
                                        String[] params = {"id", messageId, "authId", storage.getSetting("authId"), "authKey", storage.getSetting("authKey")};
                                        new ShowMessageTask().execute(params);
                                    } else {
                                        String[] params = {"id", messageId};
                                        new ShowMessageTask().execute(params);
                                    }
                                }
                            }
                        });

                        messagesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                final JSONObject item = ((MessageListAdapter) messagesList.getAdapter()).getJsonItem(position);
                                PreferencesStore storage = new PreferencesStore(MessagesActivity.this);

                                // Deletion needs both credentials and an item with a non-empty
                                // "id" whose "new" field is not "1"; otherwise the long press is
                                // still consumed but nothing happens.
                                if (storage.getSetting("authId").length() > 0 && storage.getSetting("authKey").length() > 0 && item != null &&
                                    item.optString("id", "").length() > 0 && !item.optString("new", "").equals("1")) {
                                    // Show confirmation dialog.
                                    AlertDialog.Builder removeAlertDialog = new AlertDialog.Builder(MessagesActivity.this);
                                    removeAlertDialog.setTitle(R.string.messages_delete_header);
                                    removeAlertDialog.setMessage(R.string.messages_delete_value);

                                    removeAlertDialog.setPositiveButton(R.string.messages_delete_apply, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                if (deleteDialog != null && deleteDialog.isShowing()) {
                                                    deleteDialog.dismiss();
                                                    deleteDialog = null;
                                                }
                                            } catch (Exception ex) {
                                            }

                                            // The delete request uses the shared progress dialog,
                                            // which handleMessageResult dismisses when the reply
                                            // arrives.
                                            progressDialog = new ProgressDialog(MessagesActivity.this);
                                            progressDialog.setMessage(getResources().getString(R.string.message_delete));
                                            progressDialog.setIndeterminate(true);
                                            progressDialog.setCancelable(false);
                                            progressDialog.show();

                                            PreferencesStore storageDelete = new PreferencesStore(MessagesActivity.this);
                                            // Uses the id captured from the long-pressed item,
                                            // with an empty string if it is missing.
                                            String[] params = {"action", "delete", "id", item.optString("id", ""), "authId", storageDelete.getSetting("authId"), "authKey", storageDelete.getSetting("authKey")};

                                            new ShowMessageTask().execute(params);
                                        }
                                    });

                                    removeAlertDialog.setNegativeButton(R.string.messages_delete_cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                if (deleteDialog != null && deleteDialog.isShowing()) {
                                                    deleteDialog.dismiss();
                                                    deleteDialog = null;
                                                }
                                            } catch (Exception ex) {
                                            }
                                        }
                                    });

                                    // The dialog cannot be cancelled, so it closes only through
                                    // one of its two buttons.
                                    removeAlertDialog.setCancelable(false);
                                    deleteDialog = removeAlertDialog.show();

                                    // Set message font size.
                                    TextView textView = (TextView)deleteDialog.findViewById(android.R.id.message);
                                    // setTextSize with a plain number uses sp units, so the
                                    // message is 14 sp.
                                    textView.setTextSize(14);
                                }

                                // Returning true consumes the long press, so no item click follows
                                // it.
                                return true;
                            }
                        });
                    } else {
                        ((MessageListAdapter) messagesList.getAdapter()).setItems(result.optJSONArray("messages"));
                    }
                }
            } catch (Exception ex) {
            }

            // A failed load leaves the screen the same way as leaveScreen, and navigating keeps
            // onPause from redirecting a second time.
            if (!ok) {
                navigating = true;
                if (fromMap) {
                    finish();
                } else {
                    Intent intent = new Intent(MessagesActivity.this, MapActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }

        @Override
        protected JSONObject doInBackground(String[]... args) {
            // Unwraps the single parameter array passed to execute.
            return requestMessages(args[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            handleMessagesResult(result);
        }
    }
}
