/*
 * Formats a Double as a dollar amount with exactly two decimals in the default locale, and parses
 * plain numbers back.
 */
package ly.apps.api.models.converters;

import android.content.Context;

import java.text.NumberFormat;

public class DoubleToCurrencyConverter implements ActorConverter<String, Double> {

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

    public String getFormatted(Double value, int decimals) {
        String out = "";
        // Zero and negative values give an empty string; 1234.5 gives "$1,234.50" under a US
        // locale, and from() cannot parse that form back.
        if (value > 0.0) {
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMinimumFractionDigits(decimals);
            nf.setMaximumFractionDigits(decimals);
            out = String.format("%s%s", "$", nf.format(value));
        }
        return out;
    }
}
