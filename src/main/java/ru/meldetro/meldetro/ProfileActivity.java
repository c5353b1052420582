/*
 * Shows the signed-in user's profile in a list driven by ProfileAdapter, which calls back into
 * this activity for saving, logout, PIN setup, attaching and detaching cards, and sending
 * verification. Each server action reads authId and authKey from PreferencesStore and runs an
 * AsyncTask that posts to an ApiClient endpoint off the UI thread, then finishes in onPostExecute.
 * Three overlay splashes (PIN entry, no-pay notice, card-removal confirmation) fade in over the
 * list and fade out again. The navigating flag is reset in onResume and set before in-app
 * navigation, so onPause can tell backgrounding from leaving on purpose. A profile load runs on
 * every resume; a failed load or missing credentials send the user back to the map.
 */
package ru.meldetro.meldetro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yandex.metrica.YandexMetrica;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.meldetro.adapters.ProfileAdapter;
import ru.meldetro.library.ApiClient;
import ru.meldetro.library.LockableListView;
import ru.meldetro.library.PreferencesStore;
import ru.meldetro.library.ToolbarActivity;

/**
 * Implements the adapter's listener so that taps on buttons inside the profile rows are handled
 * here, where the splashes, preferences and tasks live.
 */
public class ProfileActivity extends ToolbarActivity implements ru.meldetro.adapters.ProfileAdapter.ProfileListener {

    /**
     * Comes from the application object in onCreate and is used by onResume and by the task
     * callbacks for screen and event hits.
     */
    private Tracker analyticsTracker;
    private EditText passEdit;
    /**
     * Boxed Boolean that stays null until the first onResume; onPause unboxes it.
     */
    private Boolean navigating;
    private LockableListView listView;
    private ProgressDialog progressDialog;
    /**
     * All three overlays start hidden in onCreate and are only shown by setPinEnabled, attachCard
     * and detachCard.
     */
    private RelativeLayout pinSplash, nopaySplash, distanceSplash;
    /**
     * True only when the launching intent carries from_map equal to "1"; it picks between
     * finishing and starting the map when leaving.
     */
    private Boolean openedFromMap;

    /**
     * cardId holds the tag of the view given to detachCard until confirmSplashDistance sends it;
     * newPin holds the first PIN entry until the second entry confirms it, and "" marks the first
     * stage.
     */
    private String cardId, newPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_profile);
        super.onCreate(savedInstanceState);

        // analyticsTracker
        analyticsTracker = ((Meldetro) getApplication()).getTracker();

        // opened from the map screen
        openedFromMap = false;
        // getStringExtra returns null when the extra is absent, so equals throws
        // NullPointerException; the empty catch swallows it and openedFromMap stays false.
        try {
            String val = getIntent().getStringExtra("from_map");
            if(val.equals("1")) openedFromMap = true;
        } catch(Exception e) {}

        // Create fonts
        Typeface normal   = Typeface.createFromAsset(getAssets(), "fonts/GothamPro.otf");
        Typeface black    = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Black.otf");

        // set header
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.profile_header);

        // Pin splash
        pinSplash = (RelativeLayout) findViewById(R.id.pinSplash);
        pinSplash.setVisibility(View.GONE);

        // Pin hidden editor
        this.passEdit = (EditText) findViewById(R.id.passEdit);
        // Gaining focus opens the keyboard for the hidden field; losing focus hides it and closes
        // the PIN splash, so tapping away cancels PIN setup.
        this.passEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus && passEdit.isEnabled() && passEdit.isFocusable()) {
                    // Posting defers the keyboard request until the current focus callback has
                    // returned and the field really holds focus.
                    passEdit.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(passEdit, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                } else if(!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

                    closePinSplash(null);
                }
            }
        });
        // Two-stage PIN entry driven by text length. The first four characters go into newPin, the
        // field is cleared and the title asks for verification. The next four are compared: a
        // match stores passCode and closes the splash, and a mismatch only clears the field, so
        // the user retries against the same newPin. Example: 1234, then 1235 (cleared, still
        // verifying), then 1234 (saved).
        this.passEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Each setText("") inside this callback re-enters the watcher with length 0, which
                // skips this block and only redraws the dots.
                if(passEdit.getText().length() == 4) {
                    // setPinEnabled resets newPin to "" before the splash opens, so a length of 4
                    // here means the first entry is already held.
                    if(newPin.length() == 4) {
                        if(newPin.equals(passEdit.getText().toString())) {
                            // save global pin
                            PreferencesStore ps = new PreferencesStore(ProfileActivity.this);
                            ps.putSetting("passCode", newPin);

                            passEdit.setText("");
                            closePinSplash(null);
                        } else {
                            passEdit.setText("");
                        }
                    } else {
                        newPin = passEdit.getText().toString();
                        passEdit.setText("");

                        TextView pinSplashTitle = (TextView) findViewById(R.id.pinSplashTitle);
                        pinSplashTitle.setText(R.string.profile_pin_verify);
                    }
                }

                // Runs on every change, including the nested one caused by clearing the field, so
                // the dots follow the current length.
                updatePinDots();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // No-pay splash
        nopaySplash = (RelativeLayout) findViewById(R.id.nopaySplash);
        nopaySplash.setVisibility(View.GONE);

        // Distance splash
        distanceSplash = (RelativeLayout) findViewById(R.id.distanceSplash);
        distanceSplash.setVisibility(View.GONE);
        TextView distanceSplashHeader = (TextView) findViewById(R.id.distanceSplashHeader);
        TextView distanceSplashText = (TextView) findViewById(R.id.distanceSplashText);
        Button distanceSplashButtonNo = (Button) findViewById(R.id.distanceSplashButtonNo);
        Button distanceSplashButtonYes = (Button) findViewById(R.id.distanceSplashButtonYes);
        distanceSplashHeader.setTypeface(black);
        distanceSplashText.setTypeface(normal);
        // The removal splash text is fixed here once; detachCard only shows the splash.
        distanceSplashText.setText(R.string.profile_remove_card);
        distanceSplashButtonNo.setTypeface(black);
        distanceSplashButtonYes.setTypeface(black);

        // setup listView
        listView = (LockableListView) findViewById(R.id.content_profile);
        ProfileAdapter pa = new ProfileAdapter(this);
        listView.setAdapter(pa);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        // The listener is what routes the adapter's button callbacks to the overridden methods
        // below.
        pa.setListener(this);

        // show progress
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.profile_loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Lights the first n dots for n typed characters. Any other length, such as 0 after a clear,
     * turns all four off. Example: length 2 gives dots 1 and 2 on, dots 3 and 4 off.
     */
    private void updatePinDots() {
        int sz = passEdit.getText().length();

        // update dots
        ImageView dot1 = (ImageView) findViewById(R.id.passImage1);
        ImageView dot2 = (ImageView) findViewById(R.id.passImage2);
        ImageView dot3 = (ImageView) findViewById(R.id.passImage3);
        ImageView dot4 = (ImageView) findViewById(R.id.passImage4);

        Drawable offIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_pass_off, null);
        Drawable onIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_pass_on, null);

        switch (sz) {
            case 1:
                dot1.setImageDrawable(onIcon);

                dot2.setImageDrawable(offIcon);
                dot3.setImageDrawable(offIcon);
                dot4.setImageDrawable(offIcon);
                break;

            case 2:
                dot1.setImageDrawable(onIcon);
                dot2.setImageDrawable(onIcon);

                dot3.setImageDrawable(offIcon);
                dot4.setImageDrawable(offIcon);
                break;

            case 3:
                dot1.setImageDrawable(onIcon);
                dot2.setImageDrawable(onIcon);
                dot3.setImageDrawable(onIcon);

                dot4.setImageDrawable(offIcon);
                break;

            case 4:
                dot1.setImageDrawable(onIcon);
                dot2.setImageDrawable(onIcon);
                dot3.setImageDrawable(onIcon);
                dot4.setImageDrawable(onIcon);
                break;

            default:
                dot1.setImageDrawable(offIcon);
                dot2.setImageDrawable(offIcon);
                dot3.setImageDrawable(offIcon);
                dot4.setImageDrawable(offIcon);
                break;
        }
    }

    /**
     * Toolbar items and the back key act alike: an open no-pay splash is closed first, otherwise
     * the user leaves for the map. The PIN and removal splashes are not checked here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(nopaySplash.getVisibility() == View.VISIBLE) {
            closeSplashNopay(null);
        } else {
            goToMap();
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Same rule as onOptionsItemSelected, so the no-pay splash closes before the screen can be
        // left.
        if(nopaySplash.getVisibility() == View.VISIBLE) {
            closeSplashNopay(null);
        } else {
            goToMap();
        }
    }

    @Override
    public void logoutProfile(View v) {
        PreferencesStore ps = new PreferencesStore(this);
        // Logout is only attempted when both credentials are non-empty; otherwise the tap does
        // nothing.
        if(ps.getSetting("authId").length() > 0 && ps.getSetting("authKey").length() > 0) {
            // Request parameters are laid out as name, value pairs in one flat array, the same
            // shape every task here builds.
            String[] params = {
                    "authId",   ps.getSetting("authId"),
                    "authKey",  ps.getSetting("authKey"),
            };

            new LogoutTask().execute(params);
        }
    }

    @Override
    public void setPinEnabled(Boolean enabled) {
        // check for pass enabled
        PreferencesStore ps = new PreferencesStore(this);
        String passCode = ps.getSetting("passCode");
        // Turning the PIN off removes it, and so does turning it on while a four-character code is
        // already stored. Only turning it on with no valid code opens the splash. Example: enabled
        // true with "1234" stored removes the code; enabled true with nothing stored asks for a
        // new one.
        if(!enabled || passCode.length() == 4) {
            ps.removeSetting("passCode");

            ProfileAdapter pr = ((ProfileAdapter)listView.getAdapter());
            // Refreshing the list lets the PIN row redraw from the new preference state.
            pr.notifyDataSetChanged();

        } else {
            // Clears any earlier attempt so the watcher starts in the first stage with an empty
            // field.
            newPin = "";
            passEdit.setText("");
            // Focus is dropped now so that the delayed requestFocus below counts as a fresh gain
            // of focus and opens the keyboard through the focus listener.
            passEdit.clearFocus();

            // fonts
            Typeface normal   = Typeface.createFromAsset(getAssets(), "fonts/GothamPro.otf");
            Typeface black    = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Black.otf");
            Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Bold.otf");

            TextView pinSplashHeader = (TextView) findViewById(R.id.pinSplashHeader);
            TextView pinSplashTitle = (TextView) findViewById(R.id.pinSplashTitle);

            pinSplashHeader.setTypeface(black);
            pinSplashTitle.setTypeface(bold);
            pinSplashTitle.setText(R.string.profile_pin_new);

            updatePinDots();

            // show splasher
            pinSplash.setAlpha(0);
            pinSplash.setVisibility(View.VISIBLE);
            pinSplash.animate().alpha(1f).setDuration(350);

            // focus edit
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    passEdit.requestFocus();
                }
            }, 450);
        }
    }

    @Override
    public void saveProfile(JSONObject profile, String language, Boolean reorder) {
        // Scrolling is turned back on and the keyboard hidden before anything else, whether or not
        // a request is sent.
        listView.setScrollingEnabled(true);
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

        PreferencesStore ps = new PreferencesStore(this);
        if(ps.getSetting("authId").length() > 0 && ps.getSetting("authKey").length() > 0) {
            // Missing profile fields are sent as "", except full, which defaults to "0".
            String[] params = {
                    "country",          profile.optString("country", ""),
                    "name",             profile.optString("name", ""),
                    "surname",          profile.optString("surname", ""),
                    "email",            profile.optString("email", ""),
                    "fuelType",         profile.optString("fuelType", ""),
                    "fuelValue",        profile.optString("fuelValue", ""),
                    "full",             profile.optString("full", "0"),
                    "authId",           ps.getSetting("authId"),
                    "authKey",          ps.getSetting("authKey"),
            };

            new SaveTask().execute(params);
        }

        // && binds tighter than ||, so each line is one test: the chosen language is en, ru or kk
        // and differs from the current R.string.local. Example: "kk" while local is "ru" restarts
        // the app; any other language code does not.
        if(language.equals("en") && false == getString(R.string.local).equals("en") ||
                language.equals("ru") && false == getString(R.string.local).equals("ru") ||
                language.equals("kk") && false == getString(R.string.local).equals("kk")) {

            // commit writes synchronously, so the choice is stored before the process is killed
            // two seconds later.
            final SharedPreferences.Editor speditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            speditor.putString("defaultLanguage", language);
            speditor.commit();

            // After 2 seconds the map activity is scheduled through AlarmManager 100 ms ahead and
            // System.exit ends the process, so the app comes back up in a new process.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // GET SETTINGS
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ProfileActivity.this);
                    String defaultLanguage = prefs.getString("defaultLanguage", "");

                    // re-launch app
                    navigating = true;
                    Intent i = new Intent(ProfileActivity.this, MapActivity.class);
                    int mPendingIntentId = 8888;
                    // FLAG_CANCEL_CURRENT replaces any pending intent already held under request
                    // code 8888 with this one.
                    PendingIntent mPendingIntent = PendingIntent.getActivity(ProfileActivity.this, mPendingIntentId, i, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) ProfileActivity.this.getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                    System.exit(0);
                }
            }, 2000);

        } else if(reorder) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    PreferencesStore ps = new PreferencesStore(ProfileActivity.this);
                    if(ps.getSetting("authId").length() > 0 && ps.getSetting("authKey").length() > 0) {
                        String[] params = {
                                "authId",   ps.getSetting("authId"),
                                "authKey",  ps.getSetting("authKey"),
                        };

                        new LoadTask().execute(params);

                    } else {
                        goToMap();
                    }
                }
            }, 2000);
        }
    }

    @Override
    public void attachCard(View v) {
        // On KitKat and later the attach screen opens, and navigating keeps onPause from treating
        // that as backgrounding. Older builds get the no-pay splash instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            navigating = true;

            Intent i = new Intent(this, AttachActivity.class);
            startActivity(i);
        } else {
            // fonts
            TextView nopaySplashHeader = (TextView) findViewById(R.id.nopaySplashHeader);
            TextView nopaySplashText = (TextView) findViewById(R.id.nopaySplashText);
            Button nopaySplashButton = (Button) findViewById(R.id.nopaySplashButton);

            Typeface normal   = Typeface.createFromAsset(getAssets(), "fonts/GothamPro.otf");
            Typeface black    = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Black.otf");
            Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Bold.otf");

            nopaySplashHeader.setTypeface(black);
            nopaySplashText.setTypeface(normal);
            nopaySplashButton.setTypeface(black);

            PreferencesStore ps = new PreferencesStore(this);
            // Text comes from the androidNopay setting and is rendered as HTML.
            String text = ps.getSetting("androidNopay");
            // List tags become line breaks and bullet entities so the text still reads as lines
            // when the list markup itself is not rendered. Example:
            // "<ul><li>A</li><li>B</li></ul>" becomes "<br /> &#8226; A<br /> &#8226; B<br /><br
            // />".
            text = text.replace("</li>", "<br />");
            text = text.replace("<li>", " &#8226; ");
            text = text.replace("<ul>", "<br />");
            text = text.replace("</ul>", "<br />");

            // Html.fromHtml(String) is deprecated from API 24 (N), where the flagged overload with
            // legacy mode is used for the same output.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                nopaySplashText.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            } else {
                nopaySplashText.setText(Html.fromHtml(text));
            }

            // show splasher
            nopaySplash.setAlpha(0);
            nopaySplash.setVisibility(View.VISIBLE);
            nopaySplash.animate().alpha(1f).setDuration(350);
        }
    }

    @Override
    public void detachCard(View v) {
        // Only the confirmation splash is shown here; nothing is sent until confirmSplashDistance
        // runs.
        distanceSplash.setAlpha(0);
        distanceSplash.setVisibility(View.VISIBLE);
        distanceSplash.animate().alpha(1f).setDuration(350);

        // The tapped view's tag is taken as the card id, so each card's detach button must carry
        // its id as a String tag.
        cardId = (String) v.getTag();
    }

    @Override
    public void sendProfileVerification(View v) {
        // Sends a verification request when credentials are present; VerifyTask ignores the
        // response apart from closing its dialog.
        PreferencesStore ps = new PreferencesStore(this);
        if(ps.getSetting("authId").length() > 0 && ps.getSetting("authKey").length() > 0) {
            String[] params = {
                    "authId",   ps.getSetting("authId"),
                    "authKey",  ps.getSetting("authKey"),
            };

            new VerifyTask().execute(params);
        }
    }

    /**
     * Refreshes the list so the PIN row matches whether passCode was saved. The fade-out lasts 350
     * ms, and the view is set to GONE only once that delay has passed.
     */
    public void closePinSplash(View view) {
        passEdit.clearFocus();

        ProfileAdapter pr = ((ProfileAdapter)listView.getAdapter());
        pr.notifyDataSetChanged();

        pinSplash.animate().alpha(0f).setDuration(350);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                pinSplash.setVisibility(View.GONE);
            }
        }, 350);
    }

    public void closeSplashNopay(View view) {
        // The splash stays VISIBLE during the 350 ms fade and becomes GONE only afterwards,
        // matching the animation length.
        nopaySplash.animate().alpha(0f).setDuration(350);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                nopaySplash.setVisibility(View.GONE);
            }
        }, 350);
    }

    public void closeSplashDistance(View view) {
        // Cancelling removal only hides the splash; the list and the server are left unchanged.
        distanceSplash.animate().alpha(0f).setDuration(350);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                distanceSplash.setVisibility(View.GONE);
            }
        }, 350);
    }

    /**
     * Confirms removal. The card is dropped from the list once the splash has faded, and the
     * detach request is started at once without waiting for the server, so the list changes even
     * if the request fails.
     */
    public void confirmSplashDistance(View view) {
        distanceSplash.animate().alpha(0f).setDuration(350);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                distanceSplash.setVisibility(View.GONE);

                // refill the list without the detached card
                ProfileAdapter pr = ((ProfileAdapter)listView.getAdapter());

                // Rebuilds the array without the card whose id equals cardId. Example: ids [a, b,
                // c] with cardId b give [a, c].
                JSONArray oldCards = pr.getCards();
                JSONArray newCards = new JSONArray();
                for(int i = 0; i < oldCards.length(); i++) {
                    JSONObject card = oldCards.optJSONObject(i);
                    // A card with no id compares "" against cardId.
                    if(!card.optString("id", "").equals(cardId)) {
                        newCards.put(oldCards.optJSONObject(i));
                    }
                }

                pr.setCards(newCards);
            }
        }, 350);

        // detach
        PreferencesStore ps = new PreferencesStore(this);
        if(ps.getSetting("authId").length() > 0 && ps.getSetting("authKey").length() > 0) {
            // version "2" is sent with every detach request, alongside the card id taken from the
            // tapped view's tag.
            String[] params = {
                    "card",      cardId,
                    "version",  "2",
                    "authId",   ps.getSetting("authId"),
                    "authKey",  ps.getSetting("authKey"),
            };

            new DetachTask().execute(params);
        }
    }

    @Override
    public void onPause() {
        // Any open load dialog is dismissed and nulled so that a later onLoadDone skips it; errors
        // while dismissing are ignored.
        super.onPause();

        // Yandex
        YandexMetrica.pauseSession(this);

        // destroy progress
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {}

        // navigating is false only when the app goes to the background rather than through our own
        // navigation. onResume always runs before onPause and sets it, so unboxing never sees the
        // field's null default.
        if(!navigating) {
            PreferencesStore ps = new PreferencesStore(this);

            // Seconds since the epoch, stored as a decimal string.
            Long timestamp = System.currentTimeMillis() / 1000L;
            ps.putSetting("backgroundTimestamp", timestamp.toString());

            // When the screen was not opened from the map, backgrounding starts the map with
            // CLEAR_TOP, so a return lands on the map.
            if(!openedFromMap) {
                // open map activity
                Intent i = new Intent(this, MapActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Yandex
        YandexMetrica.resumeSession(this);

        // Reset on each resume so that only in-app navigation, which sets it to true again, skips
        // the background handling in onPause.
        navigating = false;

        // Запись в журнал
        YandexMetrica.reportEvent("Открыл профиль");

        // Запись в журнал
        analyticsTracker.setScreenName("Профиль");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        analyticsTracker.send(
            new HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.GAI_EVENT))
                    .setAction("Открыл профиль")
                    .setLabel(null)
                    .build()
        );

        PreferencesStore ps = new PreferencesStore(this);
        // The background mark is cleared once the screen is in front again.
        ps.removeSetting("backgroundTimestamp");

        // load data
        if(ps.getSetting("authId").length() > 0 && ps.getSetting("authKey").length() > 0) {
            String[] params = {
                "authId",   ps.getSetting("authId"),
                "authKey",  ps.getSetting("authKey"),
            };

            new LoadTask().execute(params);
        } else {
            goToMap();
        }
    }

    /**
     * navigating is set first so the onPause caused by this navigation skips the background
     * bookkeeping. Started from the map, finishing reveals it; otherwise the map is started with
     * CLEAR_TOP.
     */
    private void goToMap() {
        navigating = true;

        // open map activity
        if(openedFromMap) {
            finish();
        } else {
            Intent i = new Intent(ProfileActivity.this, MapActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    /**
     * Raw AsyncTask with Object types. execute receives the String[] directly as its varargs
     * array, so the cast back to String[] in doInBackground holds. The same pattern is used by
     * each task below.
     */
    private class DetachTask extends AsyncTask {
        /**
         * Its own dialog, which shadows the activity's load dialog field.
         */
        private ProgressDialog progressDialog;

        protected JSONObject sendDetach(String[] params) {
            ApiClient client = new ApiClient();
            // Runs on the background thread. The last argument is true here, as for send and save,
            // and false for get and logout.
            return client.request(ProfileActivity.this, "profile/detach", params, true);
        }

        protected void onDetachDone(JSONObject result) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {}

            try {
                // Analytics are reported only for status "ok"; a null result or a missing status
                // ends in the empty catch.
                if(result != null && result.getString("status").equals("ok")) {
                    // Запись в журнал
                    YandexMetrica.reportEvent("Отвязал карту");

                    // Запись в журнал
                    analyticsTracker.send(
                        new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.GAI_EVENT))
                            .setAction("Отвязал карту")
                            .setLabel(null)
                            .build()
                    );
                }
            } catch(Exception e) {}
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendDetach((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDetachDone((JSONObject) result);
        }

        @Override
        protected void onPreExecute() {
            try {
                progressDialog = new ProgressDialog(ProfileActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.profile_detach));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception e) {}
        }
    }

    private class VerifyTask extends AsyncTask {
        private ProgressDialog progressDialog;

        protected JSONObject sendVerification(String[] params) {
            ApiClient client = new ApiClient();
            return client.request(ProfileActivity.this, "profile/send", params, true);
        }

        /**
         * Only closes the dialog; the server's answer is not inspected.
         */
        protected void onVerificationDone(JSONObject result) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {}
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendVerification((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onVerificationDone((JSONObject) result);
        }

        @Override
        protected void onPreExecute() {
            try {
                progressDialog = new ProgressDialog(ProfileActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.profile_verify));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception e) {}
        }
    }

    private class LoadTask extends AsyncTask {
        protected JSONObject sendLoad(String[] params) {
            ApiClient client = new ApiClient();
            return client.request(ProfileActivity.this, "profile/get", params, false);
        }

        /**
         * Dismisses the activity's initial dialog, which happens once because the field is nulled.
         * A result with status "ok" binds its profile object to the adapter and turns scrolling
         * on; anything else sends the user back the same way goToMap does.
         */
        protected void onLoadDone(JSONObject result) {
            Boolean opened = false;

            // destroy progress
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception e) {}

            // handle profile
            try {
                // Any exception, such as a missing status or a bind error, leaves opened false and
                // so leads to leaving the screen.
                if(result != null && result.getString("status").equals("ok")) {
                    opened = true;

                    ProfileAdapter pr = ((ProfileAdapter)listView.getAdapter());
                    pr.bindProfile(result.optJSONObject("profile"));
                    listView.setScrollingEnabled(true);
                }
            } catch (Exception e) {}

            if(!opened) {
                // Set before leaving so that the resulting onPause skips the background handling.
                navigating = true;

                // open map activity
                if(openedFromMap) {
                    finish();
                } else {
                    Intent i = new Intent(ProfileActivity.this, MapActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendLoad((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoadDone((JSONObject) result);
        }
    }

    private class LogoutTask extends AsyncTask {
        private ProgressDialog progressDialog;

        protected JSONObject sendLogout(String[] params) {
            ApiClient client = new ApiClient();
            return client.request(ProfileActivity.this, "auth/logout", params, false);
        }

        /**
         * Local credentials are removed whatever the server replied, even for a null result, and
         * then the login screen opens.
         */
        protected void onLogoutDone(JSONObject result) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {}

            // clear old
            PreferencesStore ps = new PreferencesStore(ProfileActivity.this);
            ps.removeSetting("authId");
            ps.removeSetting("authKey");
            ps.removeSetting("authPhone");
            ps.removeSetting("authExpiration");

            // re-login
            navigating = true;
            Intent i = new Intent(ProfileActivity.this, LoginActivity.class);
            startActivity(i);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendLogout((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLogoutDone((JSONObject) result);
        }

        @Override
        protected void onPreExecute() {
            try {
                progressDialog = new ProgressDialog(ProfileActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.profile_logout));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception e) {}
        }
    }

    private class SaveTask extends AsyncTask {
        private ProgressDialog progressDialog;

        protected JSONObject sendSave(String[] params) {
            ApiClient client = new ApiClient();
            return client.request(ProfileActivity.this, "profile/save", params, true);
        }

        /**
         * The event is reported even when the result is null or not ok, because the status is
         * never checked.
         */
        protected void onSaveDone(JSONObject result)  {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {}

            // Запись в журнал
            YandexMetrica.reportEvent("Изменил персональные данные");

            // Запись в журнал
            analyticsTracker.send(
                new HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.GAI_EVENT))
                    .setAction("Изменил персональные данные")
                    .setLabel(null)
                    .build()
            );
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the UI thread; onPostExecute passes the returned JSON to onSaveDone on the
            // UI thread.
            return sendSave((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSaveDone((JSONObject) result);
        }

        @Override
        protected void onPreExecute() {
            try {
                progressDialog = new ProgressDialog(ProfileActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.profile_save));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception e) {}
        }
    }
}
