/*
 * Converts between epoch milliseconds and Date, passing null through as null; it is registered by
 * default so Long model values can fill Date setters.
 */
package ly.apps.api.models.converters;

import android.content.Context;

import java.util.Date;

public class LongDateToDateConverter implements ActorConverter<Date, Long> {

    @Override
    public void init(Context context) {
    }

    @Override
    public Date to(Long out) {
        Date in = null;
        if (out != null) {
            in = new Date(out);
        }
        return in;
    }

    @Override
    public Long from(Date in) {
        Long out = null;
        if (in != null) {
            out = in.getTime();
        }
        return out;
    }
}
