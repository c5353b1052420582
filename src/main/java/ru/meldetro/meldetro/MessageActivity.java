/*
 * Shows one message thread, lets the user answer or delete it, and refreshes it when a
 * messages-update broadcast arrives. The thread comes in one of two ways: as ready JSON in the
 * "json" intent extra, or as a "message_id" extra that starts a server load. Every server call
 * goes through MessageLoadTask against "messages/show". Its handleResponse rewrites messageId, the
 * visibility of the reply panel and delete button, and the list contents, or finishes the screen
 * when the status is "deleted". The closing flag separates deliberate exits from backgrounding: in
 * the second case onPause stores a timestamp and jumps to MapActivity.
 */
package ru.meldetro.meldetro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yandex.metrica.YandexMetrica;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.meldetro.adapters.MessageAdapter;
import ru.meldetro.library.ApiClient;
import ru.meldetro.library.PreferencesStore;
import ru.meldetro.library.ToolbarActivity;

public class MessageActivity extends ToolbarActivity {

    /**
     * Reply box area, hidden until a response or the intent JSON has canAnswer equal to "1".
     */
    private LinearLayout composePanel;
    private EditText messageInput;
    private ListView messageList;
    private ProgressDialog progressDialog;
    /**
     * Id of the thread on screen. It is replaced by every successful response. A missing id
     * becomes "0", which the delete and submit checks treat as no thread.
     */
    private String messageId;
    private ImageView deleteButton;
    /**
     * Kept so that either dialog button can dismiss it and drop the reference.
     */
    private AlertDialog deleteDialog;
    /**
     * True while the activity is leaving on purpose (back, menu, delete, failed start). onPause
     * reads it to skip the timestamp and the MapActivity redirect. onResume resets it to false.
     */
    private Boolean closing;
    /**
     * True only when the "from_map" extra is exactly "1"; when true, onPause does not redirect to
     * MapActivity.
     */
    private Boolean fromMap;
    private Tracker tracker;



    // Broadcast receiver
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        // A background refresh shows no progress dialog. handleResponse copes with progressDialog
        // being null.
        @Override
        public void onReceive(Context context, Intent intent) {

            PreferencesStore settings = new PreferencesStore(MessageActivity.this);

            // Reloads only with stored credentials and a known thread. The request has no "action"
            // pair, so it only fetches the thread.
            if (settings.getSetting("authId").length() > 0 && settings.getSetting("authKey").length() > 0 && messageId != null && messageId.length() > 0) {

                String[] parameters = new String[]{
                    "id", messageId,
                    "authId", settings.getSetting("authId"),
                    "authKey", settings.getSetting("authKey")
                };

                new MessageLoadTask().execute(parameters);
            }

        }
    };


    /**
     * closing must be set before finish(), because onPause runs while finishing and would
     * otherwise store a timestamp and start MapActivity.
     */
    private void exitScreen() {
        closing = true;
        this.finish();
    }


    /**
     * Routed through exitScreen so the closing flag is set before the activity finishes.
     */
    @Override
    public void onBackPressed() {
        this.exitScreen();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_message);
        super.onCreate(savedInstanceState);

        // GA tracker
        Meldetro application = (Meldetro) getApplication();
        tracker = application.getTracker();

        // Flags
        closing = false;
        fromMap = false;

        try {
            // When the extra is absent this is null and equals throws. The catch swallows that,
            // and fromMap stays false.
            String from_map = getIntent().getStringExtra("from_map");
            if (from_map.equals("1")) {
                fromMap = true;
            }
        }
        catch (Exception ex) {}

        // Toolbar
        TextView textView = (TextView) findViewById(R.id.toolbar_title);
        textView.setText(R.string.message_header);

        // Loaded once here and applied only to the message input.
        Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/GothamPro.otf");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_back);

        // Delete button
        deleteButton = (ImageView) findViewById(R.id.toolbar_delete);
        // Shown only once the server reports canAnswer "1".
        deleteButton.setVisibility(View.GONE);
        deleteButton.setImageResource(R.drawable.icon_delete);

        deleteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                PreferencesStore settings = new PreferencesStore(MessageActivity.this);

                // Without credentials or a real thread id, the touch is ignored and no dialog
                // appears.
                if (settings.getSetting("authId").length() > 0 && settings.getSetting("authKey").length() > 0 && !messageId.equals("0") && messageId.length() > 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(MessageActivity.this);

                    builder.setTitle(R.string.messages_delete_header);
                    builder.setMessage(R.string.messages_delete_value);

                    // Button
                    builder.setPositiveButton(R.string.messages_delete_apply, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                // Closes the confirmation before the progress dialog opens. Any
                                // failure while dismissing is ignored.
                                if (deleteDialog != null && deleteDialog.isShowing()) {
                                    deleteDialog.dismiss();
                                    deleteDialog = null;
                                }
                            }
                            catch (Exception ex) {}

                            // Progress dialog
                            progressDialog = new ProgressDialog(MessageActivity.this);
                            progressDialog.setMessage(getResources().getString(R.string.message_delete));
                            progressDialog.setIndeterminate(true);
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            PreferencesStore settings = new PreferencesStore(MessageActivity.this);

                            // Query
                            String[] parameters = new String[]{
                                    "action", "delete",
                                    "id", messageId,
                                    "authId", settings.getSetting("authId"),
                                    "authKey", settings.getSetting("authKey")
                            };

                            // Sent with action "delete". A reply with status "deleted" makes
                            // handleResponse report the event and finish the screen.
                            new MessageLoadTask().execute(parameters);
                        }
                    });

                    // Button
                    builder.setNegativeButton(R.string.messages_delete_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                if (deleteDialog != null && deleteDialog.isShowing()) {
                                    deleteDialog.dismiss();
                                    deleteDialog = null;
                                }
                            }
                            catch (Exception ex) {}

                        }
                    });

                    builder.setCancelable(false);
                    // The reference lets either button close this exact dialog later.
                    deleteDialog = builder.show();

                    // The message view is looked up after show(), once the dialog's views exist,
                    // so its text size can be reduced to 14.
                    TextView textView = (TextView) deleteDialog.findViewById(android.R.id.message);
                    textView.setTextSize(14);
                }

                // Returning false leaves the touch event unconsumed.
                return false;
            }
        });

        // Components
        composePanel = (LinearLayout) findViewById(R.id.composeLayout);
        messageInput = (EditText) findViewById(R.id.newMessageText);
        messageInput.setTypeface(tf);
        composePanel.setVisibility(View.GONE);

        // When the send action is triggered from the keyboard
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send action uses the same path as the send button. Returning true
                // consumes it; other actions fall through.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitMessage(null);
                    return true;
                }
                return false;
            }
        });

        PreferencesStore settings = new PreferencesStore(this);
        // Clears the timestamp that onPause stores when the screen goes to the background.
        settings.removeSetting("backgroundTimestamp");

        // Json from called intent
        try {

            String jsonResponse = getIntent().getStringExtra("json");
            // This local shadows the field; the field is assigned explicitly through
            // this.messageId below.
            String messageId = getIntent().getStringExtra("message_id");

            // Three start paths are possible: ready JSON, a message id to load, or neither. The
            // last one closes the screen at once.
            if (jsonResponse != null && jsonResponse.length() > 0) {

                JSONObject json = new JSONObject(jsonResponse);

                // An empty object such as {} has nothing to show, so the screen exits.
                if (json.length() > 0) {

                    // For {"id":"15","canAnswer":"1","messages":[...]}, messageId becomes "15" and
                    // both the reply panel and the delete button become visible.
                    this.messageId = json.optString("id", "0");

                    JSONArray items = json.optJSONArray("messages");

                    if (json.optString("canAnswer", "0").equals("1")) {
                        composePanel.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.VISIBLE);
                    }

                    // Messages
                    messageList = (ListView) findViewById(R.id.content_message);
                    MessageAdapter msgAdapter = new MessageAdapter(this, items);

                    messageList.setAdapter(msgAdapter);

                    // Drops the list dividers so the adapter's rows sit flush.
                    messageList.setDivider(null);
                    messageList.setDividerHeight(0);
                }
                else {
                    closing = true;
                    this.exitScreen();
                    // Returning here skips registering the receiver. onDestroy tolerates that.
                    return;
                }
            }
            else if (messageId != null && messageId.length() > 0) {

                this.messageId = messageId;

                // auth
                if (settings.getSetting("authId").length() > 0 && settings.getSetting("authKey").length() > 0) {

                    // Progress dialog
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getResources().getString(R.string.messages_loading));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    // Query
                    String[] parameters = new String[]{
                        "id", this.messageId,
                        "authId", settings.getSetting("authId"),
                        "authKey", settings.getSetting("authKey")
                    };

                    // messageList is still null on this path, so handleResponse builds the list
                    // and adapter from the loaded items.
                    new MessageLoadTask().execute(parameters);
                }
                else {
                    closing = true;
                    this.exitScreen();
                    // Without credentials the thread cannot be loaded, so the screen closes.
                    return;
                }
            }
            else {
                closing = true;
                this.exitScreen();
                return;
            }

        }
        catch (Exception ex) {
            // Malformed JSON in the extra lands here and closes the screen.
            closing = true;
            this.exitScreen();
            return;
        }

        // IntentFilter
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getString(R.string.BROADCAST_MESSAGES_UPDATE));

        // Registered only after a successful start; the early-return paths never reach this.
        registerReceiver(updateReceiver, intentFilter);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stopping receiver; it is not registered when onCreate exited early
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is swallowed here.
            unregisterReceiver(updateReceiver);
        }
        catch (IllegalArgumentException ex) {}

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any selected menu item closes the screen through exitScreen.
        this.exitScreen();

        return true;
    }


    @Override
    public void onPause() {
        super.onPause();
        YandexMetrica.pauseSession(this);

        // Not closing means the screen is being left for the background or another activity rather
        // than dismissed.
        if (!closing) {

            // Timestamp
            Long timestamp = System.currentTimeMillis()/1000;
            String strTimestamp = timestamp.toString();

            PreferencesStore settings = new PreferencesStore(this);
            settings.putSetting("backgroundTimestamp", strTimestamp);

            // Send to MapActivity
            if (!fromMap) {
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing MapActivity in the task forward and
                // finishes the activities above it, this one included.
                Intent intent = new Intent(this, MapActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reset on every return so that a later pause is treated as backgrounding again.
        closing = false;

        // Yandex Metrica
        YandexMetrica.resumeSession(this);
        YandexMetrica.reportEvent("Открыл сообщение");

        // GA
        tracker.setScreenName("Сообщение");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.GAI_EVENT))
                .setAction("Открыл сообщение")
                .setLabel(null)
                .build());

    }


    /**
     * The View parameter is not read, so the same method serves the button click and the keyboard
     * action, which passes null.
     */
    public void submitMessage(View view) {

        messageInput.clearFocus();
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before any dialog appears, whether or not a request follows.
        inputManager.hideSoftInputFromWindow(messageInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        PreferencesStore settings = new PreferencesStore(this);

        // If authorized
        if (settings.getSetting("authId").length() > 0 && settings.getSetting("authKey").length() > 0 && !messageId.equals("0") && messageId.length() > 0) {

            // Any non-empty text passes, including text made only of spaces.
            if (messageInput.getText().toString().length() > 0) {

                // Progress dialog
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getResources().getString(R.string.message_upload));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Yandex Metrica
                YandexMetrica.reportEvent("Написано сообщение");

                // Google analytics
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.GAI_EVENT))
                        .setAction("Написано сообщение")
                        .setLabel(null)
                        .build());

                // Query
                String[] parameters = new String[]{
                        "action", "answer",
                        "answer", messageInput.getText().toString(),
                        "id", messageId,
                        "authId", settings.getSetting("authId"),
                        "authKey", settings.getSetting("authKey")
                };

                new MessageLoadTask().execute(parameters);
            }
            else {
                // Alert
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.message_alert_header);
                builder.setMessage(R.string.message_alert_message);
                builder.setCancelable(false);
                final AlertDialog alert = builder.show();
                TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                messageText.setTextSize(14);

                final Handler handler  = new Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        alert.dismiss();
                    }
                };

                // Dismisses the empty-text alert after 3000 ms on the main thread.
                handler.postDelayed(runnable, 3000);
            }
        }
    }


    /**
     * Runs one "messages/show" request off the UI thread and applies the result on the UI thread.
     * An AsyncTask executes only once, so every request creates a new instance.
     */
    private class MessageLoadTask extends AsyncTask {

        // Set for an answer request: only its reply clears the reply box.
        private boolean answering;

        protected JSONObject requestMessages(String[] parameters) {

            ApiClient apiClient = new ApiClient();

            // The parameters go as one flat array of alternating keys and values.
            return apiClient.request(MessageActivity.this, "messages/show", parameters, false);
        }


        protected void handleResponse(JSONObject json) {

            try {
                // Dismisses the dialog that the caller showed, if any. Background refreshes leave
                // progressDialog null.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception ex) {
            }

            try {

                // A null result or an unknown status leaves the screen unchanged apart from the
                // dismissed dialog. A missing "status" key throws and is swallowed by the catch
                // below.
                if (json != null && json.getString("status").equals("ok")) {

                    // Clear field
                    if (answering) {
                        // Only an answer request clears the typed text. Refreshes and deletes keep
                        // whatever the user is writing.
                        messageInput.setText("");
                    }

                    // A response without an id resets messageId to "0", which blocks further
                    // answers and deletes.
                    messageId = json.optString("id", "0");

                    JSONArray items = json.optJSONArray("messages");

                    if (json.optString("canAnswer", "0").equals("1")) {
                        composePanel.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        // The panel and button are hidden again whenever the server no longer
                        // allows answers.
                        composePanel.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.GONE);
                    }

                    if (messageList != null) {

                        MessageAdapter adapter = (MessageAdapter)messageList.getAdapter();
                        // The existing adapter is reused. After the update the list scrolls to the
                        // last item; with 5 items it scrolls to position 4.
                        adapter.setItems(items);
                        messageList.smoothScrollToPosition(items.length()-1);
                    }
                    else {
                        // Messages
                        messageList = (ListView) findViewById(R.id.content_message);
                        MessageAdapter adapter = new MessageAdapter(MessageActivity.this, items);

                        messageList.setAdapter(adapter);

                        messageList.setDivider(null);
                        messageList.setDividerHeight(0);
                    }

                } else if (json != null && json.getString("status").equals("deleted")) {

                    // Yandex Metrica
                    YandexMetrica.reportEvent("Сообщение удалено");

                    // Google analytics
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.GAI_EVENT))
                            .setAction("Сообщение удалено")
                            .setLabel(null)
                            .build());

                    closing = true;
                    // The thread no longer exists, so the screen closes without the MapActivity
                    // redirect.
                    exitScreen();
                }
            } catch (Exception ex) {
            }
        }


        @Override
        protected Object doInBackground(Object[] params) {
            // True only when the first pair is action=answer. Delete requests start with
            // action=delete, and refreshes start with "id", so both give false.
            answering = params[0].equals("action") && params[1].equals("answer");
            // The cast succeeds because execute received the String[] itself as its varargs array.
            return requestMessages((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread, so handleResponse can touch the views and dialogs directly.
            handleResponse((JSONObject) result);
        }
    }

}
