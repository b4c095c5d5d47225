// Stand-in for an outside analytics library: the parameters of one event.
package lib.common.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class Analytics {
    public static class EventParams {
        private final Map<String, String> values = new LinkedHashMap<>();

        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
