/*
 * Builds an update document as a map whose "$set" and "$inc" entries are maps filled from the
 * given properties; get returns the builder's own map.
 */
package ly.apps.api.utils;

import java.util.Map;

public class QueryUpdateBuilder {
    private SerializableMap query = new SerializableMap();

    public QueryUpdateBuilder set(final Map<String, Object> properties) {
        query.put("$set", new SerializableMap() {{
            putAll(properties);
        }});
        return this;
    }

    public QueryUpdateBuilder inc(final Map<String, Object> properties) {
        query.put("$inc", new SerializableMap() {{
            putAll(properties);
        }});
        return this;
    }

    public SerializableMap get() {
        return query;
    }
}
