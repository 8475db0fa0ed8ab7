/*
 * Stand-in for the maker's REST library (ly.apps.android.rest), which is not available; written from its callers.
 */
package ly.apps.android.rest.converters.impl;

import com.loopj.android.http.RequestParams;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Turns an object's properties, as Jackson sees them, into query parameters (used for the body of
 * a GET or DELETE, which carry no entity); null properties are left out.
 */
public class JacksonQueryParamsConverter {

    private final ObjectMapper mapper = new ObjectMapper();

    public RequestParams toParams(Object object) {
        RequestParams params = new RequestParams();
        Map<?, ?> values = mapper.convertValue(object, Map.class);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            if (entry.getValue() != null) {
                params.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        return params;
    }
}
