/* Stand-in for Google Analytics' HitBuilders: each builder collects the hit's parameters. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> params = new HashMap<>();

        @SuppressWarnings("unchecked")
        public final T set(String name, String value) {
            params.put(name, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder() {
            set("&t", "timing");
        }

        public TimingBuilder setLabel(String label) {
            return set("&utl", label);
        }

        public TimingBuilder setValue(long value) {
            return set("&utt", Long.toString(value));
        }
    }

    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
        public ExceptionBuilder() {
            set("&t", "exception");
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            return set("&exf", fatal ? "1" : "0");
        }
    }
}
