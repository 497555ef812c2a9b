/*
 * Adds a second entity type, "PersistentImageFile", that reuses all of PersistentFileImpl's
 * behaviour. Each _constructor override forwards unchanged to the parent, which creates the entity
 * under the entityType it is handed. The static constructors pass this class's own type name and
 * look up the instance that run() registered under it. There is no static copy constructor from an
 * existing Entity here.
 */
package jetbrains.teamsys.dnq.runtime.files;

import java.io.File;
import java.io.InputStream;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;

public class PersistentImageFileImpl extends PersistentFileImpl {

    /**
     * This field hides the parent's field, so the parent's static constructors still register and
     * look up "PersistentFile", while those below use "PersistentImageFile".
     */
    private static String __ENTITY_TYPE__ = "PersistentImageFile";

    public PersistentImageFileImpl() {
    }

    public void run() {
        // Must run before any of the static constructors below, which fetch this instance by the
        // same key.
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    protected Entity _constructor(File file, String name, String entityType) {
        // The entity type is passed through, so the entity is created as whatever type the caller
        // names.
        return super._constructor(file, name, entityType);
    }

    protected Entity _constructor(InputStream content, String name, String entityType) {
        return super._constructor(content, name, entityType);
    }


    protected Entity _constructor(InputStream content, String name, String charset, String entityType) {
        return super._constructor(content, name, charset, entityType);
    }

    protected Entity _constructor(InputStream content, String name, String charset, String mimeType, String entityType) {
        return super._constructor(content, name, charset, mimeType, entityType);
    }

    protected Entity _constructor(File content, String name, String mimeType, String entityType) {
        return super._constructor(content, name, mimeType, entityType);
    }

    protected Entity _constructor(final DiskFileItem diskFileItem, String entityType) {
        return super._constructor(diskFileItem, entityType);
    }

    public static Entity constructor(File file, String name) {
        // Casts to this class, so the instance registered under "PersistentImageFile" must be a
        // PersistentImageFileImpl.
        return ((PersistentImageFileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(file, name, __ENTITY_TYPE__);
    }

    public static Entity constructor(InputStream content, String name) {
        return ((PersistentImageFileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(content, name, __ENTITY_TYPE__);
    }

    public static Entity constructor(InputStream content, String name, String charset) {
        return ((PersistentImageFileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(content, name, charset, __ENTITY_TYPE__);
    }

    public static Entity constructor(InputStream content, String name, String charset, String mimeType) {
        return ((PersistentImageFileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(content, name, charset, mimeType, __ENTITY_TYPE__);
    }

    public static Entity constructor(File content, String name, String mimeType) {
        return ((PersistentImageFileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(content, name, mimeType, __ENTITY_TYPE__);
    }

    public static Entity constructor(DiskFileItem diskFileItem) {
        return ((PersistentImageFileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(diskFileItem, __ENTITY_TYPE__);
    }

}
