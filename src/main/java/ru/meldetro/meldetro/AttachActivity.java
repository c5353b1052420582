/*
 * Offers to attach a card: onCreate only sets the title and fonts, and the public handlers
 * cancelAttach and applyAttach, each taking a View, do the work. applyAttach sends the stored
 * authId and authKey to "profile/attach" in AttachTask, which shows a progress dialog. On an "ok"
 * response carrying a redirect URL, it opens PayAttachActivity with that URL and finishes. The
 * navigating flag, set before each deliberate exit and cleared in onResume, lets onPause treat any
 * other pause as leaving the app, recording backgroundTimestamp and starting the map.
 */
package ru.meldetro.meldetro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yandex.metrica.YandexMetrica;

import org.json.JSONObject;

import ru.meldetro.library.ApiClient;
import ru.meldetro.library.PreferencesStore;
import ru.meldetro.library.ToolbarActivity;

public class AttachActivity extends ToolbarActivity {
    // Флаг навигации
    private Boolean navigating;
    // Трекер
    private Tracker tracker;

    @Override
    public void onBackPressed() {
        goToMap();
    }

    // Переход на карту
    public void goToMap() {
        // Unlike AboutActivity there is no from-map case; the map is always started with
        // CLEAR_TOP.
        navigating = true;
        Intent intent = new Intent(AttachActivity.this, MapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_attach);
        super.onCreate(savedInstanceState);
        // Получение трекера
        tracker = ((Meldetro) getApplication()).getTracker();
        // Флаг навигации
        navigating = false;
        // Заголовок
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.profile_header);
        // Шрифты
        Typeface gothamPro = Typeface.createFromAsset(getAssets(), "fonts/GothamPro.otf");
        Typeface gothamProBlack = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Black.otf");
        Typeface gothamProBold = Typeface.createFromAsset(getAssets(), "fonts/GothamPro-Bold.otf");
        // Текстовые поля
        TextView headerView = (TextView) findViewById(R.id.attachHeaderView);
        TextView titleView = (TextView) findViewById(R.id.attachTitleView);
        TextView descriptionView = (TextView) findViewById(R.id.attachDescriptionView);
        headerView.setTypeface(gothamProBlack);
        titleView.setTypeface(gothamProBold);
        descriptionView.setTypeface(gothamPro);
        // Кнопки
        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        Button applyButton = (Button) findViewById(R.id.applyButton);
        cancelButton.setTypeface(gothamProBlack);
        applyButton.setTypeface(gothamProBlack);
    }

    // Отказ от привязки
    public void cancelAttach(View view) {
        // Set so the onPause caused by finish neither records a timestamp nor starts the map;
        // finishing returns to the screen below.
        navigating = true;
        finish();
    }

    // Применение привязки
    public void applyAttach(View view) {
        PreferencesStore store = new PreferencesStore(AttachActivity.this);
        // Both credentials must be non-empty; otherwise the tap does nothing, with no request and
        // no dialog.
        if (store.getSetting("authId").length() > 0 && store.getSetting("authKey").length() > 0) {
            String[] params = {
                    "authId", store.getSetting("authId"),
                    "authKey", store.getSetting("authKey")
            };
            // The String[] becomes the task's params array directly, so doInBackground can cast it
            // back; each accepted tap starts a new task.
            new AttachTask().execute(params);
        }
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
        // Any pause not preceded by cancel, back, the toolbar item or a successful redirect
        // records the time in seconds and starts the map with CLEAR_TOP.
        if (!navigating) {
            // Записываем таймстамп
            Long timestamp = System.currentTimeMillis() / 1000;
            PreferencesStore store = new PreferencesStore(AttachActivity.this);
            store.putSetting("backgroundTimestamp", timestamp.toString());
            // Переходим на карту
            Intent intent = new Intent(AttachActivity.this, MapActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        YandexMetrica.resumeSession(this);
        // Cleared on each resume so the next pause is again treated as leaving the app unless an
        // exit sets it first.
        navigating = false;
        // Отчитываемся
        YandexMetrica.reportEvent("Открыл привзяку карты");
        // Устанавливаем имя экрана
        tracker.setScreenName("Привязкв карты");
        // Отправка сообщения о просмотре экрана
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Событие
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.GAI_EVENT))
                .setAction("Открыл привзяку карты")
                .setLabel(null)
                .build());
    }

    // Запрос привязки карты
    private class AttachTask extends AsyncTask {
        // Диалоговое окно загрузки
        private ProgressDialog progressDialog;

        // Запрос на привязку
        protected JSONObject requestAttach(String[] params) {
            ApiClient apiClient = new ApiClient();
            // Runs on the worker thread; a null result is treated in handleResponse like any
            // failed request.
            return apiClient.request(AttachActivity.this, "profile/attach", params, true);
        }

        // Обработка ответа
        protected void handleResponse(JSONObject result) {
            // Закрытие диалогового окна загрузки
            try {
                // Wrapped in try because onPreExecute may have failed to create the dialog,
                // leaving it null.
                progressDialog.dismiss();
            } catch (Exception e) {
                // Диалоговое окно загрузки не открыто
            }
            try {
                // Only status "ok" with a non-empty redirect leaves the screen; any other
                // response, a null result or a JSON error just closes the dialog and keeps the
                // user here.
                if (result != null && result.getString("status").equals("ok")) {
                    String redirect = result.optString("redirect", "");
                    if (redirect.length() > 0) {
                        // Отчитываемся
                        YandexMetrica.reportEvent("Начал привзяку карты");
                        // Событие
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory(getString(R.string.GAI_EVENT))
                                .setAction("Начал привзяку карты")
                                .setLabel(null)
                                .build());
                        // Переход к оплате по ссылке из ответа
                        navigating = true;
                        // navigating is already true, so the onPause caused by starting
                        // PayAttachActivity does not also start the map; finish removes this
                        // screen, so going back from payment does not return to it.
                        Intent intent = new Intent(AttachActivity.this, PayAttachActivity.class);
                        intent.putExtra("url", redirect);
                        startActivity(intent);
                        finish();
                    }
                }
            } catch (Exception e) {
                // Ошибка декодирования
            }
        }

        // Фоновый запрос
        @Override
        protected Object doInBackground(Object[] params) {
            return requestAttach((String[]) params);
        }

        // Обработка результата
        @Override
        protected void onPostExecute(Object result) {
            handleResponse((JSONObject) result);
        }

        // Показ диалогового окна
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground; a failure here is swallowed and the
            // request still runs without a dialog.
            try {
                progressDialog = new ProgressDialog(AttachActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.attach_process));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception e) {
                // Ошибка вызова диалогового окна
            }
        }
    }
}
