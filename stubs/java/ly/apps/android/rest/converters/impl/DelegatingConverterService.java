/*
 * Stand-in for the maker's REST library (ly.apps.android.rest), which is not available; written from its callers.
 */
package ly.apps.android.rest.converters.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ly.apps.android.rest.converters.BodyConverter;

import org.apache.http.HttpEntity;

/**
 * Hands a body to the added converter of the asked content type, or to the first one added when
 * no content type is asked. An HttpEntity body is sent as it is.
 */
public class DelegatingConverterService {

    private final List<BodyConverter> converters = new ArrayList<BodyConverter>();

    public void addConverter(BodyConverter converter) {
        converters.add(converter);
    }

    public HttpEntity toEntity(Object body, String contentType) throws IOException {
        if (body instanceof HttpEntity) {
            return (HttpEntity) body;
        }
        for (BodyConverter converter : converters) {
            if (contentType == null || contentType.startsWith(converter.getContentType())) {
                return converter.toEntity(body);
            }
        }
        throw new IOException("No converter for " + contentType);
    }
}
