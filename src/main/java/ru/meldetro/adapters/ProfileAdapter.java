/*
 * Feeds a profile settings list from a profile JSONObject. bindProfile pulls out its fuel names,
 * countries, cards and extra paysystems, and getView builds each row by counting the position down
 * through the fixed sections and the optional blocks. Row edits write straight into the shared
 * profile object and restart one debounce timer, saveRunnable on handler. When it fires, it hands
 * the profile, language and countryChanged flag to the listener and refreshes the list. The
 * overriding notifyDataSetChanged recomputes whether the full row exists and arms suppressSpinner
 * before every rebuild. Rows appear only after bindProfile, and listener calls are not
 * null-checked, so setListener is expected before any click or pending save.
 */
package ru.meldetro.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.meldetro.meldetro.Meldetro;
import ru.meldetro.meldetro.R;
import ru.meldetro.library.ImageLoader;
import ru.meldetro.library.PreferencesStore;

public class ProfileAdapter extends BaseAdapter
{
    /**
     * Receives saves and row actions. Each call site uses it directly, so it has to be set before
     * the first click or before a scheduled saveRunnable runs.
     */
    private ProfileListener listener;

    private Context context;
    /**
     * Shared, mutable state: text watchers, checkbox clicks, the spinner and the country rows all
     * put their values into this same object, and saveRunnable passes the same object to
     * saveProfile.
     */
    private JSONObject profile;
    /**
     * Holds "ru", "kk" or "en". It starts from the locale resource and changes only through the
     * three language rows. It is passed to saveProfile as a separate argument rather than stored
     * in profile.
     */
    private String language;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the adapter, so the
     * delayed saves run on that thread. It is the same thread that runs the view listeners
     * scheduling them.
     */
    private Handler handler = new Handler();

    /**
     * Backs the fuel type spinner. Index 0 is always the hint text, so spinner position 0 means no
     * fuel type chosen, and the real names start at index 1.
     */
    List<String> fuelTypes = new ArrayList<>();
    /**
     * One-shot flag: while true, the next onItemSelected is swallowed and clears it. It is armed
     * on every refresh and before a programmatic setSelection, so the selection a rebuilt spinner
     * reports for itself does not schedule a save.
     */
    Boolean suppressSpinner = false;
    /**
     * Whether the full checkbox row is counted and built. It is read from fuelValue only in
     * notifyDataSetChanged, so typing never changes the count the list was last told.
     */
    private Boolean fullRowShown = false;

    JSONArray countries = new JSONArray();
    /**
     * Set only when the user picks a different country row and reset only in bindProfile. A save
     * therefore does not clear it, and every later save reports true until the profile is bound
     * again.
     */
    private Boolean countryChanged = false;
    JSONArray cards = new JSONArray();
    JSONArray additionalPaysystems = new JSONArray();

    /**
     * A single shared instance, so handler.removeCallbacks cancels whatever save is pending before
     * postDelayed schedules a new one. Each edit therefore pushes the deadline out. For example,
     * edits at 0 s and 2 s with a 3000 ms delay give one save at 5 s, not two.
     */
    private Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            listener.saveProfile(profile, language, countryChanged);
            // Refreshing after the save rebuilds every row from profile. It also re-reads
            // fuelValue, so the full checkbox row appears or disappears at this point.
            ProfileAdapter.this.notifyDataSetChanged();
        }
    };

    public JSONArray getCards()
    {
        return cards;
    }

    /**
     * Replaces the whole card array and refreshes. getCount reads cards.length() directly, so the
     * array is expected to be non-null; two cards more add two rows.
     */
    public void setCards(JSONArray array)
    {
        cards = array;
        notifyDataSetChanged();
    }

    /**
     * Rebinds the adapter to a new profile. It refills the same fuelTypes list object, so an
     * existing spinner adapter sees the new names on its next rebuild.
     */
    public void bindProfile(JSONObject profile)
    {
        this.profile = profile;
        fuelTypes.clear();
        // The hint goes in first so spinner positions stay one ahead of the indexes of the fuels
        // array.
        fuelTypes.add(context.getString(R.string.profile_hint_type));
        // The loop calls types.length() with no null check, so the profile is expected to carry a
        // "fuels" array.
        JSONArray types = profile.optJSONArray("fuels");
        for (int i = 0; i < types.length(); i++) {
            // Empty entries are dropped. For example, fuels ["92", "", "95"] give fuelTypes [hint,
            // "92", "95"], and "95" sits at spinner position 2.
            if (types.optString(i, "").length() > 0) {
                fuelTypes.add(types.optString(i, ""));
            }
        }
        // This array and the two below feed getCount's length calls directly, so the profile is
        // expected to carry them as arrays.
        countries = profile.optJSONArray("countries");
        countryChanged = false;
        // Cards come from the profile here, but setCards can replace them later without touching
        // the profile.
        cards = profile.optJSONArray("cards");
        additionalPaysystems = profile.optJSONArray("additional_paysystems");
        notifyDataSetChanged();
    }

    public ProfileAdapter(Context context)
    {
        this.context = context;
        // Any locale value other than "ru" or "kk" falls back to "en". For example, a resource
        // reading "de" gives "en".
        this.language = this.context.getString(R.string.local).equals("ru") ? "ru" : (this.context.getString(R.string.local).equals("kk") ? "kk" : "en");
    }

    public void setListener(ProfileListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        if (profile != null) {
            // This count must match getView row for row. The 17 fixed rows are: the language
            // header and three language rows; the contacts header, phone, name, surname and email;
            // the presets header, fuel type and fuel value; the security header and PIN; the cards
            // header, the attach row and the exit row. Optional rows are added for the full
            // checkbox when fuelValue was set at the last notifyDataSetChanged, for each card,
            // and for a header plus one row per entry of additional paysystems and of countries.
            // Example: fuelValue "40", 2 cards, no paysystems and 3 countries give
            // 17 + 1 + 2 + 0 + (1 + 3) = 24.
            return 17 + (countries.length() > 0 ? (1 + countries.length()) : 0) + (fullRowShown ? 1 : 0) + cards.length() + (additionalPaysystems.length() > 0 ? 1 + additionalPaysystems.length() : 0);
        } else {
            // Without a bound profile the list is empty, so getView is never asked for a row while
            // profile is null.
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // The list has no item model. Every action is wired by listeners set on each row view
        // inside getView, so these two methods return constants.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every branch that matches inflates a new view, replacing convertView. convertView comes
        // back unchanged only when the counter matches no row.
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Typeface profileFont = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro.otf");
        Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro-Black.otf");
        Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro-Bold.otf");

        // rows are laid out one after another; the counter reaches 0 at the row to build
        int positionForViews = position;
        View view = convertView;
        // Position 0 is the language header. Its top divider is hidden because it is the first row
        // of the list.
        if (positionForViews == 0) {
            view = vi.inflate(R.layout.list_profile_header, null);
            TextView headerView = (TextView)view.findViewById(R.id.headerProfileView);
            headerView.setTypeface(profileFont);
            headerView.setText(R.string.profile_header_language);
            view.findViewById(R.id.headerTopView).setVisibility(View.GONE);
        }
        // The counter drops by one after each fixed row whether or not it matched, so every later
        // block sees positions relative to its own start.
        positionForViews--;

        if (positionForViews == 0) {
            view = vi.inflate(R.layout.list_profile_checkbox, null);
            TextView textView = (TextView)view.findViewById(R.id.checkBoxTextView);
            ImageView checkImage = (ImageView)view.findViewById(R.id.checkBoxImageView);
            textView.setTypeface(profileFont);
            textView.setText(R.string.profile_language_en);
            if (language.equals("en")) {
                checkImage.setVisibility(View.VISIBLE);
            } else {
                checkImage.setVisibility(View.GONE);
            }
            // A language click saves only when the choice differs. The refresh right after it
            // moves the check mark at once, while the save itself waits for the debounce.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!language.equals("en")) {
                        language = "en";
                        handler.removeCallbacks(saveRunnable);
                        handler.postDelayed(saveRunnable, 3000);
                        ProfileAdapter.this.notifyDataSetChanged();
                    }
                }
            });
        }
        positionForViews--;

        if (positionForViews == 0) {
            view = vi.inflate(R.layout.list_profile_checkbox, null);
            TextView textView = (TextView)view.findViewById(R.id.checkBoxTextView);
            ImageView checkImage = (ImageView)view.findViewById(R.id.checkBoxImageView);
            textView.setTypeface(profileFont);
            textView.setText(R.string.profile_language_kz);
            if (language.equals("kk")) {
                checkImage.setVisibility(View.VISIBLE);
            } else {
                checkImage.setVisibility(View.GONE);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!language.equals("kk")) {
                        language = "kk";
                        handler.removeCallbacks(saveRunnable);
                        handler.postDelayed(saveRunnable, 3000);
                        ProfileAdapter.this.notifyDataSetChanged();
                    }
                }
            });
        }
        positionForViews--;

        if (positionForViews == 0) {
            view = vi.inflate(R.layout.list_profile_checkbox, null);
            TextView textView = (TextView)view.findViewById(R.id.checkBoxTextView);
            ImageView checkImage = (ImageView)view.findViewById(R.id.checkBoxImageView);
            textView.setTypeface(profileFont);
            textView.setText(R.string.profile_language_ru);
            if (language.equals("ru")) {
                checkImage.setVisibility(View.VISIBLE);
            } else {
                checkImage.setVisibility(View.GONE);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!language.equals("ru")) {
                        language = "ru";
                        handler.removeCallbacks(saveRunnable);
                        handler.postDelayed(saveRunnable, 3000);
                        ProfileAdapter.this.notifyDataSetChanged();
                    }
                }
            });
        }
        positionForViews--;

        if (positionForViews == 0) {
            view = vi.inflate(R.layout.list_profile_header, null);
            TextView headerView = (TextView)view.findViewById(R.id.headerProfileView);
            headerView.setTypeface(profileFont);
            headerView.setText(R.string.profile_header_contacts);
            view.findViewById(R.id.headerTopView).setVisibility(View.VISIBLE);
        }
        positionForViews--;

        if (positionForViews == 0) {
            view = vi.inflate(R.layout.list_profile_edit, null);
            TextView textView = (TextView)view.findViewById(R.id.editTextView);
            EditText editText = (EditText)view.findViewById(R.id.editEditText);
            TextView warnView = (TextView)view.findViewById(R.id.warnTextView);
            warnView.setVisibility(View.GONE);
            textView.setTypeface(profileFont);
            textView.setText(R.string.profile_phone_header);
            String phone = profile.optString("phone", "");
            // Only an 11-character phone is formatted. For example, "71234567890" becomes "+7
            // (123) 456-78-90"; any other length is shown as stored.
            if (phone.length() == 11) {
                phone = "+" + phone.substring(0, 1) + " (" + phone.substring(1, 4) + ") " + phone.substring(4, 7) + "-" + phone.substring(7, 9) + "-" + phone.substring(9, 11);
            }
            editText.setTypeface(profileFont);
            editText.setHint("");
            editText.setText(phone);
            // The phone row is read-only. It has no watcher, so the phone is never written back
            // into profile from here.
            editText.setEnabled(false);
            // The two-argument getColor with a Theme exists only from API 23 (M), so older devices
            // take the deprecated single-argument call. The same pattern recurs in the rows below.
            editText.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getResources().getColor(R.color.colorBlack, null) : context.getResources().getColor(R.color.colorBlack));
        }
        positionForViews--;

        if (positionForViews == 0) {
            view = vi.inflate(R.layout.list_profile_edit, null);
            TextView textView = (TextView)view.findViewById(R.id.editTextView);
            final EditText editText = (EditText)view.findViewById(R.id.editEditText);
            TextView warnView = (TextView)view.findViewById(R.id.warnTextView);
            warnView.setVisibility(View.GONE);
            textView.setTypeface(profileFont);
            textView.setText(R.string.profile_name_header);
            editText.setTypeface(profileFont);
            editText.setHint(R.string.profile_hint_name);
            editText.setText(profile.optString("name", ""));
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            editText.setEnabled(true);
            editText.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getResources().getColor(R.color.colorLBlue, null) : context.getResources().getColor(R.color.colorLBlue));
            // The watcher writes the whole current text on every change and restarts the timer, so
            // typing a name saves once, 3 seconds after the last keystroke. Exceptions from put
            // are swallowed.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        profile.put("name", editText.getText().toString());
                        handler.removeCallbacks(saveRunnable);
                        handler.postDelayed(saveRunnable, 3000);
                    } catch (Exception e) {}
                }
                @Override
                public void afterTextChanged(Editable s) {}
            });
            // Gaining focus reschedules the save even when nothing is pending. Just entering the
            // field therefore triggers a save of the current profile 3 seconds later.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        handler.removeCallbacks(saveRunnable);
                        handler.postDelayed(saveRunnable, 3000);
                    }
                }
            });
        }
        positionForViews--;

        if (positionForViews == 0) {
            view = vi.inflate(R.layout.list_profile_edit, null);
            TextView textView = (TextView)view.findViewById(R.id.editTextView);
            final EditText editText = (EditText)view.findViewById(R.id.editEditText);
            TextView warnView = (TextView)view.findViewById(R.id.warnTextView);
            warnView.setVisibility(View.GONE);
            textView.setTypeface(profileFont);
            textView.setText(R.string.profile_surname_header);
            editText.setTypeface(profileFont);
            editText.setHint(R.string.profile_hint_surname);
            editText.setText(profile.optString("surname", ""));
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            editText.setEnabled(true);
            editText.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getResources().getColor(R.color.colorLBlue, null) : context.getResources().getColor(R.color.colorLBlue));
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        profile.put("surname", editText.getText().toString());
                        handler.removeCallbacks(saveRunnable);
                        handler.postDelayed(saveRunnable, 3000);
                    } catch (Exception e) {}
                }
                @Override
                public void afterTextChanged(Editable s) {}
            });
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        handler.removeCallbacks(saveRunnable);
                        handler.postDelayed(saveRunnable, 3000);
                    }
                }
            });
        }
        positionForViews--;

        if (positionForViews == 0) {
            view = vi.inflate(R.layout.list_profile_edit, null);
            TextView textView = (TextView)view.findViewById(R.id.editTextView);
            final EditText editText = (EditText)view.findViewById(R.id.editEditText);
            TextView warnView = (TextView)view.findViewById(R.id.warnTextView);
            // Unlike the name rows, the warning view is not hidden up front: its visibility is
            // decided by emailNeedAuth below.
            textView.setTypeface(profileFont);
            textView.setText(R.string.profile_email_header);
            editText.setTypeface(profileFont);
            editText.setHint(R.string.profile_hint_email);
            editText.setText(profile.optString("email", ""));
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            editText.setEnabled(true);
            editText.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getResources().getColor(R.color.colorLBlue, null) : context.getResources().getColor(R.color.colorLBlue));
            // Only the exact string "1" shows the verification warning. Tapping the warning asks
            // the listener to send verification and changes nothing locally.
            if (profile.optString("emailNeedAuth", "").equals("1")) {
                warnView.setText(R.string.profile_email_verify);
                warnView.setVisibility(View.VISIBLE);
                warnView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.sendProfileVerification(null);
                    }
                });
            } else {
                warnView.setVisibility(View.GONE);
            }
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        profile.put("email", editText.getText().toString());
                        handler.removeCallbacks(saveRunnable);
                        handler.postDelayed(saveRunnable, 3000);
                    } catch (Exception e) {}
                }
                @Override
                public void afterTextChanged(Editable s) {}
            });
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        handler.removeCallbacks(saveRunnable);
                        handler.postDelayed(saveRunnable, 3000);
                    }
                }
            });
        }
        positionForViews--;

        if (positionForViews == 0) {
            view = vi.inflate(R.layout.list_profile_header, null);
            TextView headerView = (TextView)view.findViewById(R.id.headerProfileView);
            headerView.setTypeface(profileFont);
            headerView.setText(R.string.profile_header_presets);
            // The presets header hides its top divider exactly when the email row above shows its
            // warning, using the same emailNeedAuth test.
            view.findViewById(R.id.headerTopView).setVisibility(profile.optString("emailNeedAuth", "").equals("1") ? View.GONE : View.VISIBLE);
        }
        positionForViews--;

        if (positionForViews == 0) {
            view = vi.inflate(R.layout.list_profile_spinner, null);
            TextView textView = (TextView)view.findViewById(R.id.spinnerTextView);
            Spinner spinner = (Spinner)view.findViewById(R.id.spinnerSpinner);
            textView.setTypeface(profileFont);
            textView.setText(R.string.profile_type_header);
            // The adapter wraps fuelTypes itself, so the spinner positions match the list indexes,
            // including the hint at 0.
            FontArrayAdapter typeAdapter = new FontArrayAdapter(context, android.R.layout.simple_spinner_item, fuelTypes);
            typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(typeAdapter);
            // The stored fuel type is matched by exact text. On a match, suppressSpinner is armed
            // before setSelection so that selection is not saved back. With no match, the spinner
            // stays on the hint.
            if (profile.optString("fuelType", "").length() > 0) {
                for (int i = 0; i < fuelTypes.size(); i++) {
                    if (fuelTypes.get(i).equals(profile.optString("fuelType", ""))) {
                        suppressSpinner = true;
                        spinner.setSelection(i);
                        break;
                    }
                }
            }
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The first callback after a refresh or a programmatic selection only clears
                    // the flag. Later user picks save. The flag is shared by the adapter, not kept
                    // per spinner.
                    if (suppressSpinner) {
                        suppressSpinner = false;
                    } else {
                        handler.removeCallbacks(saveRunnable);
                        handler.postDelayed(saveRunnable, 3000);
                        try {
                            // Picking the hint (position 0) stores an empty fuelType. Otherwise
                            // the visible name is stored, e.g. position 2 stores fuelTypes[2].
                            profile.put("fuelType", position > 0 ? fuelTypes.get(position) : "");
                        } catch (Exception e) {}
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            spinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        handler.removeCallbacks(saveRunnable);
                        // The spinner waits 10000 ms instead of 3000 ms, leaving time to pick from
                        // the dropdown before a save fires.
                        handler.postDelayed(saveRunnable, 10000);
                    }
                }
            });
        }
        positionForViews--;

        if (positionForViews == 0) {
            view = vi.inflate(R.layout.list_profile_edit, null);
            TextView textView = (TextView)view.findViewById(R.id.editTextView);
            final EditText editText = (EditText)view.findViewById(R.id.editEditText);
            TextView warnView = (TextView)view.findViewById(R.id.warnTextView);
            warnView.setVisibility(View.GONE);
            textView.setTypeface(profileFont);
            textView.setText(R.string.profile_value_header);
            editText.setTypeface(profileFont);
            editText.setHint(R.string.profile_hint_value);
            // Only the literal ".00" is stripped for display. For example, "40.00" shows as "40"
            // while "40.50" stays as is, and the text typed back is stored raw.
            editText.setText(profile.optString("fuelValue", "").replace(".00", ""));
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // A number class with the decimal flag lets the keyboard offer a decimal separator.
            // The value is still kept as a string in profile.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            editText.setEnabled(true);
            editText.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getResources().getColor(R.color.colorLBlue, null) : context.getResources().getColor(R.color.colorLBlue));
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // Writing fuelValue does not add or remove the full row by itself; that
                        // follows only from the refresh after the debounced save.
                        profile.put("fuelValue", editText.getText().toString());
                        handler.removeCallbacks(saveRunnable);
                        handler.postDelayed(saveRunnable, 3000);
                    } catch (Exception e) {}
                }
                @Override
                public void afterTextChanged(Editable s) {}
            });
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        handler.removeCallbacks(saveRunnable);
                        handler.postDelayed(saveRunnable, 3000);
                    }
                }
            });
        }
        positionForViews--;

        // This row exists only while fullRowShown is set, the same condition as in getCount.
        // Typing only updates the profile, so the row appears or disappears on the next
        // notifyDataSetChanged, e.g. after the debounced save.
        if (fullRowShown) {
            if (positionForViews == 0) {
                view = vi.inflate(R.layout.list_profile_checkbox, null);
                TextView textView = (TextView)view.findViewById(R.id.checkBoxTextView);
                final ImageView checkImage = (ImageView)view.findViewById(R.id.checkBoxImageView);
                textView.setTypeface(profileFont);
                textView.setText(R.string.profile_always_full);
                // The check mark mirrors full == "1". A missing key or any other value shows it
                // unchecked.
                checkImage.setVisibility(profile.optString("full", "").equals("1") ? View.VISIBLE : View.GONE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handler.removeCallbacks(saveRunnable);
                        handler.postDelayed(saveRunnable, 3000);
                        try {
                            // Reading with default "0" makes a missing key toggle to "1". The
                            // image is switched directly, without a refresh, and the save is
                            // scheduled before the change is made.
                            if (profile.optString("full", "0").equals("1")) {
                                profile.put("full", "0");
                                checkImage.setVisibility(View.GONE);
                            } else {
                                profile.put("full", "1");
                                checkImage.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {}
                    }
                });
            }
            positionForViews--;
        }

        if (positionForViews == 0) {
            view = vi.inflate(R.layout.list_profile_header, null);
            TextView headerView = (TextView)view.findViewById(R.id.headerProfileView);
            headerView.setTypeface(profileFont);
            headerView.setText(R.string.profile_header_security);
            view.findViewById(R.id.headerTopView).setVisibility(View.VISIBLE);
        }
        positionForViews--;

        if (positionForViews == 0) {
            view = vi.inflate(R.layout.list_profile_checkbox, null);
            TextView textView = (TextView)view.findViewById(R.id.checkBoxTextView);
            ImageView checkImage = (ImageView)view.findViewById(R.id.checkBoxImageView);
            textView.setTypeface(profileFont);
            textView.setText(R.string.profile_pin_header);
            // The PIN check mark reflects whether the stored passCode setting is exactly 4
            // characters long. It is read fresh each time the row is built.
            checkImage.setVisibility(new PreferencesStore(context).getSetting("passCode").length() == 4 ? View.VISIBLE : View.GONE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click asks the listener to enable the PIN when no 4-character code is
                    // stored and to disable it otherwise. The row changes no state of its own, so
                    // its mark updates only on a later refresh.
                    listener.setPinEnabled((new PreferencesStore(context).getSetting("passCode").length() != 4));
                }
            });
        }
        positionForViews--;

        if (positionForViews == 0) {
            view = vi.inflate(R.layout.list_profile_header, null);
            TextView headerView = (TextView)view.findViewById(R.id.headerProfileView);
            headerView.setTypeface(profileFont);
            headerView.setText(R.string.profile_header_cards);
            view.findViewById(R.id.headerTopView).setVisibility(View.VISIBLE);
        }
        positionForViews--;

        // Each card row is matched by range rather than by equality, so the counter itself is the
        // card index. For example, with the full row shown and two cards, position 17 leaves a
        // counter of 1 here (the second card). Position 18 leaves 2, skips the cards and reaches 0
        // at the attach row.
        if (cards.length() > 0) {
            if ((positionForViews >= 0) && (positionForViews < cards.length())) {
                // A card whose valid flag is "1" uses the regular card layout, and any other value
                // uses the unavailable layout. The bottom padding follows the same test: 15 dp or
                // 3 dp, floored to pixels. For example, density 2.625 gives 39 px or 7 px.
                view = vi.inflate(cards.optJSONObject(positionForViews).optString("valid", "").equals("1") ? R.layout.list_profile_card : R.layout.list_profile_card_unavailable, null);
                ImageView cardImage = (ImageView)view.findViewById(R.id.cardImageView);
                TextView textView = (TextView)view.findViewById(R.id.cardTextView);
                ImageView detachImageView = (ImageView)view.findViewById(R.id.detachImageView);
                LinearLayout infoContainer = (LinearLayout)view.findViewById(R.id.cardInfoContainer);
                infoContainer.setPadding(infoContainer.getPaddingLeft(), infoContainer.getPaddingTop(), infoContainer.getPaddingRight(), (int) Math.floor((cards.optJSONObject(positionForViews).optString("valid", "").equals("1") ? 15 : 3) * context.getResources().getDisplayMetrics().density));
                LinearLayout availableContainer = (LinearLayout)view.findViewById(R.id.cardAvailableContainer);
                availableContainer.setVisibility(View.GONE);
                textView.setTypeface(profileFont);
                textView.setText(cards.optJSONObject(positionForViews).optString("name", ""));
                if (cards.optJSONObject(positionForViews).optString("name", "").length() > 0) {
                    // Only the first character of the card name picks the icon. Digits 2 to 6 each
                    // map to one drawable, and any other first character, or an empty name, hides
                    // the icon.
                    switch (String.valueOf(cards.optJSONObject(positionForViews).optString("name", "").charAt(0))) {
                        case "2":
                            cardImage.setImageResource(R.drawable.icon_mir);
                            cardImage.setVisibility(View.VISIBLE);
                            break;
                        case "3":
                            cardImage.setImageResource(R.drawable.icon_amex);
                            cardImage.setVisibility(View.VISIBLE);
                            break;
                        case "4":
                            cardImage.setImageResource(R.drawable.icon_visa);
                            cardImage.setVisibility(View.VISIBLE);
                            break;
                        case "5":
                            cardImage.setImageResource(R.drawable.icon_mc);
                            cardImage.setVisibility(View.VISIBLE);
                            break;
                        case "6":
                            cardImage.setImageResource(R.drawable.icon_union);
                            cardImage.setVisibility(View.VISIBLE);
                            break;
                        default:
                            cardImage.setVisibility(View.GONE);
                            break;
                    }
                } else {
                    cardImage.setVisibility(View.GONE);
                }
                detachImageView.setVisibility(View.VISIBLE);
                // The tag carries the card id for detachCard, which receives this view. A card
                // without an id gets "", as in the screen's list, and its click is ignored.
                detachImageView.setTag(cards.optJSONObject(positionForViews).optString("id", ""));
                detachImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((String)v.getTag()).length() > 0) {
                            listener.detachCard(v);
                        }
                    }
                });
                // The country text is filled only for the unavailable layout; the regular layout
                // is never searched for that view.
                if (!cards.optJSONObject(positionForViews).optString("valid", "").equals("1")) {
                    TextView countryView = (TextView)view.findViewById(R.id.countryTextView);
                    countryView.setTypeface(profileFont);
                    countryView.setText(cards.optJSONObject(positionForViews).optString("country", ""));
                }
            }
            // The whole card block is subtracted whether or not a card matched, so the attach row
            // below is reached at counter 0.
            positionForViews -= cards.length();
        }

        // The attach row reuses the card layout with a border drawable and no detach icon. Its
        // click passes null to attachCard.
        if (positionForViews == 0) {
            view = vi.inflate(R.layout.list_profile_card, null);
            ImageView cardImage = (ImageView)view.findViewById(R.id.cardImageView);
            TextView textView = (TextView)view.findViewById(R.id.cardTextView);
            ImageView detachImageView = (ImageView)view.findViewById(R.id.detachImageView);
            LinearLayout infoContainer = (LinearLayout)view.findViewById(R.id.cardInfoContainer);
            infoContainer.setPadding(infoContainer.getPaddingLeft(), infoContainer.getPaddingTop(), infoContainer.getPaddingRight(), (int) Math.floor(15 * context.getResources().getDisplayMetrics().density));
            LinearLayout availableContainer = (LinearLayout)view.findViewById(R.id.cardAvailableContainer);
            availableContainer.setVisibility(View.GONE);
            textView.setTypeface(profileFont);
            textView.setText(R.string.profile_attach);
            detachImageView.setVisibility(View.GONE);
            cardImage.setImageResource(R.drawable.border_attach);
            cardImage.setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.attachCard(null);
                }
            });
        }
        positionForViews--;

        // Extra paysystems count as a header plus one row per entry, and only when the array is
        // non-empty, matching getCount.
        if (additionalPaysystems.length() > 0) {
            if (positionForViews == 0) {
                view = vi.inflate(R.layout.list_profile_header, null);
                TextView headerView = (TextView)view.findViewById(R.id.headerProfileView);
                headerView.setTypeface(profileFont);
                headerView.setText(R.string.profile_header_additional);
                view.findViewById(R.id.headerTopView).setVisibility(View.VISIBLE);
            }
            positionForViews--;

            if ((positionForViews >= 0) && (positionForViews < additionalPaysystems.length())) {
                // These rows reuse the card layouts, but their detach icon is hidden, so
                // paysystems cannot be detached from this list.
                view = vi.inflate(additionalPaysystems.optJSONObject(positionForViews).optString("valid", "").equals("1") ? R.layout.list_profile_card : R.layout.list_profile_card_unavailable, null);
                ImageView detachImageView = (ImageView)view.findViewById(R.id.detachImageView);
                detachImageView.setVisibility(View.GONE);
                ImageView cardImage = (ImageView)view.findViewById(R.id.cardImageView);
                TextView textView = (TextView)view.findViewById(R.id.cardTextView);
                LinearLayout infoContainer = (LinearLayout)view.findViewById(R.id.cardInfoContainer);
                LinearLayout availableContainer = (LinearLayout)view.findViewById(R.id.cardAvailableContainer);
                TextView availableView = (TextView)view.findViewById(R.id.cardAvailableView);
                TextView availableValueView = (TextView)view.findViewById(R.id.cardAvailableValueView);
                textView.setTypeface(profileFont);
                textView.setText(additionalPaysystems.optJSONObject(positionForViews).optString("name", ""));
                availableView.setTypeface(profileFont);
                availableValueView.setTypeface(profileFont);
                String url = additionalPaysystems.optJSONObject(positionForViews).optString("logo", "");
                if (url.length() > 0) {
                    cardImage.setVisibility(View.VISIBLE);
                    cardImage.setAdjustViewBounds(true);
                    // The logo is first looked up in the application's bitmapCache by URL. A
                    // bitmap with zero width or height counts as a miss, and the view and URL are
                    // then handed to an ImageLoader run on the application's executor.
                    Bitmap bitmap = ((Meldetro) context.getApplicationContext()).bitmapCache.get(url);
                    if ((bitmap != null) && (bitmap.getWidth() > 0) && (bitmap.getHeight() > 0)) {
                        cardImage.setImageBitmap(bitmap);
                    } else {
                        ((Meldetro) context.getApplicationContext()).executor.execute(new ImageLoader(context, cardImage, url));
                    }
                } else {
                    cardImage.setVisibility(View.GONE);
                }
                String liters = additionalPaysystems.optJSONObject(positionForViews).optString("liters", "");
                String available = additionalPaysystems.optJSONObject(positionForViews).optString("available", "");
                String connected = additionalPaysystems.optJSONObject(positionForViews).optString("connected", "");
                // The first non-empty value wins, in the order connected, liters, available. It
                // picks the label shown with the value, and the bottom padding drops to 0 so the
                // amount line sits under the name. If none is set, the amount line is hidden and
                // the valid-based 15 dp or 3 dp padding applies.
                if (connected.length() > 0) {
                    infoContainer.setPadding(infoContainer.getPaddingLeft(), infoContainer.getPaddingTop(), infoContainer.getPaddingRight(), 0);
                    availableContainer.setVisibility(View.VISIBLE);
                    availableView.setText(R.string.confirm_available);
                    availableValueView.setText(connected);
                } else if (liters.length() > 0) {
                    infoContainer.setPadding(infoContainer.getPaddingLeft(), infoContainer.getPaddingTop(), infoContainer.getPaddingRight(), 0);
                    availableContainer.setVisibility(View.VISIBLE);
                    availableView.setText(R.string.confirm_available_liters);
                    availableValueView.setText(liters);
                } else if(available.length() > 0) {
                    infoContainer.setPadding(infoContainer.getPaddingLeft(), infoContainer.getPaddingTop(), infoContainer.getPaddingRight(), 0);
                    availableContainer.setVisibility(View.VISIBLE);
                    availableView.setText(R.string.confirm_available_value);
                    availableValueView.setText(available);
                } else {
                    availableContainer.setVisibility(View.GONE);
                    infoContainer.setPadding(infoContainer.getPaddingLeft(), infoContainer.getPaddingTop(), infoContainer.getPaddingRight(), (int) Math.floor((additionalPaysystems.optJSONObject(positionForViews).optString("valid", "").equals("1") ? 15 : 3) * context.getResources().getDisplayMetrics().density));
                }
                // As with cards, the country text is set only on the unavailable layout.
                if (!additionalPaysystems.optJSONObject(positionForViews).optString("valid", "").equals("1")) {
                    TextView countryView = (TextView)view.findViewById(R.id.countryTextView);
                    countryView.setTypeface(profileFont);
                    countryView.setText(additionalPaysystems.optJSONObject(positionForViews).optString("country", ""));
                }
            }
            positionForViews -= additionalPaysystems.length();

        }

        // Countries come last before the exit row: a header, then one checkbox row per country,
        // present only when the array is non-empty.
        if (countries.length() > 0) {
            if (positionForViews == 0) {
                view = vi.inflate(R.layout.list_profile_header, null);
                TextView headerView = (TextView)view.findViewById(R.id.headerProfileView);
                headerView.setTypeface(profileFont);
                headerView.setText(R.string.profile_header_countries);
                view.findViewById(R.id.headerTopView).setVisibility(View.VISIBLE);
            }
            positionForViews--;

            if ((positionForViews >= 0) && (positionForViews < countries.length())) {
                view = vi.inflate(R.layout.list_profile_checkbox, null);
                // The tag stores the country index as an Integer, so the click handler reads the
                // entry from the current countries array at click time.
                view.setTag(positionForViews);
                TextView textView = (TextView)view.findViewById(R.id.checkBoxTextView);
                ImageView checkImage = (ImageView)view.findViewById(R.id.checkBoxImageView);
                textView.setTypeface(profileFont);
                textView.setText(countries.optJSONObject(positionForViews).optString("name"));
                // The check mark shows on the country whose id equals profile's "country". Ids are
                // compared as strings.
                checkImage.setVisibility(countries.optJSONObject(positionForViews).optString("id").equals(profile.optString("country", "")) ? View.VISIBLE : View.GONE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicking the already selected country does nothing. Otherwise the new id
                        // is stored, countryChanged is raised for the next save, and the refresh
                        // moves the check mark at once.
                        if (!profile.optString("country", "").equals(countries.optJSONObject((Integer)v.getTag()).optString("id"))) {
                            try {
                                profile.put("country", countries.optJSONObject((Integer)v.getTag()).optString("id"));
                                countryChanged = true;
                                handler.removeCallbacks(saveRunnable);
                                handler.postDelayed(saveRunnable, 3000);
                                ProfileAdapter.this.notifyDataSetChanged();
                            } catch (Exception e) {}
                        }
                    }
                });
            }
            positionForViews -= countries.length();
        }

        // The exit row is always the final position. Its click passes null to logoutProfile and
        // saves nothing.
        if (positionForViews == 0) {
            view = vi.inflate(R.layout.list_profile_exit, null);
            TextView exitView = (TextView)view.findViewById(R.id.exitProfileView);
            exitView.setTypeface(profileFont);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.logoutProfile(null);
                }
            });
        }

        // For a position past the end of every block, no branch matches and the caller's
        // convertView, possibly null, is returned.
        return view;
    }

    /**
     * Runs for every refresh, including those from saveRunnable, setCards and bindProfile. Both
     * fields are updated before super notifies the list, so the getCount and getView calls that
     * follow see the new full-row state and the armed spinner flag.
     */
    @Override
    public void notifyDataSetChanged() {
        suppressSpinner = true;
        fullRowShown = profile != null && profile.optString("fuelValue", "").length() > 0;
        super.notifyDataSetChanged();
    }

    /**
     * Of the calls this adapter makes, only detachCard gets a real view: the detach icon tagged
     * with the card id. The other View-taking calls receive null.
     */
    public interface ProfileListener
    {
        /**
         * Receives the adapter's own profile object, already holding every edit made since the
         * last bind, plus the chosen language and the countryChanged flag.
         */
        void saveProfile(JSONObject profile, String language, Boolean countryChanged);
        void logoutProfile(View view);
        void sendProfileVerification(View view);
        void attachCard(View view);
        void setPinEnabled(Boolean enabled);
        void detachCard(View view);
    }
}
