/*
 * Runs three media paths of the chat screen with user 100 against a local SwitchServer and an
 * HttpApiServer, with party 200 registered on the switch. The paths are sending a gallery picture,
 * answering a location request and opening received files. setUp writes the switch address and
 * HTTP base URL into preferences and signs in. It starts DialerService and opens a chat with 200,
 * in that order. Each test then walks the screens by building every next activity from the intent
 * the previous one started. It checks what bob received and what the HTTP server stored. The Media
 * provider answers every MediaStore query with one image row.
 */
package com.elvalio.itelmobiledialer.ims;

import static testsupport.Await.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.account.DataUsageSettingsActivity;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.profile.FileTransferTask;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.prefs.UserPrefs;
import messaging.MessageDatabase;
import messaging.MessageEntry;
import stubs.HttpApiServer;
import stubs.SwitchServer;

/** A picture picked in the gallery screens goes out with its caption; a location request is answered; a received document opens in another app. */
@RunWith(RobolectricTestRunner.class)
public class MediaGalleryTest {
    /** MediaStore as the gallery screens query it: one picture. */
    public static final class Media extends ContentProvider {
        /**
         * This field is set by the test before the provider is registered. Every query reads it,
         * so the single row always points at that file.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are exactly the projection the caller asked for, so a query
            // with any set of columns gets a matching row.
            MatrixCursor c = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                // DATA gets the file path and MEDIA_TYPE gets the image constant. Every other
                // column gets 1, so id- or count-like columns read as non-zero.
                row[i] = projection[i].equals(MediaStore.Files.FileColumns.DATA) ? path
                        : projection[i].equals(MediaStore.Files.FileColumns.MEDIA_TYPE) ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE : 1;
            }
            // Exactly one row is added whatever the uri, selection or order. This is why tapFirst
            // waits for an item count of 1.
            c.addRow(row);
            return c;
        }

        public String getType(Uri uri) { return null; }

        public Uri insert(Uri uri, ContentValues values) { return null; }

        public int delete(Uri uri, String s, String[] a) { return 0; }

        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private SwitchServer server;
    private HttpApiServer http;
    private SwitchServer.Party bob;
    private ServiceController<DialerService> service;
    private MessageActivity chat;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The service is destroyed before the servers it talks to are closed.
     */
    @After
    public void tearDown() {
        service.destroy();
        bob.close();
        server.close();
        http.close();
    }

    private static void tapFirst(RecyclerView list) throws Exception {
        // This waits until the list shows the provider's one row before it touches any child.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        // A RecyclerView binds no child views until it is measured and laid out, so without these
        // calls getChildAt(0) would be null.
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).findViewById(R.id.imageViewItem).performClick();
    }

    @Before
    public void setUp() throws Exception {
        // The port the server reports through port() is what setUp writes as switch_port.
        server = new SwitchServer(0);
        server.addUser("100", "secret");
        server.addUser("200", "pw2");
        http = new HttpApiServer(0);
        http.passwords.put("100", "secret");
        // commit writes synchronously, so the address, port and base URL are in place before
        // initUserData and the service read them.
        app.getSharedPreferences("MobileDialer", 0).edit().putString("switch_ip", "127.0.0.1")
                .putString("switch_port", String.valueOf(server.port())).putString("base_url", http.baseUrl()).commit();
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(app);
        service = Robolectric.buildService(DialerService.class).create();
        // This needs both sides: the app's SIPProvider flag and the server's binding for 100. Only
        // then are messages to 100 routed.
        waitFor(() -> SIPProvider.registered && server.bindings.containsKey("100"));
        bob = new SwitchServer.Party(server, "200", "pw2");
        assertTrue(bob.register());
        // Every test starts from this open one-to-one chat with number 200.
        chat = Robolectric.buildActivity(MessageActivity.class, new Intent()
                .putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", "200")).setup().get();
    }

    @Test
    public void pickedPictureGoesOutWithItsCaption() throws Exception {
        File photo = new File(app.getExternalFilesDir("Camera"), "beach.jpg");
        // The photo is a small file of seven bytes. Its exact bytes are compared with what the
        // HTTP server received.
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5});
        Media.path = photo.getPath();
        // The provider is registered under MediaStore's authority, so the directory and gallery
        // screens list the one picture from Media.path.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ((MessageFragment) chat.currentFragment).moreOptionsLayout.findViewById(R.id.image_button_gallery).performClick();
        MediaDirectoryActivity directories = Robolectric.buildActivity(MediaDirectoryActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        // The first tap opens the folder. The second, on the gallery, picks the picture and starts
        // the confirmation screen.
        tapFirst(directories.recyclerView);
        MediaGalleryActivity gallery = Robolectric.buildActivity(MediaGalleryActivity.class,
                shadowOf(directories).getNextStartedActivity()).setup().get();
        tapFirst(gallery.galleryRecycler);
        MediaSendConfirmationActivity confirm = Robolectric.buildActivity(MediaSendConfirmationActivity.class,
                shadowOf(gallery).getNextStartedActivity()).setup().get();
        confirm.captionEdit.setText("At the beach");
        confirm.findViewById(R.id.imageButton).performClick();
        // Sending closes the confirmation screen at once. The message goes out after that, which
        // is why the next line polls.
        assertTrue(confirm.isFinishing());

        waitFor(() -> bob.received.stream().anyMatch(r -> r.startsWith("MESSAGE")));
        // The body is expected as sendFILE:{{{name.jpg:::::caption}}}. For example,
        // "sendFILE:{{{x.jpg:::::At the beach}}}" gives group 1 = "x.jpg", the name the upload was
        // stored under.
        Matcher m = Pattern.compile("sendFILE:\\{\\{\\{(.+\\.jpg):::::At the beach}}}").matcher(bob.await("MESSAGE"));
        assertTrue(m.find());
        // The HTTP server's file under that name must match the photo byte for byte.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), http.files.get(m.group(1)));
    }

    /** A location request in the chat is answered: the grant is stored and the location goes to the asker. */
    @Test
    public void locationRequestIsAnsweredWithTheLocation() throws Exception {
        // Location permission, an enabled GPS provider and a simulated fix at 23.5, 90.25 must all
        // be present before the send screen asks for a location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(23.5);
        here.setLongitude(90.25);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        // An incoming text from 200 with delivery status 200, which becomes a location request
        // only through the update below.
        MessageEntry request = new MessageEntry();
        request.number = "200";
        request.callerId = "req1";
        request.content = "Where are you?";
        request.type = 1;
        request.deliveryStatus = 200;
        request.time = System.currentTimeMillis();
        MessageDatabase db = MessageDatabase.getInstance(app);
        db.createMessageLog(request);
        // The row's mime_type is set by SQL after the insert. This makes the chat show it as a
        // LocationRequest row.
        db.writeDb.execSQL("UPDATE messages SET mime_type = 'LocationRequest' WHERE callerid = 'req1'");
        // Without this notification the open chat would not reload and rowOf would time out.
        app.getContentResolver().notifyChange(MessageDatabase.messageUri, null);

        // Tapping the request row shows a confirmation dialog. Its positive button starts the
        // location send screen.
        MessageFragment.MessageListAdapter.MessageViewHolder row = rowOf(MimeType.LocationRequest);
        row.clickListener.onClick(row.itemView);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only create() is run on the started LocationSendActivity. This is enough for it to read
        // the simulated fix and send it.
        Robolectric.buildActivity(LocationSendActivity.class, shadowOf(chat).getNextStartedActivity()).create();

        // The message to bob must end with the two coordinates in the form
        // location:{{23.5,90.25}}.
        waitFor(() -> bob.received.stream().anyMatch(r -> r.startsWith("MESSAGE") && r.endsWith("location:{{23.5,90.25}}")));
        // A stored grant time above 0 for 200 shows that the grant was recorded.
        assertTrue(com.google.android.gms.internal.drive.LocationShareGrants.grantedTime("200") > 0);
    }

    /** The shown chat row of that kind, once the list has it. */
    private MessageFragment.MessageListAdapter.MessageViewHolder rowOf(MimeType kind) throws Exception {
        // This polls until a row of that kind is bound. It then looks it up again, so the caller
        // gets the holder from the latest layout.
        waitFor(() -> shownRow(kind) != null);
        return shownRow(kind);
    }

    /** The shown chat row of that kind, or null. */
    private MessageFragment.MessageListAdapter.MessageViewHolder shownRow(MimeType kind) {
        MessageFragment fragment = (MessageFragment) chat.currentFragment;
        MessageFragment.MessageListAdapter.MessageViewHolder row = null;
        // Each call lays the list out again at 1000 by 2000, so holders for newly loaded rows are
        // bound before the scan.
        fragment.messageList.measure(0, 0);
        fragment.messageList.layout(0, 0, 1000, 2000);
        // The scan keeps the last match, so with several rows of one kind the lowest shown one
        // wins. Holders without a bound row are skipped.
        for (int i = 0; i < fragment.messageList.getChildCount(); i++) {
            RecyclerView.ViewHolder h = fragment.messageList.getChildViewHolder(fragment.messageList.getChildAt(i));
            if (h instanceof MessageFragment.MessageListAdapter.MessageViewHolder
                    && ((MessageFragment.MessageListAdapter.MessageViewHolder) h).row != null
                    && ((MessageFragment.MessageListAdapter.MessageViewHolder) h).row.mimeType == kind) {
                row = (MessageFragment.MessageListAdapter.MessageViewHolder) h;
            }
        }
        return row;
    }

    /** With images off on mobile data a received picture shows its download control; a tap fetches it and it shows. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void receivedPictureWaitsForATapWhereImagesAreOff() throws Exception {
        // The data-usage setting is changed through its own screen. Tapping the mobile-data entry
        // opens a list dialog, item 0 is chosen and the choice is confirmed.
        DataUsageSettingsActivity settings = Robolectric.buildActivity(DataUsageSettingsActivity.class).setup().get();
        settings.findViewById(R.id.tvMobileData).performClick();
        android.app.AlertDialog choice = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The looper is idled so the dialog's list view lays out its children. Otherwise
        // getChildAt(0) is null.
        shadowOf(Looper.getMainLooper()).idle();
        choice.getListView().performItemClick(choice.getListView().getChildAt(0), 0, 0);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A 40 by 40 red bitmap is compressed as JPEG at quality 90. NATIVE graphics mode makes
        // compress and getPixel real.
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        http.files.put("sunset.jpg", jpeg.toByteArray());

        // Bob announces the file by name only. The app must fetch sunset.jpg from the HTTP server.
        bob.message("100", "sendFILE:{{{sunset.jpg}}}");
        MessageFragment.MessageListAdapter.MessageViewHolder row = rowOf(MimeType.Image);
        assertEquals(View.VISIBLE, row.downloadLayout.getVisibility());
        // the history that the chat's first message asks for brings the file again; it still waits for the tap
        File received = new File(FileTransferTask.getReceivedDirectory(), "sunset.jpg");
        // Forty rounds of 50 ms, about two seconds with the main looper idled, give any automatic
        // download time to happen before the file is checked as absent.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(received.exists());
        // The row is looked up again because the reload may have bound it to another holder.
        row = rowOf(MimeType.Image);
        assertEquals(View.VISIBLE, row.downloadLayout.getVisibility());
        row.downloadLayout.performClick();

        waitFor(() -> {
            MessageFragment.MessageListAdapter.MessageViewHolder shown = shownRow(MimeType.Image);
            // The centre pixel (20, 20) must have a red value above 200 rather than exactly 255.
            // This allows for JPEG loss.
            return shown.downloadLayout.getVisibility() == View.GONE && shown.imageView.getDrawable() instanceof BitmapDrawable
                    && Color.red(((BitmapDrawable) shown.imageView.getDrawable()).getBitmap().getPixel(20, 20)) > 200;
        });
        // The file saved in the received directory must equal the served JPEG bytes.
        assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(received.toPath()));
    }

    @Test
    public void receivedDocumentOpensThroughTheFileProvider() throws Exception {
        // The shadow MimeTypeMap knows no extensions until told. Here pdf is mapped to
        // application/pdf.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        File pdf = new File(app.getFilesDir(), "report.pdf");
        Files.write(pdf.toPath(), new byte[]{1, 2, 3});
        MessageEntry doc = new MessageEntry();
        doc.number = "200";
        doc.callerId = "doc1";
        doc.content = "sendFILE:{{{report.pdf}}}";
        // filePath points at the already-written file, so the row is a received document with a
        // local copy.
        doc.filePath = pdf.getPath();
        doc.type = 1;
        doc.deliveryStatus = 200;
        doc.time = System.currentTimeMillis();
        MessageDatabase.getInstance(app).createMessageLog(doc);
        app.getContentResolver().notifyChange(MessageDatabase.messageUri, null);

        MessageFragment.MessageListAdapter.MessageViewHolder row = rowOf(MimeType.Document);
        // Tapping the document starts a chooser, not the viewer directly.
        row.clickListener.onClick(row.itemView);

        // The started intent is the chooser. The intent it wraps in EXTRA_INTENT carries the
        // FileProvider content uri, with the file under the files path.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals("content://com.babilonm.app.my.package.name.provider/files/report.pdf",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().toString());
    }
}
