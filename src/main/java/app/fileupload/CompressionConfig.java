/*
 * Mutable settings for optional compression: off by default, with 480 maximum height, quality 100
 * and medium video quality.
 */
package app.fileupload;

import com.abedelazizshe.lightcompressorlibrary.VideoQuality;

public final class CompressionConfig {
    public boolean compress = false;
    public int maxHeight = 480;
    public int quality = 100;
    public String outputPath;
    public VideoQuality videoQuality = VideoQuality.MEDIUM;
}
