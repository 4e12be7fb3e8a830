/*
 * Finds which hardware video encoders the device offers and records their names and input color
 * formats in shared preferences. CodecCheckTask reads the stored H.264 and H.263 encoder names on
 * a background thread; only when neither is recorded does it call probeEncoder for each mime type,
 * and onPostExecute then refreshes the static availability flags from what was written.
 * probeEncoder takes the first encoder listing the mime type, saves its name or not_found, then
 * saves a color format chosen by a fixed preference order, falling back to trial configuration
 * when the capability query throws. Listed device models get the FFmpeg library chosen for H.264
 * on the next run.
 */
package app.video.call;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;

import timber.log.Timber;

public final class MediaCodecHelper {
    /**
     * Set from whether an H.264 encoder name is stored; written both in doInBackground and in
     * onPostExecute, so a reader on another thread may see either value.
     */
    public static boolean avcEncoderAvailable = false;
    public static boolean h263EncoderAvailable = false;
    public static boolean codecChecked = false;
    /**
     * Filled only inside probeEncoder and appended again on every call, so after both mime types
     * are probed each model appears twice; the duplicates do not change the matching.
     */
    public static ArrayList<String> problemDeviceModels = new ArrayList<>();

    /**
     * Runs the check off the main thread; the String params are ignored, and the result string
     * tells onPostExecute whether a probe just ran (Executed) or stored names were reused (Old).
     */
    public static final class CodecCheckTask extends AsyncTask<String, Void, String> {
        public SharedPreferences preferences;

        public CodecCheckTask(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        @Override
        public final void onPreExecute() {

        }

        @Override
        public final String doInBackground(String... params) {
            String res = "Executed";
            // A missing key and a stored not_found both read as not_found, so either one means no
            // encoder is recorded.
            String selected_h264_video_encoder = this.preferences.getString("video_available_mediacodec_h264_encoder_name", "not_found");

            String selected_h263_video_encoder = this.preferences.getString("video_available_mediacodec_h263_encoder_name", "not_found");

            if (selected_h264_video_encoder.equals("not_found")) {
                MediaCodecHelper.avcEncoderAvailable = false;
            } else {
                MediaCodecHelper.avcEncoderAvailable = true;
            }

            if (selected_h263_video_encoder.equals("not_found")) {
                MediaCodecHelper.h263EncoderAvailable = false;
            } else {
                MediaCodecHelper.h263EncoderAvailable = true;
            }

            // Probes only when neither encoder is recorded; if one of them is known, the other is
            // not probed again even when it is missing.
            if (!avcEncoderAvailable && !h263EncoderAvailable) {
                MediaCodecHelper.probeEncoder("video/avc", preferences);
                MediaCodecHelper.probeEncoder("video/3gpp", preferences);

                Timber.i("Device Model: " + Build.MODEL.toUpperCase());
                // Case-insensitive match against the device model; on a match the next-run H.264
                // codec preference becomes the FFmpeg library, and commit writes synchronously on
                // this background thread.
                for (String modelName : problemDeviceModels) {
                    if (modelName.toUpperCase().equals(Build.MODEL.toUpperCase())) {
                        this.preferences.edit().putString("video_selected_codec_for_next_run_for_h264",
                                "video_codec_library_ffmpeg").commit();
                    }
                }

            } else {
                // Old tells onPostExecute that no probe ran, so the flags set above stay as they
                // are.
                res = "Old";
                Timber.i("Device Model: " + Build.MODEL.toUpperCase());

                for (String modelName : problemDeviceModels) {
                    if (modelName.toUpperCase().equals(Build.MODEL.toUpperCase())) {
                        this.preferences.edit().putString("video_selected_codec_for_next_run_for_h264",
                                "video_codec_library_ffmpeg").commit();
                    }
                }
            }

            return res;
        }

        @Override
        public final void onProgressUpdate(Void... values) {

        }

        @Override
        public final void onPostExecute(String result) {
            // Runs on the UI thread after the background work; only a probe can change the stored
            // names, so the flags are re-read only for Executed, using the same not_found test as
            // doInBackground.
            if (result.equals("Executed")) {
                String selected_h264_video_encoder = this.preferences.getString("video_available_mediacodec_h264_encoder_name", "not_found");

                String selected_h263_video_encoder = this.preferences.getString("video_available_mediacodec_h263_encoder_name", "not_found");

                if (selected_h264_video_encoder.equals("not_found")) {
                    MediaCodecHelper.avcEncoderAvailable = false;
                } else {
                    MediaCodecHelper.avcEncoderAvailable = true;
                }

                if (selected_h263_video_encoder.equals("not_found")) {
                    MediaCodecHelper.h263EncoderAvailable = false;
                } else {
                    MediaCodecHelper.h263EncoderAvailable = true;
                }
            }
        }
    }


    /**
     * Handles one mime type per call; each preference write in the list-based path is keyed on
     * whether mime contains video/avc or video/3gpp.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void probeEncoder(String mime, SharedPreferences preferences) {
        // Appends on every call; CodecCheckTask compares these names with the device model without
        // regard to case.
        problemDeviceModels.add("SM-G900F");
        problemDeviceModels.add("SM-N915G");
        problemDeviceModels.add("SM-G7102");
        problemDeviceModels.add("SGH-T599N");
        problemDeviceModels.add("LG-P716");
        problemDeviceModels.add("SM-G355H");
        problemDeviceModels.add("GT-18262");
        problemDeviceModels.add("Symphony C6086");
        problemDeviceModels.add("C6086");
        problemDeviceModels.add("MediaPad 10 Link+");
        problemDeviceModels.add("GT-I9082");
        problemDeviceModels.add("SM-G531H");

        int codecCount = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;
        // Find the first encoder supporting the requested mime type
        for (int i = 0; i < codecCount && codecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            Timber.i("name : " + info.getName() + " isEncoder = " + info.isEncoder());
            if (info.isEncoder()) {
                String[] types = info.getSupportedTypes();
                boolean found_temp = false;

                for (int j = 0; j < types.length && !found_temp; j++) {
                    // Substring match, so a supported type that contains the requested mime also
                    // counts.
                    if (types[j].contains(mime)) {
                        found_temp = true;
                    }
                }
                if (found_temp) {
                    codecInfo = info;
                }
            }
        }

        // With no encoder, not_found is recorded so CodecCheckTask treats this type as
        // unavailable; the color format key is left untouched on this path.
        if (codecInfo == null) {
            Timber.e("codecInfo null");
            if (mime.contains("video/avc")) {
                preferences.edit().putString("video_available_mediacodec_h264_encoder_name", "not_found").commit();
                Timber.i("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H264_ENCODER_NAME : NOT_FOUND");
            } else if (mime.contains("video/3gpp")) {
                preferences.edit().putString("video_available_mediacodec_h263_encoder_name", "not_found").commit();
                Timber.i("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H263_ENCODER_NAME : NOT_FOUND");
            }
        } else {
            // The encoder name is saved before its color format is known, so it stays stored even
            // if no format is found below.
            if (mime.contains("video/avc")) {
                preferences.edit().putString("video_available_mediacodec_h264_encoder_name", codecInfo.getName()).commit();
                Timber.i("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H264_ENCODER_NAME : " + codecInfo.getName());
            } else if (mime.contains("video/3gpp")) {
                preferences.edit().putString("video_available_mediacodec_h263_encoder_name", codecInfo.getName()).commit();
                Timber.i("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H263_ENCODER_NAME : " + codecInfo.getName());
            }

            try {
                // If this call or the loops below throw, control moves to the trial-configure
                // fallback in the catch block.
                MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mime);

                // Logs each advertised color format as its integer value.
                for (int j = 0; j < capabilities.colorFormats.length; j++) {
                    Timber.i(capabilities.colorFormats[j] + "");
                }

                // Five passes check formats in a fixed order: SemiPlanar, PackedSemiPlanar, TI
                // PackedSemiPlanar, Planar, then PackedPlanar. The first pass that finds its
                // format saves it as the constant's decimal string and returns, so a codec listing
                // both Planar and SemiPlanar stores SemiPlanar.
                for (int j = 0; j < capabilities.colorFormats.length; j++) {
                    if (capabilities.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                        Timber.i("COLOR_FormatYUV420SemiPlanar found!");
                        if (mime.contains("video/avc")) {
                            preferences.edit().putString("video_available_mediacodec_colorformat_for_h264",
                                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar + "").commit();
                            Timber.i("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420SemiPlanar");
                        } else if (mime.contains("video/3gpp")) {
                            preferences.edit().putString("video_available_mediacodec_colorformat_for_h263",
                                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar + "").commit();
                            Timber.i("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420SemiPlanar");
                        }
                        // Returning here skips the not_found write at the end of the method.
                        return;
                    }
                }

                // Reached only when SemiPlanar is not advertised.
                for (int j = 0; j < capabilities.colorFormats.length; j++) {
                    if (capabilities.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar) {
                        Timber.i("COLOR_FormatYUV420PackedSemiPlanar found!");
                        if (mime.contains("video/avc")) {
                            preferences.edit().putString("video_available_mediacodec_colorformat_for_h264",
                                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar + "").commit();
                            Timber.i("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420PackedSemiPlanar");
                        } else if (mime.contains("video/3gpp")) {
                            preferences.edit().putString("video_available_mediacodec_colorformat_for_h263",
                                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar + "").commit();
                            Timber.i("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420PackedSemiPlanar");
                        }
                        return;
                    }
                }

                // Vendor-specific constant, tried after both standard semi-planar formats.
                for (int j = 0; j < capabilities.colorFormats.length; j++) {
                    if (capabilities.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar) {
                        Timber.i("COLOR_TI_FormatYUV420PackedSemiPlanar found!");
                        if (mime.contains("video/avc")) {
                            preferences.edit().putString("video_available_mediacodec_colorformat_for_h264",
                                    MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar + "").commit();
                            Timber.i("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_TI_FormatYUV420PackedSemiPlanar");
                        } else if (mime.contains("video/3gpp")) {
                            preferences.edit().putString("video_available_mediacodec_colorformat_for_h263",
                                    MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar + "").commit();
                            Timber.i("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_TI_FormatYUV420PackedSemiPlanar");
                        }
                        return;
                    }
                }

                // Planar formats are tried only after all the semi-planar ones.
                for (int j = 0; j < capabilities.colorFormats.length; j++) {
                    if (capabilities.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                        Timber.i("COLOR_FormatYUV420SemiPlanar found!");
                        if (mime.contains("video/avc")) {
                            preferences.edit().putString("video_available_mediacodec_colorformat_for_h264",
                                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar + "").commit();
                            Timber.i("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420Planar");
                        } else if (mime.contains("video/3gpp")) {
                            preferences.edit().putString("video_available_mediacodec_colorformat_for_h263",
                                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar + "").commit();
                            Timber.i("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420Planar");
                        }
                        return;
                    }
                }

                // Last choice; if this pass also misses, control falls through to store not_found.
                for (int j = 0; j < capabilities.colorFormats.length; j++) {
                    if (capabilities.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar) {
                        Timber.i("COLOR_FormatYUV420PackedPlanar found!");
                        if (mime.contains("video/avc")) {
                            preferences.edit().putString("video_available_mediacodec_colorformat_for_h264",
                                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar + "").commit();
                            Timber.i("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420PackedPlanar");
                        } else if (mime.contains("video/3gpp")) {
                            preferences.edit().putString("video_available_mediacodec_colorformat_for_h263",
                                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar + "").commit();
                            Timber.i("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420PackedPlanar");
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                // The exception is printed, and the color format is then worked out by trial
                // instead of from the list.
                e.printStackTrace();


                try {
                    // Probe the color format by configuring a test codec
                    MediaCodec codec = MediaCodec.createByCodecName(codecInfo.getName());
                    // Any mime without video/3gpp uses the H.264 key here, unlike the contains
                    // checks above, which skip mimes matching neither type.
                    String colorKey = mime.contains("video/3gpp") ? "video_available_mediacodec_colorformat_for_h263"
                            : "video_available_mediacodec_colorformat_for_h264";
                    MediaFormat format;
                    // Test settings are 320x240 at 125000 bit/s, 15 frames per second and a key
                    // frame every second.
                    format = MediaFormat.createVideoFormat(mime, 320, 240);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, 125000);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                    format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000);
                    format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);

                    try {
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                        // If configure throws, the encoder has rejected this color format and
                        // control moves on to the Planar attempt.
                        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                        preferences.edit().putString(colorKey,
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar + "").commit();
                        Timber.i("saving sharedpref : " + colorKey.toUpperCase() + " : COLOR_FormatYUV420SemiPlanar");

                        // The finally block still releases the test codec before this return takes
                        // effect.
                        return;

                    } catch (Exception elm) {
                        elm.printStackTrace();
                        Timber.e("Exception while trying to configure mediacodec with COLOR_FormatYUV420SemiPlanar");

                        // Second and last trial, Planar; the same format object is reused with
                        // only the color key changed.
                        try {
                            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                            preferences.edit().putString(colorKey,
                                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar + "").commit();
                            Timber.i("saving sharedpref : " + colorKey.toUpperCase() + " : COLOR_FormatYUV420Planar");
                            return;
                        } catch (Exception storm) {
                            storm.printStackTrace();
                            Timber.e("Exception while trying to configure mediacodec with COLOR_FormatYUV420Planar");
                        }
                    } finally {
                        // Runs after success and failure alike, so the codec created for the test
                        // is released on every exit from the inner try.
                        codec.release();
                    }
                } catch (Exception eboy) {
                    eboy.printStackTrace();
                    Timber.e("Error while creating the testing mediacodec");
                }
            }

            // Reached when no listed format matched or both trials failed; stores not_found for
            // the color format while the encoder name saved above stays.
            if (mime.contains("video/avc")) {
                preferences.edit().putString("video_available_mediacodec_colorformat_for_h264",
                        "not_found").commit();
                Timber.i("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : NOT_FOUND");
            } else if (mime.contains("video/3gpp")) {
                preferences.edit().putString("video_available_mediacodec_colorformat_for_h263",
                        "not_found").commit();
                Timber.i("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : NOT_FOUND");
            }
        }
    }
}
