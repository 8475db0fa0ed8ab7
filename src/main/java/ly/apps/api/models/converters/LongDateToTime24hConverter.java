/*
 * Formats epoch milliseconds as a 24-hour clock time in the app's configured default time zone,
 * and parses full date-time text back into milliseconds.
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

public class LongDateToTime24hConverter implements ActorConverter<String, Long> {

    private TimeZone timeZone;

    public LongDateToTime24hConverter() {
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
            // Pattern "k" counts hours from 1 to 24, so 00:15 in the zone prints as "24:15";
            // creating a formatter per call keeps SimpleDateFormat, which is not thread-safe, from
            // being shared.
            DateFormat formatter = new SimpleDateFormat("kk:mm");
            formatter.setTimeZone(timeZone);
            in = formatter.format(date);
        }
        return in;
    }

    @Override
    public Long from(String in) {
        Long out = null;
        if (in != null) {
            // Expects the full "yyyy/MM/dd kk:mm" form, not the time-only output of to();
            // unparseable text is printed and yields null.
            DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd kk:mm");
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
