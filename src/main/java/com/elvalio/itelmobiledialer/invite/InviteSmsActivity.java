/*
 * Lets the user pick phone numbers from the device contacts, filtered by typed or spoken search
 * text, and sends each picked number an invitation message. A CursorLoader queries the Contacts
 * provider, and its cursor feeds ContactAdapter, which draws rows with first-letter section
 * headers and check boxes. Row and check box clicks flip per-position flags in checkedItems and go
 * through updateSelection to keep the raw numbers in selectedNumbers. Confirming the dialog
 * normalizes those numbers, merges duplicates and passes each one to sendSms, which posts a local
 * broadcast instead of sending directly.
 */
package com.elvalio.itelmobiledialer.invite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import androidx.core.app.NavUtils;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import broadcast.LocalBroadcaster;
import intents.IntentFactory;

import app.prefs.ContactPhotos;
import app.prefs.UserPrefs;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;

import timber.log.Timber;

public class InviteSmsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    // View types of the contact list
    private static final int RECORD_TYPE_CONTACT_LAYOUT = 0;
    /**
     * Used when the cursor has zero rows; getItemCount then reports one row so the empty message
     * can be shown.
     */
    private static final int RECORD_TYPE_EMPTY_LIST = 10;
    /**
     * Used for a contact row whose name starts with a different letter (ignoring case) than the
     * row above; its holder adds a letter header.
     */
    private static final int RECORD_TYPE_CONTACT_LAYOUT_SECTION = 20;

    public ContactAdapter adapter;
    public RecyclerView contactList;
    /**
     * Raw provider number strings. They outlive a new search, unlike checkedItems, and duplicates
     * are merged only at send time, after normalization.
     */
    public ArrayList<String> selectedNumbers;
    /**
     * False after a load that returned no rows; the OK handler then treats the search text as a
     * number typed by hand.
     */
    public boolean hasContacts = true;
    public String countryCode;
    public Dialog confirmDialog;
    public SearchView searchView;
    /**
     * Current filter text; null or empty means the unfiltered phone list.
     */
    public String searchQuery;
    public ActionBar actionBar;
    /**
     * One flag per cursor row, indexed by adapter position; rebuilt on every load and set to null
     * on loader reset.
     */
    public static boolean[] checkedItems;
    public LinearLayoutManager layoutManager;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_sms);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Invite by SMS");
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.signup_button_bg_color)));

        selectedNumbers = new ArrayList<>();
        contactList = findViewById(R.id.contact_list);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        contactList.setLayoutManager(layoutManager);
        adapter = new ContactAdapter();
        contactList.setAdapter(adapter);
        searchView = findViewById(R.id.searchContacts);
        try {
            // Reads the SearchView's declared field "Q" by reflection and, if it holds an
            // ImageView, disables it and blanks its drawable; if the field is missing or blocked,
            // the error is only logged.
            Field field = SearchView.class.getDeclaredField("Q");
            field.setAccessible(true);
            ImageView mMagIcon = (ImageView) field.get(searchView);
            if (mMagIcon != null) {
                mMagIcon.setEnabled(false);
                mMagIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.screen_background_light_transparent));
            }
        } catch (NoSuchFieldException e) {
            Timber.e(e.getMessage(),e);
        } catch (IllegalAccessException e) {
            Timber.e(e.getMessage(),e);
        }
        // Expands the field so it shows open, then drops the focus that expanding gives it.
        searchView.setIconified(false);
        searchView.setQueryHint(getString(R.string.search_contacts));
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Change and submit both go to applySearchQuery, so each keystroke restarts the
                // loader.
                applySearchQuery(InviteSmsActivity.this, newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                applySearchQuery(InviteSmsActivity.this, query);
                return true;
            }

        });

        ImageView speakNow = findViewById(R.id.searchByVoice);
        speakNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speak();
            }
        });

        int loader_id = 0;
        // Id 0 is the only id the loader callbacks handle.
        LoaderManager.getInstance(this).initLoader(loader_id, null, this);

        SmsManager.getDefault();
        // Kept as the value getE164Number extracts a fallback country code from when no code is
        // stored.
        countryCode = UserPrefs.getUsername();

    }

    private void speak() {
        try {

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Request code 222 is matched in onActivityResult.
            startActivityForResult(intent, 222);

        }

        catch (Exception e) {
            // Starting the recognizer throws when no activity handles the intent, which lands here
            // and shows this alert.
            String msg = getString(R.string.speech_recognizer_is_not_available);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg);
            builder.setNeutralButton(android.R.string.ok, null);
            Timber.d("Showing alert dialog: " + msg);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 222 && resultCode == RESULT_OK) {
            ArrayList result = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first recognized phrase is used; setQuery with submit true fires
            // onQueryTextSubmit, which restarts the loader.
            String searchSpeak = (String) result.get(0);
            searchView.setQuery(searchSpeak, true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the text on the activity and restarts loader 0 so onCreateLoader builds a new query.
     * For example, "" sets searchQuery to null and reloads the full list, while "an" stores "an"
     * and reloads filtered rows; each call restarts the loader exactly once.
     */
    public static void applySearchQuery(InviteSmsActivity activity, String searchQuery) {
        String query = searchQuery;
        Timber.d("Search Query: " + query);
        // Empty text clears the stored query and reloads the full list.
        if (TextUtils.isEmpty(query)) {
            query = null;
            activity.searchQuery = null;
            LoaderManager.getInstance(activity).restartLoader(0, null, activity);
        }
        if (query != null) {
            activity.searchQuery = query;
            LoaderManager.getInstance(activity).restartLoader(0, null, activity);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_invite_by_sms, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_invite_by_sms:
                // The invite action opens the same confirmation dialog as onClick.
                onClick(null);
                break;
            case android.R.id.home:
                // Returns to the parent activity declared for this one.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int i, Bundle args) {
        switch (i) {
            case 0:
                hasContacts = true;
                Uri contentUri;

                // Whatever searchQuery held is replaced by the text the field shows at the moment
                // the loader is created.
                if (searchView != null) {
                    searchQuery = searchView.getQuery().toString();
                }

                if (searchQuery == null || searchQuery.equals("")) {
                    contentUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                } else {
                    // The filter URI carries the encoded text as its last path segment; for
                    // example "Ann Lee" is appended as "Ann%20Lee".
                    contentUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                            Uri.encode(searchQuery));
                }

                // Rows are phone entries, so a contact with two numbers appears twice. _ID feeds
                // the photo lookup, DISPLAY_NAME feeds the text and section headers, and NUMBER
                // feeds the selection.
                String[] PROJECTION = new String[]{
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.LOOKUP_KEY,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER

                };

                // Keeps only rows whose contact has a phone number.
                String SELECTION = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "=1";

                // Sorting by name is what the section headers depend on, since each row's first
                // letter is compared only with the row before it.
                String SORT_ORDER = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

                return new CursorLoader(this, contentUri, PROJECTION, SELECTION, null, SORT_ORDER);
        }

        // Any other id gets no loader.
        return null;
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> cc, Cursor data) {
        switch (cc.getId()) {
            case 0:
                // The adapter reads straight from this cursor; it is not copied.
                adapter.cursor = data;
                adapter.notifyDataSetChanged();
                // Selection flags are indexed by row position, so the array is rebuilt for every
                // new result. A row is ticked when its number is still selected, so numbers picked
                // under an earlier query stay visible and can be unticked.
                checkedItems = new boolean[data.getCount()];
                // The loop ends when moveToPosition fails past the last row; for example, 3 rows
                // fill indexes 0 to 2.
                for (int i = 0; data.moveToPosition(i); i++) {
                    checkedItems[i] = selectedNumbers.contains(data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                }

                if (data.getCount() == 0) {
                    hasContacts = false;
                }
                break;
        }
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> cc) {
        switch (cc.getId()) {
            case 0:
                // Drops the adapter's and the flags' hold on the old results before they are
                // released.
                adapter.cursor = null;
                adapter.notifyDataSetChanged();
                checkedItems = null;
                break;
        }
    }

    public final class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public Cursor cursor;

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                case RECORD_TYPE_EMPTY_LIST:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_empty_description, parent, false);
                    return new EmptyViewHolder(view);

                case RECORD_TYPE_CONTACT_LAYOUT_SECTION:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_section_item_invite, parent, false);
                    return new SectionViewHolder(view);

                default:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_invite, parent, false);
                    return new ContactViewHolder(view);
            }
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // SectionViewHolder extends ContactViewHolder, so it must be tested first, or section
            // rows would bind without their header.
            if (holder instanceof SectionViewHolder) {
                ((SectionViewHolder) holder).bind();
            } else if (holder instanceof ContactViewHolder) {
                ((ContactViewHolder) holder).bind();
            } else if (holder instanceof EmptyViewHolder) {
                ((EmptyViewHolder) holder).emptyText.setText(getString(R.string.empty_contact_list));
            }
        }

        @Override
        public final int getItemViewType(int position) {
            // Reads the name at this position and at the one before, then compares their first
            // letters in upper case. For example, "alice" after "Adam" gives a plain row, "Bob"
            // after "Alice" gives a section, and row 0 is always a section because moving back
            // from it leaves the cursor before the first row.
            if (cursor.getCount() == 0) {
                return RECORD_TYPE_EMPTY_LIST;
            } else {
                cursor.moveToPosition(position);
                int indexName = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                String name = cursor.getString(indexName);
                String previousName = null;
                cursor.moveToPrevious();
                if (cursor.isBeforeFirst()) {
                    previousName = null;
                } else {
                    previousName = cursor.getString(indexName);
                }
                if (previousName != null && String.valueOf(name.charAt(0)).toUpperCase()
                        .contains(String.valueOf(previousName.charAt(0)).toUpperCase())) {
                    return RECORD_TYPE_CONTACT_LAYOUT;
                } else {
                    return RECORD_TYPE_CONTACT_LAYOUT_SECTION;
                }
            }
        }

        @Override
        public final int getItemCount() {
            // No cursor yet gives 0 rows; an empty result gives 1 row, which holds the empty
            // message.
            if (cursor == null) return 0;
            else if (cursor.getCount() == 0) return 1;
            else return cursor.getCount();
        }

        /**
         * Holds one contact row; number is the raw string from the last bind, used by both click
         * handlers.
         */
        public class ContactViewHolder extends RecyclerView.ViewHolder {
            public TextView portraitText;
            public TextView nameText;
            public TextView numberText;
            public ImageView portraitImage;
            public String number;
            public CheckBox checkBox;

            public ContactViewHolder(View view) {
                super(view);
                portraitText = view.findViewById(R.id.portraitTxt);
                nameText = view.findViewById(R.id.name);
                numberText = view.findViewById(R.id.number);
                portraitImage = view.findViewById(R.id.portrait);
                checkBox = view.findViewById(R.id.checkbox_contatct);
                // A row click flips the flag at this position, mirrors it into the box, then
                // updateSelection reads the box to add or remove the number.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkedItems[getAdapterPosition()] = !checkedItems[getAdapterPosition()];
                        checkBox.setChecked(checkedItems[getAdapterPosition()]);
                        updateSelection(outerAdapter().outerActivity(),checkBox, number);
                    }
                });
            }

            public void bind() {
                if (cursor == null) return;
                // Layout position modulo 10 picks one of ten avatar backgrounds; for example,
                // position 23 gives 3, the cyan circle.
                int colorToShow = getLayoutPosition() % 10;
                cursor.moveToPosition(getAdapterPosition());
                int indexName = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                final String name = cursor.getString(indexName);
                nameText.setText(name);
                // The check state comes from checkedItems, not from the recycled box's previous
                // state.
                checkBox.setChecked(checkedItems[getAdapterPosition()]);

                int indexNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String number = cursor.getString(indexNumber);
                numberText.setText(number);
                // Saved for the click handlers, which run later after the cursor has moved on.
                this.number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));


                int indexId = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                long id = cursor.getLong(indexId);
                // A photo stream, when there is one, is decoded into the image view; otherwise a
                // coloured letter avatar is shown.
                InputStream inputStream = ContactPhotos.openContactPhoto(outerActivity(), id);
                if (inputStream != null) {
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    try {
                        // The stream is closed once decoded; a failed close is only logged.
                        inputStream.close();
                    } catch (IOException e) {
                        Timber.e(e.getMessage(), e);
                    }
                    portraitImage.setImageBitmap(bitmap);
                    portraitImage.setVisibility(View.VISIBLE);
                    portraitText.setVisibility(View.GONE);
                } else {
                    portraitText.setText(String.valueOf(name.charAt(0)).toUpperCase());
                    portraitText.setVisibility(View.VISIBLE);
                    portraitImage.setVisibility(View.GONE);

                    if (colorToShow == 0)
                        portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle));
                    else {
                        if (colorToShow == 1)
                            portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_blue));
                        else if (colorToShow == 2)
                            portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_brightpink));
                        else if (colorToShow == 3)
                            portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_cyan));
                        else if (colorToShow == 4)
                            portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_megenta));
                        else if (colorToShow == 5)
                            portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_orange));
                        else if (colorToShow == 6)
                            portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_red));
                        else if (colorToShow == 7)
                            portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_springgreen));
                        else if (colorToShow == 8)
                            portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_violet));
                        else if (colorToShow == 9)
                            portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_yellow));
                        else
                            portraitText.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_portrait_circle_azure));
                    }
                }

                // Reassigned on every bind. The box has already toggled itself when this runs, so
                // updateSelection sees the new state, and the flag is then flipped to match it.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateSelection(outerAdapter().outerActivity(),checkBox, ContactViewHolder.this.number);
                        checkedItems[getAdapterPosition()] = !checkedItems[getAdapterPosition()];
                    }
                });
            }

            /**
             * Gives the listeners a way to reach the enclosing adapter.
             */
            final ContactAdapter outerAdapter() {
                return ContactAdapter.this;
            }
        }

        /**
         * A contact row with a letter header above it; bind fills the row first, then the header.
         */
        public final class SectionViewHolder extends ContactViewHolder {
            public TextView sectionTitle;

            public SectionViewHolder(View view) {
                super(view);
                sectionTitle = view.findViewById(R.id.sectionTitle);
            }

            @Override
            public final void bind() {
                super.bind();
                // Repositions the cursor so the header does not depend on where super.bind left
                // it.
                cursor.moveToPosition(getAdapterPosition());
                int indexName = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                String name = cursor.getString(indexName);
                sectionTitle.setText(String.valueOf(name.charAt(0)).toUpperCase());
            }
        }

        public final class EmptyViewHolder extends RecyclerView.ViewHolder {
            public TextView emptyText;

            public EmptyViewHolder(View view) {
                super(view);
                emptyText = view.findViewById(R.id.empty_description);
            }
        }

        /**
         * Lets the view holders reach the activity for updateSelection and the photo lookup.
         */
        final InviteSmsActivity outerActivity() {
            return InviteSmsActivity.this;
        }
    }

    /**
     * Adds the number when the box is checked and removes its first match when unchecked.
     */
    public static void updateSelection(InviteSmsActivity ac,CheckBox checkBox, String number) {
        if (checkBox.isChecked()) {
            ac.selectedNumbers.add(number);
        } else {
            ac.selectedNumbers.remove(number);
        }
    }

    /**
     * Also called with a null view from the menu action; the view is not used.
     */
    public void onClick(View view) {
        showInviteDialog();
    }

    public final void showInviteDialog() {
        // A new dialog is built on each call and stored in the field so the button handlers can
        // dismiss it.
        confirmDialog = new Dialog(this);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(R.layout.layout_confirmation_dialog);
        confirmDialog.show();
        // Not cancelable, so only the OK and Cancel buttons close it.
        confirmDialog.setCancelable(false);
        TextView confirmMessage = confirmDialog.findViewById(R.id.confirmation_message);
        confirmMessage.setText(R.string.message_sms_charge_alert);
        Button okButton = confirmDialog.findViewById(R.id.buttonOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Results were listed, so the checked numbers are sent.
                if (hasContacts) {
                    HashSet<String> numbers = new HashSet<>();
                    for (String number : selectedNumbers) {
                        // Normalizing before the HashSet merges numbers written differently; for
                        // example, "0171 234" and "0171-234" both become the same digits and are
                        // sent once.
                        number = getE164Number(number);
                        numbers.add(number);
                    }
                    if (numbers.isEmpty()) {
                        Toast.makeText(InviteSmsActivity.this, R.string.no_conctact_selected, Toast.LENGTH_SHORT).show();
                        confirmDialog.dismiss();
                        return;
                    } else {
                        for (String number : numbers) {
                            sendSms(number, getString(R.string.sms_body));
                        }
                        Toast.makeText(InviteSmsActivity.this, getString(R.string.invitation_sent_via_sms), Toast.LENGTH_SHORT).show();
                        // Goes up to the parent; the dismiss and finish below still run
                        // afterwards.
                        NavUtils.navigateUpFromSameTask(InviteSmsActivity.this);

                    }
                } else {
                    // No rows matched, so the search text itself is tried as a phone number.
                    String number = searchView.getQuery().toString();
                    // Needs digits only and at least 5 of them; for example, "12345" passes, while
                    // "1234" and "+123456" fail. Because of that, the replaceAll below removes
                    // nothing.
                    if (number.matches("[0-9]+") && number.length() > 4) {
                        sendSms(number.replaceAll("\\D", ""), getResources().getString(R.string.sms_body));
                    } else {

                        Toast.makeText(InviteSmsActivity.this, getResources().getString(R.string.enter_valid_number), Toast.LENGTH_SHORT).show();
                        confirmDialog.dismiss();
                        return;
                    }

                }

                // The dialog is dismissed and the activity finished once the invite has been sent.
                confirmDialog.dismiss();
                finish();

            }
        });
        // Cancel only closes the dialog; the selection and the list stay as they are.
        Button cancelBtn = confirmDialog.findViewById(R.id.buttonCancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });

    }

    // Strips non-digits and international prefixes; a leading 0 is replaced by the user's country code
    private String getE164Number(String number) {
        // For example, "+44 (20) 7946" gives "44207946", "0044 20" drops the 00 to give "4420",
        // and "011 44" drops the 011 to give "44".
        String digits = number.replaceAll("\\D", "");
        Timber.i("Number to call: " + digits);
        if (digits.startsWith("00")) {
            Timber.i("Number to call starts with: 00");
            digits = digits.substring(2);
        } else if (digits.startsWith("011")) {
            Timber.i("Number to call starts with: 011");
            digits = digits.substring(3);
        } else if (digits.startsWith("0")) {
            Timber.i("Number to call starts with: 0 appending country code: "
                    + getSharedPreferences("MobileDialer", MODE_PRIVATE)
                    .getString("user_country_code", NetworkUtil.extractCountryCode(countryCode)));
            // The code is read from the "MobileDialer" preferences key "user_country_code",
            // falling back to the one extracted from countryCode; for example, with "44" stored,
            // "07700" becomes "447700".
            digits = getSharedPreferences("MobileDialer", MODE_PRIVATE)
                    .getString("user_country_code", NetworkUtil.extractCountryCode(countryCode)) + digits.substring(1);
        }
        return digits;
    }

    public final void sendSms(String number, String body) {
        // The number goes in as a one-element array under "to1" and the text under "compose". The
        // intent is posted through LocalBroadcaster, and nothing in this method sends the message
        // itself.
        Intent intent = IntentFactory.create("com.elvalio.itelmobiledialer.dialerguiintent", "sendsms", "");
        intent.putExtra("to1", new String[]{number});
        intent.putExtra("compose", body);
        LocalBroadcaster.getInstance(this).sendBroadcast(intent);
    }
}
