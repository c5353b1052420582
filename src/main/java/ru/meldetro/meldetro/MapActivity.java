/*
 * Drives the main map screen: a Google map with clustered station markers, a list of up to ten
 * stations ordered by distance from the user, and a start splash that may demand a four-digit
 * passcode or fingerprint. onResume decides whether to replay the splash, starts progress ticks,
 * and sends an about/support request chained to auth/check. checkSplashReady closes the splash
 * through finishStartSplash once progress, auth check and passcode are all done. Location updates
 * trigger nearby loads that rebuild the list, while camera idling reloads the stations behind the
 * markers. Shared fields are used only on the main thread, where Handler posts, location callbacks
 * and AsyncTask results land.
 */
package ru.meldetro.meldetro;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.meldetro.adapters.MapAdapter;
import ru.meldetro.library.ApiClient;
import ru.meldetro.library.ClusterRenderer;
import ru.meldetro.library.HeightAnimation;
import ru.meldetro.library.ListSlideAnimation;
import ru.meldetro.library.LockableScrollView;
import ru.meldetro.library.NavigationActivity;
import ru.meldetro.library.NestedListView;
import ru.meldetro.library.PreferencesStore;
import ru.meldetro.library.StationClusterItem;

/**
 * Implements OnMapReadyCallback so the getMapAsync call in onCreate hands the map to onMapReady.
 * Until then googleMap and clusterManager stay null, and map calls made outside the map's own
 * listeners check googleMap first.
 */
public class MapActivity extends NavigationActivity implements OnMapReadyCallback
{
    /**
     * Carries progressTick and finishStartSplash. progressTick removes both before it reposts
     * itself, and onPause removes both, so neither fires while the activity is in the background.
     */
    private Handler splashHandler = new Handler();
    /**
     * Runs 500 ms after checkSplashReady sees all three gates open. It consumes a one-shot route
     * from the launch extras in this order: bonus details, history entry, message, then a stored
     * transactionId that opens FillActivity. Each route needs stored authId and authKey. Opening
     * another activity sets drop, which keeps the splash up behind it. The bonus route leaves drop
     * false because BonusDetailsTask opens its screen only after its request returns, so the
     * splash closes meanwhile.
     */
    private Runnable finishStartSplash = new Runnable()
    {
        @Override
        public void run()
        {
            // Clearing both callbacks first turns a second queued post of this runnable into a
            // no-op, for example when checkSplashReady was reached twice.
            splashHandler.removeCallbacks(progressTick);
            splashHandler.removeCallbacks(finishStartSplash);

            Boolean drop = false;
            PreferencesStore preferences = new PreferencesStore(MapActivity.this);

            // An empty authId or authKey counts as logged out in every check below.
            String authId = preferences.getSetting("authId");
            String authKey = preferences.getSetting("authKey");

            if ((bonusId != null) && (bonusId.length() > 0) && (bonusTitle != null) && (bonusTitle.length() > 0) && (authId.length() > 0) && (authKey.length() > 0))
            {
                // Request parameters are laid out as alternating names and values.
                String[] bonusParams = new String[]{"id", bonusId, "authId", authId, "authKey", authKey};
                BonusDetailsTask bonusTask = new BonusDetailsTask();
                bonusTask.setBonusName(bonusTitle);
                bonusTask.execute(bonusParams);
            }
            else
            {
                Intent intent = null;

                if ((historyId != null) && (historyId.length() > 0) && (authId.length() > 0) && (authKey.length() > 0))
                {
                    drop = true;
                    intent = new Intent(MapActivity.this, HistoryActivity.class);
                    intent.putExtra("from_map", "1");
                    intent.putExtra("history_id", historyId);
                    MapActivity.this.startActivity(intent);
                }
                else if ((messageId != null) && (messageId.length() > 0) && (authId.length() > 0) && (authKey.length() > 0))
                {
                    drop = true;
                    intent = new Intent(MapActivity.this, MessageActivity.class);
                    intent.putExtra("from_map", "1");
                    intent.putExtra("message_id", messageId);
                    MapActivity.this.startActivity(intent);
                }
                else
                {
                    // Reached only when no bonus, history or message route applied. A pending
                    // transactionId resumes FillActivity for a logged-in user and is ignored here
                    // without login.
                    if (preferences.getSetting("transactionId").length() > 0)
                    {
                        if ((authId.length() > 0) && (authKey.length() > 0))
                        {
                            drop = true;
                            intent = new Intent(MapActivity.this, FillActivity.class);
                            intent.putExtra("from_map", "1");
                            MapActivity.this.startActivity(intent);
                        }
                    }
                    
                    if (!drop)
                    {
                        // The tutorial opens only when it was never marked viewed, about/support
                        // stored a non-empty splashes list, and the user is logged out. A
                        // logged-in user instead gets tutorial_viewed set, so this check skips the
                        // tutorial from then on.
                        if ((preferences.getSetting("tutorial_viewed").length() == 0) && (preferences.getSetting("splashes").length() > 0) &&
                            ((authId.length() == 0) || (authKey.length() == 0)))
                        {
                            drop = true;
                            intent = new Intent(MapActivity.this, TutorialActivity.class);
                            intent.putExtra("from_map", "1");
                            MapActivity.this.startActivity(intent);
                        }
                        else if ((preferences.getSetting("tutorial_viewed").length() == 0) && (authId.length() > 0) && (authKey.length() > 0))
                        {
                            preferences.putSetting("tutorial_viewed", "1");
                        }
                    }
                }
            }

            // The launch extras are cleared after one use, so a later splash or resume does not
            // reopen the same screen.
            bonusId = "";
            bonusTitle = "";
            historyId = "";
            messageId = "";

            if (!drop)
            {
                // authOnStart comes from about/support. When it is "1", a logged-out user is sent
                // to LoginActivity and the splash stays up behind it.
                if (preferences.getSetting("authOnStart").equals("1"))
                {
                    if ((authId.length() == 0) || (authKey.length() == 0))
                    {
                        drop = true;
                        Intent intent = new Intent(MapActivity.this, LoginActivity.class);
                        intent.putExtra("from_map", "1");
                        MapActivity.this.startActivity(intent);
                    }
                }
            }

            // Closing sequence: the app bar returns and the splash fades over 350 ms. After 20 ms
            // the scroll view jumps to the top with smooth scrolling off, so the jump is instant.
            // 330 ms later, 350 ms in all and matching the fade, the splash is removed and the
            // status bar goes back to transparent.
            if (!drop)
            {
                scrollView.setSmoothScrollingEnabled(false);
                appBar.setVisibility(View.VISIBLE);

                startSplash.animate().alpha(0.0f).setDuration(350);

                splashHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        scrollView.scrollTo(0, 0);
                        scrollView.setSmoothScrollingEnabled(true);

                        splashHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                startSplash.setVisibility(View.GONE);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                {
                                    getWindow().setStatusBarColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.transparent, null) : getResources().getColor(R.color.transparent));
                                }
                            }
                        }, 330);
                    }
                }, 20);
            }
        }
    };

    /**
     * Advances the displayed progress by progressStep every 200 ms, capped at 100. With the
     * default step of 2 that is 50 ticks, about 10 s. Once LoadStationsTask succeeds with a known
     * position the step becomes 10, so from 40% the rest takes 6 ticks. Reaching 100 is the only
     * place that sets mapReady.
     */
    private Runnable progressTick = new Runnable()
    {
        @Override
        public void run()
        {
            splashHandler.removeCallbacks(progressTick);
            splashHandler.removeCallbacks(finishStartSplash);

            progress = progress + progressStep;
            if (progress >= 100) progress = 100;

            ViewGroup.LayoutParams params = startLogo.getLayoutParams();

            HeightAnimation heightAnimation = new HeightAnimation(startLogo);
            heightAnimation.setDuration(180);
            // The logo grows toward 130 dp scaled by progress, animated from its current height
            // over 180 ms. With density 2 and progress 50 the target is floor(260 * 50 / 100) =
            // 130 px.
            heightAnimation.setRange(params.height, (int)Math.floor((130.0f * getResources().getDisplayMetrics().density) * progress / 100.0f));
            startLogo.startAnimation(heightAnimation);

            // The base string is set again each tick and the percentage appended, so the text
            // never accumulates old values.
            startText.setText(R.string.splash_fill);
            startText.setText(startText.getText() + " " + String.valueOf(progress) + "%");

            if (progress < 100)
            {
                splashHandler.postDelayed(progressTick, 200);
            }
            else
            {
                mapReady = true;
                checkSplashReady();
            }
        }
    };

    /**
     * Stations from the last nearby load around the user. They feed the distance-ordered list.
     */
    private JSONArray stations;
    /**
     * Stations from the last visible-area load. They feed the map markers and the marker-click
     * lookup.
     */
    private JSONArray allStations;
    /**
     * Station picked from the list or a marker. An empty object means none; updateStationList pins
     * it to the top.
     */
    private JSONObject selectedStation;
    /**
     * Head of the list built by updateStationList: the selected station if one is set, otherwise
     * the closest, and empty when the list is empty. It drives the location-button zoom, the
     * highlighted marker, the navigation targets and selectStationButton.
     */
    private JSONObject nearestStation;
    /**
     * Last accepted position. It is null until the listener accepts one, and while null no
     * distances are computed and the location button does nothing.
     */
    private LatLng userLatLng;
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Time in ms of the last processed location, used to let network readings through once GPS has
     * been silent for two minutes.
     */
    private Long lastLocationTime;
    private Boolean gpsActive;
    private Boolean firstFix;
    /**
     * Zoom worked out by the first nearby load when the map was not ready yet; onMapReady applies
     * it. Null means nothing is pending.
     */
    private Integer firstFixZoom;
    /**
     * Kept so the settings prompt's buttons can dismiss it.
     */
    private AlertDialog locationDialog;

    private RelativeLayout startSplash;
    private LinearLayout passLayout;
    private EditText passEdit;
    private TextView passText;
    private ImageView passImage1;
    private ImageView passImage2;
    private ImageView passImage3;
    private ImageView passImage4;
    private RelativeLayout startLogoLayout;
    private LinearLayout startLogo;
    private TextView startText;
    /**
     * passVerified, authChecked and mapReady are the three gates tested by checkSplashReady;
     * onResume resets them on every resume.
     */
    private Boolean passVerified;
    /**
     * Stored passcode. A lock applies only when it is exactly four characters long.
     */
    private String passCode;
    private Boolean authChecked;
    private Boolean mapReady;

    /**
     * The fingerprint dialog and cancellationSignal are shared with onPause, which dismisses the
     * one and cancels the other if the prompt is still open.
     */
    private FingerprintManager fingerprintManager;
    private AlertDialog fingerprintDialog;
    private CancellationSignal cancellationSignal;

    /**
     * Percentage added per progressTick: 2 by default, raised to 10 by LoadStationsTask.
     */
    private int progressStep;
    private int progress;

    /**
     * Overlays for a slow station request, a failed one, and the distance warning.
     */
    private RelativeLayout waitSplash;
    private RelativeLayout errorSplash;
    private RelativeLayout distanceSplash;

    /**
     * Launch extras consumed once by onResume or finishStartSplash. An empty string means none.
     */
    private String bonusId;
    private String bonusTitle;
    private String historyId;
    private String messageId;

    private Tracker tracker;
    private AppBarLayout appBar;
    private LockableScrollView scrollView;
    private NestedListView stationList;
    /**
     * Y of the station list captured at its first item tap. updateStationList reapplies it after
     * ListSlideAnimation has moved the list; 0 means it is not captured yet.
     */
    private int listScrollY;
    
    private GoogleMap googleMap;
    private MapView mapView;
    private Marker myLocationMarker;
    private Marker selectedMarker;
    private ImageView locationButton;
    private RelativeLayout mapContainer;
    /**
     * Created in onMapReady together with googleMap, so it is non-null whenever googleMap is.
     */
    private ClusterManager<StationClusterItem> clusterManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout is set before super.onCreate, so it is already in place when
        // NavigationActivity.onCreate runs.
        setContentView(R.layout.activity_map);
        super.onCreate(savedInstanceState);

        Meldetro application = (Meldetro)getApplication();
        tracker = application.getTracker();
        
        setMode(1);

        bonusId = "";
        bonusTitle = "";

        // A bonus route needs both bonus_id and bonus_title non-empty; if either is missing,
        // neither is kept.
        String receivedValue = getIntent().getStringExtra("bonus_id");
        if ((receivedValue != null) && (receivedValue.length() > 0))
        {
            String receivedTitle = getIntent().getStringExtra("bonus_title");
            if ((receivedTitle != null) && (receivedTitle.length() > 0))
            {
                bonusId = receivedValue;
                bonusTitle = receivedTitle;
            }
        }

        historyId = "";
        receivedValue = getIntent().getStringExtra("history_id");
        if ((receivedValue != null) && (receivedValue.length() > 0))
        {
            historyId = receivedValue;
        }

        messageId = "";
        receivedValue = getIntent().getStringExtra("message_id");
        if ((receivedValue != null) && (receivedValue.length() > 0))
        {
            messageId = receivedValue;
        }

        Typeface tfGothamPro = Typeface.createFromAsset(getAssets(), "fonts/GothamPro.otf");
        Typeface tfGothamProBlack = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Black.otf");
        Typeface tfGothamProBold = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Bold.otf");

        // No position yet, and firstFix is true, so the first successful nearby load will move the
        // camera.
        userLatLng = null;
        lastLocationTime = null;
        gpsActive = false;
        firstFix = true;

        // Empty JSON containers instead of null let the list and marker code call length() before
        // any load has finished.
        stations = new JSONArray();
        allStations = new JSONArray();
        selectedStation = new JSONObject();
        nearestStation = new JSONObject();

        appBar = (AppBarLayout)findViewById(R.id.toolbarLayout);

        scrollView = (LockableScrollView)findViewById(R.id.scrollView);
        // Scrolling is switched off on the outer view; the list's touch listener drives it through
        // smoothScrollBy instead.
        scrollView.setScrollingEnabled(false);

        waitSplash = (RelativeLayout)findViewById(R.id.waitSplash);
        TextView waitSplashHeader = (TextView)findViewById(R.id.waitSplashHeader);
        TextView waitSplashText = (TextView)findViewById(R.id.waitSplashText);
        waitSplashHeader.setTypeface(tfGothamProBlack);
        waitSplashText.setTypeface(tfGothamProBlack);

        errorSplash = (RelativeLayout)findViewById(R.id.errorSplash);
        TextView errorSplashHeader = (TextView)findViewById(R.id.errorSplashHeader);
        TextView errorSplashText = (TextView)findViewById(R.id.errorSplashText);
        errorSplashHeader.setTypeface(tfGothamProBlack);
        errorSplashText.setTypeface(tfGothamProBlack);

        distanceSplash = (RelativeLayout)findViewById(R.id.distanceSplash);
        distanceSplash.setVisibility(View.GONE);
        TextView distanceSplashHeader = (TextView)findViewById(R.id.distanceSplashHeader);
        TextView distanceSplashText = (TextView)findViewById(R.id.distanceSplashText);
        Button distanceButtonNo = (Button)findViewById(R.id.distanceSplashButtonNo);
        Button distanceButtonYes = (Button)findViewById(R.id.distanceSplashButtonYes);
        distanceSplashHeader.setTypeface(tfGothamProBlack);
        distanceSplashText.setTypeface(tfGothamPro);
        distanceButtonNo.setTypeface(tfGothamProBlack);
        distanceButtonYes.setTypeface(tfGothamProBlack);

        PreferencesStore preferences = new PreferencesStore(MapActivity.this);

        // distanceAlert is HTML from about/support, and its list tags are rewritten before
        // Html.fromHtml. For example, "<ul><li>A</li></ul>" becomes "<br /> &#8226; A<br /><br
        // />".
        String distanceTemp = preferences.getSetting("distanceAlert");
        distanceTemp = distanceTemp.replace("</li>", "<br />");
        distanceTemp = distanceTemp.replace("<li>", " &#8226; ");
        distanceTemp = distanceTemp.replace("<ul>", "<br />");
        distanceTemp = distanceTemp.replace("</ul>", "<br />");

        // FROM_HTML_MODE_LEGACY exists from API 24; older versions use the one-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            distanceSplashText.setText(Html.fromHtml(distanceTemp, Html.FROM_HTML_MODE_LEGACY));
        }
        else
        {
            distanceSplashText.setText(Html.fromHtml(distanceTemp));
        }

        mapContainer = (RelativeLayout)findViewById(R.id.mapContainer);
        // The map takes the screen height less 280 dp and leaves the rest for the list. At 1920 px
        // and density 3 that is 1920 - 840 = 1080 px.
        mapContainer.getLayoutParams().height = getResources().getDisplayMetrics().heightPixels - (int)Math.floor(280.0f * getResources().getDisplayMetrics().density);

        mapView = (MapView)findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        // The map arrives later through onMapReady.
        mapView.getMapAsync(this);

        locationButton = (ImageView)findViewById(R.id.mapLocationButton);
        locationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Without a known position the button does nothing.
                if (userLatLng != null)
                {
                    // Zoom so that the nearest station fits on the screen
                    int mapZoom = 16;
                    // minSize is the screen width in dp times 157, and each threshold below
                    // doubles the previous one. The first threshold that distanceRaw falls under
                    // picks the zoom. At 360 dp, minSize is 56520, so a station 300 m away is past
                    // 226.08 but under 452.16 and gives zoom 15. Without a nearest station, or
                    // with one at 8 * minSize or farther, the zoom stays 16.
                    int minSize = (int)Math.floor(getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density) * 157;
                    if (nearestStation.length() > 0)
                    {
                        double distanceRaw = nearestStation.optDouble("distanceRaw", 0.0);
                        if (distanceRaw < 0.004 * minSize)
                        {
                            mapZoom = 16;
                        }
                        else if (distanceRaw < 0.008 * minSize)
                        {
                            mapZoom = 15;
                        }
                        else if (distanceRaw < 0.015 * minSize)
                        {
                            mapZoom = 14;
                        }
                        else if (distanceRaw < 0.031 * minSize)
                        {
                            mapZoom = 13;
                        }
                        else if (distanceRaw < 0.062 * minSize)
                        {
                            mapZoom = 12;
                        }
                        else if (distanceRaw < 0.125 * minSize)
                        {
                            mapZoom = 11;
                        }
                        else if (distanceRaw < 0.25 * minSize)
                        {
                            mapZoom = 10;
                        }
                        else if (distanceRaw < 0.5 * minSize)
                        {
                            mapZoom = 9;
                        }
                        else if (distanceRaw < 1 * minSize)
                        {
                            mapZoom = 8;
                        }
                        else if (distanceRaw < 2 * minSize)
                        {
                            mapZoom = 7;
                        }
                        else if (distanceRaw < 4 * minSize)
                        {
                            mapZoom = 6;
                        }
                        else if (distanceRaw < 8 * minSize)
                        {
                            mapZoom = 5;
                        }
                    }
                    
                    if (googleMap != null)
                    {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, mapZoom));
                    }
                }
            }
        });

        stationList = (NestedListView)findViewById(R.id.content_map);

        JSONArray itemsArray = new JSONArray();
        // The list starts empty; updateStationList later replaces its items through setItems.
        MapAdapter adapter = new MapAdapter(MapActivity.this, itemsArray);
        stationList.setAdapter(adapter);

        stationList.setDivider(null);
        stationList.setDividerHeight(0);
        stationList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id)
            {
                // Taps on position 0 are ignored.
                if (position > 0)
                {
                    selectedStation = ((MapAdapter)stationList.getAdapter()).getJsonItem(position);
                    ((MapAdapter)stationList.getAdapter()).setSelectedPosition(position);

                    // The list's Y is captured on the first tap only and reused by
                    // updateStationList afterwards.
                    if (listScrollY == 0) listScrollY = (int)Math.floor(stationList.getY());

                    YandexMetrica.reportEvent("Листает заправки");

                    tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.GAI_EVENT)).setAction("Листает заправки").setLabel(null).build());

                    // Sequence: wait 500 ms and run the 200 ms ListSlideAnimation. 30 ms after it
                    // ends, rebuild the list and markers, which puts the tapped station on top,
                    // and centre the map on it at zoom 16.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            final Animation slideAnimation = new ListSlideAnimation(stationList, listScrollY, position, scrollView, new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    new Handler().postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            updateStationList();
                                            updateMapMarkers();

                                            if (googleMap != null)
                                            {
                                                // Coordinates are stored as strings: position_x is
                                                // the latitude and position_y the longitude, with
                                                // "0" as the fallback when either is missing.
                                                double positionX = Double.valueOf(selectedStation.optString("position_x", "0"));
                                                double positionY = Double.valueOf(selectedStation.optString("position_y", "0"));

                                                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(positionX, positionY), 16));
                                            }
                                        }
                                    }, 30);
                                }
                            });

                            slideAnimation.setInterpolator(new AccelerateInterpolator());
                            slideAnimation.setDuration(200);

                            stationList.startAnimation(slideAnimation);
                        }
                    }, 500);
                }
            }
        });

        // Vertical drags on the list scroll the outer scroll view
        stationList.setOnTouchListener(new View.OnTouchListener()
        {
            // Per-gesture state: the last finger Y, the last accepted move, and whether any move
            // was accepted. ACTION_DOWN resets all three.
            private float lastY;
            private float lastDelta;
            private Boolean scrolling;

            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                try
                {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            lastY = event.getY();
                            lastDelta = 0;
                            scrolling = false;
                            // Returning false on a press lets the list still see it, so a plain
                            // tap can become an item click.
                            return false;

                        case MotionEvent.ACTION_UP:
                            lastY = 0;
                            lastDelta = 0;
                            // After a drag, returning true consumes the release, so the list's own
                            // touch handling does not also treat it as a tap.
                            if (scrolling) return true;
                            return false;

                        case MotionEvent.ACTION_MOVE:
                            // deltaY is positive when the finger moves up.
                            float deltaY = lastY - event.getY();
                            lastY = event.getY();

                            // Jitter is filtered. The first accepted move must exceed 2 px, and
                            // later moves in the same direction pass at any size. A move the other
                            // way passes only if it exceeds 2 px and the last accepted move was no
                            // larger than 2 px. After an accepted -3, a +3 fails every clause;
                            // after an accepted -1, a +3 passes.
                            if ((deltaY != 0) && ((deltaY > 2 && lastDelta >= -2) || (deltaY > 0 && lastDelta > 0) || (deltaY < -2 && lastDelta <= 2) || (deltaY < 0 && lastDelta < 0)))
                            {
                                scrolling = true;
                                lastDelta = deltaY;
                                // Accepted moves scroll the outer view by 2.5 times the finger
                                // travel; a 4 px move becomes floor(10.0) = 10 px.
                                scrollView.smoothScrollBy(0, (int)Math.floor(deltaY * 2.5d));
                            }

                            // Every move is consumed, so the list never scrolls itself.
                            return true;
                    }

                    return false;
                }
                catch (Exception ex)
                {
                    return false;
                }
            }
        });

        locationListener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                // Readings with a reported accuracy worse than 100 m are dropped.
                if (location.getAccuracy() <= 100)
                {
                    Boolean process = false;
                    Boolean updated = false;

                    // GPS readings are always taken and mark GPS active. Other providers are used
                    // only while GPS is inactive, before any reading, or when more than 120000 ms
                    // (2 minutes) have passed since the last processed one, which marks GPS
                    // inactive again. A network reading 90 s after a GPS one is ignored; one 150 s
                    // after is taken.
                    if (location.getProvider().equals(LocationManager.GPS_PROVIDER))
                    {
                        process = true;
                        gpsActive = true;
                    }
                    else if ((!gpsActive) || (lastLocationTime == null) || (location.getTime() - lastLocationTime > 2 * 60 * 1000))
                    {
                        process = true;
                        gpsActive = false;
                    }

                    if (process)
                    {
                        lastLocationTime = location.getTime();

                        // A reload runs only when the position actually changed, so repeated
                        // identical readings send no request.
                        if ((userLatLng == null) || (userLatLng.latitude != location.getLatitude()) || (userLatLng.longitude != location.getLongitude()))
                        {
                            updated = true;
                        }

                        userLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    }

                    if (updated)
                    {
                        PreferencesStore preferences = new PreferencesStore(MapActivity.this);
                        // Logged-in users also send their credentials. The query box is the
                        // position plus and minus 4 degrees, latitudes as x and longitudes as y;
                        // latitude 56.5 gives x1 52.5 and x2 60.5.
                        if ((preferences.getSetting("authId").length() > 0) && (preferences.getSetting("authKey").length() > 0))
                        {
                            String[] params = new String[] {
                                "position_x", String.valueOf(userLatLng.latitude),
                                "position_y", String.valueOf(userLatLng.longitude),
                                "x1", String.valueOf(userLatLng.latitude - 4),
                                "x2", String.valueOf(userLatLng.latitude + 4),
                                "y1", String.valueOf(userLatLng.longitude - 4),
                                "y2", String.valueOf(userLatLng.longitude + 4),
                                "authId", preferences.getSetting("authId"),
                                "authKey", preferences.getSetting("authKey")};

                            LoadNearbyStationsTask loadTask = new LoadNearbyStationsTask();
                            loadTask.execute(params);
                        }
                        else
                        {
                            String[] params = new String[] {
                                "position_x", String.valueOf(userLatLng.latitude),
                                "position_y", String.valueOf(userLatLng.longitude),
                                "x1", String.valueOf(userLatLng.latitude - 4),
                                "x2", String.valueOf(userLatLng.latitude + 4),
                                "y1", String.valueOf(userLatLng.longitude - 4),
                                "y2", String.valueOf(userLatLng.longitude + 4)};

                            LoadNearbyStationsTask loadTask = new LoadNearbyStationsTask();
                            loadTask.execute(params);
                        }
                    }
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };

        this.locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);

        startSplash = (RelativeLayout)findViewById(R.id.startSplash);

        passLayout = (LinearLayout)findViewById(R.id.passLayout);
        passEdit = (EditText)findViewById(R.id.passEdit);
        // The code is checked as soon as four characters are typed. A match sets passVerified,
        // hides the entry and calls checkSplashReady. A mismatch clears the field, which re-enters
        // this watcher with empty text. The dots are refreshed in both cases.
        passEdit.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                if (passEdit.getText().length() == 4)
                {
                    if (passEdit.getText().toString().equals(passCode))
                    {
                        passVerified = true;

                        passEdit.setVisibility(View.GONE);
                        passLayout.setVisibility(View.GONE);
                        passEdit.clearFocus();

                        checkSplashReady();
                    }
                    else
                    {
                        passEdit.setText("");
                    }
                }

                updatePassDots();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // Pressing Done with an unverified code clears it. After 100 ms the field takes focus
        // back, which through the focus listener reopens the soft keyboard.
        passEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    if (!passVerified)
                    {
                        passEdit.setText("");
                        passEdit.clearFocus();
                        updatePassDots();

                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                passEdit.requestFocus();
                            }
                        }, 100);
                    }

                    // Done is always consumed here, so the keyboard's default action does not run.
                    return true;
                }

                return false;
            }
        });

        passEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // The keyboard is shown from a post, after the focus change has been processed,
                // and it is hidden whenever the field loses focus.
                if (hasFocus && passEdit.isEnabled() && passEdit.isFocusable())
                {
                    passEdit.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.showSoftInput(passEdit, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
                else if (!hasFocus)
                {
                    InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
            }
        });

        passText = (TextView)findViewById(R.id.passText);
        passText.setTypeface(tfGothamProBold);

        passImage1 = (ImageView)findViewById(R.id.passImage1);
        passImage2 = (ImageView)findViewById(R.id.passImage2);
        passImage3 = (ImageView)findViewById(R.id.passImage3);
        passImage4 = (ImageView)findViewById(R.id.passImage4);

        startLogoLayout = (RelativeLayout)findViewById(R.id.startLogoLayout);
        startLogo = (LinearLayout)findViewById(R.id.startLogo);

        startText = (TextView)findViewById(R.id.startText);
        startText.setTypeface(tfGothamPro);
    }

    // The start splash closes once the progress, the auth check and the passcode are all done
    private void checkSplashReady()
    {
        // Each caller sets its own gate before calling. Whichever of progressTick, passcode or
        // fingerprint success, or the auth chain finishes last schedules the close 500 ms later.
        if (passVerified && authChecked && mapReady)
        {
            splashHandler.postDelayed(finishStartSplash, 500);
        }
    }

    /**
     * Dismisses the distance warning without opening the station. The overlay is hidden when the
     * 350 ms fade has finished.
     */
    public void closeSplashDistance(View v)
    {
        distanceSplash.animate().alpha(0.0f).setDuration(350);

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                distanceSplash.setVisibility(View.GONE);
            }
        }, 350);
    }

    /**
     * Goes ahead after the distance warning with the same request selectStationButton makes. The
     * wait overlay appears only if ShowStationTask takes longer than 1 s, and ShowStationTask
     * cancels it on return.
     */
    public void confirmSplashDistance(View v)
    {
        distanceSplash.animate().alpha(0.0f).setDuration(350);

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                distanceSplash.setVisibility(View.GONE);
            }
        }, 350);

        if (nearestStation.length() > 0)
        {
            waitHandler.postDelayed(showWaitSplash, 1000);

            PreferencesStore preferences = new PreferencesStore(MapActivity.this);
            if ((preferences.getSetting("authId").length() > 0) && (preferences.getSetting("authKey").length() > 0))
            {
                String[] params = new String[] {"id", nearestStation.optString("id", ""), "authId", preferences.getSetting("authId"), "authKey", preferences.getSetting("authKey")};
                new ShowStationTask().execute(params);
            }
            else
            {
                String[] params = new String[] {"id", nearestStation.optString("id", "")};
                new ShowStationTask().execute(params);
            }
        }

        YandexMetrica.reportEvent("Подтверждено расстояние");

        tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.GAI_EVENT)).setAction("Подтверждено расстояние").setLabel(null).build());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Lists only the navigation apps that about/support enabled with "1". Item ids 1001 to
        // 1003 are matched in onContextItemSelected.
        if (v.getId() == R.id.selectedRoute)
        {
            menu.setHeaderTitle(R.string.menu_navigation_header);

            PreferencesStore preferences = new PreferencesStore(this);

            if (preferences.getSetting("navigation_googleMaps").equals("1"))
            {
                menu.add(Menu.NONE, 1001, Menu.NONE, R.string.menu_navigation_googlemap);
            }

            if (preferences.getSetting("navigation_yandexMaps").equals("1"))
            {
                menu.add(Menu.NONE, 1002, Menu.NONE, R.string.menu_navigation_yandexmap);
            }

            if (preferences.getSetting("navigation_yandexNavigator").equals("1"))
            {
                menu.add(Menu.NONE, 1003, Menu.NONE, R.string.menu_navigation_yandexnav);
            }
        }
    }

    /**
     * Each item routes to nearestStation, the list head. The intent is bound to one app's package;
     * if no installed activity matches it, the store page for that app opens instead. Exceptions,
     * such as no app taking the market link, are swallowed, and the result is always true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        try
        {
            switch (item.getItemId())
            {
                case 1001:
                {
                    if (nearestStation.length() > 0)
                    {
                        String positionX = nearestStation.optString("position_x", "");
                        String positionY = nearestStation.optString("position_y", "");

                        if ((positionX.length() > 0) && (positionY.length() > 0))
                        {
                            // The destination is passed as latitude,longitude.
                            Uri link = Uri.parse("google.navigation:q=" + positionX + "," + positionY);
                            Intent intent = new Intent(Intent.ACTION_VIEW, link);
                            intent.setPackage("com.google.android.apps.maps");

                            Boolean launched = false;

                            int matches = getPackageManager().queryIntentActivities(intent, 0).size();
                            if (matches > 0)
                            {
                                launched = true;

                                startActivity(intent);
                                YandexMetrica.reportEvent("Выбрана навигация в Google Maps");

                                tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.GAI_EVENT)).setAction("Выбрана навигация в Google Maps").setLabel(null).build());
                            }

                            if (!launched)
                            {
                                Uri uri = Uri.parse("market://details?id=com.google.android.apps.maps");
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        }
                    }

                    return true;
                }

                case 1002:
                {
                    // This item needs the user's position as the start point, so it does nothing
                    // without one. rtext carries start~destination.
                    if ((nearestStation.length() > 0) && (userLatLng != null))
                    {
                        String stationLat = nearestStation.optString("position_x", "");
                        String stationLon = nearestStation.optString("position_y", "");

                        if ((stationLat.length() > 0) && (stationLon.length() > 0))
                        {
                            Uri link = Uri.parse("yandexmaps://maps.yandex.ru/?rtext=" + String.valueOf(userLatLng.latitude) + "," + String.valueOf(userLatLng.longitude) + "~" + stationLat + "," + stationLon + "&rtt=auto");
                            Intent intent = new Intent(Intent.ACTION_VIEW, link);
                            intent.setPackage("ru.yandex.yandexmaps");

                            Boolean launched = false;

                            int matches = getPackageManager().queryIntentActivities(intent, 0).size();
                            if (matches > 0)
                            {
                                launched = true;
                                
                                startActivity(intent);
                                YandexMetrica.reportEvent("Выбрана навигация в Яндекс.Картах");
                                
                                tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.GAI_EVENT)).setAction("Выбрана навигация в Яндекс.Картах").setLabel(null).build());
                            }
                            
                            if (!launched)
                            {
                                Uri uri = Uri.parse("market://details?id=ru.yandex.yandexmaps");
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        }
                    }
                    
                    return true;
                }

                case 1003:
                {
                    if (nearestStation.length() > 0)
                    {
                        String positionX = nearestStation.optString("position_x", "");
                        String positionY = nearestStation.optString("position_y", "");

                        if ((positionX.length() > 0) && (positionY.length() > 0))
                        {
                            // Only the destination is passed in this link.
                            Uri link = Uri.parse("yandexnavi://build_route_on_map?lat_to=" + positionX + "&lon_to=" + positionY);
                            Intent intent = new Intent(Intent.ACTION_VIEW, link);
                            intent.setPackage("ru.yandex.yandexnavi");

                            Boolean launched = false;

                            int matches = getPackageManager().queryIntentActivities(intent, 0).size();
                            if (matches > 0)
                            {
                                launched = true;
                                
                                startActivity(intent);
                                YandexMetrica.reportEvent("Выбрана навигация в Яндекс.Навигаторе");
                                
                                tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.GAI_EVENT)).setAction("Выбрана навигация в Яндекс.Навигаторе").setLabel(null).build());
                            }
                            
                            if (!launched)
                            {
                                Uri uri = Uri.parse("market://details?id=ru.yandex.yandexnavi");
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        }
                    }
                    
                    return true;
                }
                
                default: {}
            }
        }
        catch (Exception ex) {}

        return true;
    }

    /**
     * The MapView gets each lifecycle call forwarded, here and in onLowMemory, onPause and
     * onResume.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onPause()
    {
        // Pending splash and wait posts are stopped. State for the next onResume is recorded:
        // needSplash when the splash was interrupted, and backgroundTimestamp in seconds for the
        // five-minute rule.
        super.onPause();
        mapView.onPause();
        YandexMetrica.pauseSession(MapActivity.this);

        waitHandler.removeCallbacks(showWaitSplash);

        splashHandler.removeCallbacks(finishStartSplash);
        splashHandler.removeCallbacks(progressTick);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().setStatusBarColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.transparent, null) : getResources().getColor(R.color.transparent));
        }

        if (startSplash.getVisibility() == View.VISIBLE)
        {
            // If any gate was still open, the splash must run again on return. An open fingerprint
            // prompt is dismissed and its scan cancelled, since onResume builds a new one.
            if ((!mapReady) || (!authChecked) || (!passVerified))
            {
                PreferencesStore preferences = new PreferencesStore(MapActivity.this);
                preferences.putSetting("needSplash", "1");

                if (!passVerified)
                {
                    if ((fingerprintDialog != null) && fingerprintDialog.isShowing())
                    {
                        fingerprintDialog.dismiss();
                        cancellationSignal.cancel();
                    }
                }
            }
        }

        Long timeSeconds = System.currentTimeMillis() / 1000;

        PreferencesStore preferences = new PreferencesStore(MapActivity.this);
        preferences.putSetting("backgroundTimestamp", timeSeconds.toString());

        try
        {
            // Any failure while removing updates is ignored.
            locationManager.removeUpdates(locationListener);
        }
        catch (Exception ex) {}

        // Markers and clusters are dropped and the shared bitmap cache emptied while in the
        // background; onResume redraws markers from allStations.
        if (clusterManager != null)
        {
            clusterManager.clearItems();
        }

        if (googleMap != null)
        {
            googleMap.clear();
        }

        Meldetro application = (Meldetro)getApplicationContext();
        application.bitmapCache.evictAll();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 1 is the location request made in onResume. Once either permission is
        // granted, this repeats onResume's provider setup. GPS is requested only with fine
        // location and the network provider only with coarse, each every 7000 ms or 25 m.
        if (requestCode == 1)
        {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
            {
                Boolean process = false;

                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                {
                    process = true;
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                    {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 7000, 25, locationListener);
                    }
                }

                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                {
                    process = true;
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                    {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 7000, 25, locationListener);
                    }
                }

                // This uses the same once-per-run settings prompt as onResume; its positive button
                // opens the system location settings.
                if (!process)
                {
                    if (!((Meldetro)getApplication()).locationPromptShown)
                    {
                        ((Meldetro)getApplication()).locationPromptShown = true;

                        AlertDialog.Builder locationBuilder = new AlertDialog.Builder(this);
                        locationBuilder.setTitle(R.string.map_location_header);
                        locationBuilder.setMessage(R.string.map_location_query);
                        locationBuilder.setPositiveButton(R.string.map_location_ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                locationDialog.dismiss();
                                try
                                {
                                    Intent callSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(callSettingIntent);
                                }
                                catch (Exception ex) {}
                            }
                        });
                        locationBuilder.setNegativeButton(R.string.map_location_cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                locationDialog.dismiss();
                            }
                        });
                        locationBuilder.setCancelable(false);

                        locationDialog = locationBuilder.show();

                        // The message is shrunk to 14 sp after show, once the dialog's view
                        // exists.
                        TextView messageView = (TextView)locationDialog.findViewById(android.R.id.message);
                        messageView.setTextSize(14.0f);
                    }
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mapView.onResume();
        YandexMetrica.resumeSession(MapActivity.this);

        // Every resume first puts the screen back to the plain map, then decides whether to replay
        // the start splash.
        appBar.setVisibility(View.VISIBLE);
        startSplash.setVisibility(View.GONE);
        waitSplash.setVisibility(View.GONE);
        errorSplash.setVisibility(View.GONE);

        scrollView.setSmoothScrollingEnabled(false);
        appBar.setVisibility(View.VISIBLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().setStatusBarColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.transparent, null) : getResources().getColor(R.color.transparent));
        }

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                scrollView.scrollTo(0, 0);
                scrollView.setSmoothScrollingEnabled(true);
            }
        }, 20);

        Boolean drop = false;

        PreferencesStore preferences = new PreferencesStore(MapActivity.this);

        String backgroundTimestamp = preferences.getSetting("backgroundTimestamp");
        String needSplash = preferences.getSetting("needSplash");
        String authId = preferences.getSetting("authId");
        String authKey = preferences.getSetting("authKey");

        // Both markers are removed as soon as they are read, so they affect only this resume.
        preferences.removeSetting("backgroundTimestamp");
        preferences.removeSetting("needSplash");

        // The gates start closed except passVerified, which stays true unless a four-character
        // passcode is stored.
        progress = 0;
        progressStep = 2;
        mapReady = false;
        authChecked = false;
        passVerified = true;

        // The splash returns when onPause flagged an interrupted splash, or when the app was in
        // the background more than 300 s. Paused at 1000 and resumed at 1400 gives 1000 < 1100, so
        // it shows. With no timestamp stored, only needSplash can trigger it.
        if (needSplash.equals("1") || ((backgroundTimestamp.length() > 0) && (Long.valueOf(backgroundTimestamp) < System.currentTimeMillis() / 1000 - 5 * 60)))
        {
            // firstFix is rearmed so the next nearby load recentres the camera.
            firstFix = true;

            startLogo.getLayoutParams().height = 0;

            startText.setText(R.string.splash_fill);
            startText.setText(startText.getText() + " 0%");

            preferences = new PreferencesStore(MapActivity.this);
            passCode = preferences.getSetting("passCode");
            if (passCode.length() == 4)
            {
                passVerified = false;

                Boolean useFingerprint = false;

                // Fingerprint is tried on API 23+ when the hardware exists and a fingerprint is
                // enrolled. Otherwise, or after an authentication error, the four-dot passcode
                // entry is shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    fingerprintManager = getSystemService(FingerprintManager.class);
                    cancellationSignal = new CancellationSignal();

                    if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints())
                    {
                        useFingerprint = true;

                        passLayout.setVisibility(View.GONE);
                        passEdit.setVisibility(View.GONE);

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.splash_touch_header);
                        builder.setMessage(R.string.splash_touch);
                        builder.setIcon(R.drawable.icon_fingerprint);
                        builder.setNegativeButton(R.string.map_location_cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                fingerprintDialog.dismiss();
                                cancellationSignal.cancel();
                            }
                        });
                        builder.setCancelable(false);

                        fingerprintDialog = builder.show();

                        TextView messageView = (TextView)fingerprintDialog.findViewById(android.R.id.message);
                        messageView.setTextSize(14.0f);

                        // No crypto object is used; success alone sets passVerified. An error
                        // dismisses the prompt and falls back to the passcode field, refocused
                        // after 100 ms to bring up the keyboard.
                        fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback()
                        {
                            @Override
                            public void onAuthenticationError(int errMsgId, CharSequence errString)
                            {
                                super.onAuthenticationError(errMsgId, errString);

                                fingerprintDialog.dismiss();

                                passEdit.setText("");
                                passLayout.setVisibility(View.VISIBLE);
                                passEdit.setVisibility(View.VISIBLE);
                                passEdit.clearFocus();

                                updatePassDots();

                                new Handler().postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        passEdit.requestFocus();
                                    }
                                }, 100);
                            }

                            @Override
                            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
                            {
                                super.onAuthenticationSucceeded(result);

                                passVerified = true;

                                fingerprintDialog.dismiss();

                                passEdit.setVisibility(View.GONE);
                                passLayout.setVisibility(View.GONE);
                                passEdit.clearFocus();

                                checkSplashReady();
                            }
                        }, null);
                    }
                }

                // Passcode entry is cleared with its dots reset, and focus is requested after 100
                // ms so the focus listener opens the keyboard.
                if (!useFingerprint)
                {
                    passEdit.setText("");
                    passLayout.setVisibility(View.VISIBLE);
                    passEdit.setVisibility(View.VISIBLE);
                    passEdit.clearFocus();

                    updatePassDots();

                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            passEdit.requestFocus();
                        }
                    }, 100);
                }
            }
            else
            {
                passLayout.setVisibility(View.GONE);
                passEdit.setVisibility(View.GONE);
            }

            // The app bar is hidden while the splash shows. The logo appears only when the screen
            // is at least 320 dp tall; 600 px at density 2 is 300 dp and hides it.
            appBar.setVisibility(View.GONE);

            startSplash.setAlpha(1.0f);
            int heightDP = (int)Math.floor(getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density);
            startLogoLayout.setAlpha(heightDP >= 320 ? 1.0f : 0.0f);

            startSplash.setVisibility(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                getWindow().setStatusBarColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.colorBlueLight, null) : getResources().getColor(R.color.colorBlueLight));
            }

            // progressTick starts 200 ms later. about/support loads in parallel, and its result
            // chains into auth/check, which ends by opening the authChecked gate.
            splashHandler.removeCallbacks(progressTick);
            splashHandler.removeCallbacks(finishStartSplash);
            splashHandler.postDelayed(progressTick, 200);

            if ((authId.length() > 0) && (authKey.length() > 0))
            {
                String[] supportParams = new String[] {"lng", getString(R.string.local), "authId", authId, "authKey", authKey};
                new SupportInfoTask().execute(supportParams);
            }
            else
            {
                String[] supportParams = new String[] {"lng", getString(R.string.local)};
                new SupportInfoTask().execute(supportParams);
            }
        }
        else
        {
            // Without a splash, the one-shot routing runs at once in the same order as
            // finishStartSplash, but without the tutorial and login steps.
            if ((bonusId != null) && (bonusId.length() > 0) && (bonusTitle != null) && (bonusTitle.length() > 0) && (authId.length() > 0) && (authKey.length() > 0))
            {
                String[] bonusParams = new String[]{"id", bonusId, "authId", authId, "authKey", authKey};
                BonusDetailsTask bonusTask = new BonusDetailsTask();
                bonusTask.setBonusName(bonusTitle);
                bonusTask.execute(bonusParams);
            }
            else
            {
                Intent intent = null;

                if ((historyId != null) && (historyId.length() > 0) && (authId.length() > 0) && (authKey.length() > 0))
                {
                    drop = true;
                    intent = new Intent(MapActivity.this, HistoryActivity.class);
                    intent.putExtra("from_map", "1");
                    intent.putExtra("history_id", historyId);
                    MapActivity.this.startActivity(intent);
                }
                else if ((messageId != null) && (messageId.length() > 0) && (authId.length() > 0) && (authKey.length() > 0))
                {
                    drop = true;
                    intent = new Intent(MapActivity.this, MessageActivity.class);
                    intent.putExtra("from_map", "1");
                    intent.putExtra("message_id", messageId);
                    MapActivity.this.startActivity(intent);
                }
                else
                {
                    if (preferences.getSetting("transactionId").length() > 0)
                    {
                        if ((authId.length() > 0) && (authKey.length() > 0))
                        {
                            drop = true;
                            intent = new Intent(MapActivity.this, FillActivity.class);
                            intent.putExtra("from_map", "1");
                            MapActivity.this.startActivity(intent);
                        }
                    }

                    // If nothing was opened, a logged-in user gets an auth/check through
                    // AuthTransactionTask, which may open FillActivity for a new transactionId. A
                    // settings refresh from about/support also runs.
                    if (!drop)
                    {
                        if ((authId.length() > 0) && (authKey.length() > 0))
                        {
                            String[] authParams = new String[]{"authId", authId, "authKey", authKey};
                            new AuthTransactionTask().execute(authParams);

                            String[] supportParams = new String[] {"lng", getString(R.string.local), "authId", authId, "authKey", authKey};
                            new SupportInfoTask().execute(supportParams);
                        }
                    }
                }
            }

            bonusId = "";
            bonusTitle = "";
            historyId = "";
            messageId = "";
        }

        // When another activity was opened, the marker, location and analytics setup is skipped.
        if (!drop)
        {
            updateMapMarkers();

            // GPS state is reset so the first accurate reading after resume is processed from any
            // provider.
            lastLocationTime = null;
            gpsActive = false;

            // Location is used only on devices with a GPS or network location feature. Below API
            // 23, permissions are granted at install, so no runtime check is needed.
            if ((getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) || (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)))
            {
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                {
                    Boolean process = false;

                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    {
                        process = true;
                        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                        {
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 7000, 25, locationListener);
                        }
                    }

                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    {
                        process = true;
                        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                        {
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 7000, 25, locationListener);
                        }
                    }

                    // When no provider is enabled, the settings prompt appears at most once per
                    // application run, through locationPromptShown.
                    if (!process)
                    {
                        if (!((Meldetro)getApplication()).locationPromptShown)
                        {
                            ((Meldetro)getApplication()).locationPromptShown = true;

                            AlertDialog.Builder locationBuilder = new AlertDialog.Builder(this);
                            locationBuilder.setTitle(R.string.map_location_header);
                            locationBuilder.setMessage(R.string.map_location_query);
                            locationBuilder.setPositiveButton(R.string.map_location_ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    locationDialog.dismiss();
                                    try
                                    {
                                        Intent callSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(callSettingIntent);
                                    }
                                    catch (Exception ex) {}
                                }
                            });
                            locationBuilder.setNegativeButton(R.string.map_location_cancel, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    locationDialog.dismiss();
                                }
                            });
                            locationBuilder.setCancelable(false);

                            locationDialog = locationBuilder.show();

                            TextView messageView = (TextView)locationDialog.findViewById(android.R.id.message);
                            messageView.setTextSize(14.0f);
                        }
                    }
                }
                else
                {
                    // Location permissions are asked only once per application run
                    if (!((Meldetro)getApplication()).permissionRequested)
                    {
                        ((Meldetro)getApplication()).permissionRequested = true;

                        // The answer comes back in onRequestPermissionsResult with request code 1.
                        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                    }
                }
            }

            YandexMetrica.reportEvent("Открыта карта заправок");

            tracker.setScreenName("Карта АЗС");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
            tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.GAI_EVENT)).setAction("Открыта карта заправок").setLabel(null).build());
        }

        scrollView.scrollTo(0, 0);

        // If Google Play services are missing or unusable and the user can resolve it, the system
        // dialog is shown with request code 9000.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if(apiAvailability.isUserResolvableError(resultCode))
            {
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
            }
        }
    }

    public void selectRouteButton(View v)
    {
        // Opens the navigation menu only when at least one app is enabled. The button is
        // registered just for this call and unregistered afterwards, so a long press on it does
        // not open the menu.
        Boolean navigationAllowed = false;
        PreferencesStore preferences = new PreferencesStore(MapActivity.this);

        if (preferences.getSetting("navigation_yandexNavigator").equals("1"))
        {
            navigationAllowed = true;
        }

        if (preferences.getSetting("navigation_yandexMaps").equals("1"))
        {
            navigationAllowed = true;
        }

        if (preferences.getSetting("navigation_googleMaps").equals("1"))
        {
            navigationAllowed = true;
        }

        if (navigationAllowed)
        {
            registerForContextMenu(v);
            openContextMenu(v);
            unregisterForContextMenu(v);

            YandexMetrica.reportEvent("Выбрана навигация");

            tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.GAI_EVENT)).setAction("Выбрана навигация").setLabel(null).build());
        }
    }

    public void selectStationButton(View v)
    {
        // Opens details for nearestStation. If about/support set a positive distanceValue and the
        // station's distance in meters, truncated to int, exceeds it, the warning overlay appears
        // instead; a limit of 500 with 812.0 m shows it. Without a known position distanceRaw is
        // missing and counts as 0, so no warning appears.
        if (nearestStation.length() > 0)
        {
            PreferencesStore preferences = new PreferencesStore(MapActivity.this);

            int maxDistance = 0;
            if (preferences.getSetting("distanceValue").length() > 0)
            {
                maxDistance = Integer.valueOf(preferences.getSetting("distanceValue"));
            }

            int distance = nearestStation.optInt("distanceRaw", 0);

            if ((maxDistance > 0) && (distance > maxDistance))
            {
                // The alert comes from about/support, which may have answered after onCreate.
                ((TextView)findViewById(R.id.distanceSplashText)).setText(Html.fromHtml(preferences.getSetting("distanceAlert").replace("</li>", "<br />").replace("<li>", " &#8226; ").replace("<ul>", "<br />").replace("</ul>", "<br />")));
                distanceSplash.setAlpha(0.0f);
                distanceSplash.setVisibility(View.VISIBLE);
                distanceSplash.animate().alpha(1.0f).setDuration(350);

                YandexMetrica.reportEvent("Предупреждение о расстоянии");

                tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.GAI_EVENT)).setAction("Предупреждение о расстоянии").setLabel(null).build());
            }
            else
            {
                // The wait overlay is scheduled for 1 s and cancelled by ShowStationTask if the
                // answer comes sooner.
                waitHandler.postDelayed(showWaitSplash, 1000);

                if ((preferences.getSetting("authId").length() > 0) && (preferences.getSetting("authKey").length() > 0))
                {
                    String[] params = new String[] {"id", nearestStation.optString("id", ""), "authId", preferences.getSetting("authId"), "authKey", preferences.getSetting("authKey")};
                    new ShowStationTask().execute(params);
                }
                else
                {
                    String[] params = new String[] {"id", nearestStation.optString("id", "")};
                    new ShowStationTask().execute(params);
                }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        // The map is set up once: north-up and flat, without built-in controls, with station
        // markers handled by a ClusterManager and camera listeners that reload stations.
        this.googleMap = googleMap;
        this.googleMap.getUiSettings().setZoomControlsEnabled(false);
        this.googleMap.getUiSettings().setCompassEnabled(false);
        this.googleMap.getUiSettings().setScrollGesturesEnabled(true);
        this.googleMap.getUiSettings().setZoomGesturesEnabled(true);
        this.googleMap.getUiSettings().setTiltGesturesEnabled(false);
        this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        
        // The ClusterManager receives marker clicks because it is set as the map's marker click
        // listener below.
        clusterManager = new ClusterManager<StationClusterItem>(this, this.googleMap);
        clusterManager.setRenderer(new ClusterRenderer(this, this.googleMap, clusterManager));
        clusterManager.setAlgorithm(new NonHierarchicalDistanceBasedAlgorithm());
        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<StationClusterItem>()
        {
            @Override
            public boolean onClusterItemClick(StationClusterItem item)
            {
                // The station behind a marker is found by exact coordinate equality with
                // allStations. Returning true marks the click as handled, and false is returned
                // when no station matches.
                for (int i = 0; i < allStations.length(); i++)
                {
                    if ((Double.valueOf(allStations.optJSONObject(i).optString("position_x", "0")) == item.getPosition().latitude) && (Double.valueOf(allStations.optJSONObject(i).optString("position_y", "0")) == item.getPosition().longitude))
                    {
                        selectedStation = allStations.optJSONObject(i);
                        updateStationList();
                        updateMapMarkers();

                        YandexMetrica.reportEvent("Листает заправки");

                        tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.GAI_EVENT)).setAction("Листает заправки").setLabel(null).build());

                        return true;
                    }
                }

                return false;
            }
        });
        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<StationClusterItem>()
        {
            @Override
            public boolean onClusterClick(Cluster<StationClusterItem> cluster)
            {
                // A cluster tap zooms one level in around it.
                MapActivity.this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), MapActivity.this.googleMap.getCameraPosition().zoom + 1.0F));
                return true;
            }
        });
        // After the camera stops, clusters are recomputed and a visible-area load is scheduled 1 s
        // later. A new camera move removes it first, so only a camera that rests for 1 s sends a
        // request.
        this.googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener()
        {
            @Override
            public void onCameraIdle()
            {
                if (allStations.length() > 0) clusterManager.cluster();
                updateHandler.removeCallbacks(updateStationsRunnable);
                updateHandler.postDelayed(updateStationsRunnable, 1000);
            }
        });
        this.googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener()
        {
            @Override
            public void onCameraMoveStarted(int i)
            {
                updateHandler.removeCallbacks(updateStationsRunnable);
            }
        });
        this.googleMap.setOnMarkerClickListener(clusterManager);
        // The camera starts at zoom 3 on fixed coordinates until a position moves it.
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(56.5, 60.35), 3));
        // A first nearby answer that came before the map centres it now.
        if (firstFixZoom != null) this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, firstFixZoom));
    }
    
    private void updatePassDots()
    {
        // One filled dot per typed character; two digits fill the first two dots and leave the
        // last two empty.
        int len = passEdit.getText().length();
        passImage1.setImageResource(len >= 1 ? R.drawable.icon_pass_white_on : R.drawable.icon_pass_white_off);
        passImage2.setImageResource(len >= 2 ? R.drawable.icon_pass_white_on : R.drawable.icon_pass_white_off);
        passImage3.setImageResource(len >= 3 ? R.drawable.icon_pass_white_on : R.drawable.icon_pass_white_off);
        passImage4.setImageResource(len >= 4 ? R.drawable.icon_pass_white_on : R.drawable.icon_pass_white_off);
    }

    /**
     * Loads bonus details behind a non-cancelable progress dialog and opens BonusDetailsActivity
     * with the raw JSON and the bonus name; setBonusName must be called before execute. Any
     * failure just closes the dialog.
     */
    private class BonusDetailsTask extends AsyncTask<String, Void, JSONObject>
    {
        private ProgressDialog progressDialog;
        private String bonusName;

        protected JSONObject doInBackground(String... params)
        {
            ApiClient apiClient = new ApiClient();
            return apiClient.request(MapActivity.this, "bonus/details", params, true);
        }

        public void setBonusName(String value)
        {
            bonusName = value;
        }

        protected void onPostExecute(final JSONObject jsonObject)
        {
            try
            {
                // Dismissal is wrapped because the dialog may be missing if onPreExecute failed.
                progressDialog.dismiss();
            }
            catch (Exception ex) {}

            try
            {
                if ((jsonObject != null) && (jsonObject.getString("status").equals("ok")))
                {
                    Intent intent = new Intent(MapActivity.this, BonusDetailsActivity.class);
                    intent.putExtra("from_map", "1");
                    intent.putExtra("json", jsonObject.toString());
                    intent.putExtra("name", bonusName);
                    MapActivity.this.startActivity(intent);
                }
            }
            catch (Exception ex) {}
        }

        protected void onPreExecute()
        {
            try
            {
                progressDialog = new ProgressDialog(MapActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.bonus_loading));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Loads stations for the widened visible area into allStations and redraws the markers. Once a
     * position is known, it also raises the splash progress to 10% per tick.
     */
    private class LoadStationsTask extends AsyncTask<String, Void, JSONObject>
    {
        protected JSONObject doInBackground(String... params)
        {
            ApiClient apiClient = new ApiClient();
            return apiClient.request(MapActivity.this, "station/get", params, false);
        }

        protected void onPostExecute(final JSONObject jsonObject)
        {
            try
            {
                if ((jsonObject != null) && (jsonObject.getString("status").equals("ok")))
                {
                    // The whole array is replaced, not merged.
                    allStations = jsonObject.optJSONArray("stations");
                    updateMapMarkers();
                    if (userLatLng != null) progressStep = 10;
                }
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Debounces visible-area loads: camera idle posts updateStationsRunnable and a camera move
     * removes it.
     */
    private Handler updateHandler = new Handler();
    private Runnable updateStationsRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (googleMap != null)
            {
                // Loads stations for the visible area widened by half of its size on each side
                LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

                // x values come from latitudes and y values from longitudes, as in the nearby
                // request. Latitudes 56.0 to 57.0 give x1 55.500000 and x2 57.500000. Locale.ROOT
                // keeps a dot as the decimal separator whatever the device locale.
                double west = bounds.southwest.latitude;
                double east = bounds.northeast.latitude;
                double north = bounds.northeast.longitude;
                double south = bounds.southwest.longitude;

                PreferencesStore preferences = new PreferencesStore(MapActivity.this);
                if ((preferences.getSetting("authId").length() > 0) && (preferences.getSetting("authKey").length() > 0))
                {
                    String[] params = new String[] {
                        "x1", String.format(Locale.ROOT, "%.6f", west - Math.abs((east - west) / 2)),
                        "y1", String.format(Locale.ROOT, "%.6f", south - Math.abs((north - south) / 2)),
                        "x2", String.format(Locale.ROOT, "%.6f", east + Math.abs((east - west) / 2)),
                        "y2", String.format(Locale.ROOT, "%.6f", north + Math.abs((north - south) / 2)),
                        "authId", preferences.getSetting("authId"), "authKey", preferences.getSetting("authKey")};

                    new LoadStationsTask().execute(params);
                }
                else
                {
                    String[] params = new String[] {
                        "x1", String.format(Locale.ROOT, "%.6f", west - Math.abs((east - west) / 2)),
                        "y1", String.format(Locale.ROOT, "%.6f", south - Math.abs((north - south) / 2)),
                        "x2", String.format(Locale.ROOT, "%.6f", east + Math.abs((east - west) / 2)),
                        "y2", String.format(Locale.ROOT, "%.6f", north + Math.abs((north - south) / 2))};

                    new LoadStationsTask().execute(params);
                }
            }
        }
    };

    /**
     * Loads stations around the user into stations and rebuilds the list and markers. On the first
     * answer after firstFix was armed, it also moves the camera to the user.
     */
    private class LoadNearbyStationsTask extends AsyncTask<String, Void, JSONObject>
    {
        protected JSONObject doInBackground(String... params)
        {
            ApiClient apiClient = new ApiClient();
            return apiClient.request(MapActivity.this, "station/get", params, false);
        }

        protected void onPostExecute(final JSONObject jsonObject)
        {
            Boolean processed = false;

            try
            {
                if ((jsonObject != null) && (jsonObject.getString("status").equals("ok")))
                {
                    stations = jsonObject.optJSONArray("stations");

                    // The list must be rebuilt before the markers and the zoom, since both read
                    // nearestStation, which updateStationList sets.
                    updateStationList();
                    updateMapMarkers();

                    processed = true;

                    if (firstFix)
                    {
                        firstFix = false;

                        // Same doubling thresholds as the location button, but the fallback zoom
                        // is 8. It is used when there is no nearest station or when the station is
                        // at 8 * minSize or farther.
                        int mapZoom = 8;

                        if (nearestStation.length() > 0)
                        {
                            int minSize = (int)Math.floor(getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density) * 157;
                            double distanceRaw = nearestStation.optDouble("distanceRaw", 0.0);
                            if (distanceRaw < 0.004 * minSize)
                            {
                                mapZoom = 16;
                            }
                            else if (distanceRaw < 0.008 * minSize)
                            {
                                mapZoom = 15;
                            }
                            else if (distanceRaw < 0.015 * minSize)
                            {
                                mapZoom = 14;
                            }
                            else if (distanceRaw < 0.031 * minSize)
                            {
                                mapZoom = 13;
                            }
                            else if (distanceRaw < 0.062 * minSize)
                            {
                                mapZoom = 12;
                            }
                            else if (distanceRaw < 0.125 * minSize)
                            {
                                mapZoom = 11;
                            }
                            else if (distanceRaw < 0.25 * minSize)
                            {
                                mapZoom = 10;
                            }
                            else if (distanceRaw < 0.5 * minSize)
                            {
                                mapZoom = 9;
                            }
                            else if (distanceRaw < 1 * minSize)
                            {
                                mapZoom = 8;
                            }
                            else if (distanceRaw < 2 * minSize)
                            {
                                mapZoom = 7;
                            }
                            else if (distanceRaw < 4 * minSize)
                            {
                                mapZoom = 6;
                            }
                            else if (distanceRaw < 8 * minSize)
                            {
                                mapZoom = 5;
                            }
                        }

                        if (googleMap != null)
                        {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, mapZoom));
                        }
                        else
                        {
                            // Kept for onMapReady when the map is not ready yet.
                            firstFixZoom = mapZoom;
                        }
                    }
                }
            }
            catch (Exception ex) {}

            // A failed or non-ok answer still uses up firstFix and shows the user at zoom 8.
            if (!processed)
            {
                if (firstFix)
                {
                    firstFix = false;

                    if (googleMap != null)
                    {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, 8));
                    }
                    else
                    {
                        firstFixZoom = 8;
                    }
                }
            }
        }
    }

    /**
     * Fetches one station's details and, on success, opens StationActivity with the raw JSON.
     * Otherwise an error overlay fades in for 2.5 s and fades out over 350 ms. If the wait overlay
     * was up, it fades first, so the sequence takes 350 + 2500 + 350 = 3200 ms, or 2850 ms without
     * it.
     */
    private class ShowStationTask extends AsyncTask<String, Void, JSONObject>
    {
        protected JSONObject doInBackground(String... params)
        {
            ApiClient apiClient = new ApiClient();
            return apiClient.request(MapActivity.this, "station/show", params, false);
        }

        protected void onPostExecute(final JSONObject jsonObject)
        {
            // The pending wait overlay is cancelled first, so an answer within 1 s never shows it.
            waitHandler.removeCallbacks(showWaitSplash);

            Boolean processed = false;

            try
            {
                if ((jsonObject != null) && (jsonObject.getString("status").equals("ok")))
                {
                    // An empty station object counts as no information.
                    if (jsonObject.optJSONObject("station").length() > 0)
                    {
                        waitSplash.setVisibility(View.GONE);
                        processed = true;

                        Intent intent = new Intent(MapActivity.this, StationActivity.class);
                        intent.putExtra("from_map", "1");
                        intent.putExtra("json", jsonObject.toString());
                        MapActivity.this.startActivity(intent);
                    }
                }
            }
            catch (Exception ex) {}

            if (!processed)
            {
                final Handler handler = new Handler();

                if (waitSplash.getVisibility() == View.VISIBLE)
                {
                    waitSplash.animate().alpha(0.0f).setDuration(350);

                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            waitSplash.setVisibility(View.GONE);
                            errorSplash.setAlpha(0.0f);
                            errorSplash.setVisibility(View.VISIBLE);
                            errorSplash.animate().alpha(1.0f).setDuration(350);

                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    errorSplash.animate().alpha(0.0f).setDuration(350);

                                    handler.postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            errorSplash.setVisibility(View.GONE);
                                        }
                                    }, 350);
                                }
                            }, 2500);
                        }
                    }, 350);
                }
                else
                {
                    errorSplash.setAlpha(0.0f);
                    errorSplash.setVisibility(View.VISIBLE);
                    errorSplash.animate().alpha(1.0f).setDuration(350);

                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            errorSplash.animate().alpha(0.0f).setDuration(350);

                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    errorSplash.setVisibility(View.GONE);
                                }
                            }, 350);
                        }
                    }, 2500);
                }

                YandexMetrica.reportEvent("Нет информации по АЗС");

                tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.GAI_EVENT)).setAction("Нет информации по АЗС").setLabel(null).build());
            }
        }
    }

    /**
     * Copies about/support settings into preferences, then continues the start chain whatever this
     * request returned. With stored credentials it runs AuthCheckTask; otherwise it opens the
     * authChecked gate itself.
     */
    private class SupportInfoTask extends AsyncTask<String, Void, JSONObject>
    {
        protected JSONObject doInBackground(String... params)
        {
            ApiClient apiClient = new ApiClient();
            return apiClient.request(MapActivity.this, "about/support", params, false);
        }

        protected void onPostExecute(final JSONObject jsonObject)
        {
            try
            {
                if ((jsonObject != null) && (jsonObject.getString("status").equals("ok")))
                {
                    PreferencesStore preferences = new PreferencesStore(MapActivity.this);
                    preferences.putSetting("phone", jsonObject.optString("phone", ""));
                    preferences.putSetting("phone_value", jsonObject.optString("phone_value", ""));
                    preferences.putSetting("loginDescription", jsonObject.optString("login_description", ""));
                    preferences.putSetting("auth", jsonObject.optString("auth", ""));
                    preferences.putSetting("authOnStart", jsonObject.optString("auth_on_start", ""));
                    preferences.putSetting("bonus", jsonObject.optString("bonus", ""));
                    preferences.putSetting("androidNopay", jsonObject.optString("android_nopay", ""));
                    preferences.putSetting("distanceValue", jsonObject.optString("dist_value", ""));
                    preferences.putSetting("distanceAlert", jsonObject.optString("dist_alert", ""));

                    // Lists are stored only when non-empty; an empty list removes the key, which
                    // is what the tutorial check in finishStartSplash tests.
                    JSONArray splashesArray = jsonObject.optJSONArray("splashes");
                    if (splashesArray.length() > 0)
                    {
                        preferences.putSetting("splashes", splashesArray.toString());
                    }
                    else
                    {
                        preferences.removeSetting("splashes");
                    }

                    JSONArray countriesArray = jsonObject.optJSONArray("countries");
                    if (countriesArray.length() > 0)
                    {
                        preferences.putSetting("countries", countriesArray.toString());
                    }
                    else
                    {
                        preferences.removeSetting("countries");
                    }

                    JSONObject navigationObject = jsonObject.optJSONObject("navigation");

                    // These three flags decide which navigation apps the route menu offers; "1"
                    // enables one.
                    preferences.putSetting("navigation_yandexNavigator", navigationObject.optString("yn", ""));
                    preferences.putSetting("navigation_yandexMaps", navigationObject.optString("ym", ""));
                    preferences.putSetting("navigation_googleMaps", navigationObject.optString("gm", ""));
                }
            }
            catch (Exception ex) {}

            PreferencesStore preferences = new PreferencesStore(MapActivity.this);
            String authId = preferences.getSetting("authId");
            String authKey = preferences.getSetting("authKey");

            if ((authId.length() > 0) && (authKey.length() > 0))
            {
                String[] authParams = new String[]{"authId", authId, "authKey", authKey};
                new AuthCheckTask().execute(authParams);
            }
            else
            {
                authChecked = true;
                checkSplashReady();
            }
        }
    }

    /**
     * Checks the stored credentials during the splash. An ok answer stores a transactionId if none
     * is kept yet. Any other status drops the stored credentials, while no answer at all keeps
     * them. authChecked is set in every case, so a failed request does not hold the splash.
     */
    private class AuthCheckTask extends AsyncTask<String, Void, JSONObject>
    {
        protected JSONObject doInBackground(String... params)
        {
            ApiClient apiClient = new ApiClient();
            return apiClient.request(MapActivity.this, "auth/check", params, false);
        }

        protected void onPostExecute(final JSONObject jsonObject)
        {
            try
            {
                if (jsonObject != null)
                {
                    PreferencesStore preferences = new PreferencesStore(MapActivity.this);

                    if (jsonObject.getString("status").equals("ok"))
                    {
                        if (preferences.getSetting("transactionId").length() == 0)
                        {
                            String transactionId = jsonObject.optString("transactionId", "");
                            if (transactionId.length() > 0)
                            {
                                preferences.putSetting("transactionId", transactionId);
                            }
                        }
                    }
                    else
                    {
                        preferences.removeSetting("authId");
                        preferences.removeSetting("authKey");
                        preferences.removeSetting("authPhone");
                        preferences.removeSetting("authExpiration");
                    }
                }
            }
            catch (Exception ex) {}

            authChecked = true;
            checkSplashReady();
        }
    }

    /**
     * Same auth/check call as AuthCheckTask, used on a resume without splash. Here a newly stored
     * transactionId also opens FillActivity, and authChecked is left untouched.
     */
    private class AuthTransactionTask extends AsyncTask<String, Void, JSONObject>
    {
        protected JSONObject doInBackground(String... params)
        {
            ApiClient apiClient = new ApiClient();
            return apiClient.request(MapActivity.this, "auth/check", params, false);
        }

        protected void onPostExecute(final JSONObject jsonObject)
        {
            try
            {
                if (jsonObject != null)
                {
                    PreferencesStore preferences = new PreferencesStore(MapActivity.this);

                    if (jsonObject.getString("status").equals("ok"))
                    {
                        if (preferences.getSetting("transactionId").length() == 0)
                        {
                            String transactionId = jsonObject.optString("transactionId", "");
                            if (transactionId.length() > 0)
                            {
                                preferences.putSetting("transactionId", transactionId);

                                Intent intent = new Intent(MapActivity.this, FillActivity.class);
                                intent.putExtra("from_map", "1");
                                MapActivity.this.startActivity(intent);
                            }
                        }
                    }
                    else
                    {
                        preferences.removeSetting("authId");
                        preferences.removeSetting("authKey");
                        preferences.removeSetting("authPhone");
                        preferences.removeSetting("authExpiration");
                    }
                }
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Shows the wait overlay when a station request is slow. It is posted with a 1 s delay and
     * removed by ShowStationTask and onPause.
     */
    private Handler waitHandler = new Handler();
    private Runnable showWaitSplash = new Runnable()
    {
        @Override
        public void run()
        {
            waitHandler.removeCallbacks(showWaitSplash);

            waitSplash.setAlpha(0.0f);
            waitSplash.setVisibility(View.VISIBLE);
            waitSplash.animate().alpha(1.0f).setDuration(350);
        }
    };

    /**
     * Redraws markers from allStations. The station matching nearestStation gets its own
     * highlighted marker, every other station with coordinates goes to the cluster manager, and
     * the user's position gets its own marker. The previous single markers are removed before new
     * ones are added.
     */
    private void updateMapMarkers()
    {
        if (googleMap != null)
        {
            List<StationClusterItem> clusterList = new ArrayList<StationClusterItem>();
            LatLng selectedMarkerLatLng = null;

            for (int i = 0; i < allStations.length(); i++)
            {
                String id = allStations.optJSONObject(i).optString("id", "");
                String name = allStations.optJSONObject(i).optString("name", "");
                String positionX = allStations.optJSONObject(i).optString("position_x", "");
                String positionY = allStations.optJSONObject(i).optString("position_y", "");

                // Stations lacking either coordinate are skipped.
                if ((positionX.length() > 0) && (positionY.length() > 0))
                {
                    if ((nearestStation.length() > 0) && nearestStation.optString("id", "").equals(id))
                    {
                        selectedMarkerLatLng = new LatLng(Double.valueOf(positionX), Double.valueOf(positionY));
                    }
                    else
                    {
                        clusterList.add(new StationClusterItem(Double.valueOf(positionX), Double.valueOf(positionY), name));
                    }
                }
            }
            
            if (myLocationMarker != null)
            {
                myLocationMarker.remove();
            }
            
            if (userLatLng != null)
            {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(userLatLng);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_mylocation));
                myLocationMarker = googleMap.addMarker(markerOptions);
            }
            
            if (selectedMarker != null)
            {
                selectedMarker.remove();
            }
            
            // No highlighted marker is drawn when either coordinate parses to exactly 0.
            if ((selectedMarkerLatLng != null) && (selectedMarkerLatLng.latitude != 0) && (selectedMarkerLatLng.longitude != 0))
            {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(selectedMarkerLatLng);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_point_selected));
                selectedMarker = googleMap.addMarker(markerOptions);
            }
            
            // The cluster items are replaced as a whole and clustered again.
            clusterManager.clearItems();
            clusterManager.addItems(clusterList);
            clusterManager.cluster();
        }
    }

    /**
     * Builds the list from stations. A selected station is put first and its copy in stations is
     * dropped by id. With a known position, each entry gets distanceRaw in meters plus a display
     * distance, and the list is sorted by distance. The selected station then goes back to the
     * top, the list is cut to 10, and its head becomes nearestStation.
     */
    private void updateStationList()
    {
        JSONArray tempArray = new JSONArray();

        if (selectedStation.length() > 0)
        {
            tempArray.put(selectedStation);

            for (int i = 0; i < stations.length(); i++)
            {
                if (!stations.optJSONObject(i).optString("id", "").equals(selectedStation.optString("id", "")))
                {
                    tempArray.put(stations.optJSONObject(i));
                }
            }
        }
        else
        {
            // Without a selection the array is used as is, so the distance fields below are
            // written into the same objects that stations holds.
            tempArray = stations;
        }

        if (userLatLng != null)
        {
            List<JSONObject> tempList = new ArrayList<JSONObject>();

            for (int i = 0; i < tempArray.length(); i++)
            {
                JSONObject stationItem = tempArray.optJSONObject(i);
                double positionX = Double.valueOf(stationItem.optString("position_x", "0"));
                double positionY = Double.valueOf(stationItem.optString("position_y", "0"));
                double lat1 = positionX / 57.295779d;
                // Degrees become radians by dividing by 57.295779. Capping the acos argument at 1
                // avoids NaN when rounding pushes it just above 1 for a station at the user's
                // position.
                double lat2 = userLatLng.latitude / 57.295779d;
                // Great-circle distance in meters
                double distance = Math.floor(6371000d * Math.acos(Math.min(Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos((positionY - userLatLng.longitude) / 57.295779d), 1)));
                
                try
                {
                    stationItem.put("distanceRaw", distance);

                    // Above 1000 m the text shows whole kilometres rounded down, otherwise whole
                    // meters: 2650 m shows 2 км and exactly 1000 m shows 1000 м.
                    if (distance > 1000.0)
                    {
                        distance = Math.floor(distance / 1000.0);
                        stationItem.put("distance", String.format(Locale.ROOT, "%d", (int)distance) + " " + "км");
                    }
                    else
                    {
                        distance = Math.floor(distance);
                        stationItem.put("distance", String.format(Locale.ROOT, "%d", (int)distance) + " " + "м");
                    }
                }
                catch (Exception ex) {}

                tempList.add(stationItem);
            }

            // Collections.sort is stable, so stations at equal distance keep their order.
            Collections.sort(tempList, new DistanceComparator());

            tempArray = new JSONArray(tempList);
        }

        // Sorting may have moved the selected station down, so entries with its id go back in
        // front while the rest keep their distance order.
        if (selectedStation.length() > 0)
        {
            JSONArray newArray = new JSONArray();

            for (int i = 0; i < tempArray.length(); i++)
            {
                if (tempArray.optJSONObject(i).optString("id", "").equals(selectedStation.optString("id", "")))
                {
                    newArray.put(tempArray.optJSONObject(i));
                }
            }

            for (int i = 0; i < tempArray.length(); i++)
            {
                if (!tempArray.optJSONObject(i).optString("id", "").equals(selectedStation.optString("id", "")))
                {
                    newArray.put(tempArray.optJSONObject(i));
                }
            }

            tempArray = newArray;
        }

        // Only the first 10 entries are kept.
        int limit = 10;

        if (tempArray.length() > limit)
        {
            JSONArray newArray = new JSONArray();

            for (int i = 0; i < limit; i++)
            {
                newArray.put(tempArray.optJSONObject(i));
            }

            tempArray = newArray;
        }

        if (tempArray.length() > 0)
        {
            nearestStation = tempArray.optJSONObject(0);
        }
        else
        {
            nearestStation = new JSONObject();
        }

        ((MapAdapter)stationList.getAdapter()).setItems(tempArray);

        // Restores the list position captured on the first item tap.
        if (this.listScrollY != 0) this.stationList.setY(this.listScrollY);
    }

    /**
     * Orders station objects by distanceRaw, smallest first. A missing value counts as 0 and so
     * sorts first.
     */
    class DistanceComparator implements Comparator
    {
        public int compare(final Object o1, final Object o2)
        {
            return compareDistance((JSONObject)o1, (JSONObject)o2);
        }

        public int compareDistance(final JSONObject p1, final JSONObject p2)
        {
            double num1 = p1.optDouble("distanceRaw", 0);
            double num2 = p2.optDouble("distanceRaw", 0);

            if (num1 > num2)
            {
                return 1;
            }
            else if (num1 < num2)
            {
                return -1;
            }
            else
            {
                return 0;
            }
        }
    }

}
