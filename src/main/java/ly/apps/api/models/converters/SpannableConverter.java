/*
 * Extracts link spans from a text value as LinkResponse entries.
 */
package ly.apps.api.models.converters;

import java.util.List;

import ly.apps.api.response.LinkResponse;

public interface SpannableConverter {
    List<LinkResponse> getSpannableLinks(String value);
}
