/*
 * Holds the size, mime type, image output format and name of a stored file entity, read once in
 * the constructor. The mime type is cut to its bare type before the format is looked up from it,
 * so the format is the first format name of an ImageIO writer for that type, or null when there is
 * none. usePngAsDefault and forcePng switch format, mime type and name to PNG together. The static
 * countDimension reads image width and height from the entity's content blob.
 */
package jetbrains.teamsys.dnq.runtime.files;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileMeta {

    public static double MAX_RESAMPLING_RATIO = 0.05; // 5 %

    protected static Log log = LogFactory.getLog(FileMeta.class);

    private long size = -1;

    private String mimeType = null;

    private String format = null;

    private String name = null;

    public FileMeta(Entity file) {
        // An entity without a size, such as one made from a stream, keeps -1.
        size = PrimitiveAssociationSemantics.get(file, "size", Long.class, -1L);
        // Parameters after ';' are dropped so the writer lookup gets a bare type such as
        // "image/jpeg".
        mimeType = stripMimeTypeSubHeaders(PrimitiveAssociationSemantics.get(file, "mimeType", String.class, null));
        name = PrimitiveAssociationSemantics.get(file, "name", String.class, null);

        // Must run after mimeType is assigned, since the lookup reads that field.
        format = getImageWriterFormat();
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFormat() {
        return format;
    }

    public String getName() {
        return name;
    }

    public void usePngAsDefault() {
        // keep the current format if it is already set
        if (format == null) {
            format = "PNG";
            mimeType = "image/png";
            // Only the last extension is replaced, so "photo.jpg" becomes "photo.png".
            name = FilenameUtils.removeExtension(name) + ".png";
        }
    }

    public void forcePng() {
        // Clearing format makes the PNG switch apply even when a writer format was already found.
        format = null;
        usePngAsDefault();
    }

    /**
     * Returns null if ImageWriter for this mimeType not found.
     *
     * @return format in which the image should be saved
     */
    private String getImageWriterFormat() {
        String writerFormatName = null;
        if (isNotEmpty(mimeType)) {
            // An empty or null mime type skips the lookup and leaves the result null.
            Iterator<ImageWriter> imageWriters = ImageIO.getImageWritersByMIMEType(mimeType);
            if (imageWriters.hasNext()) {
                ImageWriter imageWriter = imageWriters.next();
                // Only the first writer is used, and of its provider only the first format name.
                String[] formatNames = imageWriter.getOriginatingProvider().getFormatNames();
                if (formatNames.length > 0) {
                    writerFormatName = formatNames[0];
                }
                imageWriter.dispose();
            }
        }
        return writerFormatName;
    }

    public static Dimension countDimension(Entity file) {
        InputStream content = PrimitiveAssociationSemantics.getBlob(file, "content");
        if (content != null) {
            try {
                // The mime type comes from the PersistentFile class instance, not from a FileMeta.
                String mimeType = ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(file, "PersistentFile")).getMimeType(file);

                if (mimeTypeIsImage(mimeType)) {
                    Iterator<ImageReader> readers = ImageIO.getImageReadersByMIMEType(mimeType);
                    // Each reader is tried in turn; the first one that reads the size returns it.
                    while (readers.hasNext()) {
                        ImageReader reader = readers.next();
                        ImageInputStream iis = null;
                        try {
                            iis = ImageIO.createImageInputStream(content);
                            reader.setInput(iis);
                            // The size is taken from the first image in the stream, at the index
                            // getMinIndex reports.
                            int minIndex = reader.getMinIndex();
                            int width = reader.getWidth(minIndex);
                            int height = reader.getHeight(minIndex);
                            // The finally blocks still run on this return, disposing the reader
                            // and closing both streams.
                            return new Dimension(width, height);
                        } catch (IOException e) {
                            if (log.isDebugEnabled()) {
                                log.debug("Can't calculate dimension for file [" + PrimitiveAssociationSemantics.get(file, "name", String.class, null) + "] as mime type " + mimeType, e);
                            }
                        } finally {
                            reader.dispose();
                            IOUtils.closeQuietly(iis);
                        }

                        // reopen the content for the next reader
                        content.close();
                        content = PrimitiveAssociationSemantics.getBlob(file, "content");
                        if (content == null) {
                            if (log.isErrorEnabled()) {
                                log.error("Repeatable read of file.content returs null for file " + file);
                            }
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("Error while reading an image (possible unknown image type)", e);
                }
            } finally {
                IOUtils.closeQuietly(content);
            }
        }

        // -1 by -1 stands for no content, a non-image type, or no reader succeeding.
        return new Dimension(-1, -1);
    }

    public static String stripMimeTypeSubHeaders(String mimeType) {
        if (mimeType == null || mimeType.length() == 0)
            return mimeType;

        int index = mimeType.indexOf(';');
        if (index < 0)
            return mimeType;

        // For example "text/html; charset=UTF-8" gives "text/html"; null and empty input come back
        // unchanged.
        return StringUtils.substring(mimeType, 0, index);
    }

    public static boolean mimeTypeIsImage(String mimeType) {
        return mimeType.startsWith("image/");
    }

    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }

}
