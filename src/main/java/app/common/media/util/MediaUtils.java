package app.common.media.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

import app.ads.AdUtils;

/**
 * Media helpers of the status saver.
 */
public final class MediaUtils {

    private MediaUtils() {
    }

    public static boolean isAdFree(Context context) {
        return AdUtils.isAdFree(context);
    }

    /**
     * A file is a video when the MIME type of its extension is video/*.
     */
    public static boolean isVideo(String path, Context context) {
        String mimeType = getMimeType(Uri.fromFile(new File(path)), context);
        return mimeType != null && mimeType.startsWith("video/");
    }

    /**
     * The MIME type of the file's extension, or null when the extension is unknown.
     */
    public static String getMimeType(Uri uri, Context context) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }
}
