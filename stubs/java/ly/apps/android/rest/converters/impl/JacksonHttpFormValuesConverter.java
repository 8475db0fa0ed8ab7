/*
 * Stand-in for the maker's REST library (ly.apps.android.rest), which is not available; written from its callers.
 */
package ly.apps.android.rest.converters.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ly.apps.android.rest.converters.BodyConverter;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Sends the body's properties, as Jackson sees them, as form fields; null properties are left out.
 */
public class JacksonHttpFormValuesConverter implements BodyConverter {

    public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

    private final ObjectMapper mapper = new ObjectMapper();

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public HttpEntity toEntity(Object body) throws IOException {
        Map<?, ?> values = mapper.convertValue(body, Map.class);
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            if (entry.getValue() != null) {
                fields.add(new BasicNameValuePair(String.valueOf(entry.getKey()), String.valueOf(entry.getValue())));
            }
        }
        return new UrlEncodedFormEntity(fields, "UTF-8");
    }
}
