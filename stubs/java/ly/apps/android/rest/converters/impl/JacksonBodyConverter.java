/*
 * Stand-in for the maker's REST library (ly.apps.android.rest), which is not available; written from its callers.
 */
package ly.apps.android.rest.converters.impl;

import it.cyvonor.rest.marshalling.request.JSONSerializable;

import java.io.IOException;

import ly.apps.android.rest.converters.BodyConverter;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Sends the body as JSON: a JSONSerializable as its own toJSON() text, anything else through
 * Jackson.
 */
public class JacksonBodyConverter implements BodyConverter {

    public static final String CONTENT_TYPE = "application/json";

    private final ObjectMapper mapper = new ObjectMapper();

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public HttpEntity toEntity(Object body) throws IOException {
        String json = body instanceof JSONSerializable ? ((JSONSerializable) body).toJSON() : mapper.writeValueAsString(body);
        StringEntity entity = new StringEntity(json, "UTF-8");
        entity.setContentType(CONTENT_TYPE + "; charset=UTF-8");
        return entity;
    }
}
