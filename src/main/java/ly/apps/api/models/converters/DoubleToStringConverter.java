/*
 * Converts between Double and locale-formatted text with exactly two decimals; it is registered by
 * default for Double-to-String properties.
 */
package ly.apps.api.models.converters;

import android.content.Context;

import java.text.NumberFormat;

public class DoubleToStringConverter implements ActorConverter<String, Double> {

    @Override
    public void init(Context context) {
    }

    @Override
    public Double from(String in) {
        return in != null? Double.parseDouble(in) : null;
    }

    @Override
    public String to(Double out) {
        return out != null? getFormatted(out, 2) : null;
    }

    /**
     * Example: 1234.5 gives "1,234.50" under a US locale; from() uses Double.parseDouble, which
     * rejects the grouped form.
     */
    public String getFormatted(Double value, int decimals) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(decimals);
        nf.setMaximumFractionDigits(decimals);
        return nf.format(value);
    }
}
