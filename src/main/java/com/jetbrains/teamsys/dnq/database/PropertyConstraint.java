package com.jetbrains.teamsys.dnq.database;

/**
 * A rule on the value of one property. A persistent class keeps its rules with
 * addPropertyConstraint, and a value that a rule refuses is not stored.
 */
public abstract class PropertyConstraint<T> {

    /**
     * This is also called with null when a property is cleared, so refusing null blocks clearing.
     */
    public abstract boolean isValid(T value);

    public abstract String getExceptionMessage(String propertyName, T value);

    public abstract String getDisplayMessage(String propertyName, T value);
}
