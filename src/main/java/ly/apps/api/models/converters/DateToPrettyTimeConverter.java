/*
 * Turns a Date into relative text through PrettyTime, measured against the moment to() runs. Null
 * stays null, and from() always returns null.
 */
package ly.apps.api.models.converters;

import android.content.Context;

import java.util.Date;

import org.ocpsoft.pretty.time.PrettyTime;

public class DateToPrettyTimeConverter implements ActorConverter<String, Date> {

    public DateToPrettyTimeConverter() {
    }

    @Override
    public void init(Context context) {
    }

    @Override
    public String to(Date out) {
        String in = null;
        if (out != null) {
            in = new PrettyTime().format(out);
        }
        return in;
    }

    @Override
    public Date from(String in) {
        return null;
    }
}
