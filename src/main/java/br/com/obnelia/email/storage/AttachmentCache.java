/*
 * Handles inline attachment files kept directly in the app cache directory. clearCache deletes
 * those files. toDataUri reads one back, unmasks it with AesCrypto to get its Base64 text, and
 * builds a data URI from that text and the attachment's MIME type.
 */
package br.com.obnelia.email.storage;

import android.content.Context;

import br.com.obnelia.email.mechanism.security.AesCrypto;
import br.com.obnelia.emailstorage.entity.Attachment;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Inline attachments are downloaded to the cache dir, Base64 encoded and masked, instead of
 * Downloads.
 */
public final class AttachmentCache {

    /**
     * Removes the inline attachment files, which are kept right in the cache dir; its subfolders
     * are left alone.
     */
    public static void clearCache(Context context) {
        // listFiles returns null when the directory can't be listed, hence the check. The results
        // of delete are ignored, so a file that can't be removed stays without notice.
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Returns a data uri with the downloaded inline attachment, to stand in for its "cid:"
     * reference; an unreadable file gives an empty uri.
     */
    public static String toDataUri(Attachment attachment) {
        // the attachment's content type is kept in path, parameters after ";" are dropped
        String mimeType = attachment.mimeType != null ? attachment.mimeType : "";
        if (mimeType.contains(";")) {
            mimeType = mimeType.substring(0, mimeType.indexOf(";"));
        }

        String data = "";
        try {
            // Example: a mimeType of "image/png; name=x.png" became "image/png" above. With
            // whitespace and line breaks stripped from the Base64, the result is
            // data:image/png;base64,... on a single line.
            byte[] content = FileUtils.readFileToByteArray(new File(attachment.filePath));
            // removing the mask leaves the Base64 text
            data = new String(AesCrypto.applyMaskQuietly(content), "US-ASCII").replaceAll("\\s", "");
        } catch (IOException e) {
            // the reference is replaced by an empty image
        }

        // A null mimeType gives a URI that starts "data:;base64," followed by the data.
        return "data:" + mimeType.trim() + ";base64," + data;
    }
}
