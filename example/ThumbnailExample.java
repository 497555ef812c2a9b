/*
 * Stores the image file named by the first argument as an upload with no declared content type,
 * then prints the name, MIME type, image flag and dimension recorded for it. It then writes a
 * thumbnail that fits within 100 by 100 to the path named by the second argument. Both persistent
 * classes are registered before any entity is made.
 */
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.files.FileMeta;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.files.PersistentImageFileImpl;

import org.apache.commons.fileupload.disk.DiskFileItem;

/**
 * Stores an image as an upload with no declared type, prints what was stored and writes a
 * thumbnail: java ThumbnailExample.java IMAGE THUMBNAIL
 */
public class ThumbnailExample {
    public static void main(String[] args) throws Exception {
        // The host's part: register the persistent classes.
        new PersistentFileImpl().run();
        PersistentImageFileImpl images = new PersistentImageFileImpl();
        images.run();

        File image = new File(args[0]);
        // A null content type leaves the MIME type to be worked out from the bytes. Contents up to
        // 1 << 20 = 1,048,576 bytes stay in memory.
        DiskFileItem upload = new DiskFileItem("file", null, false, image.getName(), 1 << 20, null);
        try (OutputStream out = upload.getOutputStream()) {
            Files.copy(image.toPath(), out);
        }
        Entity entity = PersistentImageFileImpl.constructor(upload);

        System.out.println("name: " + images.getName(entity));
        System.out.println("mime type: " + images.getMimeType(entity));
        System.out.println("image: " + images.isImage(entity));
        System.out.println("dimension: " + FileMeta.countDimension(entity));

        // With false the thumbnail keeps its proportions inside the box rather than being clipped
        // to fill it.
        try (InputStream thumbnail = images.getThumbnail(100, 100, false, null, entity)) {
            Files.copy(thumbnail, new File(args[1]).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
