/*
 * Application object that holds process-wide state for the activities: a thread pool, a Handler, a
 * bitmap LRU cache sized from the heap limit, and flags such as splashDone that last as long as
 * the process. onCreate builds the cache, marks that the splash should be shown, activates
 * AppMetrica, prepares Google Analytics and registers the notification channel. getTracker and
 * getNotificationManager create their objects on first use, and getTracker depends on analytics
 * having been set in onCreate.
 */
package ru.meldetro.meldetro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.LruCache;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.meldetro.library.PreferencesStore;

public class Meldetro extends MultiDexApplication {
    // Пул потоков
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    private static int maxPoolSize = Runtime.getRuntime().availableProcessors();
    private final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * One core thread, up to maxPoolSize threads in all, with threads beyond the core ending after
     * 10 idle seconds; pending tasks wait in workQueue.
     */
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(1, maxPoolSize, 10L, keepAliveUnit, workQueue);
    // Обработчик
    public final Handler uiHandler = new Handler();
    // Names of images being downloaded
    public ArrayList<String> loadingImages = new ArrayList<>();
    // Флаг Splash
    public Boolean splashDone;
    // The location settings prompt is shown once per process
    public Boolean locationPromptShown;
    // Location permission is asked for once per process
    public boolean permissionRequested;
    // Кэш изображений
    public LruCache<String, Bitmap> bitmapCache;
    // Трекер
    private static Tracker tracker;
    // Аналитика
    private static GoogleAnalytics analytics;
    // Диспетчер уведомлений
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Взятие 1/4 доступной для приложения памяти (в килобайтах)
        final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // The cache limit and sizeOf share one unit, kilobytes; e.g. a 256 MB heap limit gives
        // 262144 KB and a cache of 65536 KB.
        final int cacheSize = maxMemoryKb / 4;
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entries are weighed by pixel bytes, so eviction follows memory used rather than
                // entry count; a bitmap under 1 KB counts as 0.
                return sizeInKilobytes(key, bitmap);
            }

            protected int sizeInKilobytes(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        // Флаг Splash
        splashDone = false;
        // Флаг первой сессии
        locationPromptShown = false;
        // Устанавливаем Splash
        PreferencesStore store = new PreferencesStore(this);
        // Written on every process start, so each new launch of the process asks for the splash
        // again.
        store.putSetting("needSplash", "1");
        // Ключ приложения в AppMetrica
        String appId = "YOUR_APPMETRICA_API_KEY";
        // Создание конфигурации
        YandexMetricaConfig.Builder configBuilder = YandexMetricaConfig.newConfigBuilder(appId);
        // Включение отчётов об ошибках
        configBuilder.withCrashReporting(true);
        // Включение сбора геоданных
        configBuilder.withLocationTracking(true);
        // Смотрим, являемся ли новыми пользователями
        if (new PreferencesStore(this).getSetting("phone").length() > 0) {
            // Если пользователь уже был идентифицирован, то обрабатываем первый запуск как обновление
            configBuilder.handleFirstActivationAsUpdate(true);
        }
        // Билдим конфигурацию
        YandexMetricaConfig config = configBuilder.build();
        // Активируем
        YandexMetrica.activate(getApplicationContext(), config);
        // Включаем автоматическое отслеживание активностей
        YandexMetrica.enableActivityAutoTracking(this);
        // Аналитика
        analytics = GoogleAnalytics.getInstance(this);
        // Создаём канал рассылки
        createNotificationChannel();
    }

    // Присоединение приложения
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Подключение MultiDex
        MultiDex.install(this);
    }

    // Менеджер уведомлений
    public NotificationManager getNotificationManager() {
        // Looked up once and reused on later calls.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    // Трекер
    public synchronized Tracker getTracker() {
        // Synchronized so concurrent first calls create one tracker; the field is static, so the
        // tracker lasts as long as the process.
        if (tracker == null) {
            tracker = analytics.newTracker("UA-XXXXXXXX-X");
            tracker.a(true);
            tracker.setAppName("Meldetro");
            tracker.setAppVersion("1.4.and");
        }
        return tracker;
    }

    // Создание канала доставки уведомлений
    public void createNotificationChannel() {
        // Notification channels exist only from Android 8.0 (API 26); on older versions nothing is
        // done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notifications for this channel must use this same id; creating a channel whose id
            // already exists does not add a duplicate.
            NotificationChannel notificationChannel = new NotificationChannel("ru.meldetro.Meldetro.Notifications", "Meldetro notifications", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            getNotificationManager().createNotificationChannel(notificationChannel);
        }
    }
}
