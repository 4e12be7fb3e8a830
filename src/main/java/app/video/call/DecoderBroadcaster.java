/*
 * Static helpers that post local broadcasts asking receivers to open the FFmpeg decoder, open the
 * MediaCodec decoder, or close the video activity, next to public static decoder state fields held
 * for the whole process.
 */
package app.video.call;

import android.content.Context;
import android.content.Intent;

import broadcast.LocalBroadcaster;
import intents.IntentFactory;
import timber.log.Timber;

public final class DecoderBroadcaster {
    public static int decoderVariant = 1;
    public static int decoderState = 1;
    /**
     * Volatile, so a write made on one thread is seen by reads on any other thread.
     */
    public static volatile boolean broadcastPending = false;
    public static boolean decoderStarted = false;

    public static int frameCount = 0;

    public static long lastBroadcastTime = 0;

    /**
     * The from tag only goes into the log line; the intent itself is built from the action name
     * alone.
     */
    public static void sendOpenFfmpegDecoder(Context context, String from) {
        Timber.e("sendBroadcastToOpenFFMPEGDecoder: called from : " + from);
        Intent intent = new Intent("open_ffmpeg_decoder");
        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }

    public static void sendOpenMediaCodecDecoder(Context context, String from) {
        Timber.e("sendBroadcastToOpenMediaCodecDecoder: called from : " + from);
        Intent intent = new Intent("open_media_codec_decoder");
        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }

    public static void sendKillVideoActivity(Context context, String reason) {
        // The reason is passed to the intent factory together with the action and the
        // video_crashed key.
        Intent intent = IntentFactory.create("kill_video_activity", "video_crashed", reason);
        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }
}
