/*
 * Stand-in for the entity store's containsNone rule, which can't be had here: refuses a value that
 * contains any of the given chars; null passes.
 */
package jetbrains.exodus.entitystore.constraints;

import com.jetbrains.teamsys.dnq.database.PropertyConstraint;

import org.apache.commons.lang3.StringUtils;

public class containsNone extends PropertyConstraint<String> {

    private String chars = "";

    public void setChars(String chars) {
        this.chars = chars;
    }

    @Override
    public boolean isValid(String value) {
        return StringUtils.containsNone(value, chars);
    }

    @Override
    public String getExceptionMessage(String propertyName, String value) {
        return propertyName + " should contain none of [" + chars + "] but was " + value;
    }

    @Override
    public String getDisplayMessage(String propertyName, String value) {
        return propertyName + " should contain none of [" + chars + "]";
    }
}
