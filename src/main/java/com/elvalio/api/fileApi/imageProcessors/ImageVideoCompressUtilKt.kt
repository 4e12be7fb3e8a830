/*
 * Shrinks a file before it is handed on. It classifies the file as image or video by its
 * extension, then rotates and downscales images into JPEGs or passes videos to VideoCompressor,
 * writing output into tempFileDirectory. Image and video work runs on GlobalScope, so compressFile
 * returns before the result exists, and the result arrives through
 * CompressionCompleteListener.onComplete. That callback gets the new file on success and the
 * original uploadingFile for an unknown type, a narrow or undecodable image, any image exception,
 * or a failed or cancelled video. The three companion vars are shared settings read when each
 * compression runs.
 */
package com.elvalio.api.fileApi.imageProcessors

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Log

import com.abedelazizshe.lightcompressorlibrary.CompressionListener
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor
import com.abedelazizshe.lightcompressorlibrary.VideoQuality
import com.elvalio.itelmobiledialer.model.MimeType
import com.google.android.gms.measurement.internal.ContactCursors

import java.io.File
import java.io.FileOutputStream
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageVideoCompressUtilKt {

    companion object {

        /**
         * Target width in pixels. Narrower images are returned unchanged, and wider ones are
         * scaled to exactly this width.
         */
        var maxImageWidth = 720

        /**
         * JPEG quality passed to Bitmap.compress, on its 0 to 100 scale.
         */
        var imageQuality = 100

        /**
         * Preset passed to VideoCompressor.start for every video.
         */
        var videoQuality = VideoQuality.MEDIUM

        fun compressFile(
                applicationContext: Context,
                uploadingFile: File,
                tempFileDirectory: File,
                compressionCompleteListener: CompressionCompleteListener
        ) {

            val path = uploadingFile.absolutePath
            var mimeType = MimeType.Unknown
            if (path.contains(".")) {
                // For example, "/a/b/photo.JPG" gives ".JPG", then "JPG", then "jpg". A dot only
                // in a directory name, as in "/a.b/file", gives "b/file", which matches neither
                // set and stays Unknown.
                val extension = path.substring(path.lastIndexOf('.')).replace(".", "").lowercase(Locale.getDefault())
                // known image and video file extensions
                val imageExtensions = ContactCursors.IMAGE_EXTENSIONS
                val videoExtensions = ContactCursors.VIDEO_EXTENSIONS
                // Images are checked first, so an extension present in both sets is handled as an
                // image.
                mimeType = if (imageExtensions.contains(extension)) {

                    MimeType.Image
                } else if (videoExtensions.contains(extension)) {
                    MimeType.Video
                } else MimeType.Unknown
            }

            when (mimeType) {
                MimeType.Image -> {

                    // Decoding, EXIF reading and file writing run on the IO dispatcher, so
                    // onComplete for images is called from that context.
                    GlobalScope.launch {
                        withContext(Dispatchers.IO) {
                            try {
                                var filePath = uploadingFile.absolutePath
                                // drop the "[{#" marker from the path
                                if (filePath.contains("[{#")) {
                                    filePath = filePath.replace("[{#", "")
                                }
                                // Decoding and EXIF use the marker-stripped path, while every
                                // fallback below returns the unmodified uploadingFile.
                                var bitmap = BitmapFactory.decodeFile(filePath)
                                val exif = ExifInterface(filePath)
                                // A missing orientation tag defaults to normal. Flip and transpose
                                // orientations also fall to 0, so only plain 90, 180 and 270
                                // rotations are applied.
                                val orientation = exif.getAttributeInt(
                                        ExifInterface.TAG_ORIENTATION,
                                        ExifInterface.ORIENTATION_NORMAL
                                )
                                val angle = when (orientation) {
                                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                                    else -> 0f
                                }

                                // Rotation happens before the size is measured, so the width and
                                // aspect ratio below describe the upright image. For example, a
                                // 4000x3000 photo tagged ROTATE_90 becomes 3000x4000.
                                if (angle != 0f) {
                                    val matrix = Matrix()
                                    matrix.postRotate(angle)
                                    bitmap = Bitmap.createBitmap(
                                            bitmap,
                                            0,
                                            0,
                                            bitmap.width,
                                            bitmap.height, matrix, true
                                    )
                                }

                                Log.d("ImageVideoCompress", "rotation angle $angle")

                                if (bitmap != null) {
                                    Log.d("ImageVideoCompress", "${bitmap.height} ${bitmap.width}")
                                    // For example, an upright 3000x4000 image gives 4000/3000 ≈
                                    // 1.3333. With maxImageWidth 720, the height becomes (720 ×
                                    // 1.3333).toInt() = 960, so the output is 720x960.
                                    val aspectRatio =
                                            bitmap.height.toFloat() / bitmap.width
                                    // A width exactly equal to maxImageWidth takes the resize
                                    // branch and is re-encoded as a JPEG at the same width.
                                    if (bitmap.width < maxImageWidth) {
                                        compressionCompleteListener.onComplete(uploadingFile)
                                    } else {
                                        val resizedBitmap = Bitmap.createScaledBitmap(
                                                bitmap,
                                                maxImageWidth,
                                                (maxImageWidth * aspectRatio).toInt(),
                                                false
                                        )
                                        // The output name swaps the extension text for "jpg", so
                                        // "scan.png" becomes "scan.jpg". A file of that name
                                        // already in tempFileDirectory is overwritten.
                                        val imageName = uploadingFile.name.replace(uploadingFile.extension, "jpg")
                                        val destinationFile = File(tempFileDirectory.absolutePath, imageName)
                                        // `use` closes the stream even if compress throws. That
                                        // exception then reaches the catch below, which returns
                                        // the original file.
                                        FileOutputStream(destinationFile).use { fileOutputStream ->
                                            resizedBitmap.compress(
                                                    Bitmap.CompressFormat.JPEG,
                                                    imageQuality,
                                                    fileOutputStream
                                            )
                                        }
                                        compressionCompleteListener.onComplete(destinationFile)
                                    }
                                } else {
                                    compressionCompleteListener.onComplete(uploadingFile)
                                }
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                                compressionCompleteListener.onComplete(uploadingFile)
                            }

                        }
                    }
                }
                MimeType.Video -> {
                    // Uses the same marker stripping as the image path. The stripped path is the
                    // compression source, but the output name at the next step comes from the
                    // unstripped uploadingFile.name.
                    var filePath = uploadingFile.absolutePath
                    if (filePath.contains("[{#")) {
                        filePath = filePath.replace("[{#", "")
                    }
                    val videoFileToCompress = File(filePath)
                    Log.d("ImageVideoCompress", "Compressing video : " + videoFileToCompress.absoluteFile)
                    // The output keeps the original file name and extension, placed in
                    // tempFileDirectory.
                    val destinationFile = File(tempFileDirectory.absolutePath, uploadingFile.name)

                    GlobalScope.launch {
                        // Outcomes map to files as follows: success reports destinationFile,
                        // failure and cancellation report uploadingFile, and start and progress
                        // only log.
                        VideoCompressor.start(
                                applicationContext,
                                Uri.fromFile(videoFileToCompress),
                                filePath,
                                destinationFile.absolutePath,
                                object : CompressionListener {
                                    override fun onStart() {
                                        Log.d(
                                                "ImageVideoCompress",
                                                "Compress stated video : " + videoFileToCompress.absoluteFile
                                        )
                                    }

                                    override fun onSuccess() {
                                        Log.d(
                                                "ImageVideoCompress",
                                                "Compress completed video : " + videoFileToCompress.absoluteFile
                                        )
                                        compressionCompleteListener.onComplete(destinationFile)
                                    }

                                    override fun onFailure(failureMessage: String) {
                                        Log.d(
                                                "ImageVideoCompress", "Compress failed " +
                                                "$failureMessage video : " + videoFileToCompress.absoluteFile
                                        )
                                        compressionCompleteListener.onComplete(uploadingFile)
                                    }

                                    override fun onProgress(percent: Float) {
                                        Log.d(
                                                "ImageVideoCompress", "Compress progress " +
                                                "$percent video : " + videoFileToCompress.absoluteFile
                                        )
                                    }

                                    override fun onCancelled() {
                                        Log.d(
                                                "ImageVideoCompress",
                                                "Compress cancelled video : " + videoFileToCompress.absoluteFile
                                        )
                                        compressionCompleteListener.onComplete(uploadingFile)
                                    }
                                },
                                videoQuality
                        )

                    }
                }
                else -> {
                    // Unknown types, including paths with no dot, are passed straight back on the
                    // caller's thread before compressFile returns.
                    compressionCompleteListener.onComplete(uploadingFile)
                }
            }
        }
    }
}
