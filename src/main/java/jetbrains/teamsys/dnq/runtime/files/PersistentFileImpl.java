/*
 * Keeps a file as a persistent entity: the bytes go into the "content" blob, and name, extension,
 * size, charset and mimeType are stored as properties through PrimitiveAssociationSemantics. Each
 * static constructor looks up the instance that run() registered under the entity type name, then
 * calls the matching _constructor, which creates the entity through the base class and fills in
 * its properties. setName keeps "extension" in step with "name". getThumbnail decodes the blob
 * with ImageIO, shrinks it in scaleImage and returns the re-encoded bytes, or the original blob
 * when decoding or scaling fails. resample writes that result back, along with the size, mime type
 * and name held in a FileMeta.
 */
package jetbrains.teamsys.dnq.runtime.files;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.mortennobel.imagescaling.MultiStepRescaleOp;
import com.mortennobel.imagescaling.ThumpnailRescaleOp;

import eu.medsea.mimeutil.MimeUtil2;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.constraints.containsNone;
import jetbrains.exodus.util.LightByteArrayOutputStream;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PersistentFileImpl extends BasePersistentClassImpl {

    /**
     * Key under which run() registers this instance and the static constructor methods look it up
     * again.
     */
    private static String __ENTITY_TYPE__ = "PersistentFile";

    protected static Log log = LogFactory.getLog(PersistentFileImpl.class);

    public PersistentFileImpl() {
        // A name containing '/' or '\' breaks this constraint, though setName already cuts any
        // directory part off before storing.
        containsNone constraint = new containsNone();
        constraint.setChars("/\\");
        addPropertyConstraint("name", constraint);
    }

    public void run() {
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    /**
     * Size comes from file.length() at the moment of the call; for a missing file that is 0.
     */
    protected Entity _constructor(File file, String name, String entityType) {
        Entity result = super._constructor(entityType);
        PrimitiveAssociationSemantics.setBlob(result, "content", file);
        this.setName(name, result);
        PrimitiveAssociationSemantics.set(result, "size", file.length(), Long.class);
        return result;
    }

    /**
     * A stream gives no length up front, so this variant and the charset variants leave "size"
     * unset.
     */
    protected Entity _constructor(InputStream content, String name, String entityType) {
        Entity result = super._constructor(entityType);
        PrimitiveAssociationSemantics.setBlob(result, "content", content);
        this.setName(name, result);
        return result;
    }


    protected Entity _constructor(InputStream content, String name, String charset, String entityType) {
        Entity result = super._constructor(entityType);
        PrimitiveAssociationSemantics.setBlob(result, "content", content);
        this.setName(name, result);
        PrimitiveAssociationSemantics.set(result, "charset", charset, String.class);
        return result;
    }

    protected Entity _constructor(InputStream content, String name, String charset, String mimeType, String entityType) {
        Entity result = super._constructor(entityType);
        PrimitiveAssociationSemantics.setBlob(result, "content", content);
        this.setName(name, result);
        PrimitiveAssociationSemantics.set(result, "charset", charset, String.class);
        // Mime type is stored in lower case; a null value is stored as null.
        PrimitiveAssociationSemantics.set(result, "mimeType", (mimeType != null ? mimeType.toLowerCase() : mimeType), String.class);
        return result;
    }

    protected Entity _constructor(File content, String name, String mimeType, String entityType) {
        Entity result = super._constructor(entityType);
        PrimitiveAssociationSemantics.setBlob(result, "content", content);
        this.setName(name, result);
        PrimitiveAssociationSemantics.set(result, "mimeType", (mimeType != null ? mimeType.toLowerCase() : mimeType), String.class);
        PrimitiveAssociationSemantics.set(result, "size", content.length(), Long.class);
        return result;
    }

    protected Entity _constructor(final DiskFileItem diskFileItem, String entityType) {
        Entity result = super._constructor(entityType);
        // setContent supplies mime type, name, size and content, so no other property needs
        // setting here.
        this.setContent(diskFileItem, result);
        return result;
    }

    /**
     * Copies the blob and each stored property as is, including "trusted". It does not go through
     * setName, so the copied extension is kept even if it no longer matches the name.
     */
    protected Entity _constructor(final Entity persistentFile, String entityType) {
        Entity result = super._constructor(entityType);
        PrimitiveAssociationSemantics.setBlob(result, "content", PrimitiveAssociationSemantics.getBlob(persistentFile, "content"));
        PrimitiveAssociationSemantics.set(result, "name", PrimitiveAssociationSemantics.get(persistentFile, "name", String.class, null), String.class);
        PrimitiveAssociationSemantics.set(result, "extension", PrimitiveAssociationSemantics.get(persistentFile, "extension", String.class, null), String.class);
        PrimitiveAssociationSemantics.set(result, "size", PrimitiveAssociationSemantics.get(persistentFile, "size", Long.class, null), Long.class);
        PrimitiveAssociationSemantics.set(result, "charset", PrimitiveAssociationSemantics.get(persistentFile, "charset", String.class, null), String.class);
        PrimitiveAssociationSemantics.set(result, "mimeType", PrimitiveAssociationSemantics.get(persistentFile, "mimeType", String.class, null), String.class);
        PrimitiveAssociationSemantics.set(result, "trusted", PrimitiveAssociationSemantics.get(persistentFile, "trusted", Boolean.class, null), Boolean.class);

        return result;
    }

    /**
     * FilenameUtils.getName keeps what follows the last '/' or '\'. If that is empty, as for a
     * stored "dir/", the raw stored value is returned instead.
     */
    public String getName(Entity instance_) {
        String name = FilenameUtils.getName(PrimitiveAssociationSemantics.get(instance_, "name", String.class, null));
        return name == null || name.length() == 0 ? PrimitiveAssociationSemantics.get(instance_, "name", String.class, null) : name;
    }

    /**
     * Drops only the last extension, so "report.tar.gz" gives "report.tar".
     */
    public String getBaseName(Entity instance_) {
        return FilenameUtils.getBaseName(PrimitiveAssociationSemantics.get(instance_, "name", String.class, null));
    }

    /**
     * The extension is taken from the current name only when none is stored yet. For example,
     * "photo.jpg" with baseName "avatar" becomes "avatar.jpg"; with an empty extension the name
     * becomes baseName alone.
     */
    public void setBaseName(String baseName, Entity instance_) {
        if (PrimitiveAssociationSemantics.get(instance_, "extension", String.class, null) == null) {
            PrimitiveAssociationSemantics.set(instance_, "extension", FilenameUtils.getExtension(PrimitiveAssociationSemantics.get(instance_, "name", String.class, null)), String.class);
        }
        if (isNotEmptyString(PrimitiveAssociationSemantics.get(instance_, "extension", String.class, null))) {
            PrimitiveAssociationSemantics.set(instance_, "name", (baseName + "." + PrimitiveAssociationSemantics.get(instance_, "extension", String.class, null)), String.class);
        } else {
            PrimitiveAssociationSemantics.set(instance_, "name", baseName, String.class);
        }
    }

    /**
     * "C:\\docs\\a.txt" is stored as name "a.txt" with extension "txt". The extension is read back
     * from the stored name, so the two always agree, and a name without a dot gets "".
     */
    public void setName(String name, Entity instance_) {
        PrimitiveAssociationSemantics.set(instance_, "name", FilenameUtils.getName(name), String.class);
        PrimitiveAssociationSemantics.set(instance_, "extension", FilenameUtils.getExtension(PrimitiveAssociationSemantics.get(instance_, "name", String.class, null)), String.class);
    }

    public void setContent(DiskFileItem diskFileItem, Entity instance_) {
        try {
            // The mime type is worked out from the upload itself before name, size and content are
            // written.
            PrimitiveAssociationSemantics.set(instance_, "mimeType", MimeTypeConverter.calculateMimeType(diskFileItem), String.class);
            this.setName(diskFileItem.getName(), instance_);
            PrimitiveAssociationSemantics.set(instance_, "size", diskFileItem.getSize(), Long.class);
            // Items held in memory are stored from their stream; larger ones are stored from their
            // file on disk.
            if (diskFileItem.isInMemory()) {
                PrimitiveAssociationSemantics.setBlob(instance_, "content", diskFileItem.getInputStream());
            } else {
                PrimitiveAssociationSemantics.setBlob(instance_, "content", diskFileItem.getStoreLocation());
            }
        } catch (IOException e) {
            // IOException from getInputStream is rethrown unchecked, so callers need no throws
            // clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Decodes the whole blob into one String. It uses the stored charset, or the platform default
     * when none is set. An unknown charset name raises an IOException, which is rethrown as
     * RuntimeException. The stream is closed in every case.
     */
    public String getStringContent(Entity instance_) {
        InputStream content = null;
        try {
            final String charset = PrimitiveAssociationSemantics.get(instance_, "charset", String.class, null);
            content = PrimitiveAssociationSemantics.getBlob(instance_, "content");
            final InputStreamReader reader = charset == null ?
                    new InputStreamReader(content) :
                    new InputStreamReader(content, charset);
            final StringBuilder contentBuilder = new StringBuilder();
            // Reads one char at a time until read() returns -1 at end of stream.
            for (int ch = reader.read(); ch >= 0; ch = reader.read()) {
                contentBuilder.append((char) ch);
            }
            return contentBuilder.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(content);
        }
    }

    public boolean isImage(Entity instance_) {
        return FileMeta.mimeTypeIsImage(getMimeType(instance_));
    }

    /**
     * The emptiness check runs on the trimmed value, so a blank value falls back to MimeUtil2's
     * unknown type. A non-blank value is returned lower-cased but not trimmed.
     */
    public String getMimeType(Entity instance_) {
        return isNotEmptyMimeType(trimNullable(PrimitiveAssociationSemantics.get(instance_, "mimeType", String.class, null))) ?
                PrimitiveAssociationSemantics.get(instance_, "mimeType", String.class, null).toLowerCase() :
                MimeUtil2.UNKNOWN_MIME_TYPE.toString();
    }

    /**
     * Scales the image only when it is wider or taller than the box. For example, 300x100 against
     * 200x200 is scaled, while 150x150 is not. Each fallback returns a fresh blob stream, because
     * ImageIO.read has already consumed the first one.
     */
    public InputStream getThumbnail(int width, int height, boolean clip, FileMeta fileMeta, Entity instance_) {

        final InputStream content = PrimitiveAssociationSemantics.getBlob(instance_, "content");
        if (content != null) {
            try {


                // ImageIO.read returns null when no installed reader can decode the bytes.
                final BufferedImage image = ImageIO.read(content);

                //image is null if no image reader installed
                //return original stream
                if (image == null) {
                    return PrimitiveAssociationSemantics.getBlob(instance_, "content");
                }
                final int imageWidth = image.getWidth();
                final int imageHeight = image.getHeight();
                //return original stream if no scale necessary
                if (imageWidth <= width && imageHeight <= height) {
                    return PrimitiveAssociationSemantics.getBlob(instance_, "content");
                }

                // A caller may pass null, and then a FileMeta is built from this entity.
                if (fileMeta == null) {
                    fileMeta = new FileMeta(instance_);
                }
                fileMeta.usePngAsDefault();

                BufferedImage dstImage = scaleImage(image, width, height, clip, imageWidth, imageHeight, instance_);

                LightByteArrayOutputStream bos = new LightByteArrayOutputStream();
                // The scaled image is encoded in whatever format fileMeta reports after
                // usePngAsDefault().
                ImageIO.write(dstImage, fileMeta.getFormat(), bos);
                byte[] bytes = bos.toByteArray();
                // The encoded length goes into fileMeta so that resample can store it as "size".
                fileMeta.setSize(bytes.length);
                return new ByteArrayInputStream(bytes);
            } catch (ArrayIndexOutOfBoundsException aibe) {
                if (log.isInfoEnabled()) {
                    log.info("Failed to create thumbnail for image. Will return original image. " + aibe.getClass().getName() + " " + aibe.getMessage());
                }
                if (log.isTraceEnabled()) {
                    log.trace("", aibe);
                }
            } catch (IllegalArgumentException iae) {
                if (log.isInfoEnabled()) {
                    log.info("Failed to create thumbnail for image. Will return original image. " + iae.getClass().getName() + " " + iae.getMessage());
                }
                if (log.isTraceEnabled()) {
                    log.trace("", iae);
                }
            } catch (IIOException ioe) {
                if (log.isInfoEnabled()) {
                    log.info("Failed to create thumbnail for image. Will return original image. " + ioe.getClass().getName() + " " + ioe.getMessage());
                }
                if (log.isTraceEnabled()) {
                    log.trace("", ioe);
                }
            } catch (Throwable t) {
                if (log.isErrorEnabled()) {
                    log.error("Error while creating thumbnail. Will return original image.", t);
                }
            } finally {
                try {
                    // Closes the first stream in every case, including after the successful return
                    // above.
                    content.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
        // Reached when the blob is null or after a caught failure.
        return PrimitiveAssociationSemantics.getBlob(instance_, "content");
    }

    public void resize(int width, int height, Entity instance_) {
        // Fits inside the box without cropping.
        resample(width, height, false, instance_);
    }

    public void resize(int width, int height, boolean crop, Entity instance_) {
        resample(width, height, crop, instance_);
    }

    /**
     * Replaces the stored content with the result of getThumbnail. The size, mime type and name
     * are then read from fileMeta, so they must be read after getThumbnail has filled it in.
     */
    public void resample(int width, int height, boolean crop, Entity instance_) {
        FileMeta fileMeta = new FileMeta(instance_);
        PrimitiveAssociationSemantics.setBlob(instance_, "content", getThumbnail(width, height, crop, fileMeta, instance_));
        PrimitiveAssociationSemantics.set(instance_, "size", fileMeta.getSize(), Long.class);
        PrimitiveAssociationSemantics.set(instance_, "mimeType", fileMeta.getMimeType(), String.class);
        PrimitiveAssociationSemantics.set(instance_, "name", fileMeta.getName(), String.class);
    }

    /**
     * Scales to fit inside width x height, or with clip to cover it and crop. For an 800x600 image
     * and a 200x200 box, dWidth is 0.25 and dHeight about 0.333. Fit uses 0.25 and gives 200x150.
     * Clip uses 0.333, scales to 267x200, then crops to 200x200.
     */
    private BufferedImage scaleImage(BufferedImage image, int width, int height, boolean clip, int imageWidth, int imageHeight, Entity instance_) {
        // First get the image size and ratio

        final double dWidth = (double) width / imageWidth;
        final double dHeight = (double) height / imageHeight;

        // keep the aspect ratio; never scale up
        double dscale = Math.min(1.0, (clip ? Math.max(dWidth, dHeight) : Math.min(dWidth, dHeight)));

        // strong downscaling uses the thumbnail filter
        boolean thumbnail = dscale < FileMeta.MAX_RESAMPLING_RATIO;


        // The scaled sides are rounded, so a side that should fill the box is not one pixel short.
        final int scaleW = (int) Math.round(imageWidth * dscale);
        final int scaleH = (int) Math.round(imageHeight * dscale);
        // With clip, one scaled side can exceed the box, as 267 does against 200. The crop size is
        // capped to the box, while a fitting side keeps its scaled value.
        final int imageW = scaleW > width ? width : scaleW;
        final int imageH = scaleH > height ? height : scaleH;

        ColorModel cm = image.getColorModel();
        // The raster is built from the source color model at the full scaled size, so the
        // destination keeps the source's pixel layout and alpha handling.
        WritableRaster rs = cm.createCompatibleWritableRaster(scaleW, scaleH);
        BufferedImage dstImage = new BufferedImage(cm, rs, cm.isAlphaPremultiplied(), null);


        BufferedImageOp op = thumbnail ? new ThumpnailRescaleOp(scaleW, scaleH) : new MultiStepRescaleOp(scaleW, scaleH);
        op.filter(image, dstImage);
        // The crop starts at the top-left corner, so with clip the right or bottom overflow is cut
        // off.
        return clip ? dstImage.getSubimage(0, 0, imageW, imageH) : dstImage;
    }

    public static Entity constructor(File file, String name) {
        // Looks up the instance registered under "PersistentFile" and casts it to this class
        // before creating the entity.
        return ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(file, name, __ENTITY_TYPE__);
    }

    public static Entity constructor(InputStream content, String name) {
        return ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(content, name, __ENTITY_TYPE__);
    }

    public static Entity constructor(InputStream content, String name, String charset) {
        return ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(content, name, charset, __ENTITY_TYPE__);
    }

    public static Entity constructor(InputStream content, String name, String charset, String mimeType) {
        return ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(content, name, charset, mimeType, __ENTITY_TYPE__);
    }

    public static Entity constructor(File content, String name, String mimeType) {
        return ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(content, name, mimeType, __ENTITY_TYPE__);
    }

    public static Entity constructor(DiskFileItem diskFileItem) {
        return ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(diskFileItem, __ENTITY_TYPE__);
    }

    /**
     * Creates a new entity with the same blob and properties as persistentFile.
     */
    protected static Entity constructor(Entity persistentFile) {
        return ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(persistentFile, __ENTITY_TYPE__);
    }


    public static boolean isNotEmptyString(String str) {
        return str != null && str.length() > 0;
    }

    public static boolean isNotEmptyMimeType(String str) {
        // Performs the same test as isNotEmptyString: it is false for null or "".
        return str != null && str.length() > 0;
    }

    public static String trimNullable(String str) {
        // Trims the string and leaves null as null.
        return (str == null) ? null : str.trim();
    }

}
