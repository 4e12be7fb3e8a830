/*
 * Shows one device contact: a header with the name, photo or initial and a speed-dial star, above
 * a list of the contact's phone numbers with call, message and rate controls. Loader 0 reads the
 * contact row from the lookup URI. When it finishes it fills the header and restarts loader 1,
 * which queries the contact's phone rows and hands that cursor to the nested NumberAdapter. Each
 * bound number row checks whether the number is a known subscriber, starts a rate lookup unless
 * rateCache already holds that row's rate, and wires click listeners that reach back to this
 * fragment through the holder. Tapping the star writes the flipped STARRED value to the contacts
 * provider and reruns loader 0, so the header and the list are rebuilt from fresh data.
 */
package contact;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.video.call.MediaCodecHelper;
import messaging.MessageDatabase;
import app.prefs.UserPrefs;
import util.LogFormatter;

import com.babilonm.app.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elvalio.itelmobiledialer.customview.ProgressView;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.profile.FileTransferTask;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.CallHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import timber.log.Timber;

/**
 * A fragment containing a contact view.
 */
public class ContactFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Rate-check endpoint built on the dialer service's base URL.
     */
    public static final String RATE_CHECK_URL = DialerService.baseUrl + "/api/checkRate.jsp";

    public Animation progressAnimation;
    // looked-up rates, one per row of the number list
    public String[] rateCache;

    /**
     * Created in onCreate without a looper argument, so it is bound to the thread running
     * onCreate, the main thread.
     */
    public Handler handler;

    /**
     * Palette index from the "RandomColor" argument. onCreateView maps 0 to 9 onto fixed
     * background colors and any other value onto azure.
     */
    public int randomColor;
    public ImageView portraitImage;
    public TextView nameText;
    public TextView portraitText;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public RelativeLayout portraitContainer;
    public FloatingActionButton speedDialButton;

    /**
     * Created once in onCreate, so the RecyclerView set up in onCreateView and both loader
     * callbacks work on the same adapter instance.
     */
    public NumberAdapter adapter;

    /**
     * Starts as the "ContactId" argument and is overwritten with the _ID read by loader 0. It is
     * then the selection argument for loader 1 and, with lookupKey, builds the lookup URI for the
     * star button and the edit action.
     */
    public long contactId;
    public String lookupKey;
    /**
     * Mirror of the provider's STARRED column as last read by loader 0; the star button writes its
     * opposite rather than flipping this field.
     */
    public boolean starred;
    /**
     * Set by the star button before it restarts loader 0, so that the next contact load shows the
     * on/off toast exactly once and then clears the flag.
     */
    public boolean starToggled;
    /**
     * Holds UserPrefs.getUsername() and is passed as the first argument of every rate lookup
     * started from a number row.
     */
    public String sessionToken;
    /**
     * The "MobileDialer" preferences, assigned in onCreateView; callers pass it to formatNumber,
     * which reads "user_country_code" from it.
     */
    public SharedPreferences preferences;

    /**
     * Loader 0 fetches id, lookup key, display name and starred flag for this contact. Loader 1
     * fetches number, type and label of every phone row whose CONTACT_ID equals contactId. Any
     * other id gets null.
     */
    @Override
    public Loader<Cursor>
    onCreateLoader(int id, Bundle args)
    {
        switch(id)
        {
            case 0:
            {
                // contact data
                Uri contactUri =
                        Contacts.getLookupUri(contactId, lookupKey);
                String[] projection = {
                        Contacts._ID,
                        Contacts.LOOKUP_KEY,
                        Contacts.DISPLAY_NAME,
                        Contacts.STARRED};
                return new CursorLoader(
                        getActivity(),
                        contactUri,
                        projection,
                        null, null, null);
            }
            case 1:
            {
                // all contact numbers
                Uri phoneUri = Phone.CONTENT_URI;
                String[] projection = {
                        Phone.NUMBER,
                        Phone.TYPE,
                        Phone.LABEL};
                // The id is bound through selectionArgs instead of being concatenated into the
                // selection string.
                String selection = Phone.CONTACT_ID + "=?";
                String[] selectionArgs = {String.valueOf(contactId)};
                return new CursorLoader(
                        getActivity(),
                        phoneUri,
                        projection,
                        selection,
                        selectionArgs, null);
            }
            default:
            {
                return null;
            }
        }
    }

    /**
     * Case 0 builds the header and then triggers loader 1; case 1 swaps the list cursor. The order
     * matters because loader 1 selects by contactId, which case 0 refreshes before restarting it.
     */
    @Override
    public void onLoadFinished(
            Loader<Cursor> loader, Cursor data)
    {
        switch(loader.getId())
        {
            case 0:
            {
                // A null or empty cursor means the lookup URI no longer resolves to a contact; the
                // user gets a toast and the hosting activity is finished.
                if(data == null || !data.moveToFirst())
                {
                    Toast.makeText(
                            getActivity(),
                            getString(R.string.contact_record_not_found),
                            Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
                else
                {
                    String name= data.getString(
                            data.getColumnIndex(Contacts.DISPLAY_NAME));

                    nameText.setText(name);
                    contactId = data.getLong(
                            data.getColumnIndex(Contacts._ID));

                    // load contact picture
                    FragmentActivity activity = getActivity();
                    // The full-size display photo is tried first through an asset file descriptor;
                    // if opening it throws, the catch falls back to the thumbnail stream, which is
                    // null when the contact has no photo.
                    Uri contactUri = ContentUris.withAppendedId(
                            Contacts.CONTENT_URI,
                            contactId);
                    Uri photoUri = Uri.withAppendedPath(
                            contactUri, Contacts.Photo.DISPLAY_PHOTO);
                    InputStream input;
                    try
                    {
                        input = activity.getContentResolver().openAssetFileDescriptor(
                                photoUri, "r").createInputStream();
                    }
                    catch(Exception e)
                    {
                        // fall back to the thumbnail
                        input = ContactsContract.Contacts.openContactPhotoInputStream(
                                activity.getContentResolver(), contactUri);
                    }

                    if(input != null)
                    {
                        // The mark and reset calls below need a stream that supports them, so a
                        // plain provider stream is wrapped in a buffer before the two-pass decode.
                        if (!(input instanceof BufferedInputStream)) {
                            input = new BufferedInputStream(input);
                        }
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        try {
                            // Two-pass decode. The first pass with inJustDecodeBounds only reads
                            // the image size, calculateInSampleSize turns it into a downsampling
                            // factor for a 500 by 500 target, and reset rewinds to the mark so the
                            // second pass decodes the scaled bitmap. The mark limit is whatever
                            // available() reports at this point.
                            input.mark(input.available());

                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(input, null, options);
                            options.inSampleSize = FileTransferTask.calculateInSampleSize(options, 500, 500);
                            Timber.i("In Sample size " + options.inSampleSize);
                            options.inJustDecodeBounds = false;

                            input.reset();
                        } catch(IOException ioe) {
                            ioe.printStackTrace();
                        }
                        // Sits outside the sizing try block, so it runs even when that pass threw;
                        // the stream is closed right after this decode.
                        portraitImage.setImageBitmap(BitmapFactory.decodeStream(input, null, options));
                        try {
                            input.close();
                        } catch(IOException ioe) {
                            ioe.printStackTrace();
                        }
                        portraitImage.setVisibility(View.VISIBLE);
                        portraitText.setVisibility(View.GONE);
                    }
                    else
                    {
                        // Without a photo the header shows the upper-cased first character of the
                        // display name, e.g. "zed" gives "Z".
                        portraitText.setText(
                                String.valueOf(name.charAt(0)).toUpperCase());

                        portraitText.setVisibility(View.VISIBLE);
                        portraitImage.setVisibility(View.GONE);
                    }

                    // STARRED holds 0 or 1; only 1 counts as starred.
                    starred = data.getInt(
                            data.getColumnIndex(
                                    Contacts.STARRED)) == 1;
                    if(starred)
                    {
                        // Both branches build the same state list; they differ only in the active
                        // or inactive colors, ripple color and star icon.
                        int[][] states = new int[][]
                                {
                                        new int[] {android.R.attr.state_enabled},
                                        new int[] {android.R.attr.state_pressed},
                                        new int[] {}
                                };

                        int[] colors = new int[]{
                                getResources().getColor(R.color.color_speed_dial_active),
                                getResources().getColor(R.color.color_speed_dial_active_pressed),
                                getResources().getColor(R.color.color_speed_dial_active)
                        };

                        speedDialButton.setBackgroundTintList(new ColorStateList(states, colors));
                        speedDialButton.setRippleColor(getResources().getColor(R.color.color_speed_dial_active_ripple));
                        speedDialButton.setImageResource(R.drawable.ic_star_white_small);
                    }
                    else
                    {
                        int[][] states = new int[][]
                                {
                                        new int[] {android.R.attr.state_enabled},
                                        new int[] {android.R.attr.state_pressed},
                                        new int[] {}
                                };

                        int[] colors = new int[]{
                                getResources().getColor(R.color.color_speed_dial_inactive),
                                getResources().getColor(R.color.color_speed_dial_inactive_pressed),
                                getResources().getColor(R.color.color_speed_dial_inactive)
                        };

                        speedDialButton.setBackgroundTintList(new ColorStateList(states, colors));
                        speedDialButton.setRippleColor(getResources().getColor(R.color.color_speed_dial_inactive_ripple));
                        speedDialButton.setImageResource(R.drawable.ic_star_grey_small);
                    }
                    // The button starts INVISIBLE in onCreateView and is shown only once the
                    // starred state is known, so it cannot be tapped before the flag is loaded.
                    speedDialButton.setVisibility(View.VISIBLE);

                    // Only a reload started by the star button shows this toast, naming the state
                    // read back from the provider, e.g. "on" after a star was added.
                    if(starToggled)
                    {
                        Toast.makeText(
                                getActivity(),
                                getString(R.string.speed_dial_toggled) + " " +
                                        (starred ? getString(R.string.on) :
                                                getString(R.string.off)),
                                Toast.LENGTH_SHORT).show();
                        starToggled = false;
                    }

                    // restartLoader rather than initLoader, so every header load, including one
                    // after a star toggle, requeries the numbers with the refreshed contactId.
                    getLoaderManager().restartLoader(1, null, this);
                }

                break;
            }
            case 1:
            {
                // The adapter reads rows straight from this cursor. rateCache is replaced by an
                // empty array sized to the row count, so every number reload discards earlier
                // rates and the rows look them up again when bound.
                adapter.cursor = data;
                adapter.notifyDataSetChanged();
                rateCache = new String[data != null ? data.getCount() : 0];
            }
        }
    }

    /**
     * Only loader 1's cursor is held by the adapter, so only that loader needs the adapter to drop
     * its reference when the cursor is reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        switch(loader.getId())
        {
            case 1:
            {
                adapter.cursor = null;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Static helper that shows a message with a single OK button in the given fragment's activity
     * and logs the message.
     */
    public static void showAlert(ContactFragment fragment, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                fragment.getActivity());
        builder.setMessage(msg).setNeutralButton(
                android.R.string.ok, null);
        Timber.d("Showing alert dialog: " + msg);
        builder.create().show();
    }

    /**
     * Lets the user either place the call anyway or go to the top-up screen; the dialog can be
     * dismissed by back or an outside tap.
     */
    public void showLowBalanceDialog(final String number){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_confirmation_dialog);
        dialog.show();

        dialog.setCancelable(true);

        TextView messageTextView = dialog.findViewById(R.id.confirmation_message);
        messageTextView.setText(R.string.message_balance_low_while_calling);

        Button callButton = dialog.findViewById(R.id.buttonOK);
        callButton.setText(R.string.call);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps only digits before formatNumber applies its prefix rules, e.g. "+44 (20)
                // 1234" becomes "44201234", which has no leading zero and is dialled as is.
                CallHelper.startCall(getActivity(), formatNumber(preferences, number.replaceAll("\\D","")), true);
                dialog.dismiss();
            }
        });

        Button rechargeButton = dialog.findViewById(R.id.buttonCancel);
        rechargeButton.setText(R.string.recharge);
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the dashboard in a new task with a "show_topup" extra and finishes this
                // contact screen.
                Intent intent = new Intent(getActivity(), DashboardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("show_topup", "");
                startActivity(intent);
                getActivity().finish();
                dialog.dismiss();
            }
        });
    }

    /**
     * Turns a digits-only number into international form. "00" and "011" are taken as
     * international dialling prefixes and removed, e.g. "0044123" and "01144123" both give
     * "44123". Any other leading zero is replaced by the saved "user_country_code", so "0123" with
     * code "44" gives "44123". Numbers without a leading zero are returned unchanged; "00" is
     * tested before the single-zero rule so it is not treated as a local number.
     */
    public String formatNumber(SharedPreferences preferences, String number)
    {
        Timber.i(LogFormatter.format("Number to call: ", number));

        if (number.startsWith("00"))
        {
            Timber.i("Number to call starts with: 00");
            number = number.substring(2);
        }
        else if (number.startsWith("011"))
        {
            Timber.i("Number to call starts with: 011");
            number = number.substring(3);
        }
        else if (number.startsWith("0"))
        {
            Timber.i(LogFormatter.format("Number to call starts with: 0 appending country code: ",
                    preferences.getString("user_country_code", "")));
            number = preferences.getString("user_country_code", "") + number.substring(1);
        }

        return number;
    }

    /**
     * rateCache stays null until loader 1 first finishes and sizes it to the number count.
     */
    public ContactFragment()
    {
        new HashMap<>();
        rateCache = null;
    }

    /**
     * Reads lookup key, contact id and color index from the arguments. Without arguments they keep
     * their defaults, so contactId is 0 and color index 0 selects the default background.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle arguments = getArguments();

        if(arguments != null)
        {
            lookupKey = arguments.getString("LookupKey");
            contactId = arguments.getLong("ContactId");
            randomColor = arguments.getInt("RandomColor");
        }

        handler = new Handler();
        progressAnimation =
                AnimationUtils.loadAnimation(
                        getActivity(),
                        R.anim.progress_anim);

        sessionToken = UserPrefs.getUsername();

        // Created before onCreateView attaches it; it holds no cursor until loader 1 finishes, so
        // the list first shows the single placeholder row.
        adapter = new NumberAdapter();
    }

    @Override
    public void onCreateOptionsMenu(
            Menu menu, MenuInflater inflater)
    {
        // Adds the edit-contact action handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_contact, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Finds header and list views, wires the star button, colors the portrait background and loads
     * the preferences before starting loader 0, because the loader callbacks write into these
     * views and the rows need the preferences.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_contact, container, false);

        portraitText = rootView.findViewById(R.id.portraitTxt);
        portraitImage = rootView.findViewById(R.id.portrait);
        nameText = (TextView)rootView.findViewById(R.id.tvChatPersonName);
        portraitContainer = rootView.findViewById(R.id.contactPortrait);

        recyclerView = rootView.findViewById(R.id.number_list);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        speedDialButton = rootView.findViewById(R.id.fabSpeedDial);
        speedDialButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Writes the opposite of the last loaded starred value to the provider and reloads
                // the contact instead of flipping the local flag, so the header always shows what
                // the provider stored.
                Uri contactUri =
                        Contacts.getLookupUri(contactId, lookupKey);

                ContentValues values = new ContentValues();
                values.put(Contacts.STARRED, starred ? 0 : 1);

                getActivity().getContentResolver().update(
                        contactUri,
                        values,
                        null,
                        null);

                starToggled = true;
                getLoaderManager().restartLoader(0, null, ContactFragment.this);
            }
        });
        speedDialButton.setVisibility(View.INVISIBLE);

        // Index 0 to 9 picks a fixed background color; any other value falls through to azure.
        if(randomColor == 0)
        {
            portraitContainer.setBackgroundColor(
                    getResources().getColor(
                            R.color.background_default));
        }
        else if(randomColor == 1)
        {
            portraitContainer.setBackgroundColor(
                    getResources().getColor(
                            R.color.background_blue));
        }
        else if(randomColor == 2)
        {
            portraitContainer.setBackgroundColor(
                    getResources().getColor(
                            R.color.background_bright_pink));
        }
        else if(randomColor == 3)
        {
            portraitContainer.setBackgroundColor(
                    getResources().getColor(
                            R.color.background_cyan));
        }
        else if(randomColor == 4)
        {
            portraitContainer.setBackgroundColor(
                    getResources().getColor(
                            R.color.background_magenta));
        }
        else if(randomColor == 5)
        {
            portraitContainer.setBackgroundColor(
                    getResources().getColor(
                            R.color.background_orange));
        }
        else if(randomColor == 6)
        {
            portraitContainer.setBackgroundColor(
                    getResources().getColor(
                            R.color.red));
        }
        else if(randomColor == 7)
        {
            portraitContainer.setBackgroundColor(
                    getResources().getColor(
                            R.color.background_spring_green));
        }
        else if(randomColor == 8)
        {
            portraitContainer.setBackgroundColor(
                    getResources().getColor(
                            R.color.background_violet));
        }
        else if(randomColor == 9)
        {
            portraitContainer.setBackgroundColor(
                    getResources().getColor(
                            R.color.background_yellow));
        }
        else
        {
            portraitContainer.setBackgroundColor(
                    getResources().getColor(
                            R.color.background_azure));
        }

        preferences = getActivity().getSharedPreferences(
                "MobileDialer",
                Context.MODE_PRIVATE);

        // initLoader reuses a live loader 0 and its last result if one exists, for example when
        // the view is recreated.
        getLoaderManager().initLoader(0, null, this);

        return rootView;
    }

    /**
     * Destroys loader 0 before the view goes away, so its callbacks stop writing into the views
     * being torn down.
     */
    @Override
    public void onDestroyView()
    {
        getLoaderManager().destroyLoader(2);
        getLoaderManager().destroyLoader(0);
        super.onDestroyView();
    }

    /**
     * Opens the system contact editor on this contact's lookup URI; the extra asks the editor to
     * finish once saving completes, so the user returns to this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId()==R.id.action_edit_contact)
        {
            Uri contactUri =
                    Contacts.getLookupUri(contactId, lookupKey);

            Intent intent =
                    new Intent(Intent.ACTION_EDIT);

            intent.setDataAndType(
                    contactUri,
                    "vnd.android.cursor.item/contact");

            intent.putExtra(
                    "finishActivityOnSaveCompleted", true);

            startActivity(intent);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the phone-number cursor into list rows; with a null or empty cursor it shows one
     * placeholder row instead.
     */
    public final class NumberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        public Cursor cursor;


        @Override
        public int getItemCount()
        {
            // Returning 1 for a missing or empty cursor leaves room for the placeholder row, which
            // gets view type 10.
            return (cursor == null || cursor.getCount() == 0) ? 1 : cursor.getCount();
        }

        @Override
        public int getItemViewType(int position)
        {
            // 10 marks the placeholder, 20 the last number row and 0 every other number row; with
            // three numbers the types are 0, 0, 20. onCreateViewHolder tests only for 10, so 20
            // and 0 both get a number row.
            return (cursor == null || cursor.getCount() == 0) ? 10 : (position == cursor.getCount()-1 ? 20 : 0);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            if(holder instanceof NumberViewHolder)
            {
                NumberViewHolder numberHolder = (NumberViewHolder) holder;

                // Every bind moves the shared cursor to this row's adapter position before reading
                // its columns.
                cursor.moveToPosition(numberHolder.getAdapterPosition());

                int columnIndex = cursor.getColumnIndex(Phone.NUMBER);
                final String number = cursor.getString(columnIndex);

                columnIndex = cursor.getColumnIndex(Phone.TYPE);
                int type = cursor.getInt(columnIndex);

                columnIndex = cursor.getColumnIndex(Phone.LABEL);
                String label = cursor.getString(columnIndex);
                CharSequence numberType;
                // getTypeLabel turns the numeric type into a localized label and uses the custom
                // LABEL text when the type is custom.
                numberType = Phone.getTypeLabel(
                        getResources(),
                        type,
                        label);

                // Subscriber status is looked up by the digits of the number only, so spaces,
                // dashes or a plus sign in the stored number do not change the result.
                boolean isUserExists = MessageDatabase.getInstance(getActivity()).subscriberExists(number.replaceAll("\\D",""));

                if(isUserExists)
                {
                    numberHolder.subscriberLayout.setVisibility(View.VISIBLE);
                    // Video actions appear only once MediaCodecHelper.codecChecked is set;
                    // otherwise the video layout and its divider are hidden.
                    if(MediaCodecHelper.codecChecked)
                    {
                        numberHolder.videoCallLayout.setVisibility(View.VISIBLE);
                        numberHolder.videoDivider.setVisibility(View.VISIBLE);
                        numberHolder.videoCallButton.setOnClickListener(
                                new VideoCallClickListener(
                                        numberHolder, number));
                        numberHolder.videoCallLayout.setOnClickListener(new VideoCallLayoutClickListener(numberHolder, number));
                    }
                    else
                    {
                        numberHolder.videoCallLayout.setVisibility(View.GONE);
                        numberHolder.videoDivider.setVisibility(View.GONE);
                    }
                    numberHolder.videoNumberText.setText(number);
                    numberHolder.freeCallNumberText.setText(number);
                    numberHolder.freeCallTypeText.setText(numberType);
                    numberHolder.videoTypeText.setText(numberType);
                    numberHolder.freeCallButton.setOnClickListener(new FreeCallClickListener(numberHolder, number));
                    numberHolder.freeCallLayout.setOnClickListener(new FreeCallLayoutClickListener(numberHolder, number));
                    numberHolder.imButton.setOnClickListener(new ImMessageClickListener(numberHolder, number));
                }
                else
                {
                    // Non-subscribers get no free-call, video or IM actions; the plain number,
                    // type, rate, dial and SMS controls below are set for every number row.
                    numberHolder.subscriberLayout.setVisibility(View.GONE);
                }

                numberHolder.phoneNumberText.setText(number);
                numberHolder.phoneTypeText.setText(numberType);

                try {
                    // A null or empty cache slot starts a lookup for this position with the
                    // session token and the formatted digits; RateUpdater later writes the result
                    // into the same slot, so a filled slot is shown straight away on later binds.
                    // Any exception here is printed and the listeners below are still attached.
                    int positionIndex = numberHolder.getAdapterPosition();
                    String[] rates = rateCache;
                    if (rates[positionIndex] == null || rates[positionIndex].equals("")) {
                        RateLookupTask rateLookupTask =
                                new RateLookupTask(numberHolder, positionIndex);
                        rateLookupTask.execute(sessionToken, formatNumber(preferences, number.replaceAll("\\D", "")));
                    } else {
                        numberHolder.rateText.setVisibility(View.VISIBLE);
                        numberHolder.rateText.setText(rateCache[positionIndex]);
                        numberHolder.rateProgress.clearAnimation();
                        numberHolder.rateProgress.setVisibility(View.GONE);
                    }

                }
                catch(Exception e){
                    e.printStackTrace();
                }

                numberHolder.dialButton.setOnClickListener(
                        new DialClickListener(
                                numberHolder, number));
                numberHolder.voiceCallLayout.setOnClickListener(
                        new VoiceCallClickListener(
                                numberHolder, number));
                numberHolder.smsButton.setOnClickListener(new SmsClickListener(numberHolder, number));
            }
            else if(holder instanceof EmptyViewHolder)
            {
                EmptyViewHolder emptyHolder = (EmptyViewHolder) holder;

                emptyHolder.emptyDescriptionText.setText(
                        getString(R.string.empty_phone_number_list));
            }
        }

        /**
         * Only view type 10 gets the placeholder layout; every other type gets a number row.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            if(viewType == 10)
            {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.list_empty_description, parent, false);
                return new EmptyViewHolder(itemView);
            }
            else
            {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.list_item_number, parent, false);
                return new NumberViewHolder(itemView);
            }
        }

        /**
         * Holds every view of one number row; the listeners and rate tasks keep this holder and
         * reach the fragment through getFragment.
         */
        public final class NumberViewHolder extends RecyclerView.ViewHolder {
            public TextView phoneNumberText;
            public TextView freeCallNumberText;
            public TextView videoNumberText;
            public TextView phoneTypeText;
            public TextView freeCallTypeText;
            public TextView videoTypeText;
            public ImageView dialButton;
            public ImageView freeCallButton;
            public ImageView videoCallButton;
            public ImageView smsButton;
            public ImageView imButton;
            public LinearLayout voiceCallLayout;
            public LinearLayout freeCallLayout;
            public LinearLayout videoCallLayout;
            public LinearLayout subscriberLayout;
            public View videoDivider;
            public ProgressView rateProgress;
            public TextView rateText;
            public TextView centsPerMinText;

            /**
             * All views are found once here, so each bind only sets text, visibility and
             * listeners.
             */
            public NumberViewHolder(View itemView) {
                super(itemView);
                phoneNumberText = (TextView)itemView.findViewById(com.babilonm.app.R.id.phoneNumber);
                freeCallNumberText = (TextView)itemView.findViewById(com.babilonm.app.R.id.phoneNumberFreeCall);
                videoNumberText = (TextView)itemView.findViewById(com.babilonm.app.R.id.phoneNumberVideo);
                phoneTypeText = (TextView)itemView.findViewById(com.babilonm.app.R.id.phoneType);
                freeCallTypeText = (TextView)itemView.findViewById(com.babilonm.app.R.id.phoneTypeFreeCall);
                videoTypeText = (TextView)itemView.findViewById(com.babilonm.app.R.id.phoneTypeVideo);
                dialButton = (ImageView)itemView.findViewById(com.babilonm.app.R.id.dialButton);
                freeCallButton = (ImageView)itemView.findViewById(com.babilonm.app.R.id.freeCallDialButton);
                videoCallButton = (ImageView)itemView.findViewById(com.babilonm.app.R.id.videoDialButton);
                smsButton = (ImageView)itemView.findViewById(com.babilonm.app.R.id.messageButtonSMS);
                imButton = (ImageView)itemView.findViewById(com.babilonm.app.R.id.messageButtonIM);
                voiceCallLayout = itemView.findViewById(com.babilonm.app.R.id.voice_call_layout);
                freeCallLayout = (LinearLayout)itemView.findViewById(com.babilonm.app.R.id.free_call_layout);
                videoCallLayout = (LinearLayout)itemView.findViewById(com.babilonm.app.R.id.video_call_layout);
                subscriberLayout = (LinearLayout)itemView.findViewById(com.babilonm.app.R.id.subscriber_layout);
                videoDivider = itemView.findViewById(com.babilonm.app.R.id.dividerVideo);
                rateProgress = (ProgressView)itemView.findViewById(com.babilonm.app.R.id.progressBar);
                rateText = (TextView)itemView.findViewById(com.babilonm.app.R.id.rate);
                centsPerMinText = (TextView)itemView.findViewById(com.babilonm.app.R.id.cents_per_min);
            }

            // gives the row's listeners and tasks access to the owning fragment
            ContactFragment getFragment() {
                return ContactFragment.this;
            }
        }

        /**
         * Placeholder row shown when the contact has no phone numbers.
         */
        public final class EmptyViewHolder extends RecyclerView.ViewHolder
        {
            public TextView emptyDescriptionText;

            public EmptyViewHolder(View itemView)
            {
                super(itemView);

                emptyDescriptionText = (TextView)
                        itemView.findViewById(R.id.empty_description);
            }
        }
    }
}
