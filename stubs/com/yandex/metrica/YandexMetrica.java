// Stand-in for the Yandex Metrica (AppMetrica) static API: every call is accepted and nothing is
// reported anywhere.
package com.yandex.metrica;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public final class YandexMetrica {
    public static void activate(Context context, YandexMetricaConfig config) {}

    public static void enableActivityAutoTracking(Application application) {}

    public static void reportEvent(String eventName) {}

    public static void pauseSession(Activity activity) {}

    public static void resumeSession(Activity activity) {}
}
