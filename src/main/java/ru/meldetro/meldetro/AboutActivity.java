/*
 * Shows the "about the project" screen: onCreate reads whether the screen was opened from the map,
 * shows a blocking progress dialog and starts LoadAboutTask, which fetches "about/get" in the
 * background and then either fills the list through AboutAdapter or leaves the screen. Each exit
 * path reaches the map, either by finishing (when opened from the map) or by starting MapActivity
 * with FLAG_ACTIVITY_CLEAR_TOP. The navigating flag links these paths to onPause: it is set before
 * a deliberate exit and cleared in onResume, so only a pause with no such exit records
 * backgroundTimestamp.
 */
package ru.meldetro.meldetro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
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

public class AboutActivity extends ToolbarActivity {
    // Список
    private ListView aboutList;
    // Диалоговое окно загрузки
    private ProgressDialog progressDialog;
    // Из карты
    private Boolean fromMap;
    // Флаг навигации
    private Boolean navigating;
    // Трекер
    private Tracker tracker;

    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen; it takes the same route to the map as the
        // toolbar item.
        goToMap();
    }

    // Переход на карту
    private void goToMap() {
        // Set before leaving so the onPause that follows does not write a background timestamp or
        // start MapActivity a second time.
        navigating = true;
        // When opened from the map, finishing is enough to return to it; otherwise CLEAR_TOP
        // brings an existing map instance forward and drops the screens above it.
        if (fromMap) {
            finish();
        }
        else {
            Intent intent = new Intent(this, MapActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_about);
        super.onCreate(savedInstanceState);
        // Получение трекера
        tracker = ((Meldetro) getApplication()).getTracker();
        // Флаг навигации
        navigating = false;
        // Из карты
        fromMap = false;
        try {
            String fromMapStr = getIntent().getStringExtra("from_map");
            // getStringExtra returns null when the extra is absent, so equals throws and the catch
            // leaves fromMap false; only the exact value "1" sets it.
            if (fromMapStr.equals("1")) {
                fromMap = true;
            }
        } catch (Exception e) {
            // Направлено не из карты
        }
        // Заголовок
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.about_header);
        // Загрузка списка
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.about_loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Удаление таймстампа
        PreferencesStore store = new PreferencesStore(this);
        // Any timestamp stored by an earlier onPause is cleared when this screen opens.
        store.removeSetting("backgroundTimestamp");
        // Загрузка данных
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        // The width sent to the server is the screen width minus 34 dp converted to pixels; for
        // example, density 3.0 and 1080 px give padding 102 and width 978.0, sent as the string
        // "978.0".
        float padding = 34 * displayMetrics.density;
        double width = Math.floor(displayMetrics.widthPixels - padding);
        String[] params = new String[] {
                "width", String.valueOf(width)
        };
        // The String[] is passed as the varargs array itself, which is why doInBackground can cast
        // its params back to String[].
        new LoadAboutTask().execute(params);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        goToMap();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        YandexMetrica.pauseSession(this);
        try {
            // Dismissed so the dialog is not left on a window that is going away; nulling it lets
            // showAbout skip a second dismissal.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            // Остановка загрузки
        }
        // Reached only when the user leaves without a deliberate navigation, e.g. via Home; the
        // timestamp is in whole seconds since the epoch.
        if (!navigating) {
            // Записываем таймстамп
            Long timestamp = System.currentTimeMillis() / 1000;
            PreferencesStore store = new PreferencesStore(this);
            store.putSetting("backgroundTimestamp", timestamp.toString());
            // Переходим на карту
            if (!fromMap) {
                Intent intent = new Intent(AboutActivity.this, MapActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        YandexMetrica.resumeSession(this);
        // Cleared on each resume so a later pause again counts as leaving the app unless an exit
        // sets it first.
        navigating = false;
        // Отчитываемся
        YandexMetrica.reportEvent("Открыл о проекте");
        // Устанавливаем имя экрана
        tracker.setScreenName("О проекте");
        // Отправка сообщения о просмотре экрана
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Событие
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.GAI_EVENT))
                .setAction("Открыл о проекте")
                .setLabel(null)
                .build());
    }

    // Загрузка данных "о проекте"
    private class LoadAboutTask extends AsyncTask {
        // Запрос на просмотр "о проекте"
        protected JSONObject requestAbout(String[] params) {
            ApiClient apiClient = new ApiClient();
            // Runs on the worker thread; the result may be null, which showAbout treats as a
            // failure.
            return apiClient.request(AboutActivity.this, "about/get", params, false);
        }

        // Отображение "о проекте"
        protected void showAbout(JSONObject result) {
            // withResult turns true only after a status of "ok" is read; if "status" is missing,
            // getString throws, the catch leaves it false and the screen is left.
            Boolean withResult = false;
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception e) {
                // Остановка загрузки
            }
            try {
                if (result != null && result.getString("status").equals("ok")) {
                    withResult = true;
                    // Получение списка
                    aboutList = (ListView) findViewById(R.id.content_about);
                    // Заполнение списка
                    AboutAdapter adapter = new AboutAdapter(AboutActivity.this, result.optJSONArray("about"));
                    aboutList.setAdapter(adapter);
                    aboutList.setDivider(null);
                    aboutList.setDividerHeight(0);
                }
            } catch (Exception e) {
                // Ошибка декодирования
            }
            // On any failure the screen is not left empty: it goes to the map by the same rule as
            // goToMap.
            if (!withResult) {
                navigating = true;
                if (fromMap) {
                    finish();
                }
                else {
                    Intent intent = new Intent(AboutActivity.this, MapActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }

        // Фоновый запрос
        @Override
        protected Object doInBackground(Object[] params) {
            return requestAbout((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread, so showAbout can touch the list and the progress dialog.
            showAbout((JSONObject) result);
        }
    }
}
