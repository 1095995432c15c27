package com.talreria.core.model;

import android.webkit.MimeTypeMap;

import java.io.Serializable;
import java.util.Locale;

/**
 * A downloaded document: its URL (path), the local copy, the content type the service gave and
 * the ETag it was fetched with.
 */
public class DownloadedFile implements Serializable {
    private static final long serialVersionUID = 1L;

    private String path, localPath, contentType, eTag;

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getLocalPath() { return localPath; }
    public void setLocalPath(String localPath) { this.localPath = localPath; }
    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }
    public String geteTag() { return eTag; }
    public void seteTag(String eTag) { this.eTag = eTag; }

    /**
     * The last segment of the URL without its query, after a hash of the whole URL so that equal
     * names from different places do not share a file, e.g. "1a2b3c_menu.pdf".
     */
    public String getFileName() {
        String name = path.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        return Integer.toHexString(path.hashCode()) + "_" + name;
    }

    /**
     * The type that the file's extension names; otherwise the content type, where a bare
     * "image", "video", "audio" or "text" matches any subtype.
     */
    public String getMimeType() {
        String name = getFileName();
        String extension = name.indexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType != null) {
            return mimeType;
        }
        if (contentType == null) {
            return "*/*";
        }
        String type = contentType.toLowerCase(Locale.ENGLISH);
        if (type.contains("/")) {
            return type;
        }
        return type.matches("image|video|audio|text") ? type + "/*" : "*/*";
    }
}
