/*
 * Builds JSONObjects from alternating key and value arguments and holds shared constants,
 * including a 30-day retention span in milliseconds.
 */
package app.main;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public abstract class JsonResponses {
    public static final int defaultValue = 0;
    public static final long retentionMillis = TimeUnit.DAYS.toMillis(30L);

    public static JSONObject build(Object... fieldsAndValues) {
        JSONObject result = new JSONObject();
        // Arguments must come in pairs, since an odd count reads past the end of the array. Keys
        // pass through String.valueOf, and a repeated key keeps its last value.
        for (int index = 0; index < fieldsAndValues.length; index += 2) {
            String key = String.valueOf(fieldsAndValues[index]);
            Object value = fieldsAndValues[index + 1];
            try {
                result.put(key, value);
            } catch (Exception exception) {
                throw new IllegalStateException("Store review response could not be created.", exception);
            }
        }
        return result;
    }

}
