package androidx.savedstate;

import android.media.MediaMetadataRetriever;

/**
 * The app's audio-length label (the package name is left from the shrinker).
 */
public final class AudioDurationLabel {

    /** "m:ss" of an audio file; "0:00" when it cannot be read. */
    public static String forFile(String path) {
        long ms = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            ms = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception ignored) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return String.format(java.util.Locale.ENGLISH, "%d:%02d", ms / 60000, ms / 1000 % 60);
    }
}
