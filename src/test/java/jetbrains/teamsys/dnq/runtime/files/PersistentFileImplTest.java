/*
 * Builds file and image entities from files, streams, uploads and other entities, and checks the
 * properties and content they hold. Blank PNGs of known sizes are used to check type detection,
 * renaming rules, thumbnails, resizing and resampling. The persistent classes are registered once
 * for the whole class, and the file class is then fetched back from the per-type registry.
 * Temporary files live in a per-test folder.
 */
package jetbrains.teamsys.dnq.runtime.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistentFileImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static PersistentFileImpl files;

    /**
     * Registering both types lets the per-type lookup in DnqUtils find a class for either kind of
     * entity. The cast assumes that run registered a PersistentFileImpl under "PersistentFile".
     */
    @BeforeClass
    public static void register() {
        new PersistentFileImpl().run();
        new PersistentImageFileImpl().run();
        files = (PersistentFileImpl) DnqUtils.getPersistentClassInstance(null, "PersistentFile");
    }

    /**
     * A new RGB BufferedImage is all black, so only the width and height vary between these PNGs.
     */
    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private File pngFile(String name, int width, int height) throws IOException {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), png(width, height));
        return file;
    }

    /**
     * A threshold of 0 sends every written byte to a file under the temporary folder. A positive
     * threshold keeps these small PNGs in memory. The name includes a directory, which the stored
     * name is expected to drop.
     */
    private DiskFileItem upload(String contentType, byte[] bytes, int sizeThreshold) throws IOException {
        DiskFileItem item = new DiskFileItem("file", contentType, false, "dir/up.png", sizeThreshold, tmp.getRoot());
        try (OutputStream out = item.getOutputStream()) {
            out.write(bytes);
        }
        return item;
    }

    private static Dimension dimension(InputStream image) throws IOException {
        BufferedImage read = ImageIO.read(image);
        return new Dimension(read.getWidth(), read.getHeight());
    }

    private static byte[] content(Entity entity) throws IOException {
        return entity.getBlob("content").readAllBytes();
    }

    @Test
    public void constructorsStoreContentAndWhatTheyRecord() throws IOException {
        File file = pngFile("pic.png", 4, 3);
        // The extension is taken from the given name, not from the file: a PNG stored as
        // "dir/a.txt" records "txt". The size is the file's length in bytes.
        Entity fromFile = PersistentFileImpl.constructor(file, "dir/a.txt");
        assertEquals("PersistentFile", fromFile.getType());
        assertEquals("a.txt", fromFile.getProperty("name"));
        assertEquals("txt", fromFile.getProperty("extension"));
        assertEquals(file.length(), fromFile.getProperty("size"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), content(fromFile));

        Entity typed = PersistentImageFileImpl.constructor(file, "b.png", "IMAGE/PNG");
        assertEquals("PersistentImageFile", typed.getType());
        // A declared type of "IMAGE/PNG" is stored in lower case.
        assertEquals("image/png", typed.getProperty("mimeType"));
        assertEquals(file.length(), typed.getProperty("size"));

        byte[] text = "h\u00e9llo".getBytes("UTF-16");
        // This four-argument stream form takes the name, charset and MIME type, in that order.
        Entity stream = PersistentImageFileImpl.constructor(new ByteArrayInputStream(text), "c.txt", "UTF-16", "Text/Plain");
        assertEquals("PersistentImageFile", stream.getType());
        assertEquals("UTF-16", stream.getProperty("charset"));
        assertEquals("text/plain", stream.getProperty("mimeType"));
        assertEquals("UTF-8", PersistentFileImpl.constructor(new ByteArrayInputStream(text), "d", "UTF-8").getProperty("charset"));
        assertEquals("e", PersistentImageFileImpl.constructor(new ByteArrayInputStream(text), "e").getProperty("name"));

        // Copying an entity into a plain file entity carries over its name, extension, charset,
        // MIME type and content.
        Entity copy = PersistentFileImpl.constructor(stream);
        assertEquals("PersistentFile", copy.getType());
        for (String property : new String[]{"name", "extension", "charset", "mimeType"}) {
            assertEquals(stream.getProperty(property), copy.getProperty(property));
        }
        assertArrayEquals(text, content(copy));
    }

    @Test
    public void uploadsInMemoryAndOnDiskAreStored() throws IOException {
        byte[] bytes = png(4, 3);
        // The loop covers both storage cases: 1 << 20 keeps the upload in memory, and 0 puts it on
        // disk.
        for (int sizeThreshold : new int[]{1 << 20, 0}) {
            DiskFileItem item = upload("image/png", bytes, sizeThreshold);
            assertEquals(sizeThreshold > 0, item.isInMemory());
            Entity entity = PersistentImageFileImpl.constructor(item);
            // The upload is deleted before its content is read, so the check passes only if the
            // constructor copied the bytes when it ran.
            item.delete();
            assertEquals("PersistentImageFile", entity.getType());
            assertEquals("up.png", entity.getProperty("name"));
            assertEquals("image/png", entity.getProperty("mimeType"));
            assertEquals((long) bytes.length, entity.getProperty("size"));
            assertArrayEquals(bytes, content(entity));
        }
    }

    @Test
    public void uploadsOfUnknownTypeAreSniffedAndKnownTypesKept() throws IOException {
        byte[] bytes = png(4, 3);
        // A type that is not recognised, an upper-case one and a missing one all resolve to
        // image/png for PNG bytes.
        for (String declared : new String[]{"foo/bar", "IMAGE/png", null}) {
            assertEquals("image/png", MimeTypeConverter.calculateMimeType(upload(declared, bytes, 1 << 20)));
            Entity entity = PersistentFileImpl.constructor(upload(declared, bytes, 1 << 20));
            assertEquals("image/png", files.getMimeType(entity));
            assertEquals(new Dimension(4, 3), FileMeta.countDimension(entity));
        }
        // A recognised declared type is kept as it is, even when the bytes are a PNG.
        assertEquals("image/gif", MimeTypeConverter.calculateMimeType(upload("image/gif", bytes, 1 << 20)));

        // A one-element array lets the anonymous stream record its close, because locals captured
        // by it must be effectively final.
        final boolean[] closed = {false};
        DiskFileItem sniffed = new DiskFileItem("file", "foo/bar", false, "up.png", 1 << 20, tmp.getRoot()) {
            @Override
            public InputStream getInputStream() throws IOException {
                return new FilterInputStream(super.getInputStream()) {
                    @Override
                    public void close() throws IOException {
                        closed[0] = true;
                        super.close();
                    }
                };
            }
        };
        try (OutputStream out = sniffed.getOutputStream()) {
            out.write(bytes);
        }
        assertEquals("image/png", MimeTypeConverter.calculateMimeType(sniffed));
        // Detecting the type has to close the stream it opened on the upload.
        assertTrue(closed[0]);
    }

    @Test
    public void namesKeepTheirExtensionAndRefuseSeparators() {
        // The directory is dropped. The base name is the name without its extension, so
        // setBaseName("summary") gives "summary.pdf".
        Entity entity = PersistentFileImpl.constructor(new ByteArrayInputStream(new byte[0]), "/tmp/report.pdf");
        assertEquals("report.pdf", files.getName(entity));
        assertEquals("report", files.getBaseName(entity));
        files.setBaseName("summary", entity);
        assertEquals("summary.pdf", files.getName(entity));
        Entity image = PersistentImageFileImpl.constructor(new ByteArrayInputStream(new byte[0]), "scan");
        // Both entity kinds refuse a base name containing "/" with an IllegalArgumentException
        // that names the value, and they leave the stored name unchanged.
        for (Entity refusing : new Entity[]{entity, image}) {
            String name = files.getName(refusing);
            try {
                files.setBaseName("a/b", refusing);
                fail();
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().contains("a/b"));
            }
            assertEquals(name, files.getName(refusing));
        }
        // Backslash paths are cut to their last segment too, and the extension is updated along
        // with the name.
        files.setName("C:\\docs\\a.txt", entity);
        assertEquals("a.txt", files.getName(entity));
        assertEquals("txt", entity.getProperty("extension"));
    }

    @Test
    public void contentIsReadInItsCharsetAndTypesAreReported() throws IOException {
        Entity text = PersistentFileImpl.constructor(new ByteArrayInputStream("h\u00e9llo".getBytes("UTF-16")), "a.txt", "UTF-16");
        // The content is decoded with the stored UTF-16 charset. When no MIME type was given, the
        // reported type is application/octet-stream and the file is not treated as an image.
        assertEquals("h\u00e9llo", files.getStringContent(text));
        assertEquals("application/octet-stream", files.getMimeType(text));
        assertFalse(files.isImage(text));
        Entity image = PersistentFileImpl.constructor(new ByteArrayInputStream(png(4, 3)), "a.png", null, "image/png");
        assertEquals("image/png", files.getMimeType(image));
        assertTrue(files.isImage(image));
    }

    @Test
    public void thumbnailsFitClipOrGiveTheOriginalBack() throws IOException {
        Entity image = PersistentImageFileImpl.constructor(pngFile("big.png", 800, 600), "big.png", "image/png");
        // Fitting 800x600 into 200x200 scales it by 0.25 to 200x150, while clipping fills the full
        // 200x200.
        assertEquals(new Dimension(200, 150), dimension(files.getThumbnail(200, 200, false, null, image)));
        assertEquals(new Dimension(200, 200), dimension(files.getThumbnail(200, 200, true, null, image)));
        // When the box is larger than the image, or the content is not an image, the original
        // bytes come back unchanged. Making thumbnails leaves the stored 800x600 dimension as it
        // was.
        assertArrayEquals(content(image), files.getThumbnail(1000, 1000, false, null, image).readAllBytes());
        Entity text = PersistentFileImpl.constructor(new ByteArrayInputStream(new byte[]{1, 2, 3}), "a.txt");
        assertArrayEquals(new byte[]{1, 2, 3}, files.getThumbnail(1, 1, false, null, text).readAllBytes());
        assertEquals(new Dimension(800, 600), FileMeta.countDimension(image));
    }

    @Test
    public void resizeAndResampleRewriteContentSizeTypeAndName() throws IOException {
        Entity image = PersistentImageFileImpl.constructor(pngFile("scan.xyz", 800, 600), "scan.xyz", "image/x-unknown");
        // Resizing rewrites the content as a PNG: the name "scan.xyz" becomes "scan.png", the MIME
        // type becomes image/png, and the size becomes the new content length. 800x600 becomes
        // 200x150.
        files.resize(200, 200, image);
        assertEquals("scan.png", image.getProperty("name"));
        assertEquals("image/png", image.getProperty("mimeType"));
        assertEquals((long) content(image).length, image.getProperty("size"));
        assertEquals(new Dimension(200, 150), FileMeta.countDimension(image));
        // Resampling with clipping fills the 100x100 box exactly.
        files.resample(100, 100, true, image);
        assertEquals(new Dimension(100, 100), FileMeta.countDimension(image));
    }

    @Test
    public void streamMadeImagesResizeAndScaledSidesFillTheBox() throws IOException {
        Entity stream = PersistentImageFileImpl.constructor(new ByteArrayInputStream(png(800, 600)), "a.png", null, "image/png");
        // An image made from a stream can be thumbnailed and resized just like one made from a
        // file.
        assertEquals(new Dimension(200, 150), dimension(files.getThumbnail(200, 200, false, null, stream)));
        files.resize(200, 200, stream);
        assertEquals(new Dimension(200, 150), FileMeta.countDimension(stream));
        assertEquals((long) content(stream).length, stream.getProperty("size"));

        Entity square = PersistentImageFileImpl.constructor(pngFile("square.png", 700, 700), "square.png", "image/png");
        // A 700x700 square scaled into 90x90 must give exactly 90 on each side, both for a clipped
        // thumbnail and for a resize.
        assertEquals(new Dimension(90, 90), dimension(files.getThumbnail(90, 90, true, null, square)));
        files.resize(90, 90, square);
        assertEquals(new Dimension(90, 90), FileMeta.countDimension(square));
    }
}
