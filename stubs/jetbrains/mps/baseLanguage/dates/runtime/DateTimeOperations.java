/*
 * Stand-in for the date language runtime's DateTimeOperations, which can't be had here: compares,
 * converts and prints moments (milliseconds since the epoch) through joda-time.
 */
package jetbrains.mps.baseLanguage.dates.runtime;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.ReadableInstant;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeOperations {

    /**
     * Two nulls are EQ; a null against a moment is neither EQ, GT nor LT. Otherwise both moments
     * are rounded down to the precision field and compared.
     */
    public static boolean compare(Long left, CompareType type, Long right, DateTimeFieldType precision) {
        if (left == null || right == null) {
            return left == right && type == CompareType.EQ;
        }
        int result = Long.compare(roundFloor(left, precision), roundFloor(right, precision));
        switch (type) {
            case EQ:
                return result == 0;
            case GT:
                return result > 0;
            default:
                return result < 0;
        }
    }

    private static long roundFloor(long millis, DateTimeFieldType precision) {
        return new DateTime(millis).property(precision).roundFloorCopy().getMillis();
    }

    public static DateTime convert(Long millis, DateTimeZone zone) {
        return new DateTime(millis, zone);
    }

    /**
     * A null locale means the default one.
     */
    public static String print(ReadableInstant moment, DateTimeFormatter formatter, Locale locale) {
        return formatter.withLocale(locale == null ? Locale.getDefault() : locale).print(moment);
    }
}
