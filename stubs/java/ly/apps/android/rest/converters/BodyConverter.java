/*
 * Stand-in for the maker's REST library (ly.apps.android.rest), which is not available; written from its callers.
 */
package ly.apps.android.rest.converters;

import org.apache.http.HttpEntity;

import java.io.IOException;

/**
 * Turns a request body object into an HTTP entity of one content type.
 */
public interface BodyConverter {

    String getContentType();

    HttpEntity toEntity(Object body) throws IOException;
}
