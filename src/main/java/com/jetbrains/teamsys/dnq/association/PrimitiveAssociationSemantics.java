package com.jetbrains.teamsys.dnq.association;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.io.File;
import java.io.InputStream;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Reads and writes the properties and blobs of an entity.
 */
public class PrimitiveAssociationSemantics {

    /**
     * Returns the stored value, or nullValue when there is none.
     */
    public static <T> T get(Entity entity, String propertyName, Class<T> type, T nullValue) {
        Comparable value = entity.getProperty(propertyName);
        // type.cast throws ClassCastException when the stored value is of another type.
        return value == null ? nullValue : type.cast(value);
    }

    /**
     * Runs the rules that the class registered for the entity's type keeps on the property, then
     * stores the value; null clears it.
     */
    public static void set(Entity entity, String propertyName, Comparable value, Class type) {
        BasePersistentClassImpl persistentClass = DnqUtils.getPersistentClassInstance(entity, entity.getType());
        // When no class is registered for the type, the value is stored without any check.
        if (persistentClass != null) {
            // The check runs before the write, so a refused value leaves the old one in place. A
            // null value is checked too.
            persistentClass.checkProperty(propertyName, value);
        }
        if (value == null) {
            entity.deleteProperty(propertyName);
        } else {
            entity.setProperty(propertyName, value);
        }
    }

    /**
     * Returns a fresh stream over the stored content on every call, or null when there is none.
     */
    public static InputStream getBlob(Entity entity, String blobName) {
        return entity.getBlob(blobName);
    }

    public static void setBlob(Entity entity, String blobName, InputStream blob) {
        entity.setBlob(blobName, blob);
    }

    public static void setBlob(Entity entity, String blobName, File blob) {
        entity.setBlob(blobName, blob);
    }
}
