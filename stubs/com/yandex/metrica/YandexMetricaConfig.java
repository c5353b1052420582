// Stand-in for the Yandex Metrica YandexMetricaConfig and its Builder: the settings are accepted;
// the stand-in reports nothing, so none of them changes anything.
package com.yandex.metrica;

public class YandexMetricaConfig {
    /**
     * The API key is dropped here, while the real config carries it to activate().
     */
    public static Builder newConfigBuilder(String apiKey) {
        return new Builder();
    }

    public static class Builder {
        public Builder withCrashReporting(boolean enabled) { return this; }
        public Builder withLocationTracking(boolean enabled) { return this; }
        public Builder handleFirstActivationAsUpdate(boolean enabled) { return this; }
        public YandexMetricaConfig build() { return new YandexMetricaConfig(); }
    }
}
