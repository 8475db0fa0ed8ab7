/*
 * Formats epoch milliseconds as a 12-hour clock time with an AM/PM marker in the app's configured
 * default time zone, and parses full date-time text back into milliseconds.
 */
package ly.apps.api.models.converters;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ly.apps.api.services.modules.App;

import roboguice.RoboGuice;

public class LongDateToTimeConverter implements ActorConverter<String, Long> {

    private TimeZone timeZone;

    public LongDateToTimeConverter() {
    }

    /**
     * Must run before to() or from() so that the formatters get the zone; TimeZone.getTimeZone
     * falls back to GMT for an unknown ID.
     */
    @Override
    public void init(Context context) {
        App app = RoboGuice.getInjector(context).getInstance(App.class);
        timeZone = TimeZone.getTimeZone(app.getDefaultTimeZone());
        timeZone.useDaylightTime();
    }

    @Override
    public String to(Long out) {
        String in = null;
        if (out != null) {
            Date date = new Date(out);
            // Pattern "hh" counts hours from 01 to 12, so 13:05 prints as "01:05 PM" and 00:30 as
            // "12:30 AM" in an English locale, with the marker text following the default locale.
            DateFormat formatter = new SimpleDateFormat("hh:mm aa");
            formatter.setTimeZone(timeZone);
            in = formatter.format(date);
        }
        return in;
    }

    @Override
    public Long from(String in) {
        Long out = null;
        if (in != null) {
            // Expects the full "yyyy/MM/dd hh:mm aa" form, not the time-only output of to();
            // unparseable text is printed and yields null.
            DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd hh:mm aa");
            try {
                formatter.setTimeZone(timeZone);
                Date date = formatter.parse(in);
                out = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return out;
    }
}
