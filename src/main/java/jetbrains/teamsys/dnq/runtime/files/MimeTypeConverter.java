/*
 * Picks a mime type for an uploaded file. The client's content type is kept when its top-level
 * category is in the known set. Otherwise the bytes are sniffed with the magic-mime detector that
 * the static block registers.
 */
package jetbrains.teamsys.dnq.runtime.files;

import eu.medsea.mimeutil.MimeUtil;
import eu.medsea.mimeutil.MimeUtil2;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MimeTypeConverter {

    private static Set<String> knownMimeCategories = new HashSet<String>();

    static {
        knownMimeCategories.add("text");
        knownMimeCategories.add("image");
        knownMimeCategories.add("audio");
        knownMimeCategories.add("video");
        knownMimeCategories.add("application");
        knownMimeCategories.add("chemical");
        knownMimeCategories.add("model");
        knownMimeCategories.add("font");
        knownMimeCategories.add("message");
        knownMimeCategories.add("multipart");
        MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector");
    }

    protected static Log log = LogFactory.getLog(MimeTypeConverter.class);


    public static String calculateMimeType(DiskFileItem diskFileItem) {
        String ct = diskFileItem.getContentType();
        // For example "image/png" is kept, while null, "foo/bar" or "png" (no slash, so the
        // category is "png") trigger sniffing.
        if (ct == null || !knownMimeCategories.contains(ct.split("/")[0])) {
            try (BufferedInputStream content = new BufferedInputStream(diskFileItem.getInputStream())) {
                ct = MimeUtil.getMostSpecificMimeType(MimeUtil.getMimeTypes(content)).toString();
            } catch (IOException ioe) {
                if (log.isWarnEnabled()) {
                    log.warn("Can't sniff mime type", ioe);
                }
            }

            // Only a null type falls back to unknown; if sniffing fails for a declared but
            // unrecognised type, that declared type is returned.
            if (ct == null)
                ct = MimeUtil2.UNKNOWN_MIME_TYPE.toString();
        }

        return ct;
    }
}
