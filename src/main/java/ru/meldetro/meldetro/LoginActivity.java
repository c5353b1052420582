/*
 * Runs a two-step phone sign-in screen: the user types a phone number, and it is reformatted and
 * checked as they type; once it is complete, a login request asks the server to send a code. After
 * that, the code field and a resend countdown are shown. The first step uses the `countries` list
 * read from preferences to pick the mask, flag and valid mobile prefixes. `LoginTask` and
 * `ConfirmTask` pass state to each other only through the authId, authPhone, authExpiration and
 * authKey settings. A successful confirmation opens the map screen, and any failure sends the user
 * back to the matching step.
 */
package ru.meldetro.meldetro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yandex.metrica.YandexMetrica;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.meldetro.library.ApiClient;
import ru.meldetro.library.ImageLoader;
import ru.meldetro.library.NavigationActivity;
import ru.meldetro.library.PreferencesStore;

public class LoginActivity extends NavigationActivity
{
    private Tracker tracker;

    private RelativeLayout phoneContainer;
    private ImageView phoneFlag;
    private EditText phoneText;

    private RelativeLayout codeContainer;
    private EditText codeText;
    private TextView codeChange;
    private TextView codeAgain;
    private TextView codeTime;
    private ImageView codeSendAgain;

    /**
     * Country entries read from the "countries" setting, each with optional prefix, codeiso,
     * length, format, logo and mobile fields; it stays empty if the setting is missing or does not
     * parse.
     */
    private JSONArray countries;
    /**
     * Guards `validatePhone` against re-entry: it calls `setText` on the phone field, which fires
     * the text watcher again while the outer call is still running.
     */
    private Boolean busy;
    private final Handler countdownHandler = new Handler();
    /**
     * Seconds left until a new code may be requested; 0 or less means resend is allowed. Both step
     * methods set it, so it is not null by the time a click handler reads it.
     */
    private Long secondsLeft;

    /**
     * Back is swallowed, so the user cannot leave this screen with the back button.
     */
    @Override
    public void onBackPressed() { }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_login);
        super.onCreate(savedInstanceState);
        tracker = ((Meldetro) this.getApplication()).getTracker();

        phoneContainer = (RelativeLayout) findViewById(R.id.phoneContainer);
        phoneFlag = (ImageView) findViewById(R.id.phoneFlag);
        phoneText = (EditText) findViewById(R.id.phoneText);
        codeContainer = (RelativeLayout) findViewById(R.id.codeContainer);
        codeText = (EditText) findViewById(R.id.codeText);
        codeChange = (TextView) findViewById(R.id.codeChange);
        codeAgain = (TextView) findViewById(R.id.codeAgain);
        codeTime = (TextView) findViewById(R.id.codeTime);
        codeSendAgain = (ImageView) findViewById(R.id.codeSendAgain);

        phoneText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){ }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The nested watcher call caused by reformatting returns false at once because
                // `busy` is set, so only the outer call can send a request. That happens only when
                // the number has a known country prefix, a matching mobile prefix and the exact
                // length.
                if (validatePhone())
                {
                    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    // The request carries bare digits, so mask characters such as "+", spaces or
                    // brackets are stripped again here.
                    String phone = phoneText.getText().toString().replaceAll("\\D+", "");
                    if (phone.length() > 0)
                    {
                        String[] request;
                        // A stored token is sent along when one exists; otherwise the same request
                        // goes out without it.
                        if (new PreferencesStore(LoginActivity.this).getSetting("token").length() > 0)
                        {
                            request = new String[]{ "phone", phone, "flag", "A", "token", new PreferencesStore(LoginActivity.this).getSetting("token") };
                            new LoginActivity.LoginTask().execute(request);
                        }
                        else
                        {
                            request = new String[]{ "phone", phone, "flag", "A" };
                            new LoginActivity.LoginTask().execute(request);
                        }
                    }
                }
            }
        });

        codeText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the keyboard's Done action submits. It returns true so the IME treats the
                // action as handled; other actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    String phrase = codeText.getText().toString();
                    // A code of three characters or fewer is not sent; `showCodeStep` then clears
                    // the field and restarts the countdown from the stored expiration.
                    if (phrase.length() > 3)
                    {
                        String id = new PreferencesStore(LoginActivity.this).getSetting("authId");
                        // Without the authId saved by a successful `LoginTask`, there is nothing
                        // to confirm against, so the flow starts over at the phone step.
                        if (id.length() > 0)
                        {
                            String[] request = { "phrase", phrase, "id", id };
                            new LoginActivity.ConfirmTask().execute(request);
                        }
                        else showPhoneStep();
                    }
                    else showCodeStep();
                    return true;
                }
                return false;
            }
        });

        codeChange.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Drops the pending login so the phone step starts clean; the new number gets a
                // new id and expiration from `LoginTask`.
                PreferencesStore preferencesStore = new PreferencesStore(LoginActivity.this);
                preferencesStore.removeSetting("authId");
                preferencesStore.removeSetting("authKey");
                preferencesStore.removeSetting("authPhone");
                preferencesStore.removeSetting("authExpiration");
                showPhoneStep();

                YandexMetrica.reportEvent("Запросил изменение телефона");

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.GAI_EVENT))
                        .setAction("Запросил изменение телефона")
                        .setLabel(null)
                        .build());
            }
        });

        codeSendAgain.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Ignored while the countdown is still running.
                if (secondsLeft < 1)
                {
                    // Resend reuses the phone saved from the last successful login response and
                    // must be exactly 11 characters long. It sends only the phone, without the
                    // flag or token fields used by the first request.
                    String phone = new PreferencesStore(LoginActivity.this).getSetting("authPhone");
                    if (phone.length() == 11)
                    {
                        String[] request = { "phone", phone };
                        new LoginActivity.LoginTask().execute(request);

                        YandexMetrica.reportEvent("Запросил повтор кода");

                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory(getString(R.string.GAI_EVENT))
                                .setAction("Запросил повтор кода")
                                .setLabel(null)
                                .build());
                    }
                    else showPhoneStep();
                }
            }
        });

        codeAgain.setOnClickListener(new View.OnClickListener()
        {
            // Same resend logic as `codeSendAgain`, but without the analytics events.
            public void onClick(View v)
            {
                if (secondsLeft < 1)
                {
                    String phone = new PreferencesStore(LoginActivity.this).getSetting("authPhone");
                    if (phone.length() == 11)
                    {
                        String[] request = { "phone", phone };
                        new LoginActivity.LoginTask().execute(request);
                    }
                    else showPhoneStep();
                }
            }
        });

        // Every time the screen is created, any half-finished login is discarded, so the user
        // always starts at the phone step.
        PreferencesStore preferencesStore = new PreferencesStore(LoginActivity.this);
        preferencesStore.removeSetting("authId");
        preferencesStore.removeSetting("authKey");
        preferencesStore.removeSetting("authPhone");
        preferencesStore.removeSetting("authExpiration");
        preferencesStore.removeSetting("backgroundTimestamp");

        countries = new JSONArray();
        String countriesSettings = preferencesStore.getSetting("countries");
        // If the setting cannot be parsed, the empty array is kept. `validatePhone` then finds no
        // country, and every number shows in red with the generic mask.
        if (countriesSettings.length() > 0)
        {
            try
            { countries = new JSONArray(countriesSettings); }
            catch (Exception e) { }
        }

        showPhoneStep();
    }

    private void showPhoneStep()
    {
        TextView phoneHeader = (TextView) findViewById(R.id.phoneHeader);
        TextView phoneDescription = (TextView) findViewById(R.id.phoneDescription);

        Typeface GothamPro = Typeface.createFromAsset(getAssets(), "fonts/GothamPro.otf");
        Typeface GothamProBlack = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Black.otf");
        phoneHeader.setTypeface(GothamProBlack);
        phoneText.setTypeface(GothamPro);
        phoneDescription.setTypeface(GothamPro);

        // Resetting the countdown keeps the resend handlers consistent with the phone step.
        secondsLeft = Long.parseLong("0");

        String description = new PreferencesStore(this).getSetting("loginDescription");
        if (description.length() > 0)
        {
            // List tags are rewritten into line breaks and bullet entities, so `Html.fromHtml`
            // shows the list as plain lines. The API-level branch only chooses the matching
            // `fromHtml` overload.
            description = description.replace("</li>", "<br />");
            description = description.replace("<li>", " &#8226; ");
            description = description.replace("<ul>", "<br />");
            description = description.replace("</ul>", "<br />");

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            { phoneDescription.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY)); }
            else phoneDescription.setText(Html.fromHtml(description));
        }
        else phoneDescription.setText("");

        // This must be cleared before `setText(prefix)` below, so the watcher can run
        // `validatePhone` and format and colour the prefix.
        busy = false;

        String prefix = getString(R.string.login_phone_default);
        try
        {
            // The SIM country code is compared with each country's codeiso, ignoring case, and the
            // first match with a non-empty prefix wins. For example, codeiso "RU" matches iso
            // "ru", and its prefix "7" gives "+7". Any exception, such as a missing telephony
            // service or a malformed entry, leaves the default string.
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String iso = tm.getSimCountryIso();
            if (iso.length() > 0)
            {
                for (int i = 0; i < countries.length(); i++)
                {
                    String tempPrefix = countries.optJSONObject(i).optString("prefix", "");
                    String codeIso = countries.optJSONObject(i).optString("codeiso", "");
                    if (tempPrefix.length() > 0 && codeIso.length() > 0 && codeIso.toLowerCase().equals(iso.toLowerCase()))
                    {
                        prefix = "+" + tempPrefix;
                        break;
                    }
                }
            }
        }
        catch (Exception e) { }

        // This `setText` triggers the text watcher, so the prefix is immediately run through
        // `validatePhone`.
        phoneText.setText(prefix);

        phoneContainer.setVisibility(View.VISIBLE);
        codeContainer.setVisibility(View.GONE);

        phoneText.clearFocus();
    }

    private void showCodeStep()
    {
        TextView codeHeader = (TextView) findViewById(R.id.codeHeader);
        TextView codeSent = (TextView) findViewById(R.id.codeSent);

        // The sent message is the string resource followed by " +" and the stored phone digits.
        codeSent.setText(R.string.login_sent);
        String phoneSetting = new PreferencesStore(this).getSetting("authPhone");
        codeSent.setText(codeSent.getText() + " +" + phoneSetting);

        Typeface GothamPro = Typeface.createFromAsset(getAssets(), "fonts/GothamPro.otf");
        Typeface GothamProBlack = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Black.otf");
        Typeface GothamProBold = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Bold.otf");
        codeHeader.setTypeface(GothamProBlack);
        codeText.setTypeface(GothamPro);
        codeSent.setTypeface(GothamPro);
        codeChange.setTypeface(GothamPro);
        codeAgain.setTypeface(GothamProBold);
        codeTime.setTypeface(GothamProBold);

        final String timeFormat = "%02d:%02d";
        // Only one countdown runs at a time
        countdownHandler.removeCallbacksAndMessages(null);
        // Counts down once a second until the code may be requested again
        final Runnable countdownTick = new Runnable()
        {
            public void run()
            {
                // Whole minutes and remaining seconds, e.g. 90 seconds gives 1 and 30, shown as
                // "01:30".
                int minutes = (int) Math.floor(secondsLeft / 60);
                int seconds = (int) (secondsLeft - (minutes * 60));

                codeTime.setText(String.format(Locale.ROOT, timeFormat, minutes, seconds));

                // The decrement comes after display, so the last value shown is "00:01"; when the
                // value then reaches 0, the timer is hidden instead of showing "00:00".
                secondsLeft = secondsLeft - 1;

                // Ticking stops once the value reaches 0. The timer is then hidden and the resend
                // button shown.
                if (secondsLeft > 0) countdownHandler.postDelayed(this, 1000);
                else
                {
                    codeTime.setVisibility(View.GONE);
                    codeSendAgain.setVisibility(View.VISIBLE);
                }
            }
        };

        String expiration = new PreferencesStore(this).getSetting("authExpiration");
        if (expiration.length() > 0)
        {
            // The stored expiration is treated as epoch seconds, so subtracting the current time
            // in seconds gives the time left; an expiration 90 seconds ahead gives 90.
            secondsLeft = Long.parseLong(expiration);
            secondsLeft = secondsLeft - System.currentTimeMillis() / 1000L;
            if (secondsLeft > 0)
            {
                codeTime.setVisibility(View.VISIBLE);
                codeSendAgain.setVisibility(View.GONE);
                // The first tick runs after 100 ms and later ticks every 1000 ms, so the timer
                // appears almost at once.
                countdownHandler.postDelayed(countdownTick, 100);
            }
            else
            {
                codeTime.setVisibility(View.GONE);
                codeSendAgain.setVisibility(View.VISIBLE);
            }
        }
        else secondsLeft = Long.parseLong("0");

        codeText.setText("");

        phoneContainer.setVisibility(View.GONE);
        codeContainer.setVisibility(View.VISIBLE);

        codeText.clearFocus();
    }

    /**
     * Reformats the phone field in place and returns true only when the number is complete and
     * valid. It walks the countries in order and uses the first one whose prefix starts the digit
     * string, even if a later country would also match. If no country matches, the generic
     * 11-digit mask is applied, the text turns red and the flag fades out.
     */
    private boolean validatePhone()
    {
        if (busy) { return false; }
        busy = true;

        String phone = phoneText.getText().toString();
        // Non-digits are removed, so "+7 (912" becomes "7912" before any matching.
        if (phone.length() > 0) { phone = phone.replaceAll("\\D+",""); }

        if (phone.length() > 0)
        {
            for (int i = 0; i < countries.length(); i++)
            {
                String prefix = countries.optJSONObject(i).optString("prefix", "");
                String length = countries.optJSONObject(i).optString("length", "");
                String format = countries.optJSONObject(i).optString("format", "");
                String logo = countries.optJSONObject(i).optString("logo", "");
                // A country is only used if it has a prefix, a positive length and a format.
                if (prefix.length() > 0 && length.length() > 0 && Integer.valueOf(length) > 0 && format.length() > 0 && phone.length() >= prefix.length() && phone.substring(0, prefix.length()).equals(prefix))
                {
                    Boolean correct = false;
                    JSONArray mobile = countries.optJSONObject(i).optJSONArray("mobile");
                    // Mobile entries are compared with the start of the whole digit string,
                    // country prefix included. With mobile ["79"] and length 11, "79123456789"
                    // returns true, while "7912" only marks the input as correct. An input shorter
                    // than an entry also counts as correct, because the user may still be typing.
                    for (int j = 0; j < mobile.length(); j++)
                    {
                        if (phone.length() >= mobile.optString(j).length())
                        {
                            if (phone.substring(0, mobile.optString(j).length()).equals(mobile.optString(j)))
                            {
                                correct = true;
                                if (phone.length() == Integer.valueOf(length))
                                {
                                    busy = false;
                                    return true;
                                }
                            }
                        }
                        else
                        { correct = true; }
                    }

                    int textColor;

                    // Red means no mobile prefix fits; black means it fits or the input is still
                    // too short to tell. The branch only picks the `getColor` overload for the API
                    // level.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    {
                        if (!correct) textColor = getResources().getColor(R.color.colorRed, null);
                        else textColor = getResources().getColor(R.color.colorBlack, null);
                    }
                    else
                    {
                        if (!correct) textColor = getResources().getColor(R.color.colorRed);
                        else textColor = getResources().getColor(R.color.colorBlack);
                    }
                    phoneText.setTextColor(textColor);


                    char[] characters = phone.toCharArray();
                    char[] mask = format.toCharArray();

                    StringBuilder output = new StringBuilder();
                    int maskIndex = 0;

                    // Digits in the mask are placeholders for the entered digits
                    for (char aMask : mask)
                    {
                        // Literals are copied only while digits remain. For example, format "+0
                        // (000)" with digits "7912" gives "+7 (912", and the closing ")" is
                        // dropped until another digit exists. Digits beyond the mask's
                        // placeholders are lost.
                        if (maskIndex < characters.length)
                        {
                            if (Character.isDigit(aMask))
                            { output.append(characters[maskIndex++]); }
                            else output.append(aMask);
                        }
                    }

                    phoneText.setText(output.toString());
                    // The caret is moved to the end, because `setText` would otherwise reset it
                    // while the user is typing.
                    phoneText.setSelection(phoneText.getText().length());

                    if (logo.length() > 0)
                    {
                        // A cached bitmap is shown at once. A missing or zero-sized one is loaded
                        // into the flag view by `ImageLoader` on the application's executor.
                        // Either way, the flag fades in over 350 ms.
                        Bitmap logoBitmap = ((Meldetro) getApplicationContext()).bitmapCache.get(logo);
                        if (logoBitmap == null || logoBitmap.getWidth() == 0 || logoBitmap.getHeight() == 0)
                        {
                            ((Meldetro) this.getApplicationContext()).executor.execute(new ImageLoader(this, phoneFlag, logo));
                        }
                        else phoneFlag.setImageBitmap(logoBitmap);
                        phoneFlag.animate().alpha(1.0f).setDuration(350);
                    }
                    else phoneFlag.animate().alpha(0.0f).setDuration(350);


                    busy = false;
                    return false;
                }
            }
        }

        phoneFlag.animate().alpha(0.0f).setDuration(350);

        int textColor;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        { textColor = getResources().getColor(R.color.colorRed, null); }
        else textColor = getResources().getColor(R.color.colorRed);
        phoneText.setTextColor(textColor);


        char[] characters = phone.toCharArray();
        // The fallback mask is "+" followed by 11 digit placeholders, so "123" shows as "+123",
        // extra digits past 11 are dropped, and empty input clears the field.
        char[] mask = new char[]{'+','0','0','0','0','0','0','0','0','0','0','0'};

        StringBuilder output = new StringBuilder();
        int maskIndex = 0;

        for (char aMask : mask)
        {
            if (maskIndex < characters.length)
            {
                if (Character.isDigit(aMask))
                { output.append(characters[maskIndex++]); }
                else output.append(aMask);
            }
        }

        phoneText.setText(output.toString());
        phoneText.setSelection(phoneText.getText().length());

        busy = false;
        return false;
    }

    /**
     * Sends the phone request to "auth/login". On success it saves the pending login and shows the
     * code step; on any failure it clears the auth settings and shows the phone step again.
     */
    private class LoginTask extends AsyncTask<String, Void, JSONObject>
    {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() 
        {
            try 
            {
                // The dialog cannot be cancelled, which stops further input until the response
                // arrives. Errors while showing it are ignored, so the request still runs.
                progressDialog = new ProgressDialog(LoginActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.login_send_sms));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            catch (Exception e) { }
        }

        @Override
        protected JSONObject doInBackground(String... params)
        {
            // Params hold alternating names and values, exactly as the callers build them.
            ApiClient apiClient = new ApiClient();
            return apiClient.request(LoginActivity.this, "auth/login", params, true);
        }

        @Override
        protected void onPostExecute(JSONObject response)
        {
            // This dismiss is wrapped in a try block because the dialog may never have been
            // created or shown in `onPreExecute`.
            try { progressDialog.dismiss(); } catch (Exception e) { }

            PreferencesStore preferencesStore = new PreferencesStore(LoginActivity.this);
            Boolean success = false;
            if (response != null) 
            {
                try
                {
                    // `getString` throws when "status" is absent; the catch turns that into a
                    // failure. All three of id, phone and expiration must be non-empty before
                    // anything is saved.
                    if (response.getString("status").equals("ok"))
                    {
                        String id = response.optString("id", "");
                        String phone = response.optString("phone", "");
                        String expiration = response.optString("expiration", "");
                        if (id.length() > 0 && phone.length() > 0 && expiration.length() > 0)
                        {
                            preferencesStore.putSetting("authId", id);
                            preferencesStore.putSetting("authPhone", phone);
                            preferencesStore.putSetting("authExpiration", expiration);
                            // Any key left from an earlier session is removed, so only the pending
                            // id remains until the code is confirmed.
                            preferencesStore.removeSetting("authKey");
                            success = true;
                        }
                    }
                }
                catch (Exception e) { }
            }
             
            if (success)
            { 
                showCodeStep();
                YandexMetrica.reportEvent("Ввел номер телефона");

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.GAI_EVENT))
                        .setAction("Ввел номер телефона")
                        .setLabel(null)
                        .build());
            }
            else 
            {
                // On failure, the pending login is cleared, so resend and confirm cannot use
                // outdated values.
                preferencesStore.removeSetting("authId");
                preferencesStore.removeSetting("authKey");
                preferencesStore.removeSetting("authPhone");
                preferencesStore.removeSetting("authExpiration");

                showPhoneStep();
            }
        }
    }

    /**
     * Sends the code and the pending id to "auth/confirm". On success it stores the key and opens
     * the map screen; otherwise it shows the code step again.
     */
    private class ConfirmTask extends AsyncTask<String, Void, JSONObject>
    {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            try
            {
                progressDialog = new ProgressDialog(LoginActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.login_send_code));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            catch (Exception e) { }
        }

        @Override
        protected JSONObject doInBackground(String... params)
        {
            ApiClient apiClient = new ApiClient();
            return apiClient.request(LoginActivity.this, "auth/confirm", params, true);
        }

        @Override
        protected void onPostExecute(JSONObject response)
        {
            try { progressDialog.dismiss(); } catch (Exception e) { }

            PreferencesStore preferencesStore = new PreferencesStore(LoginActivity.this);
            Boolean success = false;
            if (response != null)
            {
                try
                {
                    // A key and an id are both required. The phone and expiration are removed
                    // afterwards, because they only serve the pending code step.
                    if (response.getString("status").equals("ok"))
                    {
                        String key = response.optString("key", "");
                        String id = response.optString("id", "");
                        if (key.length() > 0 && id.length() > 0)
                        {
                            preferencesStore.putSetting("authId", id);
                            preferencesStore.putSetting("authKey", key);

                            preferencesStore.removeSetting("authPhone");
                            preferencesStore.removeSetting("authExpiration");

                            success = true;
                        }
                    }
                }
                catch (Exception e) { }
            }

            // On failure, `showCodeStep` clears the typed code and restarts the countdown from the
            // expiration still stored.
            if (success)
            {
                YandexMetrica.reportEvent("Успешно авторизовался");

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.GAI_EVENT))
                        .setAction("Успешно авторизовался")
                        .setLabel(null)
                        .build());

                Intent intent = new Intent(LoginActivity.this, MapActivity.class);
                // `FLAG_ACTIVITY_CLEAR_TOP` removes any activities above an existing map screen
                // instead of adding another one on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else showCodeStep();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The metrics session resumed here is paused again in `onPause`, so each visible period is
        // counted as its own session.
        YandexMetrica.resumeSession(this);
        YandexMetrica.reportEvent("Открыл вход");

        tracker.setScreenName("Вход");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.GAI_EVENT))
                .setAction("Открыл вход")
                .setLabel(null)
                .build());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        YandexMetrica.pauseSession(this);
    }
}
