package ru.meldetro.meldetro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yandex.metrica.YandexMetrica;

import org.json.JSONObject;

import ru.meldetro.adapters.AboutAdapter;
import ru.meldetro.library.ApiClient;
import ru.meldetro.library.PreferencesStore;
import ru.meldetro.library.ToolbarActivity;

/**
 * Экран с информацией о получении бонусов от выбранного партнера.
 *
 */
public class BonusInfoActivity extends ToolbarActivity {

    private Tracker tracker;  // трекер Google Analytics

    private ListView bonusList;
    /**
     * Set only on a deliberate exit (back, toolbar, failed load) and cleared again in onResume.
     * onPause reads it to tell a deliberate exit from the screen simply being left.
     */
    private Boolean finishRequested;  // флаг закрытия экрана
    private ProgressDialog progressDialog;

    /**
     * Закрытие экрана.
     */
    private void exitScreen() {
        // Must be set before finish(), because onPause runs afterwards and would otherwise store
        // the timestamp and reopen the map.
        finishRequested = true;  // запрос на закрытие экрана
        finish();
    }

    @Override
    public void onBackPressed() {
        exitScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_bonus);

        super.onCreate(savedInstanceState);  // родительская процедура OnCreate

        tracker = ((Meldetro) getApplication()).getTracker();  // трекер Google Analytics
        finishRequested = false;  // изначально закрытие экрана не предусмотрено

        // проверка наличия Id партнера в переданных дополнительных параметрах
        String bonusId = "";
        try {
            bonusId = getIntent().getStringExtra("bonusId");
            // A null or empty id counts as a bad start, the same as an exception while reading the
            // extra.
            if (bonusId == null || bonusId.length() == 0) finishRequested = true;
        } catch (Exception e) {
            finishRequested = true;
        }

        // закрытие в случае ошибки при проверке параметров
        if (finishRequested) {
            // The return keeps the rest of onCreate from running without an id, so no dialog,
            // request or toolbar setup happens.
            finish();
            return;
        }

        // установка заголовка панели инструментов и параметров отображения
        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_back);  // изображение кнопки
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.bonus_info_header);  // заголовок экрана

        // отображение окна ожидания загрузки информации о партнере
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.bonus_loading));
        progressDialog.setIndeterminate(true);
        // The dialog cannot be cancelled by the user. It goes away only in showInfo or onPause,
        // and both null the field so it is never dismissed twice.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // сброс времени приостановки приложения
        PreferencesStore preferencesStore = new PreferencesStore(this);
        // Clears the pause time in seconds that onPause stores when this screen is left without a
        // deliberate exit.
        preferencesStore.removeSetting("backgroundTimestamp");

        // загрузка информации о получении бонусов от партнера
        String[] postData = { "id", bonusId };
        // The array holds the field name followed by its value.
        LoadBonusInfoTask loadTask = new BonusInfoActivity.LoadBonusInfoTask();
        loadTask.execute(postData);
    }

    /**
     * Загрузка информации о получении бонусов.
     */
    private class LoadBonusInfoTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchInfo((String[])params);
        }

        @Override
        protected void onPostExecute(Object param) {
            showInfo((JSONObject)param);
        }

        /**
         * Загрузка информации.
         * @param params Массив для отправки POST запроса
         * @return Объект JSONObject с информацией о бонусах
         */
        protected JSONObject fetchInfo(String[] params) {
            ApiClient apiClient = new ApiClient();  // получение клиента Api

            // запрос к Api клиенту для загрузки информации о бонусах
            return apiClient.request(BonusInfoActivity.this, "bonus/info", params, false);
        }

        /**
         * Отображение информации.
         */
        protected void showInfo(JSONObject jsonObject) {
            // This runs on the UI thread from onPostExecute, so it may touch the views and the
            // dialog directly.
            Boolean infoRetrieved = false;
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception e) {
            }
            try {
                // Only status "ok" counts as success. A missing status field throws and is treated
                // like a null or failed response.
                if (jsonObject != null && jsonObject.getString("status").equals("ok")) {
                    infoRetrieved = true;

                    bonusList = (ListView) BonusInfoActivity.this.findViewById(R.id.content_bonus);
                    AboutAdapter bonusAdapter = new AboutAdapter(BonusInfoActivity.this, jsonObject.optJSONArray("description"));
                    bonusList.setAdapter(bonusAdapter);
                    // A null divider with zero height draws the rows without separating lines.
                    bonusList.setDivider(null);
                    bonusList.setDividerHeight(0);
                }
            } catch (Exception e) {
            }

            // закрытие экрана в случае ошибки получения информации о бонусах
            if (!infoRetrieved) {

                // Set before starting the map so the following onPause neither stores a timestamp
                // nor opens the map a second time.
                finishRequested = true;  // запрос на закрытие экрана

                // возврат на основной экран
                Intent intent = new Intent(BonusInfoActivity.this, MapActivity.class);
                // CLEAR_TOP drops the activities above an existing MapActivity in the task, this
                // screen among them.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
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

        // закрытие окна ожидания
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
        }

        // если запрос на закрытие экрана не был отправлен до перехода в режим ожидания или уничтожения
        if (!finishRequested) {

            // сохранение таймштампа из для фиксации времени приостановки приложения
            Long curtime = System.currentTimeMillis() / 1000;
            PreferencesStore preferencesStore = new PreferencesStore(this);
            preferencesStore.putSetting("backgroundTimestamp", curtime.toString());

            // переход на основной экран
            Intent intent = new Intent(this, MapActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // возобновление групповой сессии сообщений Яндекс.AppMetrika
        YandexMetrica.resumeSession(this);

        // Reset on every return so that leaving the screen again without back or the toolbar sends
        // the user to the map.
        finishRequested = false;  // изначально закрытие экрана не предусмотрено

        // запись в Яндекс.AppMetrika информации об открытии экрана с информацией о бонусах
        YandexMetrica.reportEvent("Открыл правила начисления");

        tracker.setScreenName("Правила начисления");  // трекер Google Analytics
        tracker.send(new HitBuilders.ScreenViewBuilder().build());  // трекер Google Analytics

        // сохранение данных об открытии экрана с информацией о бонусах в трекере Google Analytics
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.GAI_EVENT))
                        .setAction("Открыл правила начисления")
                        .setLabel(null)
                        .build()
        );
    }
}
