/*
 * Shows a partner's bonus fuel stations, taken from a JSON string passed in the intent, in a list
 * sorted by distance from the user. The onCreate method parses the "stations" array, labels each
 * station with the distance from the starting position in the intent, sorts it and hands it to a
 * StationAdapter. Between onResume and onPause a LocationListener gets GPS and network fixes and
 * repeats the same labelling and sorting against each accepted fix. The finishRequested flag
 * decides whether a pause is a deliberate exit or a jump to location settings, or whether it
 * should record a background timestamp and return to MapActivity.
 */
package ru.meldetro.meldetro;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.meldetro.adapters.StationAdapter;
import ru.meldetro.library.PreferencesStore;
import ru.meldetro.library.ToolbarActivity;

/**
 * Экран со списком автозаправочных станций с возможностью получения бонусов.
 *
 */
public class BonusStationsActivity extends ToolbarActivity {

    private Tracker tracker;  // трекер Google Analytics

    private ListView stationList;
    private Boolean finishRequested;  // флаг закрытия экрана

    /**
     * Shared by onCreate and the location listener, and replaced by a newly sorted array on each
     * recalculation. Each station object is changed in place: it gains "distanceRaw" (whole
     * metres) and "distance" (display text).
     */
    JSONArray stations;

    private LocationManager locationManager;
    private LocationListener locationListener;
    private AlertDialog locationDialog;
    /**
     * Latches to true after the first accepted GPS fix, so network fixes are ignored while GPS
     * keeps reporting.
     */
    private Boolean usingGps;
    /**
     * Time of the last accepted fix, in milliseconds as returned by Location.getTime(). It starts
     * at 0, so the first network fix is never held back by the staleness check.
     */
    private Long lastFixTime;

    /**
     * Reference point for every distance. It starts as the intent's position_x/position_y
     * (latitude/longitude) or (0,0), and is then overwritten by each accepted fix.
     */
    private LatLng position;

    /**
     * Закрытие экрана.
     */
    private void exitScreen() {
        // The flag is set before finish() so that the following onPause treats this as an exit and
        // does not store a timestamp or redirect to MapActivity.
        finishRequested = true;  // запрос на закрытие экрана
        finish();
    }

    @Override
    public void onBackPressed() {
        exitScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Uses the same layout as BonusInfoActivity, so the list is found under
        // R.id.content_bonus.
        setContentView(R.layout.activity_bonus);

        super.onCreate(savedInstanceState);  // родительская процедура OnCreate

        tracker = ((Meldetro) getApplication()).getTracker();  // трекер Google Analytics
        finishRequested = false;  // изначально закрытие экрана не предусмотрено
        String partnerName = "";  // название партнера

        // проверка наличия автозаправочных станций в переданных дополнительных параметрах
        stations = new JSONArray();
        // Used when the json extra is absent. Distances are then measured from latitude 0,
        // longitude 0.
        position = new LatLng(0, 0);
        try {
            String json = getIntent().getStringExtra("json");
            // A missing or empty json extra, or partner data without stations, is not an error, and
            // the screen opens with an empty list. Only an empty object or a parse failure closes it.
            if (json != null && json.length() > 0) {
                JSONObject bonusData = new JSONObject(json);
                if (bonusData.length() > 0) {
                    // When "stations" is missing or not an array, the empty array created above is
                    // kept, and the list shows nothing.
                    if (bonusData.optJSONArray("stations") != null) stations = bonusData.optJSONArray("stations");
                    partnerName = bonusData.optString("name", "");
                    // The position extras default to 0 each. position_x is read as latitude and
                    // position_y as longitude, the same convention the station fields use below.
                    position = new LatLng(getIntent().getDoubleExtra("position_x", 0), getIntent().getDoubleExtra("position_y", 0));
                }
                else finishRequested = true;
            }
        } catch (Exception e) {
            finishRequested = true;
        }

        // закрытие экрана в случае ошибки при проверке параметров
        if (finishRequested) {
            // Because finishRequested is true here, the onPause that follows finish() skips the
            // timestamp and the MapActivity redirect. The early return also leaves locationManager
            // and locationListener unset.
            finish();
            return;
        }

        // создание обработчика получения координат
        locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {

                // Fixes with an accuracy radius over 100 m are discarded completely, so they
                // change neither the position nor the GPS latch.
                if (location.getAccuracy() <= 100) {
                    Boolean updateStations = false;
                    if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                        usingGps = true;
                        updateStations = true;
                    }
                    else if (!usingGps || location.getTime() - lastFixTime > 120000) {
                        usingGps = false;
                        updateStations = true;
                    }
                    if (updateStations) {
                        lastFixTime = location.getTime();
                        // An accepted fix rebuilds the list only if its coordinates differ exactly
                        // from the stored position. Either way, the position and lastFixTime are
                        // updated.
                        if (position.latitude != location.getLatitude() || position.longitude != location.getLongitude()) {
                            updateStations = true;
                        } else {
                            updateStations = false;
                        }
                        position = new LatLng(location.getLatitude(), location.getLongitude());
                    }
                    if (updateStations) {
                        JSONObject station;
                        List<JSONObject> listData = new ArrayList<>();
                        double x1, y1, z1, x2, y2, z2, radLat1, radLat2, pd, distance;
                        // Repeats the onCreate calculation against the new position. Each station
                        // object is reused, so its distance fields are overwritten rather than
                        // duplicated.
                        for (int index = 0; index < stations.length(); index++) {
                            station = stations.optJSONObject(index);
                            // Station coordinates arrive as strings, and a missing value parses as
                            // "0".
                            y1 = Double.valueOf(station.optString("position_x", "0"));
                            x1 = Double.valueOf(station.optString("position_y", "0"));
                            // 57.295779 is the number of degrees per radian, so this converts
                            // latitude to radians.
                            radLat1 = y1 / 57.295779;
                            y2 = position.latitude;
                            x2 = position.longitude;
                            radLat2 = y2 / 57.295779;
                            z1 = Math.sin(radLat1);
                            z2 = Math.sin(radLat2);
                            // Spherical law of cosines: the cosine of the central angle is
                            // cos(lat1)·cos(lat2)·cos(Δlon) + sin(lat1)·sin(lat2).
                            pd = Math.cos(radLat1) * Math.cos(radLat2) * Math.cos((x1 - x2) / 57.295779) + z1 * z2;
                            // Math.min clips rounding error above 1, which would otherwise make
                            // acos return NaN. Multiplying by 6371000, the mean Earth radius in
                            // metres, turns the angle into metres. For example, two equator points
                            // 0.01° apart give 0.000174533 rad, or about 1111.9 m, which floors to
                            // 1111.
                            distance = 6371000 * Math.acos(Math.min(pd, 1));
                            distance = Math.floor(distance);
                            try {
                                station.put("distanceRaw", distance);
                                // Above 1000 m the kilometres are truncated: 1111 m gives "1 км"
                                // and 1999 m also gives "1 км". Exactly 1000 m stays "1000 м".
                                // Locale.ROOT keeps the digits Latin whatever the device locale.
                                if (distance > 1000) {
                                    station.put("distance", String.format(Locale.ROOT, "%d", (int) Math.floor(distance / 1000)) + " км");
                                } else {
                                    station.put("distance", String.format(Locale.ROOT, "%d", (int) Math.floor(distance)) + " м");
                                }
                            } catch (Exception ex) {
                            }
                            listData.add(station);
                        }
                        // Sorts ascending by distanceRaw, so the nearest station comes first.
                        Collections.sort(listData, new DistanceComparator());
                        stations = new JSONArray(listData);
                        // The adapter set in onCreate is reused and given the re-sorted array,
                        // rather than being replaced.
                        StationAdapter stationAdapter = (StationAdapter) stationList.getAdapter();
                        stationAdapter.setItems(stations);
                    }
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
        // The listener is not registered here. Registration happens in onResume and in the
        // permission callback, and removal happens in onPause.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        lastFixTime = Long.valueOf("0");
        usingGps = false;

        // установка заголовка панели инструментов и параметров отображения
        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_back);  // изображение кнопки
        ((TextView) findViewById(R.id.toolbar_title)).setText(getString(R.string.bonus_stations) + " " + partnerName);  // заголовок экрана

        // Initial pass with the same formula as the listener, measured against the intent's
        // position, so the list is already sorted before any fix arrives.
        JSONObject station;
        List<JSONObject> listData = new ArrayList<>();
        double x1, y1, z1, x2, y2, z2, radLat1, radLat2, pd, distance;
        for (int index = 0; index < stations.length(); index++) {
            station = stations.optJSONObject(index);
            y1 = Double.valueOf(station.optString("position_x", "0"));
            x1 = Double.valueOf(station.optString("position_y", "0"));
            radLat1 = y1 / 57.295779;
            y2 = position.latitude;
            x2 = position.longitude;
            radLat2 = y2 / 57.295779;
            z1 = Math.sin(radLat1);
            z2 = Math.sin(radLat2);
            pd = Math.cos(radLat1) * Math.cos(radLat2) * Math.cos((x1 - x2) / 57.295779) + z1 * z2;
            distance = 6371000 * Math.acos(Math.min(pd, 1));
            distance = Math.floor(distance);
            try {
                station.put("distanceRaw", distance);
                if (distance > 1000) {
                    station.put("distance", String.format(Locale.ROOT, "%d", (int) Math.floor(distance / 1000)) + " км");
                }
                else {
                    station.put("distance", String.format(Locale.ROOT, "%d", (int) Math.floor(distance)) + " м");
                }
            } catch (Exception ex) {}
            listData.add(station);
        }
        Collections.sort(listData, new DistanceComparator());
        stations = new JSONArray(listData);

        // отображение списка автозаправочных станций
        stationList = (ListView) BonusStationsActivity.this.findViewById(R.id.content_bonus);
        // The adapter starts on the sorted array. The listener later relies on this
        // cast-compatible StationAdapter being in place.
        StationAdapter stationAdapter = new StationAdapter(this, stations);
        stationList.setAdapter(stationAdapter);
        stationList.setDivider(null);
        stationList.setDividerHeight(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        exitScreen();  // закрытие экрана
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // приостановка групповой сессии сообщений Яндекс.AppMetrika
        YandexMetrica.pauseSession(this);

        // прекращение отслеживания позиции пользователя
        try {
            // Stops all fix delivery from both providers. An exception here is swallowed, so
            // pausing goes on.
            locationManager.removeUpdates(locationListener);
        } catch (Exception e) { }

        // если запрос на закрытие экрана не был отправлен до перехода в режим ожидания или уничтожения
        if (!finishRequested) {

            // сохранение таймштампа из для фиксации времени приостановки приложения
            Long curtime = System.currentTimeMillis() / 1000;
            // Seconds since the epoch, stored under "backgroundTimestamp" as a string. This only
            // happens when the pause is neither a deliberate exit nor the jump to location
            // settings.
            PreferencesStore preferencesStore = new PreferencesStore(this);
            preferencesStore.putSetting ("backgroundTimestamp", curtime.toString());

            // переход на основной экран
            Intent intent = new Intent(this, MapActivity.class);
            // CLEAR_TOP brings an existing MapActivity forward and closes the activities above it,
            // including this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1 does anything. In every other case, and when no location permission
        // is granted, the method does nothing.
        switch (requestCode) {

            case 1:

                // если получены разрешения на получение GPS-координат
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

                    // если включено спутниковое определение координат
                    Boolean providerRun = false;
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        providerRun = true;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            // Updates come at most every 7000 ms and only after a move of at least
                            // 25 m. GPS needs fine permission and the network provider needs
                            // coarse permission.
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 7000, 25, locationListener);
                        }
                    }

                    // если включено сетевое определение координат
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        providerRun = true;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 7000, 25, locationListener);
                        }
                    }

                    // если выключены оба способа определения координат и запрос ещё не показывался в текущем сеансе
                    if (!providerRun && !((Meldetro)getApplication()).locationPromptShown) {

                        ((Meldetro)getApplication()).locationPromptShown = true;  // фиксация запуска в текущем сеансе

                        // формирование диалогового окна запроса на включение определения местоположения
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.bonus_location_header);   // заголовок диалогового окна
                        builder.setMessage(R.string.bonus_location_query);   // вопрос в диалоговом окне
                        builder.setPositiveButton(R.string.bonus_location_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // locationDialog holds the dialog returned by
                                        // builder.show() further down, which is set before either
                                        // button can be pressed.
                                        locationDialog.dismiss();
                                        try {
                                            // переход в настройки определения местоположения
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            // Set before leaving for settings so that the onPause
                                            // this causes neither stores a timestamp nor redirects
                                            // to MapActivity.
                                            finishRequested = true;
                                            startActivity(intent);
                                        } catch (Exception e) { }
                                    }
                                });
                        builder.setNegativeButton(R.string.bonus_location_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        locationDialog.dismiss();
                                    }
                                });
                        // The prompt cannot be dismissed with Back or an outside tap. Only its two
                        // buttons close it.
                        builder.setCancelable(false);
                        locationDialog = builder.show();  // отображение диалогового окна
                        final TextView messageText = (TextView) locationDialog.findViewById(android.R.id.message);
                        // setTextSize(float) interprets the value in scaled pixels, so the message
                        // text uses 14 sp.
                        messageText.setTextSize(14);
                    }
                    break;
                }

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // возобновление групповой сессии сообщений Яндекс.AppMetrika
        YandexMetrica.resumeSession(this);

        // Cleared on every resume, so that returning from location settings makes a later,
        // ordinary pause redirect again.
        finishRequested = false;  // изначально закрытие экрана не предусмотрено

        // запись в Яндекс.AppMetrika информации об открытии экрана
        YandexMetrica.reportEvent("Открыл бонусные АЗС");

        tracker.setScreenName("Бонусные АЗС");  // трекер Google Analytics
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());  // трекер Google Analytics

        // сохранение данных об открытии экрана в трекере Google Analytics
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.GAI_EVENT))
                        .setAction("Открыл бонусные АЗС")
                        .setLabel(null)
                        .build()
        );

        // включение слежения за координатами устройства
        Boolean providerRun = false;
        // Registers again on each resume to balance the removeUpdates in onPause. providerRun
        // reflects whether a provider is enabled, even when a missing permission prevents
        // registration.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            providerRun = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 7000, 25, locationListener);
            }
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            providerRun = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 7000, 25, locationListener);
            }
        }

        // если выключены оба способа определения координат и запрос ещё не показывался в текущем сеансе
        if (!providerRun && !((Meldetro)getApplication()).locationPromptShown) {

            ((Meldetro)getApplication()).locationPromptShown = true;  // фиксация запуска в текущем сеансе

            // формирование диалогового окна запроса на включение определения местоположения
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Same prompt as the one in onRequestPermissionsResult, governed by the shared
            // once-per-process flag.
            builder.setTitle(R.string.bonus_location_header);   // заголовок диалогового окна
            builder.setMessage(R.string.bonus_location_query);   // вопрос в диалоговом окне
            builder.setPositiveButton(R.string.bonus_location_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            locationDialog.dismiss();
                            try {
                                // переход в настройки определения местоположения
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                finishRequested = true;
                                startActivity(intent);
                            } catch (Exception e) { }
                        }
                    });
            builder.setNegativeButton(R.string.bonus_location_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            locationDialog.dismiss();
                        }
                    });
            builder.setCancelable(false);
            locationDialog = builder.show();  // отображение диалогового окна
            final TextView messageText = (TextView) locationDialog.findViewById(android.R.id.message);
            messageText.setTextSize(14);
        }
    }

    /**
     * Orders station JSONObjects by their numeric "distanceRaw". It is a raw Comparator, so a
     * non-JSONObject element would fail the cast in compare.
     */
    class DistanceComparator implements Comparator {

        public int compareDistance(JSONObject item1, JSONObject item2) {

            int result = 0;
            double distance1, distance2;
            // A station without "distanceRaw" counts as 0 and sorts first.
            distance1 = item1.optDouble("distanceRaw", 0);
            distance2 = item2.optDouble("distanceRaw", 0);
            // Returns 1, -1 or 0. If either value is NaN, both tests are false and the pair counts
            // as equal.
            if (distance1 > distance2) result = 1;
            if (distance1 < distance2) result = -1;
            return result;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareDistance((JSONObject) o1, (JSONObject) o2);
        }
    }
}
