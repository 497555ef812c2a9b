package jetbrains.teamsys.dnq.runtime.util;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;

/**
 * Holds the persistent class instance registered for each entity type.
 */
public class DnqUtils {

    /**
     * The map is static, so registrations are shared by every caller and last as long as the class
     * is loaded.
     */
    private static Map<String, BasePersistentClassImpl> persistentClassInstances = new HashMap<String, BasePersistentClassImpl>();

    /**
     * A later call for the same type replaces the earlier instance.
     */
    public static void setPersistentClassInstance(String entityType, BasePersistentClassImpl instance) {
        persistentClassInstances.put(entityType, instance);
    }

    /**
     * Returns the instance registered for entityType, or null when none is.
     */
    public static BasePersistentClassImpl getPersistentClassInstance(Entity entity, String entityType) {
        return persistentClassInstances.get(entityType);
    }
}
