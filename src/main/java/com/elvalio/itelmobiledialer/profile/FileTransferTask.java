/*
 * Client-side exchanges with the dialer server for profile pictures, chat file transfers and
 * profile details, plus local helpers that decode, scale and store pictures under the app's files
 * directory. Network work runs in inner AsyncTask classes. Their doInBackground normally fetches a
 * nonce with a multipart POST, hashes nonce, user and password with md5Hash, and sends that hash
 * with the nonce in the real request. Their onPostExecute reports on the main thread through
 * callbacks, toasts, local broadcasts and SharedPreferences. Server replies are comma-separated
 * key=value pairs that parseResponseFields reduces to their values, and the count and first value
 * of those values decide the outcome. The inner tasks share the outer context, broadcastManager
 * and fullName, so one FileTransferTask instance backs every task it starts.
 */
package com.elvalio.itelmobiledialer.profile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.AppConfig;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import broadcast.LocalBroadcaster;
import entity.RequestEntity;
import multipart.MultipartBody;
import multipart.MultipartBuilder;
import app.prefs.UserPrefs;
import app.transfer.DownloadHelper;
import app.transfer.FileDownloader;
import app.transfer.UploadHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.http.entity.ContentType;

import timber.log.Timber;

/**
 * Static members work without an instance, while the non-static inner tasks reach the outer
 * instance for context and broadcasting. The upload and download tasks first obtain a nonce and
 * then send md5Hash(nonce + user + password) in place of the password. TokenFileDownloadTask
 * differs: it hashes with an empty nonce instead.
 */
public final class FileTransferTask {

    /**
     * These URLs are concatenated once, when the class is initialised, from DialerService.baseUrl.
     * A later change to baseUrl does not reach them unless these non-final fields are reassigned.
     */
    public static String profilePictureUrl = DialerService.baseUrl + "/profilePictureHandler.do";
    public static String uploadDownloadUrl = DialerService.baseUrl + "/UploadDownloadFile.do";
    /**
     * Path alone, with no base URL prepended, unlike the neighbouring fields.
     */
    public static String profilePicturePath = "/profilePictureHandler.do";
    public static String downloadAttachmentUrl = DialerService.baseUrl + "/api/downloadAttachment.jsp";
    /**
     * Ends with '?', so query parameters are appended directly after it.
     */
    public static String addFundUrl = DialerService.baseUrl + "/api/addFundAPI.jsp?";
    /**
     * Content type for the optional profile fields in sendInfoUpdate. Declaring UTF-8 lets names
     * and other values with non-ASCII characters travel as UTF-8 text parts.
     */
    public static final ContentType textPlainType = ContentType.create("text/plain", StandardCharsets.UTF_8);
    /**
     * Scratch JPEG written by uploadProfilePicture. Every call reuses the same temp.jpg path in
     * the files directory, so a second call overwrites the first.
     */
    public File tempFile;
    /**
     * Written from the update-mode arguments in ProfileInfoTask.doInBackground and read in its
     * onPostExecute, which saves it only after the server confirms the update.
     */
    public String fullName = "";
    /**
     * The inner tasks use this context for dialogs, toasts, string resources and
     * SharedPreferences. showAlert and the progress dialog need it to be able to host a dialog,
     * and their failures are caught.
     */
    public Context context;
    public LocalBroadcaster broadcastManager;

    /**
     * Stores the context and looks up the broadcaster. No network or file work happens until a
     * task is started.
     */
    public FileTransferTask(Context context) {
        this.context = context;
        this.broadcastManager = LocalBroadcaster.getInstance(context);
    }

    /**
     * A null context makes this a no-op. Any exception from building or showing the dialog is
     * printed and swallowed, so the onPostExecute code that calls it carries on with its remaining
     * steps.
     */
    public static void showAlert(FileTransferTask fileTransferTask, String s) {
        try {
            if (fileTransferTask.context != null) {
                AlertDialog.Builder alert = new AlertDialog.Builder(fileTransferTask.context);
                alert.setMessage(s);
                alert.setNeutralButton(R.string.ok, null);
                Timber.i("Showing alert dialog: " + s);
                alert.create().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the dialpad intent with the update-status extra set to one of two fixed values.
     * ProfilePictureUploadTask, ProfilePictureDownloadTask and ProfileInfoTask all report through
     * this method.
     */
    public static void broadcastInfoUpdateStatus(FileTransferTask fileTransferTask, boolean success) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        if (success) {
            intent.putExtra("com.elvalio.itelmobiledialer.message.update_info_status", "info_update_success");
        } else {
            intent.putExtra("com.elvalio.itelmobiledialer.message.update_info_status", "info_update_failed");
        }
        LocalBroadcaster.getInstance(fileTransferTask.context).sendBroadcast(intent);
    }

    /**
     * Concatenates nonce, user name and password in that order, digests the UTF-8 bytes with MD5
     * and returns 32 lowercase hex characters. Changing the order changes every hash the tasks
     * send.
     */
    public static String md5Hash(FileTransferTask fileTransferTask, String nonce, String uName, String password) {
        MessageDigest mdEnc = null;
        String pwd;
        byte[] mdbytes;
        StringBuilder sb2;
        // With an empty nonce, as TokenFileDownloadTask.fetchNonce passes, the digest input is
        // just the user followed by the password.
        String stringToCoded = nonce + uName + password;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
            mdEnc.update(stringToCoded.getBytes("UTF-8"));
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        mdbytes = mdEnc.digest();

        sb2 = new StringBuilder();
        for (int i = 0; i < mdbytes.length; i++) {
            // Adding 0x100 forces a three-digit hex string whose first digit is dropped, giving
            // two digits per byte. Byte 0x0A becomes 266, then "10a", then "0a". Byte -1 masks to
            // 255, becomes 511, then "1ff", then "ff".
            sb2.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        pwd = sb2.toString();
        return pwd;
    }

    /**
     * Static wrapper around parseResponseFields, used by sendInfoUpdate. It returns the same value
     * array, or null.
     */
    public static String[] parseResponse(FileTransferTask fileTransferTask, String responseString) {
        return fileTransferTask.parseResponseFields(responseString);
    }

    /**
     * Maps numeric status codes from server replies to readable names. Within this file the result
     * feeds only the log line in fetchProfileInfo. Unknown codes, including -1, return null.
     */
    public static String getResponseTypeName(FileTransferTask fileTransferTask, int responseType) {
        String responseDescription;
        switch (responseType) {
            case 0:
                responseDescription = "RESPONSE_TYPE_SUCCESSFULL";
                break;

            case 101:
                responseDescription = "RESPONSE_TYPE_INTERNAL_SERVER_ERROR";
                break;

            case 106:
                responseDescription = "RESPONSE_TYPE_INVALID_NONCE";
                break;

            case 108:
                responseDescription = "RESPONSE_TYPE_INVALID_PASSWORD";
                break;

            case 109:
                responseDescription = "RESPONSE_TYPE_INVALID_USER";
                break;

            case 110:
                responseDescription = "RESPONSE_TYPE_NEW_NONCE_CREATED";
                break;

            case 111:
                responseDescription = "RESPONSE_TYPE_HASH_MATCH_FOUND";
                break;

            case 112:
                responseDescription = "RESPONSE_TYPE_HASH_MATCH_NOT_FOUND";
                break;

            case 113:
                responseDescription = "RESPONSE_TYPE_INSUFFICIENT_PARAM";
                break;

            case 114:
                responseDescription = "RESPONSE_TYPE_INVALID_PARAM";
                break;

            case 115:
                responseDescription = "RESPONSE_TYPE_PRO_PIC_NOT_YET_SET";
                break;

            default:
                responseDescription = null;
                break;
        }
        return responseDescription;
    }

    /**
     * Chooses a sample factor from the outWidth and outHeight that an earlier bounds-only decode
     * put into options. An image already within the requested size keeps factor 1. So does a
     * failed bounds decode, because its -1 dimensions never exceed the request.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            // Starts from the smaller of the rounded height and width ratios, so the less-shrunk
            // side still reaches its target. Example: a 4000 wide by 3000 high image with a 200 by
            // 200 request gives ratios 15 and 20, and 15 is kept.
            inSampleSize = Math.round(((float) height) / reqHeight);
            int widthSampleSize = Math.round(((float) width) / reqWidth);
            if (inSampleSize >= widthSampleSize) {
                inSampleSize = widthSampleSize;
            }
            // Then raises the factor until the sampled pixel count is at most twice the requested
            // area. In the 4000 by 3000 case, 12,000,000 / 225 = 53,333 is under the 80,000 cap,
            // so 15 stays. A 1000 wide by 200 high image starts at 1, and its 200,000 pixels
            // exceed 80,000, so the loop moves to 2, giving 50,000.
            float totalPixels = (float) (width * height);
            float requiredPixelsCap = (float) (reqWidth * reqHeight * 2);
            while (totalPixels / (inSampleSize * inSampleSize) > requiredPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    /**
     * Checks for a decodable image, not just a file. getProfilePictureFile also creates the
     * directory and the .nomedia marker. A bounds-only decode leaves outWidth and outHeight at -1
     * for an empty or non-image file, such as the empty file ProfilePictureDownloadTask creates
     * before downloading.
     */
    public static boolean profilePictureExists(Context context, String user) {
        File file = getProfilePictureFile(context, user);
        boolean has = false;
        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            boolean isImage = (options.outWidth != -1) && (options.outHeight != -1);
            if (isImage) {
                has = true;
            }
        }
        return has;
    }

    /**
     * Decodes in two passes: the first reads only the bounds, the second decodes with the chosen
     * sample factor. Because the factor is an integer, the result can still be larger than
     * maxWidth by maxHeight, which is why callers pass it on to scaleBitmap. Returns null when the
     * file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(String imageFile, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile, options);
        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imageFile, options);
    }

    /**
     * Fits the longer side to the larger of newWidth and newHeight and keeps the aspect ratio. The
     * output is therefore not forced to exactly newWidth by newHeight, and small bitmaps are
     * enlarged. With 96 by 96, a 300 by 200 bitmap becomes 96 by 64 (200 * 96 / 300), and a 200 by
     * 300 bitmap becomes 64 by 96.
     */
    public static Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
        int maxSide = newWidth > newHeight ? newWidth : newHeight;

        // A null bitmap throws NullPointerException here. getOwnThumbnail relies on its catch
        // block to turn that into a null thumbnail.
        int width = bitmapToScale.getWidth();
        int height = bitmapToScale.getHeight();

        int scaledWidth;
        int scaledHeight;
        if (width > height) {
            // landscape
            scaledWidth = maxSide;
            // Multiplying before dividing keeps the integer truncation to a single step, and the
            // result is rounded down.
            scaledHeight = height * maxSide / width;
        } else {
            // portrait or square
            scaledWidth = width * maxSide / height;
            scaledHeight = maxSide;
        }
        // Filtering is off, so pixels are picked without smoothing.
        return Bitmap.createScaledBitmap(bitmapToScale, scaledWidth, scaledHeight, false);
    }

    /**
     * Loads the whole file into memory in 1 KiB reads. A missing file throws FileNotFoundException
     * from the stream constructor. ProfilePictureUploadTask checksums exactly the array returned
     * here.
     */
    public static byte[] readFileBytes(String filePath) throws FileNotFoundException, IOException {
        File sourceFile = new File(filePath);
        FileInputStream fileInputStream = new FileInputStream(sourceFile);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int nRead;
        try {
            while ((nRead = fileInputStream.read(data)) != -1) {
                bo.write(data, 0, nRead);
            }
        } catch (IOException ex) {
            Timber.i("error");
        } finally {
            fileInputStream.close();
        }

        return bo.toByteArray();
    }

    /**
     * Resolves files/captured under an app-name folder inside AppConfig's files directory. The
     * context argument only supplies the folder name from app_name, and a null context selects a
     * fixed fallback name. Missing directories are created on each call.
     */
    public static File getCapturedDirectory(Context context) {
        String appName = null;
        if (context != null) {
            appName = context.getResources().getString(R.string.app_name);
        }
        if (appName == null) {
            appName = "Mobi\u0413\u0430\u043f";
        }
        String directory = appName + File.separator + "files" + File.separator + "captured";
        File imgDir = new File(AppConfig.getInstance().context.getFilesDir(), directory);
        if (!imgDir.exists()) {
            imgDir.mkdirs();
        }
        return imgDir;
    }

    /**
     * Prefers the stored picture for the user's digits: it is decoded near 96 by 96, then fitted
     * so its longer side is 96. If that file is missing or cannot be decoded, the bitmap from
     * ContactLookup.getContactPhoto is returned as is, without scaling.
     */
    public static Bitmap loadProfilePicture(Context context, String user) {
        Bitmap bitmap;
        File file = getProfilePictureFile(context, user);
        if (file.exists()) {
            bitmap = decodeSampledBitmap(file.getAbsolutePath(), 96, 96);
            if (bitmap == null) {
                bitmap = ContactLookup.getContactPhoto(context, user);
            } else {
                bitmap = scaleBitmap(bitmap, 96, 96);
            }
        } else {
            bitmap = ContactLookup.getContactPhoto(context, user);
        }
        return bitmap;
    }

    /**
     * Builds a thumbnail of the user's own picture whose longer side equals the larger requested
     * dimension. A stored own picture is preferred and rotated by its EXIF orientation; otherwise
     * the photo of the device owner's profile contact is used. Non-positive sizes return null
     * without decoding. Decode and query failures return null, while a failure during rotation
     * returns the unrotated thumbnail.
     */
    public static Bitmap getOwnThumbnail(Context context, int thumbWidth, int thumbHeight) {
        Bitmap thumbnail = null;
        // Null selects the fixed own-picture file name. As a side effect, the call also creates
        // the media directory and its .nomedia file.
        File file = getProfilePictureFile(context, null);
        if (thumbWidth > 0 && thumbHeight > 0) {
            Bitmap scaled;
            try {
                if (file != null && file.exists()) {
                    Bitmap bitmap = decodeSampledBitmap(file.getAbsolutePath(), thumbWidth, thumbHeight);
                    if (bitmap == null) {
                        return null;
                    }
                    scaled = scaleBitmap(bitmap, thumbWidth, thumbHeight);
                } else {
                    Uri photoUri;
                    // Queries the data directory of the device owner's profile contact and
                    // requests only the PHOTO_URI column.
                    Cursor cursor = context.getContentResolver()
                            .query(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                                    ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                                    new String[]{ContactsContract.Profile.PHOTO_URI}, null, null, null);

                    // The cursor is closed on both branches before any decoding. An empty cursor,
                    // or a null PHOTO_URI value, leads to a null return below.
                    if (cursor != null && cursor.moveToFirst()) {
                        String photoUriStr = cursor.getString(cursor
                                .getColumnIndex(ContactsContract.Profile.PHOTO_URI));
                        photoUri = photoUriStr != null ? Uri.parse(photoUriStr) : null;
                        cursor.close();
                    } else {
                        if (cursor != null) {
                            cursor.close();
                        }
                        photoUri = null;
                    }

                    if (photoUri == null) {
                        return null;
                    }

                    Bitmap bitmap;
                    try {
                        // The stream is closed in finally. If the URI cannot be opened the bitmap
                        // is null; scaleBitmap below then throws, and the outer catch returns
                        // null.
                        InputStream photoStream = context.getContentResolver().openInputStream(photoUri);
                        try {
                            bitmap = BitmapFactory.decodeStream(photoStream);
                        } finally {
                            if (photoStream != null) {
                                photoStream.close();
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        bitmap = null;
                    }

                    // The contact-photo branch returns here, so the EXIF rotation below reads only
                    // the own-picture file.
                    return scaleBitmap(scaleBitmap(bitmap, thumbWidth, thumbHeight), thumbWidth, thumbHeight);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            thumbnail = scaled;
            try {
                int orientation;
                try {
                    // Only the three pure rotation tags map to degrees. Mirrored or transposed
                    // orientations, a missing tag and an unreadable EXIF block all fall back to 0.
                    ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                    int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                    if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        orientation = 90;
                    } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        orientation = 180;
                    } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        orientation = 270;
                    } else {
                        orientation = 0;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Timber.e("Exception in reading exif");
                    orientation = 0;
                }

                Timber.i("The detected Rotation " + orientation);

                // An upright image is returned as already scaled, with no extra copy.
                if (orientation == 0) {
                    return scaled;
                }
                Matrix matrix = new Matrix();
                // Rotating the scaled bitmap keeps the matrix work small. For 90 or 270 degrees
                // the width and height swap: a 96 by 64 thumbnail comes back 64 by 96.
                matrix.postRotate(orientation);
                // recreate the new Bitmap and set it back
                thumbnail = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(),
                        matrix, false);
                // The unrotated copy is recycled only after createBitmap has produced the rotated
                // one, because a recycled bitmap can no longer be read.
                scaled.recycle();
                return thumbnail;
            } catch (Exception e) {
                e.printStackTrace();
                Timber.e("Exception in getOwnThumbnailImage -" + e);
                return thumbnail;
            }
        }
        return thumbnail;
    }

    /**
     * Builds files/<app name>/media[/<logged-in username>]/<name>.jpg under the context's files
     * directory, giving each logged-in account its own folder. A null user names the own picture.
     * Any other value keeps only its digits, so "+12 345-6" becomes "123456.jpg". Two inputs with
     * the same digits therefore share a file, and an input with no digits maps to ".jpg".
     */
    public static File getProfilePictureFile(Context context, String user) {
        if (context == null) return null;

        String appName = context.getResources().getString(R.string.app_name);
        if (appName == null) {
            appName = "Mobi\u0413\u0430\u043f";
        }
        String directory = appName + File.separator + "media";
        if (!TextUtils.isEmpty(UserPrefs.getUsername())) {
            directory += File.separator + UserPrefs.getUsername();
        }

        // The directory is created on demand. If creation fails, isDirectory below is false and
        // the method returns null.
        File imgDir = new File(context.getFilesDir(), directory);
        if (!imgDir.exists()) {
            imgDir.mkdirs();
        }

        if (imgDir.isDirectory()) {
            File file;
            if (user == null) {
                user = "OwnPropic.jpg";
            } else {
                user = user.replaceAll("\\D", "") + ".jpg";
            }
            file = new File(imgDir, user);
            try {
                // A .nomedia file tells the Android media scanner to skip this folder, so these
                // pictures stay out of gallery listings. A failure to create it is printed, and
                // the picture file is still returned.
                File nomediaFile = new File(imgDir, ".nomedia");
                if (!nomediaFile.exists()) {
                    nomediaFile.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return file;
        } else {
            return null;
        }
    }

    /**
     * Unlike getCapturedDirectory, the top-level folder name here is always the fixed fallback
     * name rather than the app_name string. UploadFileTask puts its temporary copies here.
     */
    public static File getReceivedDirectory() {
        String directory = "Mobi\u0413\u0430\u043f" + File.separator + "files" + File.separator + "received";
        File imgDir = new File(AppConfig.getInstance().context.getFilesDir(), directory);
        if (!imgDir.exists()) {
            imgDir.mkdirs();
        }
        return imgDir;
    }

    /**
     * Accepts an optional leading minus followed by one or more ASCII digits. '/' and ':' are the
     * characters just before '0' and just after '9'. "-12" and "007" pass; "", "-", "+5", "1.5"
     * and " 3" fail. Length is not bounded, so a digit string too long for Integer.parseInt still
     * passes, and downloadImageRequest's inner catch handles that case.
     */
    public static boolean isNumeric(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }

        int sz = str.length();
        int i = 0;
        if (str.charAt(0) == '-') {
            if (sz == 1) {
                return false;
            }
            i = 1;
        }

        for (; i < sz; i++) {
            if (str.charAt(i) <= '/' || str.charAt(i) >= ':') {
                return false;
            }
        }

        return true;
    }

    /**
     * Requests a nonce with a multipart POST and, when zmd5Hash is non-null, sends that hash too.
     * ProfilePictureUploadTask then compares the returned status with 111 and 112, which
     * getResponseTypeName names hash match found and not found. The result starts at status -1
     * with no nonce and keeps those values on a non-200 reply, an exception or an unparseable
     * body.
     */
    public final NonceResponse fetchNonceWithHash(String zserveruri, String zusername, String zmd5Hash) {
        HttpURLConnection connection = null;
        Timber.i("**********Inside get nonce new************");
        NonceResponse nonceResponse = new NonceResponse();

        try {
            MultipartBuilder reqEntity;
            URL url;
            Timber.i("getNonceHttpPost: server uri =" + zserveruri);
            url = new URL(zserveruri);
            connection = (HttpURLConnection) url.openConnection();
            // Allows 15 s to connect and 20 s per read. A timeout surfaces as
            // SocketTimeoutException and leaves the default result.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20 * 1000);
            reqEntity = MultipartBuilder.create();
            reqEntity.setCharset(StandardCharsets.UTF_8);
            reqEntity.addText("requesttype", "getNonce");
            reqEntity.addText("username", zusername);
            if (zmd5Hash != null) {
                reqEntity.addText("hash", zmd5Hash);
            }
            Timber.i("serverUri: " + zserveruri);
            Timber.i("requesttype: " + "getNonce");
            Timber.i("username: " + zusername);
            Timber.i("hash: " + zmd5Hash);
            RequestEntity httpEntity = reqEntity.build();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            // Fixed-length streaming sends the body as it is written instead of buffering it all,
            // and it needs the exact byte count of the built body.
            connection.setFixedLengthStreamingMode((int) ((MultipartBody) httpEntity).getContentLength());
            // Asks for the connection to close after this reply instead of being kept alive.
            connection.setRequestProperty("Connection", "close");
            // The content-type header is taken from the built body, so it carries the same
            // multipart boundary that writeTo emits.
            connection.setRequestProperty(((MultipartBody) httpEntity).getContentType().getName(),
                    ((MultipartBody) httpEntity).getContentType().getValue());
            OutputStream os = connection.getOutputStream();
            ((MultipartBody) httpEntity).writeTo(os);
            os.close();
            int responseCode = connection.getResponseCode();
            Timber.i("HTTP status code " + responseCode);
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Timber.e("HTTP status code is not http ok!!!. status code : " + responseCode);
                nonceResponse.statusCode = -1;
                nonceResponse.nonce = null;
            } else {
                //handle response from server
                InputStream receivedInput = connection.getInputStream();
                BufferedReader bReader = new BufferedReader(new InputStreamReader(receivedInput));
                StringBuilder responseString = new StringBuilder();
                String temp;
                // Lines are appended without separators, so a multi-line reply is parsed as one
                // joined line.
                while ((temp = bReader.readLine()) != null) {
                    responseString.append(temp);
                }
                bReader.close();

                Timber.i("Response before parsing " + responseString.toString().trim());
                // Only values are kept. The reply "a=112,b=xyz" gives status 112 and nonce "xyz",
                // and a single pair gives a status only. Three or more pairs leave the defaults,
                // as does a non-numeric status, whose NumberFormatException lands in the generic
                // catch.
                String[] parts = parseResponseFields(responseString.toString().trim());

                if (parts != null) {
                    if (parts.length == 1) {
                        nonceResponse.statusCode = Integer.parseInt(parts[0]);
                        nonceResponse.nonce = null;
                    } else if (parts.length == 2) {
                        nonceResponse.statusCode = Integer.parseInt(parts[0]);
                        nonceResponse.nonce = parts[1];
                    }
                } else {
                    nonceResponse.statusCode = -1;
                    nonceResponse.nonce = null;
                    Timber.i("Response can not be parsed properly");
                }
            }

        } catch (MalformedURLException e) {
            Timber.e("MalformedURLException in getNonceHttpPost - " + e.getMessage());
            e.printStackTrace();
        } catch (SocketTimeoutException exception) {
            Timber.e("SocketTimeoutException in getNonceHttpPost - " + exception.getMessage());
            exception.printStackTrace();
        } catch (IOException e) {
            Timber.e("IOException in getNonceHttpPost - " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Timber.e("Exception in getNonceHttpPost - " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return nonceResponse;
    }

    /**
     * Same exchange as fetchNonceWithHash, except that it sends the password field and no hash.
     * UploadFileTask and FileDownloadTask call it and read only the nonce from the result.
     */
    public final NonceResponse fetchNonceWithPassword(String zserveruri, String zusername, String zmd5Password) {
        HttpURLConnection connection = null;
        Timber.i("**********Inside get nonce new************");
        NonceResponse nonceResponse = new NonceResponse();
        try {
            MultipartBuilder reqEntity;
            URL url = new URL(zserveruri);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20 * 1000);
            reqEntity = MultipartBuilder.create();
            reqEntity.setCharset(StandardCharsets.UTF_8);
            reqEntity.addText("requesttype", "getNonce");
            reqEntity.addText("username", zusername);
            reqEntity.addText("password", zmd5Password);

            Timber.i("serverUri: " + zserveruri);
            Timber.i("requesttype: " + "getNonce");
            Timber.i("username: " + zusername);

            RequestEntity httpEntity = reqEntity.build();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setFixedLengthStreamingMode((int) ((MultipartBody) httpEntity).getContentLength());
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty(((MultipartBody) httpEntity).getContentType().getName(),
                    ((MultipartBody) httpEntity).getContentType().getValue());
            OutputStream os = connection.getOutputStream();
            ((MultipartBody) httpEntity).writeTo(os);
            os.close();
            int responseCode = connection.getResponseCode();
            Timber.i("HTTP status code " + responseCode);
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Timber.e("HTTP status code is not http ok!!!. status code : " + responseCode);
                nonceResponse.statusCode = -1;
                nonceResponse.nonce = null;
            } else {
                //handle response from server
                InputStream receivedInput = connection.getInputStream();
                BufferedReader bReader = new BufferedReader(new InputStreamReader(receivedInput));
                StringBuilder responseString = new StringBuilder();
                String temp;
                while ((temp = bReader.readLine()) != null) {
                    responseString.append(temp);
                }
                bReader.close();

                // Anything between '<' and '>' is removed before parsing, so a reply wrapped in
                // markup still parses: "<b>a=0,b=xyz</b>" becomes "a=0,b=xyz".
                Timber.i("Response before parsing " + responseString.toString().trim().replaceAll("\\<[^>]*>", ""));
                String[] parts = parseResponseFields(responseString.toString().trim().replaceAll("\\<[^>]*>", ""));
                Timber.i("Response after parsing " + parts.length + " " + parts[0]);

                if (parts.length == 1) {
                    nonceResponse.statusCode = Integer.parseInt(parts[0]);
                    nonceResponse.nonce = null;
                } else if (parts.length == 2) {
                    nonceResponse.nonce = parts[1];
                }
            }

        } catch (MalformedURLException e) {
            Timber.e("MalformedURLException in getNonceHttpPost - " + e.getMessage());
            e.printStackTrace();
        } catch (SocketTimeoutException exception) {
            Timber.e("SocketTimeoutException in getNonceHttpPost - " + exception.getMessage());
            exception.printStackTrace();
        } catch (IOException e) {
            Timber.e("IOException in getNonceHttpPost - " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Timber.e("Exception in getNonceHttpPost - " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return nonceResponse;
    }

    /**
     * Splits on commas, then splits each piece on '=', and keeps the values in order: "a=0,b=x1"
     * gives ["0", "x1"]. If any piece does not split into exactly two parts, the whole reply
     * yields null. That covers values containing '=', pieces without '=', empty values such as
     * "a=" (split drops the trailing empty string) and an empty reply. Callers then interpret the
     * result by its length.
     */
    public final String[] parseResponseFields(String responsePackage) {
        Timber.i("Trying to parse server response");
        String[] parts = responsePackage.split(",");
        String[] parsedParts = new String[parts.length];

        for (int i = 0; i < parts.length; i++) {
            String[] tempParts = parts[i].split("=");
            if (tempParts.length == 2) {
                Timber.i(parts[i].trim());
                parsedParts[i] = tempParts[1];
            } else {
                return null;
            }
        }
        return parsedParts;
    }

    /**
     * Starts an UploadFileTask. Its doInBackground reads the eight execute arguments back by
     * position, so their order must stay in step with that method, and uploadType must be a
     * decimal integer string. execute uses AsyncTask's default executor, which runs tasks one at a
     * time.
     */
    public final void startFileUpload(String serverUri, String user, String password, String toUser, String toGroup,
                                      String filePath, String extra, String callId, String uploadType,
                                      ServiceCallback serviceCallback, UploadCallback uploadCallback) {
        new UploadFileTask(serviceCallback, callId, uploadCallback)
                .execute(serverUri, user, password, toUser, toGroup, filePath, extra, uploadType);
    }

    /**
     * Prepares and starts a profile picture upload from a content URI. The image is decoded with a
     * sample factor aimed at 200 by 200 and re-encoded as JPEG at quality 100 into temp.jpg. The
     * source URI is then deleted through the content resolver, and a failed delete is only logged.
     * The context parameter serves only the content resolver; the task's dialog and toasts use the
     * outer context field.
     */
    public final void uploadProfilePicture(String serverUri, ImageView imageView, String user, String password,
                                           Context context, Uri uri, ProfileUpdateCallback callback) throws Exception {
        // temp.jpg lives in AppConfig's files directory. onUploadSuccess later copies it over the
        // own profile picture file and then deletes it.
        tempFile = new File(AppConfig.getInstance().context.getFilesDir(), "temp.jpg");
        String absolutePath = tempFile.getAbsolutePath();
        ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The same descriptor is decoded twice: first for bounds only, then with the sample
        // factor.
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        options.inSampleSize = calculateInSampleSize(options, 200, 200);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        parcelFileDescriptor.close();
        FileOutputStream stream;
        try {
            File file = new File(absolutePath);
            stream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            stream = null;
            throw e;
        }
        try {
            // The checksum computed in ProfilePictureUploadTask covers these re-encoded bytes, not
            // the original image.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        } finally {
            stream.close();
        }
        try {
            if (context.getContentResolver().delete(uri, null, null) > 0) {
                Timber.i("original image file deleted");
            } else {
                Timber.i("original image file not deleted");
            }
        } catch (Exception e) {
            Timber.e("exception during original source image file deletion -" + e);
            e.printStackTrace();
        }
        // The thread pool executor runs this upload in parallel instead of queueing it behind
        // tasks started with plain execute.
        new ProfilePictureUploadTask(imageView, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serverUri, user, password, tempFile.getAbsolutePath());
    }

    /**
     * Starts a FileDownloadTask on AsyncTask's default executor. fileName is the remote name sent
     * to the server, while localFileName is the name reported back through resultCallback.
     * isImageChatMessage comes back unchanged as the third callback argument.
     */
    public final void startFileDownload(String serverUri, String user, String password, String fileName, File file,
                                        String localFileName, boolean isImageChatMessage, ResultCallback resultCallback,
                                        UpdateCallback updateCallback) {
        new FileDownloadTask(resultCallback, file, localFileName, isImageChatMessage, updateCallback)
                .execute(serverUri, user, password, fileName);
    }

    /**
     * Receives download progress. The download task passes it to DownloadHelper or FileDownloader,
     * which decide when to call it.
     */
    public interface UpdateCallback {
        void onUpdate(String fileName, String progressSpeed);
    }

    /**
     * Receives upload progress. UploadFileTask passes it to UploadHelper together with the call
     * id.
     */
    public interface UploadCallback {
        void updateUploadProgress(String key, String percent);
    }

    /**
     * Called on the main thread from a download task's onPostExecute with the local name, the
     * success flag and the caller's image flag.
     */
    public interface ResultCallback {
        void onResult(String fileName, Boolean isSuccess, boolean isImageChatMessage);
    }

    /**
     * Called from UploadFileTask.onPostExecute with success true only for result 0. localPath is
     * the original source path, not the temporary copy.
     */
    public interface ServiceCallback {
        void onFileUploadFinished(String toUser, String toGroup, String fileName, String localPath, String extra,
                                  String callId, boolean success);
    }

    /**
     * Download variant that gets its nonce from a GET request carrying the file name, the user and
     * md5Hash computed with an empty nonce. It then passes the password as given, plus that nonce,
     * to FileDownloader. Its result handling matches FileDownloadTask.
     */
    public final class TokenFileDownloadTask extends AsyncTask<String, Void, Object> {
        public File file;
        public ResultCallback resultCallback;
        public UpdateCallback updateCallback;
        public boolean flag;
        public String fileName;

        public TokenFileDownloadTask(ResultCallback resultCallback, File file, String fileName,
                                     boolean flag, UpdateCallback updateCallback) {
            this.file = file;
            this.resultCallback = resultCallback;
            this.updateCallback = updateCallback;
            this.flag = flag;
            this.fileName = fileName;

            // The target file is created empty in the constructor, on the calling thread, so it
            // exists before the download starts. An IOException here is only printed.
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the nonce, or an empty string on a non-200 reply, an unexpected body or an I/O
         * error; doInBackground treats an empty result as no nonce. The file name and user are
         * URL-encoded, while the hex hash needs no encoding.
         */
        public final String fetchNonce(String serverUrl, String user, String pass, String fileName) {
            HttpURLConnection urlConnection = null;
            try {
                String getNonceUrl = serverUrl + "?fileName=" + URLEncoder.encode(fileName, "UTF-8")
                        + "&user=" + URLEncoder.encode(user, "UTF-8") + "&password="
                        + md5Hash(FileTransferTask.this, "", user, pass);
                Timber.e("request uri: " + serverUrl);
                URL url = new URL(getNonceUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(20 * 1000);
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String response = readStream(urlConnection.getInputStream());
                    Timber.e("response received: " + response);
                    // The body must split on '=' into exactly three pieces, and the last piece is
                    // taken. "a=1,b=xyz" splits into "a", "1,b" and "xyz", giving "xyz". A value
                    // containing '=', or a reply with a different pair count, yields the empty
                    // result.
                    String[] parts = response.split("=");
                    if (parts.length == 3) {
                        Timber.e("nonce : " + parts[2]);
                        return parts[2];
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return "";
        }

        /**
         * Joins all lines without separators. Closing the reader in finally also closes the
         * underlying stream.
         */
        public final String readStream(InputStream is) {
            StringBuffer sb = new StringBuffer();
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(is));
                String read;
                while ((read = br.readLine()) != null) {
                    sb.append(read);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return sb.toString();
        }

        /**
         * Arguments by position: server URI, user, password, remote file name. The result is 0 or
         * another code from FileDownloader, or -1 when an argument is missing, no nonce arrives or
         * anything throws.
         */
        @Override
        public final Object doInBackground(String... params) {
            int result = -1;

            try {
                String serverUri = params[0];
                String uName = params[1];
                String password = params[2];
                String fileName = params[3];
                if (serverUri != null && uName != null && password != null) {
                    String nonce = fetchNonce(serverUri, uName, password, fileName);

                    Timber.i("Got nonce from server: " + nonce);

                    if (!TextUtils.isEmpty(nonce)) {
                        result = new FileDownloader().downloadFile(serverUri, uName, password, nonce, fileName, file,
                                updateCallback, this.fileName);
                    } else {
                        Timber.i("Nonce was not properly received");
                    }
                } else {
                    Timber.i("Image downloader params not properly set\nSever uri " + serverUri + "\nUser " + uName);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Timber.e("Exception inside do in background");
                return -1;
            }
            return result;
        }

        /**
         * Acts only on 0 and -1. On 0 it reports success and broadcasts the message intent; on -1
         * it reports failure. Any other code from FileDownloader produces no callback.
         */
        @Override
        public final void onPostExecute(Object o) {
            Integer result = (Integer) o;
            super.onPostExecute(result);

            if (result.intValue() == 0) {
                Timber.i("File download complete");
                resultCallback.onResult(this.fileName, Boolean.TRUE, this.flag);
                Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
                FileTransferTask.this.broadcastManager.sendBroadcast(intent);
            } else if (result.intValue() == -1) {
                Timber.i("Image download failed");
                resultCallback.onResult(this.fileName, Boolean.FALSE, this.flag);
            }
        }

        @Override
        public final void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Uploads a file for a chat recipient or group. doInBackground copies the source into the
     * received directory, obtains a nonce with the password, and uploads the copy using
     * md5Hash(nonce + user + password). onPostExecute deletes the copy and reports through
     * ServiceCallback.
     */
    @SuppressLint("InlinedApi")
    public final class UploadFileTask extends AsyncTask<String, Void, Object> {
        /**
         * Holds the source path from the arguments, then the temporary copy's path during the
         * upload; onPostExecute sets it back to the source path.
         */
        public String localPath;
        public File tempFile;
        public File sourceFile;
        /**
         * Server-side name of the uploaded file, taken from the upload reply. It stays empty when
         * the reply gives none.
         */
        public String fileName = "";
        public String toUser = "";
        public String toGroup = "";
        public String extra = "";
        public int uploadType = 0;
        public ServiceCallback serviceCallback;
        public String callId;
        public UploadCallback uploadCallback;

        public UploadFileTask(ServiceCallback serviceCallback, String callId, UploadCallback uploadCallback) {
            this.serviceCallback = serviceCallback;
            this.callId = callId;
            this.uploadCallback = uploadCallback;
        }

        /**
         * Text-only upload request with no file part, used by uploadFile when no path is given.
         * Returns -1 on a non-200 reply or any exception, otherwise the status from the reply. The
         * reply also sets fileName: with two values the second is the name, with three the third
         * is.
         */
        public final int postUploadRequest(String serverUri, String user, String password, String nonce,
                                           String touser, String togroup) {
            HttpURLConnection connection = null;
            Timber.i("*******Inside upload file HttpURLConnection *******");

            int int_statusCode = -1;

            try {
                MultipartBuilder reqEntity;
                connection = (HttpURLConnection) new URL(serverUri)
                        .openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20 * 1000);
                reqEntity = new MultipartBuilder();
                reqEntity.charset = StandardCharsets.UTF_8;
                reqEntity.addText("requestType", "upload");
                reqEntity.addText("user", user);
                reqEntity.addText("password", password);
                reqEntity.addText("nonce", nonce);
                reqEntity.addText("toUser", touser);
                reqEntity.addText("toGroup", togroup);
                MultipartBody httpEntity = reqEntity.buildBody();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setFixedLengthStreamingMode((int) httpEntity.contentLength);
                connection.setRequestProperty("Connection", "close");
                connection.setRequestProperty(httpEntity.contentType.getName(), httpEntity.contentType.getValue());
                OutputStream os = connection.getOutputStream();
                httpEntity.writeTo(os);
                os.close();
                int responseCode = connection.getResponseCode();
                Timber.i("HTTP status code " + responseCode);
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Timber.e("HTTP status code is not http ok!!!. status code : " + responseCode);
                    return -1;
                } else {
                    //handle response from server
                    InputStream receivedInput = connection.getInputStream();
                    BufferedReader bReader = new BufferedReader(new InputStreamReader(receivedInput));
                    StringBuilder responseString = new StringBuilder();
                    String temp;
                    while ((temp = bReader.readLine()) != null) {
                        responseString.append(temp);
                    }
                    bReader.close();

                    Timber.i("uploadFileNew Response before parsing " + responseString.toString().trim());
                    String[] success = parseResponseFields(responseString.toString().trim());
                    if (success != null) {
                        if (success.length == 1) {
                            int_statusCode = Integer.parseInt(success[0]);
                        } else if (success.length == 2) {
                            int_statusCode = Integer.parseInt(success[0]);
                            fileName = success[1];
                            Timber.d("fileName: " + fileName);
                        } else if (success.length == 3) {
                            int_statusCode = Integer.parseInt(success[0]);
                            fileName = success[2];
                            Timber.d("fileName: " + fileName);
                        }
                    } else {
                        Timber.i("Response can not be parsed properly");
                    }
                    Timber.i("statusCode:%s", int_statusCode);
                }

            } catch (MalformedURLException e) {
                Timber.e("MalformedURLException in fileUploadRequestHttpPost - %s", e.getMessage());
                e.printStackTrace();
            } catch (SocketTimeoutException exception) {
                Timber.e("SocketTimeoutException in fileUploadRequestHttpPost - %s", exception.getMessage());
                exception.printStackTrace();
            } catch (IOException e) {
                Timber.e("IOException in fileUploadRequestHttpPost - %s", e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Timber.e("Exception in fileUploadRequestHttpPost - %s", e.getMessage());
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return int_statusCode;
        }

        /**
         * With a path, the file must be a regular file. UploadHelper then sends it with the call
         * id and progress callback, and the helper's fileName is copied into this task. A path
         * that is not a file leaves -1, and a null path sends the text-only request instead.
         * Exceptions are printed and leave -1.
         */
        public final int uploadFile(String serverUri, String user, String password, String nonce, String toUser,
                                    String toGroup, String filePath, UploadCallback uploadCallback) {
            int result = -1;
            try {
                if (filePath != null) {
                    Timber.i("uploadFileNew File path " + filePath);
                    File sourceFile = new File(filePath);
                    if (!sourceFile.isFile()) {
                        Timber.e("uploadFileNew Source File not exist :" + filePath);
                    } else if (sourceFile.exists()) {
                        Timber.i("upload file HttpURLConnection " + serverUri + " " + user + " " + toUser + " " + toGroup
                                + "  sourceFile: " + sourceFile.getAbsolutePath() + " Nonce: " + nonce);
                        UploadHelper fileUploader = new UploadHelper();
                        result = fileUploader.uploadFile(serverUri, user, password, nonce, toUser, toGroup,
                                sourceFile.getAbsolutePath(), callId, uploadCallback);
                        this.fileName = fileUploader.fileName;
                    }
                } else {
                    result = postUploadRequest(serverUri, user, password, nonce, toUser, toGroup);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Arguments by position: server URI, user, password, toUser, toGroup, local path, extra,
         * upload type. toUser, toGroup and extra may be null. The upload type must parse as an
         * integer, or the task ends with -1 before any copy is made.
         */
        @Override
        public final Object doInBackground(String... params) {
            try {
                int result = -1;
                String serverUri = params[0];
                String user = params[1];
                String password = params[2];
                String toUser = params[3];
                String toGroup = params[4];
                localPath = params[5];
                extra = params[6];
                uploadType = Integer.parseInt(params[7]);
                this.toUser = toUser;
                this.toGroup = toGroup;

                if (serverUri == null || user == null || password == null || localPath == null) {
                    Timber.i("ImageUploader params not properly set");
                    return result;
                }

                // copy to the received directory under a timestamped name
                String extension = localPath.substring(localPath.lastIndexOf(".") + 1, localPath.length());
                // The extension above is the text after the last '.', so "/x/photo.png" gives
                // "png"; a path with no '.' makes lastIndexOf return -1 and the whole path becomes
                // the extension. The prefix is whole seconds since the epoch, which meets
                // createTempFile's three-character minimum. createTempFile adds its own random
                // part, so two uploads in the same second still get distinct files.
                String tempName = Long.valueOf(System.currentTimeMillis() / 1000).toString();

                File tempDir = getReceivedDirectory();
                tempFile = File.createTempFile(tempName, "." + extension, tempDir);
                Timber.d("temp file created: " + tempFile.getAbsolutePath());

                sourceFile = new File(localPath);

                // Copies in 1 KiB chunks. Both streams are closed in finally blocks even when a
                // read or write fails, and that exception ends the task with -1.
                InputStream in = new FileInputStream(sourceFile);
                try {
                    OutputStream out = new FileOutputStream(tempFile);
                    try {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                Timber.d("file copied. dest:" + tempFile.getAbsolutePath() + " src: " + sourceFile.getAbsolutePath());
                // From here the upload reads the copy, so the bytes sent no longer depend on the
                // source file.
                localPath = tempFile.getAbsolutePath();

                // The password is sent as given to get the nonce, then md5Hash(nonce + user +
                // password) replaces it for the upload itself.
                NonceResponse getNonceResult = fetchNonceWithPassword(serverUri, user, password);
                String nonce = getNonceResult.nonce;
                if (nonce != null) {
                    String md5Password = md5Hash(FileTransferTask.this, nonce, user, password);
                    result = uploadFile(serverUri, user, md5Password, getNonceResult.nonce, toUser, toGroup,
                            localPath, uploadCallback);
                } else {
                    Timber.i("Nonce was not properly received");
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                Timber.i("Exception inside do in background");
                return -1;
            }
        }

        /**
         * Runs on the main thread. It deletes the temporary copy whatever the result, restores
         * localPath to the source file, and reports success only for 0; server error codes and -1
         * are all reported as false.
         */
        @Override
        public final void onPostExecute(Object uploadResult) {
            Integer result = (Integer) uploadResult;
            try {
                if (tempFile != null) {
                    Timber.d("temp file deleted: " + tempFile.delete());
                }
                localPath = sourceFile != null ? sourceFile.getAbsolutePath() : localPath;
                if (result.intValue() == 0) {
                    serviceCallback.onFileUploadFinished(toUser, toGroup, fileName, localPath,
                            extra, callId, true);
                } else {
                    serviceCallback.onFileUploadFinished(toUser, toGroup, fileName, localPath,
                            extra, callId, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Downloads a named file. It gets a nonce with the password, then calls DownloadHelper with
     * md5Hash(nonce + user + password) and that nonce, writing into file. onPostExecute treats 0
     * as success and -1 as failure, and reports no other code.
     */
    public final class FileDownloadTask extends AsyncTask<String, Void, Object> {
        public File file;
        public ResultCallback resultCallback;
        public UpdateCallback updateCallback;
        public boolean flag;
        public String fileName;

        public FileDownloadTask(ResultCallback resultCallback, File file, String fileName,
                                boolean flag, UpdateCallback updateCallback) {
            this.file = file;
            this.resultCallback = resultCallback;
            this.updateCallback = updateCallback;
            this.flag = flag;
            this.fileName = fileName;

            // Creates the empty target file up front, on the calling thread. An IOException here
            // is only printed.
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Arguments by position: server URI, user, password, remote file name. The field fileName
         * set by the constructor is the local name reported back, not the name sent to the server.
         */
        @Override
        public final Object doInBackground(String... params) {
            int result = -1;

            try {
                String serverUri = params[0];
                String uName = params[1];
                String password = params[2];
                String fileName = params[3];
                if (serverUri != null && uName != null && password != null) {
                    NonceResponse nonceResponse = fetchNonceWithPassword(serverUri, uName, password);
                    String nonce = nonceResponse.nonce;

                    if (nonce != null) {
                        String md5Password = md5Hash(FileTransferTask.this, nonce, uName, password);
                        result = new DownloadHelper().downloadFile(serverUri, uName, md5Password, nonceResponse.nonce,
                                fileName, file, updateCallback, this.fileName);
                    } else {
                        Timber.i("Nonce was not properly received");
                    }
                } else {
                    Timber.i("Image downloader params not properly set\nSever uri " + serverUri + "\nUser " + uName);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Timber.e("Exception inside do in background");
                return -1;
            }
            return result;
        }

        /**
         * A successful download also broadcasts the message intent. Any result other than 0 or -1
         * produces no callback.
         */
        @Override
        public final void onPostExecute(Object result) {
            Integer intResult = (Integer) result;
            super.onPostExecute(intResult);

            if (intResult.intValue() == 0) {
                Timber.i("File download complete");
                resultCallback.onResult(this.fileName, Boolean.TRUE, this.flag);
                Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
                FileTransferTask.this.broadcastManager.sendBroadcast(intent);
            } else if (intResult.intValue() == -1) {
                Timber.i("Image download failed");
                resultCallback.onResult(this.fileName, Boolean.FALSE, this.flag);
            }
        }

        @Override
        public final void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Uploads the own profile picture that uploadProfilePicture prepared. doInBackground checksums
     * the file bytes and asks for a nonce with that checksum. Depending on the status, it either
     * uploads the file or sends the request without it. onPostExecute shows the outcome and, on 0,
     * installs the picture locally.
     */
    @SuppressLint("InlinedApi")
    public final class ProfilePictureUploadTask extends AsyncTask<String, Void, Object> {
        /**
         * Decimal checksum string of the uploaded bytes; onUploadSuccess saves it to
         * SharedPreferences.
         */
        public String imageHash;
        public String localPath;
        public ImageView imageView;
        /**
         * Created in the constructor with the outer context and shown in onPreExecute. Creation
         * and display errors are printed, not thrown.
         */
        public ProgressDialog progressDialog;
        public ProfileUpdateCallback callback;

        public ProfilePictureUploadTask(ImageView imageView, ProfileUpdateCallback callback) {
            this.imageView = imageView;

            try {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context.getString(R.string.uploading));
                progressDialog.setCancelable(true);
                progressDialog.setIndeterminate(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.callback = callback;
        }

        /**
         * Multipart upload carrying the hashed password, the nonce and the checksum; the imageFile
         * part is added only when filePath is non-null. Returns the status from a reply of one or
         * two values. An unparseable or non-numeric reply, a non-200 reply or any exception gives
         * -1.
         */
        public final int uploadImageRequest(String serverUri, String user, String password, String nonce,
                                            String imageHash, String filePath) {
            HttpURLConnection connection = null;
            Timber.i("*******Inside upload file HttpURLConnection *******");

            int statusCode = -1;

            try {
                MultipartBuilder reqEntity;
                connection = (HttpURLConnection) new URL(serverUri)
                        .openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20 * 1000);
                reqEntity = new MultipartBuilder();
                reqEntity.charset = StandardCharsets.UTF_8;
                reqEntity.addText("requesttype", "uploadImage");
                reqEntity.addText("username", user);
                reqEntity.addText("password", password);
                reqEntity.addText("nonce", nonce);
                reqEntity.addText("hash", imageHash);

                if (filePath != null) {
                    File sourceFile = new File(filePath);
                    reqEntity.addFile("imageFile", sourceFile);
                    Timber.i("imageFile : %s", sourceFile.getAbsolutePath());
                }

                MultipartBody httpEntity = reqEntity.buildBody();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setFixedLengthStreamingMode((int) httpEntity.contentLength);
                connection.setRequestProperty("Connection", "close");
                connection.setRequestProperty(httpEntity.contentType.getName(), httpEntity.contentType.getValue());
                OutputStream os = connection.getOutputStream();
                httpEntity.writeTo(os);
                os.close();
                int responseCode = connection.getResponseCode();
                Timber.i("HTTP status code " + responseCode);
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Timber.e("HTTP status code is not http ok!!!. status code : " + responseCode);
                    return -1;
                } else {
                    //handle response from server
                    InputStream receivedInput = connection.getInputStream();
                    BufferedReader bReader = new BufferedReader(new InputStreamReader(receivedInput));
                    StringBuilder responseString = new StringBuilder();
                    String temp;
                    while ((temp = bReader.readLine()) != null) {
                        responseString.append(temp);
                    }
                    bReader.close();

                    Timber.i("Response before parsing " + responseString.toString().trim());
                    String[] success = parseResponseFields(responseString.toString().trim());
                    if (success != null) {
                        if (success.length == 1) {
                            statusCode = Integer.parseInt(success[0]);
                        } else if (success.length == 2) {
                            statusCode = Integer.parseInt(success[0]);
                        }
                    } else {
                        Timber.i("Response can not be parsed properly");
                    }
                }

            } catch (MalformedURLException e) {
                Timber.e("MalformedURLException in fileUploadRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } catch (SocketTimeoutException exception) {
                Timber.e("SocketTimeoutException in fileUploadRequestHttpPost - " + exception.getMessage());
                exception.printStackTrace();
            } catch (IOException e) {
                Timber.e("IOException in fileUploadRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Timber.e("Exception in fileUploadRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return statusCode;
        }

        /**
         * Runs on the main thread after a 0 result. The checksum is stored under "mypichash" in
         * the MobileDialer preferences using commit, which writes synchronously. The temp file is
         * then copied over the own profile picture file and deleted, and the ImageView is
         * refreshed at its current size.
         */
        public final void onUploadSuccess() {
            context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)
                    .edit().putString("mypichash", imageHash).commit();
            File filePath = getProfilePictureFile(context, null);

            try {
                File src = new File(localPath);
                NetworkUtil.copyFile(src, filePath);
                src.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (filePath.exists()) {
                if (this.imageView != null) {
                    this.imageView.setImageBitmap(decodeSampledBitmap(filePath.getAbsolutePath(),
                            this.imageView.getWidth(), this.imageView.getHeight()));
                }
            }

            // The dashboard broadcast and the callback are both skipped when no
            // ProfileUpdateCallback was given.
            if (this.callback != null) {
                // tell the dashboard that the own profile picture has changed
                Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
                intent.putExtra("TYPE_SOMEONE_HAS_CHANGED_PROFILE_PICTURE", true);
                LocalBroadcaster.getInstance(context).sendBroadcast(intent);
                this.callback.onProfilePictureUploaded();
            }
        }

        /**
         * A null path sends the checksum-only request. A path that is not a regular file dismisses
         * the progress dialog and returns -1, and so does any exception.
         */
        public final int uploadImageFile(String serverUrl, String userName, String password, String nonce,
                                         String md5Hash, String filePath) {
            try {
                if (filePath == null) {
                    return uploadImageRequest(serverUrl, userName, password, nonce, md5Hash, null);
                }
                Timber.i("File path " + filePath);
                File sourceFile = new File(filePath);
                if (!sourceFile.isFile()) {
                    progressDialog.dismiss();
                    Timber.e("Source File not exist :" + filePath);
                } else if (sourceFile.exists()) {
                    return uploadImageRequest(serverUrl, userName, password, nonce, md5Hash,
                            sourceFile.getAbsolutePath());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return -1;
        }

        /**
         * Arguments by position: server URI, user, password, path of the prepared JPEG. A missing
         * argument or a missing nonce leaves -1. A nonce status other than 111 or 112 also leaves
         * -1, and then no upload request is sent.
         */
        @Override
        public final Object doInBackground(String... params) {
            int result = -1;

            try {
                String serverUri = params[0];
                String user = params[1];
                String password = params[2];
                localPath = params[3];

                if (serverUri != null && user != null && password != null && localPath != null) {
                    byte[] fileByteData = readFileBytes(localPath);

                    // Odd-length data gets one zero byte appended so that the checksum reads whole
                    // 16-bit words; a 5-byte file is checksummed as 6 bytes.
                    if ((fileByteData.length % 2) == 1) {
                        ByteBuffer newBuff = ByteBuffer.allocate(fileByteData.length + 1);
                        newBuff.put(fileByteData);
                        newBuff.put((byte) 0x00);
                        fileByteData = newBuff.array();
                    }

                    // Fletcher-32 checksum over the image's 16-bit words, sent as the image hash
                    long longTotal = 0XFFFF;
                    // Both sums start at 0xFFFF. Words are big-endian, with the first byte as the
                    // high half. They are summed in blocks of at most 359 words, and after each
                    // block the part above 16 bits is folded back into the low 16 bits.
                    int current;
                    long origLongTotal = 0XFFFF;
                    int loop;
                    int nWords = fileByteData.length / 2;
                    int i = 0;
                    while (nWords > 0) {
                        loop = nWords > 359 ? 359 : nWords;
                        nWords -= loop;
                        do {
                            // Masking each byte with 0xFF stops a negative Java byte from
                            // sign-extending into the word.
                            current = ((fileByteData[i] & 0xFF) << 8) | (fileByteData[i + 1] & 0xFF);

                            longTotal += current;
                            origLongTotal += longTotal;
                            i += 2;
                        } while (--loop > 0);

                        // Folding adds the carry back in, as ones' complement addition does.
                        // Worked example for the bytes 01 02: the word is 258, the low sum becomes
                        // 65535 + 258 = 65793, and the high sum becomes 65535 + 65793 = 131328.
                        // Folding gives 1 + 257 = 258 and 2 + 256 = 258.
                        longTotal = (longTotal >> 16) + (longTotal & 0xFFFF);
                        origLongTotal = (origLongTotal >> 16) + (origLongTotal & 0xFFFF);
                    }

                    // One last fold, then the high sum goes into the upper 16 bits. << binds
                    // tighter than |, so this is lowSum | (highSum << 16). In the 01 02 example
                    // both sums are 258, and the hash is 258 * 65536 + 258 = 16908546, sent as the
                    // decimal string "16908546".
                    long lowSum = (longTotal & 0xFFFF) + (longTotal >> 16);
                    long highSum = (origLongTotal & 0xFFFF) + (origLongTotal >> 16);
                    imageHash = String.valueOf(lowSum | highSum << 16);
                    Timber.i("Image Hash " + imageHash);

                    // The checksum travels with the nonce request, and the status returned decides
                    // below whether the file itself is sent.
                    NonceResponse getNonceResult = fetchNonceWithHash(serverUri, user, imageHash);
                    String nonce = getNonceResult.nonce;

                    if (nonce != null) {
                        String md5Password = md5Hash(FileTransferTask.this, nonce, user, password);

                        // getResponseTypeName names 112 hash match not found and 111 hash match
                        // found. On 112 the file is uploaded; on 111 the same fields are sent
                        // without it.
                        if (getNonceResult.statusCode == 112) {
                            //hash match not found
                            result = uploadImageFile(serverUri, user, md5Password, getNonceResult.nonce,
                                    imageHash, localPath);
                        } else if (getNonceResult.statusCode == 111) {
                            //hash match found
                            result = uploadImageFile(serverUri, user, md5Password, getNonceResult.nonce,
                                    imageHash, null);
                        }
                    } else {
                        Timber.i("Nonce was not properly received");
                    }
                } else {
                    Timber.i("ImageUploader params not properly set");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Timber.i("Exception inside do in background");
                return -1;
            }
            return result;
        }

        /**
         * Dismisses the dialog, then shows a toast for -1, 0 and the listed error codes; other
         * codes, such as 110 or 115, show nothing. onUploadSuccess runs before the success toast.
         * The info-update broadcast is sent every time and reports success only for 0.
         */
        @Override
        public final void onPostExecute(Object uploadResult) {
            Integer result = (Integer) uploadResult;
            try {
                progressDialog.dismiss();
                boolean opSuccessful = false;
                switch (result) {
                    case -1:
                        Toast.makeText(FileTransferTask.this.context, R.string.error_profile_operation_failed, Toast.LENGTH_LONG).show();
                        break;

                    case 0:
                        onUploadSuccess();
                        Toast.makeText(FileTransferTask.this.context, R.string.uploading_successfull, Toast.LENGTH_LONG).show();
                        opSuccessful = true;
                        break;

                    case 101:
                        Toast.makeText(FileTransferTask.this.context, R.string.error_profile_internal_server_error, Toast.LENGTH_LONG).show();
                        break;

                    case 106:
                        Toast.makeText(FileTransferTask.this.context, R.string.error_profile_invalid_nonce, Toast.LENGTH_LONG).show();
                        break;

                    case 108:
                        Toast.makeText(FileTransferTask.this.context, R.string.error_profile_invalid_password, Toast.LENGTH_LONG).show();
                        break;

                    case 109:
                        Toast.makeText(FileTransferTask.this.context, R.string.error_profile_invalid_user, Toast.LENGTH_LONG).show();
                        break;

                    case 113:
                        Toast.makeText(FileTransferTask.this.context, R.string.error_profile_insufficient_param, Toast.LENGTH_LONG).show();
                        break;

                    case 114:
                        Toast.makeText(FileTransferTask.this.context, R.string.error_profile_invalid_param, Toast.LENGTH_LONG).show();
                        break;

                    default:
                        break;
                }
                broadcastInfoUpdateStatus(FileTransferTask.this, opSuccessful);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Shows the progress dialog on the main thread before the background work starts. A
         * failure to show it is printed.
         */
        @Override
        public final void onPreExecute() {
            super.onPreExecute();
            try {
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads a profile picture into targetFile. imageView and loadCallback start null and
     * nothing in this class assigns them, so a caller sets these public fields before execute to
     * get the view update or the load callback.
     */
    @SuppressLint("InlinedApi")
    public final class ProfilePictureDownloadTask extends AsyncTask<String, Void, Object> {
        /**
         * Holds the fourth execute argument. It is sent as targetUsername and echoed in the
         * image_updated broadcast extra.
         */
        public String imageHash;
        public ImageView imageView = null;
        public File targetFile;
        public ImageLoadCallback loadCallback;

        /**
         * Creates the file empty if it is missing, on the calling thread. Because an empty file
         * can stay behind here, onPostExecute and profilePictureExists check that the file decodes
         * rather than that it exists.
         */
        public ProfilePictureDownloadTask(File localFile) {
            targetFile = localFile;
            loadCallback = null;
            if (!localFile.exists()) {
                try {
                    targetFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Posts the download request with the hashed password and the nonce; targetUsername is
         * included only when tUser is non-null. A non-200 reply returns -1. Otherwise the body is
         * either a status reply or the image bytes themselves.
         */
        public final int downloadImageRequest(String serverUri, String userName, String password,
                                              String tUser, String nonce, File file) {
            HttpURLConnection connection = null;
            Timber.i("*******Inside download file HttpURLConnection*******");
            Timber.i("Target user " + tUser);
            int statusCode = -1;

            try {
                MultipartBuilder reqEntity;
                connection = (HttpURLConnection) new URL(serverUri)
                        .openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20 * 1000);
                reqEntity = new MultipartBuilder();
                reqEntity.charset = StandardCharsets.UTF_8;
                reqEntity.addText("requesttype", "downloadImage");
                reqEntity.addText("username", userName);
                reqEntity.addText("nonce", nonce);
                reqEntity.addText("password", password);
                if (tUser != null) {
                    reqEntity.addText("targetUsername", tUser);
                }
                MultipartBody httpEntity = reqEntity.buildBody();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setFixedLengthStreamingMode((int) httpEntity.contentLength);
                connection.setRequestProperty("Connection", "close");
                connection.setRequestProperty(httpEntity.contentType.getName(), httpEntity.contentType.getValue());
                OutputStream os = connection.getOutputStream();
                httpEntity.writeTo(os);
                os.close();
                int responseCode = connection.getResponseCode();
                Timber.i("HTTP status code " + responseCode);
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Timber.e("HTTP status code is not http ok!!!. status code : " + responseCode);
                    return -1;
                }

                try {
                    // The whole body is read as bytes first because it may be binary image data.
                    // The String, built with the platform default charset, serves only to test for
                    // a status reply.
                    byte[] responseByte = readStreamBytes(connection.getInputStream());
                    String responseString = new String(responseByte);
                    String[] success = parseResponseFields(responseString.trim());

                    // anything that is not a numeric status is the image itself
                    if (success == null || !isNumeric(success[0])) {
                        Timber.i("Write image data");
                        // The raw bytes, not the String, replace targetFile's contents. A reply
                        // such as "a=x" is also written here, because its value is not numeric.
                        FileOutputStream fileOut = new FileOutputStream(file);
                        fileOut.write(responseByte);
                        fileOut.close();
                        return 0;
                    }
                    // A numeric first value is returned as the status and the file is left
                    // untouched: "a=109" gives 109. An error while reading, parsing or writing is
                    // printed and leaves -1.
                    statusCode = Integer.parseInt(success[0]);
                    Timber.i("statusCode: " + statusCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (MalformedURLException e) {
                Timber.e("MalformedURLException in fileDownloadRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } catch (SocketTimeoutException exception) {
                Timber.e("SocketTimeoutException in fileDownloadRequestHttpPost - " + exception.getMessage());
                exception.printStackTrace();
            } catch (IOException e) {
                Timber.e("IOException in fileDownloadRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Timber.e("Exception in fileDownloadRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return statusCode;
        }

        /**
         * Reads to end of stream in 64 KiB chunks and leaves the stream open; downloadImageRequest
         * disconnects the connection in its finally block.
         */
        public final byte[] readStreamBytes(InputStream is) throws IOException {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] data = new byte[65535];
            int nRead;
            while ((nRead = is.read(data)) != -1) {
                bo.write(data, 0, nRead);
            }

            bo.flush();
            return bo.toByteArray();
        }

        /**
         * Arguments by position: server URI, user, password, then the value stored in imageHash.
         * The nonce request carries no hash, and downloadImageRequest then sends md5Hash(nonce +
         * user + password).
         */
        @Override
        public final Object doInBackground(String... params) {
            int result = -1;

            try {
                String serverUri = params[0];
                String uName = params[1];
                String password = params[2];
                imageHash = params[3];

                if (serverUri != null && uName != null && password != null) {
                    NonceResponse nonceResponse = fetchNonceWithHash(serverUri, uName, null);

                    if (nonceResponse.nonce != null) {
                        Timber.i("Nonce : " + nonceResponse.nonce + " User: " + uName);
                        String md5Password = md5Hash(FileTransferTask.this, nonceResponse.nonce, uName, password);

                        result = downloadImageRequest(serverUri, uName, md5Password, imageHash,
                                nonceResponse.nonce, targetFile);
                    } else {
                        Timber.i("Nonce was not properly received");
                    }
                } else {
                    Timber.i("Image downloader params not properly set\nSever uri " + serverUri + "\nUser " + uName);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Timber.e("Exception inside do in background");
                return -1;
            }
            return result;
        }

        /**
         * On 0 it refreshes imageView if one is set and calls loadCallback only when the file now
         * decodes as an image. It then broadcasts the message intent with imageHash as the
         * image_updated extra, and a null imageHash also reports a successful info update. On -1
         * it only logs, and on any other result it does nothing.
         */
        @Override
        public final void onPostExecute(Object result) {
            Integer intResult = (Integer) result;
            super.onPostExecute(intResult);

            if (intResult.intValue() == 0) {
                if (targetFile.exists()) {
                    if (this.imageView != null) {
                        this.imageView.setImageBitmap(decodeSampledBitmap(targetFile.getAbsolutePath(),
                                this.imageView.getWidth(), this.imageView.getHeight()));
                    }
                }

                if (targetFile.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(targetFile.getAbsolutePath(), options);
                    boolean isImage = (options.outWidth != -1) && (options.outHeight != -1);
                    if (isImage && loadCallback != null) {
                        loadCallback.onLoaded();
                        Timber.i("Called callback...");
                    }
                }

                Timber.i("Image download complete");
                Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
                intent.putExtra("image_updated", imageHash);
                FileTransferTask.this.broadcastManager.sendBroadcast(intent);

                if (imageHash == null) {
                    broadcastInfoUpdateStatus(FileTransferTask.this, true);
                }

            } else if (intResult.intValue() == -1) {
                Timber.i("Image download failed");
            }
        }

        @Override
        public final void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Fetches or updates profile info depending on mode: 1002, the default, fetches and 1001 sends
     * an update. mode is a public field read by both doInBackground and onPostExecute, so it has
     * to be set before execute.
     */
    public final class ProfileInfoTask extends AsyncTask<String, Void, Object> {
        public int mode = 1002;
        public ProfileInfoCallback callback;

        public ProfileInfoTask() {
        }

        public ProfileInfoTask(ProfileInfoCallback callback) {
            this.callback = callback;
        }

        /**
         * Posts a getProfileInfo request with the hashed password and the nonce. The result starts
         * at status -1 and is replaced only by parseProfileInfo's result. A non-200 reply, an
         * exception or a non-numeric status in the reply therefore leaves -1.
         */
        public final ProfileInfo2 fetchProfileInfo(String serverUri, String user, String password, String nonce) {
            HttpURLConnection connection = null;
            Timber.i("**********Inside getProfileInfo http url connection ************");

            ProfileInfo2 profileInfo = new ProfileInfo2();
            profileInfo.statusCode = -1;

            try {
                MultipartBuilder reqEntity;
                connection = (HttpURLConnection) new URL(serverUri)
                        .openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20 * 1000);
                reqEntity = MultipartBuilder.create();
                reqEntity.setCharset(StandardCharsets.UTF_8);
                reqEntity.addText("requesttype", "getProfileInfo");
                reqEntity.addText("username", user);
                reqEntity.addText("nonce", nonce);
                reqEntity.addText("password", password);
                RequestEntity httpEntity = reqEntity.build();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setFixedLengthStreamingMode((int) ((MultipartBody) httpEntity).getContentLength());
                connection.setRequestProperty("Connection", "close");
                connection.setRequestProperty(((MultipartBody) httpEntity).getContentType().getName(),
                        ((MultipartBody) httpEntity).getContentType().getValue());
                OutputStream os = connection.getOutputStream();
                ((MultipartBody) httpEntity).writeTo(os);
                os.close();
                int responseCode = connection.getResponseCode();
                Timber.i("HTTP status code " + responseCode);
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Timber.e("HTTP status code is not http ok!!!. status code : " + responseCode);
                    profileInfo.statusCode = -1;
                } else {
                    //handle response from server
                    InputStream receivedInput = connection.getInputStream();
                    BufferedReader bReader = new BufferedReader(new InputStreamReader(receivedInput));
                    StringBuilder responseString = new StringBuilder();
                    String temp;
                    while ((temp = bReader.readLine()) != null) {
                        responseString.append(temp);
                    }
                    bReader.close();

                    Timber.i("Response before parsing " + responseString.toString().trim());
                    profileInfo = parseProfileInfo(responseString.toString().trim());
                    if (profileInfo.statusCode != -1) {
                        Timber.i("Profile Info parsed");
                        Timber.i("Name :" + profileInfo.name + "\nEmail :" + profileInfo.email +
                                "\nCountryId :" + profileInfo.nationality + "\nDate Of Birth :" + profileInfo.dateOfBirth);
                        Timber.i("Status code :" + profileInfo.statusCode + " Description :" +
                                getResponseTypeName(FileTransferTask.this, profileInfo.statusCode));
                    } else {
                        Timber.i("Response can not be parsed properly");
                    }
                }

            } catch (MalformedURLException e) {
                Timber.e("MalformedURLException in getProfileInfo - " + e.getMessage());
                e.printStackTrace();
            } catch (SocketTimeoutException exception) {
                Timber.e("SocketTimeoutException in getProfileInfo - " + exception.getMessage());
                exception.printStackTrace();
            } catch (IOException e) {
                Timber.e("IOException in getProfileInfo - " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Timber.e("Exception in getProfileInfo - " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return profileInfo;
        }

        /**
         * Sends profile changes as a getNonce request with updateData set to 1. Each of name,
         * emailID, nationality and dateOfBirth that is non-null is added as a UTF-8 text part. The
         * reply is parsed like a nonce reply, and onPostExecute treats status 110 as a successful
         * update.
         */
        public final NonceResponse sendInfoUpdate(String serverUri, String user, String password, String nonce,
                                                  String name, String emailId, String nationality,
                                                  String dateOfBirth) {
            HttpURLConnection connection = null;
            Timber.i("**********Inside infoUpdateRequest http url connection  ************");
            NonceResponse response = new NonceResponse();

            try {
                MultipartBuilder reqEntity;
                connection = (HttpURLConnection) new URL(serverUri)
                        .openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20 * 1000);
                reqEntity = MultipartBuilder.create();
                reqEntity.setCharset(StandardCharsets.UTF_8);
                reqEntity.addText("requesttype", "getNonce");
                reqEntity.addText("username", user);
                reqEntity.addText("nonce", nonce);
                reqEntity.addText("password", password);
                reqEntity.addText("updateData", "1");
                if (name != null) {
                    reqEntity.addTypedText("name", name, textPlainType);
                    Timber.i("Optional info name : " + name);
                }
                if (emailId != null) {
                    reqEntity.addTypedText("emailID", emailId, textPlainType);
                    Timber.i("Optional info emailID : " + emailId);
                }
                if (nationality != null) {
                    reqEntity.addTypedText("nationality", nationality, textPlainType);
                    Timber.i("Optional info nationality : " + nationality);
                }
                if (dateOfBirth != null) {
                    reqEntity.addTypedText("dateOfBirth", dateOfBirth, textPlainType);
                    Timber.i("Optional info dateOfBirth : " + dateOfBirth);
                }
                RequestEntity httpEntity = reqEntity.build();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setFixedLengthStreamingMode((int) ((MultipartBody) httpEntity).getContentLength());
                connection.setRequestProperty("Connection", "close");
                connection.setRequestProperty(((MultipartBody) httpEntity).getContentType().getName(),
                        ((MultipartBody) httpEntity).getContentType().getValue());
                OutputStream os = connection.getOutputStream();
                ((MultipartBody) httpEntity).writeTo(os);
                os.close();
                int responseCode = connection.getResponseCode();
                Timber.i("HTTP status code " + responseCode);
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Timber.e("HTTP status code is not http ok!!!. status code : " + responseCode);
                    response.statusCode = -1;
                    response.nonce = null;
                } else {
                    //handle response from server
                    InputStream receivedInput = connection.getInputStream();
                    BufferedReader bReader = new BufferedReader(new InputStreamReader(receivedInput));
                    StringBuilder responseString = new StringBuilder();
                    String temp;
                    while ((temp = bReader.readLine()) != null) {
                        responseString.append(temp);
                    }
                    bReader.close();

                    Timber.i("Response before parsing " + responseString.toString().trim());
                    String[] success = parseResponse(FileTransferTask.this, responseString.toString().trim());
                    if (success != null) {
                        if (success.length == 1) {
                            response.statusCode = Integer.parseInt(success[0]);
                            response.nonce = null;
                        } else if (success.length == 2) {
                            response.statusCode = Integer.parseInt(success[0]);
                            response.nonce = success[1];
                        }
                    } else {
                        response.statusCode = -1;
                        response.nonce = null;
                        Timber.i("Response can not be parsed properly");
                    }
                }

            } catch (MalformedURLException e) {
                Timber.e("MalformedURLException in infoUpdateRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } catch (SocketTimeoutException exception) {
                Timber.e("SocketTimeoutException in infoUpdateRequestHttpPost - " + exception.getMessage());
                exception.printStackTrace();
            } catch (IOException e) {
                Timber.e("IOException in infoUpdateRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Timber.e("Exception in infoUpdateRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return response;
        }

        /**
         * Expects "<key>=<status>,<data>", where data holds key=value fields separated by "<br>".
         * Only name, emailID, nationality and dateOfBirth are read, and only when data splits into
         * exactly 4 or 6 segments; other counts leave those fields null. For
         * "s=0,name=A<br>emailID=e<br>nationality=5<br>dateOfBirth=d", the status is 0 and all
         * four fields are set.
         */
        public final ProfileInfo2 parseProfileInfo(String responseString) {
            ProfileInfo2 profileInfo = new ProfileInfo2();
            profileInfo.statusCode = -1;

            // A comma inside any value produces more than two parts, so nothing is parsed and the
            // status stays -1. A status that is not a number throws NumberFormatException to the
            // caller.
            String[] parts = responseString.split(",");
            if (parts.length == 1) {
                String[] statusPart = parts[0].split("=");
                if (statusPart.length == 2) {
                    profileInfo.statusCode = Integer.parseInt(statusPart[1]);
                }
            } else if (parts.length == 2) {
                String[] statusPart = parts[0].split("=");
                if (statusPart.length == 2) {
                    profileInfo.statusCode = Integer.parseInt(statusPart[1]);
                }

                parts = parts[1].split("<br>");
                if (parts.length == 4) {
                    for (String part : parts) {
                        String[] dataPart = part.split("=");
                        // A value that contains '=' or is empty does not split into two parts, so
                        // it is skipped and that field stays null.
                        if (dataPart.length == 2) {
                            if (dataPart[0].trim().equals("name")) {
                                profileInfo.name = dataPart[1].trim();
                            } else if (dataPart[0].trim().equals("emailID")) {
                                profileInfo.email = dataPart[1].trim();
                            } else if (dataPart[0].trim().equals("nationality")) {
                                profileInfo.nationality = dataPart[1].trim();
                            } else if (dataPart[0].trim().equals("dateOfBirth")) {
                                profileInfo.dateOfBirth = dataPart[1].trim();
                            }
                        }
                    }
                } else if (parts.length == 6) {
                    for (String part : parts) {
                        String[] dataPart = part.split("=");
                        if (dataPart.length == 2) {
                            if (dataPart[0].trim().equals("name")) {
                                profileInfo.name = dataPart[1].trim();
                            } else if (dataPart[0].trim().equals("emailID")) {
                                profileInfo.email = dataPart[1].trim();
                            } else if (dataPart[0].trim().equals("nationality")) {
                                profileInfo.nationality = dataPart[1].trim();
                            } else if (dataPart[0].trim().equals("dateOfBirth")) {
                                profileInfo.dateOfBirth = dataPart[1].trim();
                            }
                        }
                    }
                }
            }
            return profileInfo;
        }

        /**
         * Arguments: server URI, user and password; in mode 1001 also name, email, nationality and
         * date of birth at positions 3 to 6. The nonce request carries no hash. If no nonce
         * arrives, mode 1002 returns a ProfileInfo2 with status -1, and mode 1001 returns the
         * nonce reply itself, whose status then drives the messages.
         */
        @Override
        public final Object doInBackground(String... params) {
            String serverUri = params[0];
            String user = params[1];
            String password = params[2];

            ProfileInfo2 profileInfo = new ProfileInfo2();
            profileInfo.statusCode = -1;
            Timber.i("User :" + user);
            Timber.i("serveruri :" + serverUri);
            NonceResponse nonceResponse = fetchNonceWithHash(serverUri, user, null);
            Object result = nonceResponse;
            String nonce = nonceResponse.nonce;

            if (nonce != null) {
                String md5Password = md5Hash(FileTransferTask.this, nonce, user, password);

                if (mode == 1001) {
                    // Saved in the outer fullName so that onPostExecute can store it once the
                    // server confirms with 110.
                    fullName = params[3];
                    result = sendInfoUpdate(serverUri, user, md5Password, nonceResponse.nonce, params[3],
                            params[4], params[5], params[6]);
                } else {
                    profileInfo = fetchProfileInfo(serverUri, user, md5Password, nonceResponse.nonce);
                }
            }

            return mode == 1002 ? profileInfo : result;
        }

        /**
         * Takes the status from the NonceResponse in mode 1001 or from the ProfileInfo2 in mode
         * 1002, and otherwise uses -1. Error codes show a toast and an alert, except 109, which
         * shows only an alert. 0 stores the fetched fields in the MobileDialer preferences only
         * when fetching without a callback, and 110 marks an update as successful.
         */
        @Override
        public final void onPostExecute(Object result) {
            try {
                ProfileInfo2 profileInfo = null;
                int statusCode;
                if (mode == 1001 && result != null) {
                    statusCode = ((NonceResponse) result).statusCode;
                } else if (mode == 1002 && result != null) {
                    profileInfo = (ProfileInfo2) result;
                    statusCode = profileInfo.statusCode;
                } else {
                    statusCode = -1;
                }
                String statusMessage = "";

                // only RESPONSE_TYPE_NEW_NONCE_CREATED counts as a successful info update
                boolean infoUpdateSuccess = false;
                switch (statusCode) {
                    case -1:
                        Toast.makeText(context, "Operation failed", Toast.LENGTH_LONG).show();
                        showAlert(FileTransferTask.this, context != null
                                ? context.getString(R.string.error_profile_operation_failed) : statusMessage);
                        break;

                    case 0:
                        Timber.i("Profile Info Fetched successfully");
                        if (mode == 1002 && callback == null && profileInfo != null) {
                            context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                                    .putString("fullname", profileInfo.name)
                                    .putString("emailaddress", profileInfo.email)
                                    .putString("dateofbirth", profileInfo.dateOfBirth)
                                    .putString("nationality", profileInfo.nationality)
                                    .commit();
                        }
                        break;

                    case 101:
                        Toast.makeText(context, "Failed, Internal server error", Toast.LENGTH_LONG).show();
                        showAlert(FileTransferTask.this, context != null
                                ? context.getString(R.string.error_profile_internal_server_error) : statusMessage);
                        break;

                    case 106:
                        Toast.makeText(context, "Failed, Invalid Nonce", Toast.LENGTH_LONG).show();
                        showAlert(FileTransferTask.this, context != null
                                ? context.getString(R.string.error_profile_invalid_nonce) : statusMessage);
                        break;

                    case 108:
                        Toast.makeText(context, "Failed, Invalid password", Toast.LENGTH_LONG).show();
                        showAlert(FileTransferTask.this, context != null
                                ? context.getString(R.string.error_profile_invalid_password) : statusMessage);
                        break;

                    case 109:
                        showAlert(FileTransferTask.this, context != null
                                ? context.getString(R.string.error_profile_invalid_user) : statusMessage);
                        break;

                    case 110:
                        infoUpdateSuccess = true;
                        break;

                    case 113:
                        Toast.makeText(context, "Failed, Insufficient Parameters", Toast.LENGTH_LONG).show();
                        showAlert(FileTransferTask.this, context != null
                                ? context.getString(R.string.error_profile_insufficient_param) : statusMessage);
                        break;

                    case 114:
                        Toast.makeText(context, "Failed, Invalid TaskParam", Toast.LENGTH_LONG).show();
                        showAlert(FileTransferTask.this, context != null
                                ? context.getString(R.string.error_profile_invalid_param) : statusMessage);
                        break;

                    default:
                        break;
                }

                // In update mode the status broadcast is always sent, and the saved full name is
                // stored only after a 110 reply.
                if (mode == 1001) {
                    broadcastInfoUpdateStatus(FileTransferTask.this, infoUpdateSuccess);

                    if (infoUpdateSuccess) {
                        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                                .putString("fullname", fullName)
                                .commit();
                    }
                }

                // The callback receives profileInfo, which is null in update mode and may carry
                // status -1 after a failed fetch.
                if (callback != null) {
                    Timber.d("onPostExecute: sending call back to onProfileInfoFetched");
                    callback.onProfileInfoFetched(profileInfo);
                } else {
                    Timber.d("onPostExecute: mFetchListener is null");
                }

            } catch (Exception e) {
                Timber.e("onPostExecute: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        @Override
        public final void onPreExecute() {
        }
    }

    /**
     * Parsed profile fields. Every creator in this file sets statusCode to -1 before parsing, and
     * the string fields stay null when the reply lacks them.
     */
    public static final class ProfileInfo2 {
        public int statusCode;
        public String name;
        public String email;
        public String nationality;
        public String dateOfBirth;
    }

    /**
     * The defaults mean no usable reply. Callers in this file decide success by whether the nonce
     * is non-null.
     */
    public static final class NonceResponse {
        public int statusCode = -1;
        public String nonce = null;
    }

    /**
     * Called from ProfileInfoTask.onPostExecute on the main thread in both modes.
     */
    public interface ProfileInfoCallback {
        void onProfileInfoFetched(ProfileInfo2 profileInfo);
    }

    /**
     * Called by ProfilePictureDownloadTask only after the downloaded file decodes as an image.
     */
    public interface ImageLoadCallback {
        void onLoaded();
    }

    /**
     * Called by ProfilePictureUploadTask after a 0 result, once the picture is installed locally
     * and the dashboard broadcast has been sent.
     */
    public interface ProfileUpdateCallback {
        void onProfilePictureUploaded();
    }
}
