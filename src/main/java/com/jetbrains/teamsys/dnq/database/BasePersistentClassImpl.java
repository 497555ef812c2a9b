package com.jetbrains.teamsys.dnq.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;

/**
 * The base of persistent classes: makes their entities and keeps the rules on their properties.
 */
public class BasePersistentClassImpl {

    /**
     * Rules are kept per property name in the order they were added. checkProperty stops at the
     * first one that refuses.
     */
    private final Map<String, List<PropertyConstraint>> propertyConstraints = new HashMap<String, List<PropertyConstraint>>();

    protected Entity _constructor(String entityType) {
        return new Entity(entityType);
    }

    protected void addPropertyConstraint(String propertyName, PropertyConstraint constraint) {
        propertyConstraints.computeIfAbsent(propertyName, k -> new ArrayList<PropertyConstraint>()).add(constraint);
    }

    /**
     * Throws IllegalArgumentException with the rule's message when a rule on the property refuses
     * the value.
     */
    public void checkProperty(String propertyName, Object value) {
        // A property with no rules accepts any value.
        for (PropertyConstraint constraint : propertyConstraints.getOrDefault(propertyName, new ArrayList<PropertyConstraint>())) {
            // The call is raw, so a rule typed for String throws ClassCastException, not
            // IllegalArgumentException, on a value of another type.
            if (!constraint.isValid(value)) {
                throw new IllegalArgumentException(constraint.getExceptionMessage(propertyName, value));
            }
        }
    }
}
