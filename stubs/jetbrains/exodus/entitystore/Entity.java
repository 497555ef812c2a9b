/*
 * Stand-in for the entity store's Entity, which can't be had here: an in-memory entity that holds
 * its type, its properties and its blobs. A blob is read in full when it is set, so that it can be
 * read again and again and outlives the stream or file that it came from.
 */
package jetbrains.exodus.entitystore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class Entity {

    private final String type;
    private final Map<String, Comparable> properties = new HashMap<String, Comparable>();
    private final Map<String, byte[]> blobs = new HashMap<String, byte[]>();

    /**
     * Here an entity is built directly; in Xodus, Entity is an interface and entities come from a
     * StoreTransaction.
     */
    public Entity(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public Comparable getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Comparable value) {
        properties.put(name, value);
    }

    public void deleteProperty(String name) {
        properties.remove(name);
    }

    public InputStream getBlob(String name) {
        byte[] blob = blobs.get(name);
        return blob == null ? null : new ByteArrayInputStream(blob);
    }

    /**
     * Reads the stream to its end and closes it; a null stream removes the blob.
     */
    public void setBlob(String name, InputStream blob) {
        if (blob == null) {
            blobs.remove(name);
            return;
        }
        try (InputStream in = blob) {
            blobs.put(name, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void setBlob(String name, File blob) {
        try {
            blobs.put(name, Files.readAllBytes(blob.toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
