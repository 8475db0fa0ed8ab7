/*
 * Passes strings through unchanged in both directions; init needs no context.
 */
package ly.apps.api.models.converters;

import android.content.Context;

public class StringToSpannableStringDefaultConverter implements ActorConverter<String, String> {

    @Override
    public void init(Context context) {

    }

    @Override
    public String to(String in) {
        return in;
    }

    @Override
    public String from(String in) {
        return in;
    }
}
