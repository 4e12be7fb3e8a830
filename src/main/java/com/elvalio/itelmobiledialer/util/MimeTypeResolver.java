package com.elvalio.itelmobiledialer.util;

import android.util.Patterns;

import com.elvalio.itelmobiledialer.model.MimeType;

import java.util.Locale;

/**
 * Tells the kind of a chat message from its stored content.
 */
public final class MimeTypeResolver {

    /**
     * "<<<{{<<<text>>>}}>>>" is a call row, "location:{{lat,lon}}" a location, a file marker
     * ("sendFILE:{{{path...}}}" or "senderSendFILESender:{{{path...}}}") is typed by the path's
     * extension, a lone web address is a link, anything else is Unknown.
     */
    public static MimeType getMimeType(String content) {
        if (content == null) return MimeType.Unknown;
        if (content.startsWith("<<<{{<<<")) return MimeType.Call;
        if (content.startsWith("location:{{")) return MimeType.Location;
        if (content.startsWith("sendFILE:{{{") || content.startsWith("senderSendFILESender:{{{")) {
            String path = content.substring(content.indexOf("{{{") + 3).split(":::::|}}")[0];
            return getFileType(path);
        }
        if (Patterns.WEB_URL.matcher(content.trim()).matches()) return MimeType.Link;
        return MimeType.Unknown;
    }

    /** The MimeType named in a mime_type column; Unknown for null or an unknown name. */
    public static MimeType fromMimeType(String name) {
        for (MimeType t : MimeType.values()) if (t.name().equals(name)) return t;
        return MimeType.Unknown;
    }

    /** The kind of a file from its extension; a file of no known media kind is a Document. */
    public static MimeType getFileType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (ext.matches("jpe?g|png|gif|bmp|webp")) return MimeType.Image;
        if (ext.matches("mp4|3gp|mkv|avi|mov|webm")) return MimeType.Video;
        if (ext.matches("mp3|wav|amr|m4a|aac|ogg|opus|3ga")) return MimeType.Audio;
        if (ext.equals("vcf")) return MimeType.Contact;
        return MimeType.Document;
    }
}
