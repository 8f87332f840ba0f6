/*
 * Formats a Date in the device's default time zone as day.month.year hours:minutes:seconds
 * followed by a zone offset. It returns an empty string for null and for any failure, which is
 * logged.
 */
package app.tracking;

import android.os.Build;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

abstract class DateFormatter {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss Z", Locale.US);

    static String format(Date date) {
        if (date == null) {
            return "";
        }
        try {
            // Reset on every call so the shared formatter follows changes to the device time zone.
            dateFormat.setTimeZone(TimeZone.getDefault());
            // from API 26+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss Z");
                // Milliseconds are cut to whole seconds first, which the seconds-precision pattern
                // would drop anyway.
                ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochSecond(TimeUnit.MILLISECONDS.toSeconds(date.getTime())), ZoneId.of(TimeZone.getDefault().getID()));
                return dateTimeFormatter.format(zonedDateTime);
            }
            // older devices
            return dateFormat.format(date);
        } catch (AssertionError assertionError) {
            Logger.error("AssertionError occurred while parsing Date to String");
            return "";
        } catch (Exception exception) {
            Logger.error("Exception occurred while parsing Date to String");
            return "";
        }
    }
}
