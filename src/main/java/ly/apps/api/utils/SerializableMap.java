/*
 * Turns a string-keyed map into JSON object text, nesting values that serialize themselves and
 * putting all other values in as they are.
 */
package ly.apps.api.utils;

import it.cyvonor.rest.marshalling.request.JSONSerializable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SerializableMap extends HashMap<String, Object> implements JSONSerializable {

    @Override
    public String toJSON() {
        try {
            JSONObject root = new JSONObject();

            for (Map.Entry<String, Object> entry : entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof JSONSerializable) {
                    String json = ((JSONSerializable) value).toJSON();
                    // Reparsing nests the value as an object instead of a quoted string; text that
                    // is not a JSON object fails here as a RuntimeException.
                    root.put(key, new JSONObject(json));
                } else {
                    root.put(key, value);
                }
            }
            return root.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
