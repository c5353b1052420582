/*
 * Shows a tutorial of slides from the "splashes" setting in a pager with a tab indicator. The next
 * button advances the pager, and on the last slide it marks tutorial_viewed and closes the
 * tutorial, as the close button does on any slide. Closing opens LoginActivity first when login on
 * start is required and no credentials are stored. While the tutorial is visible, onPause records
 * a background timestamp and onResume clears it.
 */
package ru.meldetro.meldetro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yandex.metrica.YandexMetrica;

import org.json.JSONArray;

import ru.meldetro.adapters.TutorialPagerAdapter;
import ru.meldetro.library.LocaleContextWrapper;
import ru.meldetro.library.PreferencesStore;

public class TutorialActivity extends Activity
{
    private JSONArray slides;
    private Boolean finishing;

    private Tracker tracker;

    private ViewPager pager;
    private TabLayout tabLayout;
    private Button nextButton;

    @Override
    public void onPause()
    {
        super.onPause();

        YandexMetrica.pauseSession(this);

        // finishing is set by finishTutorial, so a pause caused by closing the tutorial does not
        // leave a backgroundTimestamp behind.
        if (!finishing)
        {
            // The time is stored in whole seconds. Example: 12345678 ms becomes 12345.
            Long timestamp = System.currentTimeMillis() / 1000;

            PreferencesStore pStore = new PreferencesStore(this);
            pStore.putSetting("backgroundTimestamp", timestamp.toString());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        YandexMetrica.resumeSession(this);

        finishing = false;

        PreferencesStore pStore = new PreferencesStore(this);
        pStore.removeSetting("backgroundTimestamp");

        tracker.setScreenName("Заставка");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void finishTutorial()
    {
        finishing = true;

        PreferencesStore pStore = new PreferencesStore(this);

        // Login opens only when authOnStart is "1" and either authId or authKey is empty; the
        // tutorial finishes in every case.
        if (pStore.getSetting("authOnStart").equals("1") && (pStore.getSetting("authId").length() == 0 || pStore.getSetting("authKey").length() == 0))
        {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }

        finish();
    }

    public void nextButtonTapped(View view)
    {
        // The last slide is index length - 1. Example: with 3 slides, item 2 is the last one.
        if (pager.getCurrentItem() == slides.length() - 1)
        {
            PreferencesStore pStore = new PreferencesStore(this);
            pStore.putSetting("tutorial_viewed", "1");

            finishTutorial();
        }
        else
        {
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        }
    }

    public void closeTutorialTapped(View view)
    {
        PreferencesStore pStore = new PreferencesStore(this);
        pStore.putSetting("tutorial_viewed", "1");

        finishTutorial();
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
    }

    /**
     * The back button is ignored, so the tutorial closes only through the next or close buttons.
     */
    @Override
    public void onBackPressed() {}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout is set before super.onCreate, and the views are looked up only after it.
        setContentView(R.layout.activity_tutorial);

        super.onCreate(savedInstanceState);

        Meldetro appInstance = (Meldetro) getApplication();
        tracker = appInstance.getTracker();

        finishing = false;

        PreferencesStore pStore = new PreferencesStore(this);

        String splashes = pStore.getSetting("splashes");
        // A missing or invalid "splashes" value leaves slides null, and the next line replaces
        // that with an empty array.
        if (splashes.length() > 0) {try {slides = new JSONArray(splashes);} catch (Exception ex) {}}

        if (slides == null) {slides = new JSONArray();}

        // finishTutorial only requests finish(), so onCreate continues and still sets up the pager
        // with the empty array.
        if (slides.length() < 1) {finishTutorial();}

        pager = (ViewPager) findViewById(R.id.viewPager);
        TutorialPagerAdapter pagerAdapter = new TutorialPagerAdapter(this, slides);
        pager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout)findViewById(R.id.indicatorLayout);
        tabLayout.setupWithViewPager(pager, true);

        Typeface typeBlack = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Black.otf");

        nextButton = (Button)findViewById(R.id.nextButton);
        nextButton.setTypeface(typeBlack);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int i) {}

            // The button shows the start label on the last slide and the next label on any other.
            // This runs only when the page changes; the first page shows the label from the
            // layout.
            @Override
            public void onPageSelected(int i)
            {
                if (pager.getCurrentItem() == slides.length() - 1)
                {
                    nextButton.setText(R.string.tutorial_start);
                }
                else
                {
                    nextButton.setText(R.string.tutorial_next);
                }
            }
        });
    }
}
