/*
 * Checks that a Long timestamp property holds a date in the future, as a PropertyConstraint.
 * isValid decides the result. getExceptionMessage builds the detailed text with the value printed
 * in UTC. getDisplayMessage returns the stored message, which the constructor sets to
 * DEFAULT_MESSAGE and setMessage can replace.
 */
package jetbrains.teamsys.dnq.runtime.constraints;

import com.jetbrains.teamsys.dnq.database.PropertyConstraint;

import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;

import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

@Deprecated
public class future extends PropertyConstraint<Long> {
    public static final String DEFAULT_MESSAGE = "should be a date in the future";
    private String myMessage;

    @Deprecated
    public future() {
        setMessage(DEFAULT_MESSAGE);
    }

    @Override
    public boolean isValid(Long propertyValue) {
        // Passes when the value equals null at millisecond precision or is later than the clock;
        // the clock is read on each call, so a value that passes now fails once that moment is
        // reached.
        return DateTimeOperations.compare(propertyValue, CompareType.EQ, null, DateTimeFieldType.millisOfSecond())
                || DateTimeOperations.compare(propertyValue, CompareType.GT, System.currentTimeMillis(), DateTimeFieldType.millisOfSecond());
    }

    @Override
    public String getExceptionMessage(String propertyName, Long propertyValue) {
        return String.format(
                "%s should be a date in the future but was %s",
                propertyName,
                DateTimeOperations.print(DateTimeOperations.convert(propertyValue, DateTimeZone.UTC), DateTimeFormat.fullDateTime(), null)
        );
    }

    @Override
    public String getDisplayMessage(String propertyName, Long propertyValue) {
        // Ignores the name and value, so every property using this constraint shows the same text.
        return getMessage();
    }

    public String getMessage() {
        return myMessage;
    }

    public void setMessage(String value) {
        myMessage = value;
    }
}
