/*
 * Formats a float, read as milliseconds since the epoch, as a medium-length date in the device's
 * default locale.
 */
package nmas.chess;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class DateAxisFormatter extends s0.e_2 {

    @Override
    public String d(float value) {
        long epochTime = (long) value;
        Date date = new Date(epochTime);
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
    }
}
