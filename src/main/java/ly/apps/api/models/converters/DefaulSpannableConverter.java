/*
 * Finds link spans in text by handing it to the LinkUtils instance that each converter creates.
 */
package ly.apps.api.models.converters;

import java.util.List;

import ly.apps.api.response.LinkResponse;
import ly.apps.api.utils.LinkUtils;

public class DefaulSpannableConverter implements SpannableConverter {

    private LinkUtils linkUtils = new LinkUtils();

    @Override
    public List<LinkResponse> getSpannableLinks(String value) {
        return linkUtils.getListLinkResponse(value);
    }
}
