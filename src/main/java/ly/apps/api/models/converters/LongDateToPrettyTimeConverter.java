/*
 * Turns epoch milliseconds into relative text through PrettyTime, measured against the current
 * time. Null stays null, and from() always returns null.
 */
package ly.apps.api.models.converters;

import android.content.Context;

import java.util.Date;

import org.ocpsoft.pretty.time.PrettyTime;

public class LongDateToPrettyTimeConverter implements ActorConverter<String, Long> {

    public LongDateToPrettyTimeConverter() {
    }

    @Override
    public void init(Context context) {
    }

    @Override
    public String to(Long out) {
        String in = null;
        if (out != null) {
            in = new PrettyTime().format(new Date(out));
        }
        return in;
    }

    @Override
    public Long from(String in) {
        return null;
    }
}
