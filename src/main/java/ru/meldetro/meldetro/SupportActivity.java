/*
 * Support screen that lets a signed-in user send a text message to the "messages/new" API and,
 * when a support phone is configured, call it. The authId and authKey settings decide whether the
 * message field is usable or a login button is shown instead. A send goes from submitMessage to a
 * blocking progress dialog, then to MessageSendTask's background request, then to handleResponse
 * on the main thread. That step closes the dialog and opens MessagesActivity on an "ok" status.
 * Calls start in callSupport, or in onRequestPermissionsResult after the CALL_PHONE prompt. The
 * leaving and fromMap flags together decide what onPause does: record a timestamp, and possibly
 * start MapActivity.
 */
package ru.meldetro.meldetro;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yandex.metrica.YandexMetrica;

import org.json.JSONObject;

import ru.meldetro.library.ApiClient;
import ru.meldetro.library.PreferencesStore;
import ru.meldetro.library.ToolbarActivity;

public class SupportActivity extends ToolbarActivity {

    /**
     * Analytics tracker from the application, used for screen-view and event hits.
     */
    private Tracker tracker;

    /**
     * Set by every handler that opens another screen, finishes this one or shows the permission
     * prompt, so onPause skips its timestamp and redirect. onCreate and onResume reset it.
     */
    private Boolean leaving;
    /**
     * True only when the "from_map" extra equals "1". Leaving then finishes this screen instead of
     * launching MapActivity, and onPause does not redirect.
     */
    private Boolean fromMap;
    /**
     * Kept as a field because the message field's focus listener hides and shows it.
     */
    private TextView descriptionView;
    private EditText messageField;
    /**
     * Shared between submitMessage, which shows it, and handleResponse, which dismisses it and
     * sets it to null.
     */
    private ProgressDialog uploadDialog;

    /**
     * An empty "phone" setting makes this do nothing. From Android M on, without CALL_PHONE it
     * only requests the permission with code 100, and onRequestPermissionsResult places the call.
     * leaving is set first so the pause caused by the prompt does not redirect.
     */
    public void callSupport(View view) {
        PreferencesStore preferencesStore = new PreferencesStore(this);
        String supportPhone = preferencesStore.getSetting("phone");

        if (supportPhone.length() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                leaving = true;

                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 100);
            } else {
                YandexMetrica.reportEvent("Звонок в техподдержку");

                tracker.send(
                        new HitBuilders.EventBuilder()
                                .setCategory(getString(R.string.GAI_EVENT))
                                .setAction("Звонок в техподдержку")
                                .setLabel(null)
                                .build()
                );

                // leaving is set before startActivity. If starting the call throws, the failure is
                // swallowed and leaving stays true until the next onResume.
                try {
                    leaving = true;

                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + supportPhone));
                    startActivity(callIntent);
                } catch (Exception ignored) {}
            }
        }
    }

    public void returnToMap() {
        leaving = true;

        // When opened from the map, the map is already below, so finishing is enough. Otherwise
        // the map is launched with CLEAR_TOP.
        if (fromMap) {
            finish();
        } else {
            Intent mapActivity = new Intent(this, MapActivity.class);
            mapActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mapActivity);
        }
    }

    @Override
    public void onBackPressed() {
        returnToMap();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_support);
        super.onCreate(savedInstanceState);

        Meldetro application = (Meldetro) getApplication();
        tracker = application.getTracker();

        leaving = false;
        fromMap = false;

        // getStringExtra returns null when the extra is absent. equals then throws a
        // NullPointerException, which is caught, and fromMap stays false.
        try {
            String fromMapRaw = getIntent().getStringExtra("from_map");
            if (fromMapRaw.equals("1")) {
                fromMap = true;
            }
        } catch (Exception ex) {
            /* ignore */
        }

        TextView toolbar_title = (TextView)this.findViewById(R.id.toolbar_title);
        toolbar_title.setText(R.string.support_header);

        Typeface Gotham = Typeface.createFromAsset(getAssets(), "fonts/GothamPro.otf");
        Typeface GothamBlack = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Black.otf");
        Typeface GothamBold = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Bold.otf");

        descriptionView = (TextView) this.findViewById(R.id.descriptionView);
        descriptionView.setTypeface(Gotham);

        TextView headerView = (TextView) this.findViewById(R.id.headerView);
        headerView.setTypeface(Gotham);

        messageField = (EditText) this.findViewById(R.id.messageText);
        messageField.setTypeface(Gotham);
        // The keyboard's send action submits the message, and returning true consumes it. Other
        // actions return false and keep their default handling.
        messageField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitMessage(null);
                    return true;
                }
                return false;
            }
        });

        messageField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // On focus, the screen height is converted to dp and floored. Below 600 dp the
                // description is hidden to make room for the keyboard. For example, 1024 px at
                // density 2.0 is 512 dp and is hidden, while 1920 px at density 3.0 is 640 dp and
                // stays.
                if (hasFocus) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    float displayHeight = metrics.heightPixels / getResources().getDisplayMetrics().density;
                    int wholeDisplayHeight = (int) Math.floor(displayHeight);
                    if (wholeDisplayHeight < 600) {
                        descriptionView.setVisibility(View.GONE);
                    }
                } else {
                    // Losing focus always restores the description, whatever the height.
                    descriptionView.setVisibility(View.VISIBLE);
                }
            }
        });

        Button applyButton = (Button) this.findViewById(R.id.applyButton);
        applyButton.setTypeface(GothamBlack);

        Button authButton = (Button) this.findViewById(R.id.authButton);
        authButton.setTypeface(GothamBlack);

        PreferencesStore preferencesStore = new PreferencesStore(this);
        String authId = preferencesStore.getSetting("authId");
        String authKey = preferencesStore.getSetting("authKey");

        // Both authId and authKey must be non-empty to send. Otherwise the field is disabled and
        // greyed, the login button replaces the send button and the header text changes.
        if (authId.length() > 0 && authKey.length() > 0) {
            applyButton.setVisibility(View.VISIBLE);
            authButton.setVisibility(View.GONE);
        } else {
            applyButton.setVisibility(View.GONE);
            authButton.setVisibility(View.VISIBLE);

            messageField.setEnabled(false);
            // From Android M on, the theme-aware getColor overload is used, and earlier versions
            // use the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                messageField.setBackgroundColor(getResources().getColor(R.color.colorLGrey, null));
            } else {
                messageField.setBackgroundColor(getResources().getColor(R.color.colorLGrey));
            }
            headerView.setText(getString(R.string.support_header_auth));
        }

        String supportPhone = preferencesStore.getSetting("phone");
        String supportScreenValue = preferencesStore.getSetting("phone_value");

        // The call row needs both settings: "phone" is the number dialed and "phone_value" the
        // text shown. If either is empty, the whole row is removed.
        if (supportPhone.length() > 0 && supportScreenValue.length() > 0) {
            TextView callView = (TextView) this.findViewById(R.id.callView);
            callView.setTypeface(Gotham);

            TextView phoneView = (TextView) this.findViewById(R.id.phoneView);
            phoneView.setTypeface(Gotham);
            phoneView.setText(supportScreenValue);
        } else {
            LinearLayout callLayout = (LinearLayout) this.findViewById(R.id.callLayout);
            callLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar's up button, leads back to the map.
        returnToMap();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        YandexMetrica.pauseSession(this);

        // Unlike the result screen, the timestamp is written only on pauses that no handler
        // started. When opened from the map, such a pause also skips the redirect.
        if (!leaving) {
            Long tsLong = System.currentTimeMillis()/1000;
            String timestamp = tsLong.toString();

            PreferencesStore preferencesStore = new PreferencesStore(this);
            preferencesStore.putSetting("backgroundTimestamp", timestamp);

            if (!fromMap) {
                Intent mapActivity = new Intent(this, MapActivity.class);
                mapActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mapActivity);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 100 is the one callSupport uses. Permission is checked again instead of reading
        // grantResults, and the phone setting is re-read, so a denial or an empty number does
        // nothing.
        switch (requestCode) {
            case 100: {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    PreferencesStore preferencesStore = new PreferencesStore(this);
                    String supportPhone = preferencesStore.getSetting("phone");

                    if (supportPhone.length() > 0) {
                        YandexMetrica.reportEvent("Звонок в техподдержку");

                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory(getString(R.string.GAI_EVENT))
                                .setAction("Звонок в техподдержку")
                                .setLabel(null)
                                .build());

                        try {
                            leaving = true;

                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + supportPhone));
                            startActivity(callIntent);
                        } catch (Exception ignored) {}
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        YandexMetrica.resumeSession(this);
        // Reset on every resume, so returning from a call, from login or from the permission
        // prompt makes later pauses redirect again.
        leaving = false;

        // The "opened support" event and the screen view are sent on every resume, not only on
        // first creation.
        YandexMetrica.reportEvent("Открыл техподдержку");

        tracker.setScreenName("Техподдержка");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.GAI_EVENT))
                .setAction("Открыл техподдержку")
                .setLabel(null)
                .build());
    }

    public void showAuth(View view) {
        // LoginActivity is started without CLEAR_TOP, so this screen stays below it.
        leaving = true;

        Intent loginActivity = new Intent(this, LoginActivity.class);
        startActivity(loginActivity);
    }

    public void submitMessage(View view) {
        // Clearing focus also brings the description back through the focus listener, and the
        // keyboard is hidden before any dialog appears.
        messageField.clearFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        PreferencesStore preferencesStore = new PreferencesStore(this);
        String authId = preferencesStore.getSetting("authId");
        String authKey = preferencesStore.getSetting("authKey");

        // Sign-in is checked again here. Without both settings, nothing is sent and nothing is
        // shown.
        if (authId.length() > 0 && authKey.length() > 0) {
            if (messageField.getText().toString().length() > 0) {
                // Not cancelable, so it blocks input until handleResponse dismisses it.
                uploadDialog = new ProgressDialog(this);
                uploadDialog.setMessage(getResources().getString(R.string.message_upload));
                uploadDialog.setIndeterminate(true);
                uploadDialog.setCancelable(false);
                uploadDialog.show();

                YandexMetrica.reportEvent("Написано сообщение");

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.GAI_EVENT))
                        .setAction("Написано сообщение")
                        .setLabel(null)
                        .build());

                // Alternating names and values: even indexes hold names and the following odd
                // indexes hold values.
                String[] params = {
                        "message",
                        messageField.getText().toString(),
                        "authId",
                        preferencesStore.getSetting("authId"),
                        "authKey",
                        preferencesStore.getSetting("authKey")
                };

                // A new task runs for each submission, because an AsyncTask instance can only be
                // executed once.
                new MessageSendTask().execute(params);
            } else {
                // An empty message gets an alert with no buttons that closes itself 3000 ms after
                // being shown.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.message_alert_header);
                builder.setMessage(R.string.message_alert_message);
                builder.setCancelable(false);

                final AlertDialog dialog = builder.create();
                dialog.show();
                // Looked up after show(), when the dialog's content views exist.
                TextView alertMessage = (TextView)dialog.findViewById(android.R.id.message);
                alertMessage.setTextSize(14);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, 3000);
            }
        }
    }

    /**
     * Raw AsyncTask: doInBackground runs the request on a worker thread and onPostExecute passes
     * its result to handleResponse on the main thread.
     */
    private class MessageSendTask extends AsyncTask {
        protected JSONObject sendMessage(String[] params) {
            ApiClient apiClient = new ApiClient();
            return apiClient.request(SupportActivity.this, "messages/new", params, true);
        }

        /**
         * The progress dialog is dismissed first, whatever the outcome. Only a "status" of "ok"
         * clears the field and opens MessagesActivity. A null response, another status or a
         * missing key (getString throws) is swallowed, and the typed message stays in place.
         */
        protected void handleResponse(JSONObject response) {
            try {
                if (uploadDialog != null && uploadDialog.isShowing()) {
                    uploadDialog.dismiss();
                    uploadDialog = null;
                }
            } catch (Exception ignored) {}

            try {
                if (response != null) {
                    String result = response.getString("status");

                    if (result.equals("ok")) {
                        messageField.setText("");

                        leaving = true;
                        Intent messagesActivity = new Intent(SupportActivity.this, MessagesActivity.class);
                        startActivity(messagesActivity);
                    }
                }
            } catch (Exception ignored) {}
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute was given a String[], which Java passes as the varargs array itself, so this
            // cast holds.
            return sendMessage((String[])params);
        }

        @Override
        protected void onPostExecute(Object apiResponse) {
            // A null response passes through the cast, and handleResponse then only dismisses the
            // dialog.
            handleResponse((JSONObject)apiResponse);
        }
    }
}
