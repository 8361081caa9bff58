// Stand-in for the app engine's utilities, which no registry serves: only getMimeType.
package com.uzmap.pkg.uzcore;

import android.webkit.MimeTypeMap;

public class UZCoreUtil {

    /** The MIME type from the file's extension, or "" when it has none or it is unknown. */
    public static String getMimeType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type == null ? "" : type;
    }
}
