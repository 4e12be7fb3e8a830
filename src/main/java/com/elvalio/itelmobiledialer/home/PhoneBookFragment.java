/*
 * Shows a searchable contact list whose rows come from one cursor loader. The loader's query is
 * chosen by contactType and searchQuery. The tab clicks, query changes, hiding during a search and
 * the subscriber broadcast restart that loader. onLoadFinished fills the index positions and
 * positionByNumber, then gives the cursor to the adapter. The adapter maps list positions to
 * cursor rows with an offset of one when no search is active, because an invite row sits on top;
 * while searching the offset is zero and a directory search row follows the contacts. selectedKeys
 * holds the checked lookup keys; the row checkboxes update it and onControlRequest deletes from
 * it.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.babilonm.app.R;
import com.google.android.gms.internal.firebase_auth_api.ChatNumberLookups;
import com.google.android.gms.measurement.internal.SearchHighlight;
import com.google.android.gms.measurement.internal.BlockListQueries;
import com.google.android.gms.measurement.internal.ContactCursors;
import com.elvalio.itelmobiledialer.interfaces.Controllable;
import com.elvalio.itelmobiledialer.model.PresenceStatus;
import com.elvalio.itelmobiledialer.testunit.TestType;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.StickyHeaderAdapter;
import com.elvalio.itelmobiledialer.xdatabase.ContactDao;
import com.elvalio.itelmobiledialer.xdatabase.AppContentUris;
import app.prefs.DataCache;
import app.ui.CursorAsyncLoader;
import contacts.ContactDetailsOpener;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import broadcast.LocalBroadcaster;
import testing.TestEventTracker;
import presence.PresenceResolver;
import contract.FilterableFragment;

import java.util.HashMap;
import java.util.HashSet;

import timber.log.Timber;

public class PhoneBookFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, Controllable, FilterableFragment {

    public static final int DEFAULT_FLAG = 0;
    /**
     * Every init, restart and destroy call in this class uses this id, and onCreateLoader and
     * onLoadFinished ignore any other id.
     */
    private static final int PHONE_BOOK_LOADER_ID = 50;
    /**
     * Each value selects a query in loadInBackground, and All takes the final else branch. The tab
     * handlers shown here set only All and BABILON.
     */
    public enum ContactType {
        All, BABILON, FAVORITE, BLOCKED;
    }
    /**
     * The hosting activity, cast in onCreateView, so that activity must implement Controllable or
     * the cast throws ClassCastException. exitSelectionMode sends it a GUI mode request.
     */
    public Controllable controller;
    public RecyclerView recyclerView = null;
    public PhoneBookAdapter adapter;
    public TextView appContactsTab, allContactsTab;
    public TextView contactCountView;
    public LinearLayoutManager layoutManager;
    public LinearLayout emptyListHolder;
    public FrameLayout indexFragmentHolder;
    public IndexFragment indexFragment;
    /**
     * Both maps are keyed by cursor row, not by list position. They are filled only as rows are
     * bound in onBindViewHolder, so rows not bound yet have no entry.
     */
    public SparseBooleanArray headerVisible = new SparseBooleanArray();
    public SparseArray<String> sectionLetters = new SparseArray<>();
    /**
     * The default matches the app-contacts tab, so the first load from onCreateView searches app
     * users.
     */
    public ContactType contactType = ContactType.BABILON;
    /**
     * Maps a processed number to its adapter position so a broadcast can refresh one row. It is
     * rebuilt on each non-empty load and holds only numbers found in DataCache.nameMap.
     */
    public HashMap<String, Integer> positionByNumber = new HashMap<>();

    /**
     * An empty string means no search is active. Its length decides the row offset in the adapter,
     * the index positions and positionByNumber.
     */
    public String searchQuery = "";
    /**
     * Holds the lookup keys of checked rows. It outlives rebinds and reloads and is cleared only
     * by exitSelectionMode.
     */
    public HashSet<String> selectedKeys = new HashSet<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here, or this call throws. A missing key reads as false,
        // so the fragment then has no options menu.
        setHasOptionsMenu(getArguments().getBoolean("KEY_HAS_OPTION_MENU"));
        int c = ContextCompat.getColor(getActivity(), R.color.appBlue);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.phone_book_layout, container, false);

        // Stored here so exitSelectionMode can reach the activity later.
        controller = (Controllable) getActivity();

        recyclerView = root.findViewById(R.id.rv);

        appContactsTab = root.findViewById(R.id.tvAppContact);
        allContactsTab = (TextView) root.findViewById(R.id.tvAllContact);
        contactCountView = root.findViewById(R.id.tvContactCount);

        // Restyles both tabs so the all-contacts tab looks selected, then reloads the list with
        // contactType All. A failure to restart is printed and swallowed, so the click cannot
        // crash the screen.
        allContactsTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                allContactsTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                allContactsTab.setBackgroundResource(R.drawable.babilon_blue_right_rounded_filled_rectangle);
                appContactsTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                appContactsTab.setBackgroundResource(R.drawable.babilon_blue_left_rounded_rectangle);
                contactType = ContactType.All;
                try {
                    getLoaderManager().restartLoader(PHONE_BOOK_LOADER_ID, null, PhoneBookFragment.this);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Mirror of the all-contacts handler: it marks the app-contacts tab as selected and
        // reloads with contactType BABILON.
        appContactsTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                allContactsTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                allContactsTab.setBackgroundResource(R.drawable.babilon_blue_right_rounded_rectangle);
                appContactsTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                appContactsTab.setBackgroundResource(R.drawable.babilon_blue_left_rounded_filled_rectangle);
                contactType = ContactType.BABILON;
                try {
                    getLoaderManager().restartLoader(PHONE_BOOK_LOADER_ID, null, PhoneBookFragment.this);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        contactCountView = root.findViewById(R.id.tvContactCount);
        ListView indexListView = root.findViewById(R.id.lvIndex);
        indexFragmentHolder = root.findViewById(R.id.indexFragmentHolderPhoneBook);

        // The letter index stays hidden until a non-empty load or getItemCount makes it visible.
        indexFragmentHolder.setVisibility(View.GONE);
        indexFragment = new IndexFragment();
        // commit() only schedules the transaction, so the index fragment is attached later. Its
        // fields can still be set at once because the instance is held in indexFragment.
        getChildFragmentManager().beginTransaction().replace(R.id.indexFragmentHolderPhoneBook, indexFragment).commit();
        emptyListHolder = root.findViewById(R.id.llEmptyListHolder);

        TextView emptyDescription = root.findViewById(R.id.tvEmptyListDescription);
        ImageView emptyIcon = root.findViewById(R.id.ivEmptyListIcon);
        emptyDescription.setText(getString(R.string.noContactFound));
        emptyIcon.setImageResource(R.drawable.no_contact_yet);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        LinearLayoutManager layoutManager1 = (LinearLayoutManager) recyclerView.getLayoutManager();
        adapter = new PhoneBookAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        // Gives the index fragment the recycler view it works against.
        indexFragment.secondaryListView = recyclerView;

        root.setFocusableInTouchMode(true);
        root.requestFocus();

        // initLoader reuses a live loader with this id if one exists. Otherwise it calls
        // onCreateLoader, and the result arrives in onLoadFinished.
        getLoaderManager().initLoader(PHONE_BOOK_LOADER_ID, null, PhoneBookFragment.this);

        IntentFilter intentFilter = new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
        // Paired with the unregister call in onDestroy.
        LocalBroadcaster.getInstance(getActivity()).registerReceiver(dashboardReceiver, intentFilter);

        return root;
    }

    /**
     * Registered in onCreateView and unregistered in onDestroy. The subscriber signal loads the
     * list again, so new app users show; the profile picture signal rebinds every row. KEY_NUMBER touches one row, and only for a number kept in
     * positionByNumber at the last load.
     */
    public BroadcastReceiver dashboardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without extras are ignored. The keys are tested in order, so a bundle
            // carrying several keys acts only on the first one found.
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                if (bundle.containsKey("TYPE_SUBSCRIBER_INFO_LOADED_SIGNAL")) {
                    // A full reload, so contacts who became app users move into the BABILON list.
                    getLoaderManager().restartLoader(PHONE_BOOK_LOADER_ID, null, PhoneBookFragment.this);
                }
                else if(bundle.containsKey("TYPE_SOMEONE_HAS_CHANGED_PROFILE_PICTURE")) {
                    adapter.notifyDataSetChanged();
                }
                else if (bundle.containsKey("KEY_NUMBER")){
                    String changedContactNumber = bundle.getString("KEY_NUMBER");

                    // Numbers not stored at the last load are ignored, for example numbers outside
                    // the current list or not in DataCache.nameMap.
                    if(positionByNumber.containsKey(changedContactNumber)) {

                        TestEventTracker.track(TestType.SUBSCRIBER_LOADER);

                        if(contactType == ContactType.BABILON)
                            TestEventTracker.track(TestType.BROADCAST_CHANGE_LOADER_salam);

                        if(contactType == ContactType.All)
                            TestEventTracker.track(TestType.BROADCAST_CHANGE_LOADER);

                        Timber.i(">> " + changedContactNumber);
                        // The stored value already includes the invite row offset, so it is an
                        // adapter position.
                        adapter.notifyItemChanged(positionByNumber.get(changedContactNumber));
                    }
                }
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == PHONE_BOOK_LOADER_ID) {
            // contactType and searchQuery are read when loadInBackground runs on the loader's
            // thread, so each restart picks up whatever values the fields hold at that moment.
            return new CursorAsyncLoader(getActivity()) {
                @Override
                public Cursor loadInBackground() {

                    Cursor cursor = null;
                    try {
                        Cursor result;
                        // Picks the query for the current tab. Each search method receives the raw
                        // searchQuery, which may be empty.
                        if (contactType == ContactType.FAVORITE) {
                            result = messaging.MessageDatabase.getInstance(getActivity()).searchFavourites(
                                    searchQuery);
                        } else if (contactType == ContactType.BABILON) {
                            result = ContactCursors.searchAppUsers(
                                    searchQuery);
                        } else if (contactType == ContactType.BLOCKED) {
                            result = BlockListQueries.searchBlocked(searchQuery);

                        } else {
                            result = ContactCursors.searchAll(searchQuery);
                        }

                        // Only a non-empty cursor is handed to the adapter
                        if (result != null && result.moveToFirst()) {
                            // Only the cursor that is kept gets the content observer on
                            // AppContentUris.contactsUri.
                            registerContentObserver(result, AppContentUris.contactsUri);
                            cursor = result;
                        } else if (result != null) {
                            // An empty cursor is closed here because it is dropped, and null is
                            // returned in its place.
                            result.close();
                        }
                    } catch (Exception e) {
                        AppLog.error(e.getLocalizedMessage());
                        e.printStackTrace();
                    }

                    return cursor;
                }
            };
        }

        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == PHONE_BOOK_LOADER_ID) {

            if (contactType == ContactType.BABILON)
                TestEventTracker.track(TestType.APP_CONTACTS_LOADER);

            if (contactType == ContactType.All)
                TestEventTracker.track(TestType.ALL_CONTACTS_LOADER);

            // Empty and failed loads take the same path. Clearing adapter.cursor makes
            // getItemCount return 0, or 1 while searching, which leaves only the directory search
            // row.
            if (data == null || data.getCount() == 0) {
                if(adapter != null) {
                    adapter.cursor = null;
                    adapter.notifyDataSetChanged();
                }

                // While a search is active this returns without showing the placeholder, so the
                // search row stays visible.
                updateEmptyView();
                contactCountView.setText(getString(R.string.noContactFound));

                return;
            }

            // A non-empty result always replaces the placeholder with the list and the letter
            // index.
            emptyListHolder.setVisibility(View.GONE);
            indexFragmentHolder.setVisibility(View.VISIBLE);

            if (data.moveToFirst() && data.getCount() > 0) {
                // i is the cursor row. The loop condition advances i only when moveToNext
                // succeeds, and ++i > 0 is always true for a row count of zero or more. Three rows
                // give i = 0, 1, 2.
                int i = 0;
                positionByNumber.clear();
                // Stale entries from the previous load are dropped before the map is rebuilt.
                indexFragment.indexPositions.clear();
                do {
                    // The index jumps to the first row of each letter; other first characters go under "#".
                    String name = data.getString(data.getColumnIndex("name"));
                    String letter = name == null || name.isEmpty() ? "#" : name.substring(0, 1).toUpperCase();
                    if (letter.charAt(0) < 'A' || letter.charAt(0) > 'Z') letter = "#";
                    // Only the first row of each letter is stored, with the same invite offset as
                    // positionByNumber. If the first name starting with B is at cursor row 4 with
                    // no search, B maps to list row 5.
                    if (!indexFragment.indexPositions.containsKey(letter)) indexFragment.indexPositions.put(letter, searchQuery.length() == 0 ? i + 1 : i);
                    String number = data.getString(data
                            .getColumnIndex("processed_number"));

                    if(DataCache.nameMap.containsKey(number)) {
                        // Stored as i + 1 when no search is active because list row 0 is then the
                        // invite item. For example, cursor row i = 2 is list row 3. A number that
                        // appears twice keeps its later row.
                        positionByNumber.put(number, searchQuery.length() == 0 ? i + 1 : i);
                    }
                }while(data.moveToNext() && ++i > 0);

                // The loop leaves the cursor past the last row, so it is moved back to the first
                // row before the adapter reads it.
                data.moveToFirst();
                if (adapter != null) {

                    // The count shown is the number of cursor rows only. The invite or search row
                    // is not counted.
                    contactCountView.setText(getString(R.string.contactsZZZ) + " (" + data.getCount() + ")");
                    adapter.cursor = data;
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    contactCountView.setText(getString(R.string.noContactFound));
                }
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops broadcasts from reaching this fragment once it is destroyed.
        LocalBroadcaster.getInstance(getActivity()).unregisterReceiver(dashboardReceiver);
    }

    @Override
    public void onDestroyView() {
        // Destroys the loader with the view, so the next onCreateView's initLoader creates a fresh
        // one instead of reusing the old loader.
        getLoaderManager().destroyLoader(PHONE_BOOK_LOADER_ID);
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When the fragment is being hidden during a search, the query is cleared and the full
        // list reloads. isVisible() limits this to a fragment that is added and showing.
        if (this.isVisible() && !isVisibleToUser && !searchQuery.equals("")) {
            searchQuery = "";
            getLoaderManager().restartLoader(PHONE_BOOK_LOADER_ID, null, this);
        }
    }

    /**
     * Reads the cursor's current row, plus the name of the row before it, to decide the section
     * header. The cursor ends at the same row it started on.
     */
    public class ContactInfo {
        public String name;
        public String lookupKey;
        public String number;
        public String photoUri;
        public String processedNumber;

        public String sectionHeader = null;

        /**
         * With a null cursor every field stays null, and sectionHeader stays null as well.
         */
        public ContactInfo(Cursor cursor) {
            if (cursor == null)
                return;

            name = cursor.getString(cursor.getColumnIndex("name"));
            lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
            number = cursor.getString(cursor.getColumnIndex("number"));
            photoUri = ChatNumberLookups.profilePicturePath(getActivity(), number);
            processedNumber = cursor.getString(cursor.getColumnIndex("processed_number"));

            // Falls back to the row's photo_uri when ChatNumberLookups.profilePicturePath gives nothing for number.
            if (photoUri == null)
                photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));

            boolean isNewSectionHeader;

            // A new section starts when the first letter differs from the previous row's
            if (cursor.getPosition() == 0) {
                isNewSectionHeader = true;
            } else {
                // The cursor steps back one row and forward again, so the caller's row is kept
                // after the previous name is read. For "Adam" followed by "alice", both give "A",
                // so the second row gets no header.
                String firstName = cursor.getString(cursor.getColumnIndex("name"));

                cursor.moveToPrevious();
                String secondName = cursor.getString(cursor.getColumnIndex("name"));
                cursor.moveToNext();

                isNewSectionHeader = !firstLetter(firstName)
                        .equals(firstLetter(secondName));
            }

            if (isNewSectionHeader) {
                String sectionLetter = firstLetter(name);
                char c = sectionLetter.charAt(0);

                // firstLetter gives "#" for a null or empty name, and "#" is below 'A', so it also
                // takes this branch. Digits and letters outside A–Z, such as É, are grouped under
                // "#" too.
                if (c < 'A' || c > 'Z') {
                    sectionHeader = "#";
                } else {
                    sectionHeader = sectionLetter;
                }
            } else {
                // A single space marks "no header"; onBindViewHolder tests for this exact value.
                sectionHeader = " ";
            }
        }

        /**
         * Upper-cases only the first character. A null or empty string maps to "#".
         */
        private String firstLetter(String s) {
            return s == null || s.isEmpty() ? "#" : s.substring(0, 1).toUpperCase();
        }
    }

    /**
     * Uses three view types: 7000 for the invite row, 5000 for a contact and 6000 for the
     * directory search row. getItemViewType, onCreateViewHolder and onBindViewHolder must agree on
     * these.
     */
    public class PhoneBookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyHeaderAdapter {
        public final PhoneBookFragment outerFragment = PhoneBookFragment.this;

        /**
         * Assigned directly by onLoadFinished, which then calls notifyDataSetChanged.
         */
        public Cursor cursor = null;
        public Context context;

        public PhoneBookAdapter(Context context) {
            this.context = context;
        }

        // One extra row: the invite item on top, or the directory search row at the end while searching
        @Override
        public int getItemCount() {
            // With no open cursor the count is 0 when not searching, and updateEmptyView also
            // shows the placeholder. While searching the count is 1, for the search row alone.
            // With an open cursor of N rows the count is N + 1 in both modes; 10 contacts give 11
            // rows.
            if (cursor == null || cursor.isClosed()) {
                if (searchQuery.length() == 0) {
                    updateEmptyView();
                    return 0;
                } else {
                    return 1;
                }
            } else {
                // Calling getItemCount also has a side effect: it hides the placeholder and shows
                // the index whenever a cursor is open.
                emptyListHolder.setVisibility(View.GONE);
                indexFragmentHolder.setVisibility(View.VISIBLE);
                return (searchQuery.length() == 0 ? cursor.getCount() : cursor.getCount()) + 1;
            }
        }


        @Override
        public int getItemViewType(int position) {

            // The invite row exists only at position 0, with an open cursor and no search.
            if (cursor != null && !cursor.isClosed() && searchQuery.length() == 0 && position == 0) {
                return 7000;
            }

            // With no cursor, every position is the search row, which is the single row that
            // getItemCount reports while searching.
            if (cursor == null || (cursor.isClosed() && searchQuery.length() != 0)) {
                return 6000;
            }

            // While searching, the position equal to the cursor count is the last row, the search
            // row. With 4 contacts, positions 0 to 3 are contacts and position 4 is the search
            // row.
            return (searchQuery.length() == 0 ? 5000 : (position == cursor.getCount() ? 6000 : 5000));
        }


        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // These conditions mirror getItemViewType, so each cast below matches the holder that
            // onCreateViewHolder built for that type.
            if (cursor == null || (cursor.isClosed() && searchQuery.length() != 0)  || (searchQuery.length() != 0
                                    && position == cursor.getCount()))
            {

                SearchViewHolder svh = (SearchViewHolder) holder;
                svh.addContactIcon.setVisibility(View.GONE);
                svh.searchTextView.setText(getString(R.string.search_for) + " \" " + searchQuery.trim() + "\" ");

            }
            else if(cursor != null && (!cursor.isClosed() || searchQuery.length() == 0))
            {


                if (cursor != null && !cursor.isClosed() && searchQuery.length() == 0 && position == 0) {
                    InviteViewHolder inviteHolder = (InviteViewHolder) holder;
                    inviteHolder.itemView.setOnClickListener(new InviteClickListener(inviteHolder));
                    return;
                }

                // The bind-time position is captured for the listeners below, so a click reads the
                // row this holder showed when it was bound.
                final int rowPosition = new Integer(position);

                ContactViewHolder viewHolder = (ContactViewHolder) holder;

                viewHolder.itemView.findViewById(R.id.mainContent)
                        .setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Without a search, row 0 is the invite item
                                        if (searchQuery.length() > 0) {
                                            // Moves the shared cursor, so after a click its
                                            // position differs from wherever the binding code left
                                            // it.
                                            cursor.moveToPosition(rowPosition);
                                        } else {
                                            cursor.moveToPosition(rowPosition - 1);
                                        }

                                        String lookupKey = cursor
                                                .getString(cursor
                                                        .getColumnIndex("lookup_key"));

                                        String number = cursor.getString(cursor.getColumnIndex("number"));

                                        ContactDetailsOpener.openContactDetails(getActivity(),
                                                lookupKey,
                                                number);

                                    }
                                });

                // This is the same view as selectCheckBox. Because the listener is attached before
                // setChecked below, that call only reapplies the row's state from selectedKeys and
                // leaves the set unchanged.
                CheckBox cbMarkIt = viewHolder.itemView.findViewById(R.id.cbMarkIt);

                cbMarkIt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton bv,
                            boolean isChecked) {
                        if (searchQuery.length() > 0) {
                            cursor.moveToPosition(rowPosition);
                        } else {
                            cursor.moveToPosition(rowPosition - 1);
                        }

                        String lookupKey = cursor
                                .getString(cursor
                                        .getColumnIndex("lookup_key"));

                        // HashSet ignores a repeated add, and removing a key that is not present
                        // does nothing.
                        if (isChecked)
                            selectedKeys.add(lookupKey);
                        else
                            selectedKeys.remove(lookupKey);
                    }
                });

                // The default long click does nothing. It is replaced further down for rows whose
                // number is not in DataCache.keySet.
                viewHolder.itemView.findViewById(R.id.mainContent)
                        .setOnLongClickListener(new EmptyLongClickListener());


                if (cursor != null) {
                    try {
                        // Turns the adapter position into a cursor row. With no search, adapter
                        // position 3 is cursor row 2; while searching the two are equal.
                        int position1 = viewHolder.getAdapterPosition() - 1;

                        if(searchQuery.length() > 0) {
                            position1 += 1;
                        }
                        cursor.moveToPosition(position1);

                        ContactInfo contactInfo = new ContactInfo(cursor);
                        // A letter or "#" counts as a visible header; a single space does not.
                        headerVisible.put(position1, contactInfo.sectionHeader != null && !contactInfo.sectionHeader.equals(" "));
                        sectionLetters.put(position1, contactInfo.sectionHeader);

                        // A header of " " is hidden with INVISIBLE, not GONE, so the header keeps
                        // its space and rows stay aligned.
                        if (contactInfo.sectionHeader.toUpperCase().equals(" ")) {
                            viewHolder.headerHolder
                                    .setVisibility(View.INVISIBLE);
                        } else {
                            viewHolder.headerHolder
                                    .setVisibility(View.VISIBLE);
                            viewHolder.sectionLetter
                                    .setText(contactInfo.sectionHeader.toUpperCase());
                        }

                        // setting name
                        viewHolder.bindNameAndNumber(contactInfo);
                        // The picture found for the processed number replaces the photo URI that
                        // ContactInfo chose, but only when one is found.
                        String img = ChatNumberLookups.profilePicturePath(
                                getActivity(), contactInfo.processedNumber);


                        viewHolder.bindPresenceStatus(contactInfo);


                        if (img != null) {
                            contactInfo.photoUri = img;
                        }

                        viewHolder.nameView.getText().toString();
                        ImageUtil.loadImage(
                                getActivity(), contactInfo.photoUri,
                                viewHolder.contactImage);

                        // Numbers in DataCache.keySet get the unblock button and no app-user mark.
                        // They also keep the empty long-click listener set above.
                        if (DataCache.keySet.contains(contactInfo.processedNumber)) {
                            viewHolder.appUserIndicator.setVisibility(View.GONE);
                            viewHolder.unblockButton.setVisibility(View.VISIBLE);
                            viewHolder.unblockButton
                                    .setOnClickListener(new ProfileClickListener(
                                            viewHolder, contactInfo));
                        } else {
                            // This runs after bindPresenceStatus, so for app users the border
                            // drawables replace the filled circles set there. A status outside the
                            // four cases keeps the earlier background.
                            if (DataCache.nameMap.containsKey(contactInfo.processedNumber)) {
                                viewHolder.appUserIndicator.setVisibility(View.VISIBLE);
                                viewHolder.statusIndicator.setVisibility(View.VISIBLE);
                                PresenceStatus presenceStatus = PresenceResolver.getStatus(contactInfo.processedNumber);

                                switch (presenceStatus)
                                {
                                    case Offline:
                                        viewHolder.statusIndicator.setBackgroundResource(R.drawable.offline_circle_border);
                                        break;
                                    case Busy:
                                        viewHolder.statusIndicator.setBackgroundResource(R.drawable.busy_circle_border);
                                        break;
                                    case Away:
                                        viewHolder.statusIndicator.setBackgroundResource(R.drawable.away_circle_border);
                                        break;
                                    case Online:
                                        viewHolder.statusIndicator.setBackgroundResource(R.drawable.online_circle_border);
                                        break;
                                }
                            } else {
                                viewHolder.appUserIndicator.setVisibility(View.GONE);
                                viewHolder.statusIndicator.setVisibility(View.GONE);
                            }

                            viewHolder.unblockButton
                                    .setVisibility(View.GONE);
                            // Rows not in DataCache.keySet get the block action on long click
                            // instead of the empty listener.
                            viewHolder.mainContent
                                    .setOnLongClickListener(new BlockLongClickListener(
                                            viewHolder, contactInfo));
                        }

                        viewHolder.selectCheckBox.setVisibility(View.GONE);

                        // The checked state is kept in sync with selectedKeys even though the box
                        // itself stays hidden.
                        if (selectedKeys.contains(contactInfo.lookupKey)) {
                            viewHolder.selectCheckBox.setChecked(true);
                        } else {
                            viewHolder.selectCheckBox.setChecked(false);
                        }

                        viewHolder.selectCheckBox
                                .setVisibility(View.GONE);

                    } catch (Exception e) {
                        // Any binding failure is logged, and the row keeps whatever the recycled
                        // holder showed before.
                        e.printStackTrace();
                        AppLog.error(e.getLocalizedMessage());
                    }
                }
            }

        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            if(i == 7000)
            {
                View itemRow = LayoutInflater
                        .from(context)
                        .inflate(
                                R.layout.invite_friend_item,
                                viewGroup, false);

                return new InviteViewHolder(itemRow);

            }

            if (i == 5000) {
                View itemRow = LayoutInflater
                        .from(context)
                        .inflate(
                                R.layout.single_phonebook_entry,
                                viewGroup, false);

                return new ContactViewHolder(itemRow);
            } else if (i == 6000) {
                View itemRow = LayoutInflater
                        .from(context)
                        .inflate(
                                R.layout.directory_search_entry,
                                viewGroup, false);

                return new SearchViewHolder(itemRow);
            }

            return null;
        }

        /**
         * Maps the position to a cursor row with the same offset as binding and asks for
         * confirmation before deleting. Yes deletes the contact by lookup key from ContactDao and
         * from the system contacts provider. Never Mind and cancel only rebind the rows.
         */
        @Override
        public void remove(int position) {

            cursor.moveToPosition(searchQuery.length() > 0 ? position : position - 1);
            final String lookupKey = cursor.getString(cursor
                    .getColumnIndex("lookup_key"));

            final String deleteText = cursor.getString(cursor
                    .getColumnIndex("name"));

            androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(
                    getActivity());
            dialogBuilder.setTitle("Delete Contact");
            dialogBuilder.setMessage("Are you sure you want to delete contact information of "
                    + deleteText);
            dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ContactDao.deleteContact(lookupKey);
                    // Deleting through the contacts lookup URI requires the contacts write
                    // permission; without it the provider throws a SecurityException.
                    final Uri uri = Uri.withAppendedPath(
                            ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                            lookupKey);
                    getActivity()
                            .getContentResolver()
                            .delete(uri, null, null);
                    dialog.dismiss();
                }
            });
            dialogBuilder.setNegativeButton("Never Mind", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dialog callbacks already run on the UI thread, and runOnUiThread then runs
                    // the task at once.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PhoneBookAdapter.this.notifyDataSetChanged();
                        }
                    });

                    dialog.dismiss();
                }
            });

            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    adapter.notifyDataSetChanged();
                }
            });

            dialogBuilder.create().show();
        }

        /**
         * Caches the views of one contact row, so binding does not repeat findViewById for them.
         */
        public class ContactViewHolder extends RecyclerView.ViewHolder  {
            public final PhoneBookAdapter outerAdapter = PhoneBookAdapter.this;

            public ImageView contactImage;

            public TextView sectionLetter;

            public TextView nameView, numberView;
            public RelativeLayout headerHolder;
            public CheckBox selectCheckBox;

            public RelativeLayout mainContent;
            public Button unblockButton;
            public ImageView appUserIndicator, statusIndicator;

            public ContactViewHolder(View view) {
                super(view);

                contactImage = view.findViewById(R.id.ivPhoneContactImage);

                sectionLetter = (TextView) view.findViewById(R.id.tvSectionLetter);

                nameView = view.findViewById(R.id.tvNameOfQuotee);
                numberView = (TextView) view.findViewById(R.id.tvPhoneNumber);
                headerHolder = view.findViewById(R.id.phoneContactHeaderHolder);
                selectCheckBox = view.findViewById(R.id.cbMarkIt);
                statusIndicator = (ImageView) view.findViewById(R.id.onlineStatus) ;
                appUserIndicator = view.findViewById(R.id.ivAppUserIndicator);
                unblockButton = view.findViewById(R.id.bUnblock);
                mainContent = view.findViewById(R.id.mainContent);
            }

            /**
             * Sets a filled status circle only for numbers in DataCache.nameMap. Any other number,
             * or a status outside the four cases, hides the indicator.
             */
            public void bindPresenceStatus(ContactInfo contactInfo) {


                if (DataCache.nameMap.containsKey(contactInfo.processedNumber)) {
                    statusIndicator.setVisibility(View.VISIBLE);
                    PresenceStatus presenceStatus = PresenceResolver.getStatus(contactInfo .processedNumber);

                    int imgRes = R.drawable.gray_circle;

                    switch (presenceStatus)
                    {
                        case Offline:
                            imgRes = R.drawable.gray_circle;
                            statusIndicator.setBackgroundResource(imgRes);
                            break;
                        case Busy:
                            imgRes = R.drawable.magenta_circle;
                            statusIndicator.setBackgroundResource(imgRes);
                            break;
                        case Away:
                            imgRes = R.drawable.orange_circle;
                            statusIndicator.setBackgroundResource(imgRes);
                            break;
                        case Online:
                            imgRes = R.drawable.green_circle;
                            statusIndicator.setBackgroundResource(imgRes);
                            break;
                        default:
                            statusIndicator.setVisibility(View.GONE);
                            break;
                    }
                } else {
                    statusIndicator.setVisibility(View.GONE);
                }
            }

            /**
             * Bolds the first match only when the query has a non-space character. A query of
             * spaces trims to length 0, so the plain name and number are shown.
             */
            public void bindNameAndNumber(ContactInfo contactInfo) {
                if (!TextUtils.isEmpty(searchQuery)
                        && searchQuery.trim().length() >= 1) {
                    SpannableString nameSpannableString = SearchHighlight
                            .boldFirstMatch(contactInfo.name, searchQuery);
                    nameView.setText(nameSpannableString);

                    SpannableString numberSpannableString = SearchHighlight
                            .boldFirstMatch(contactInfo.number, searchQuery);
                    numberView.setText(numberSpannableString);
                } else {
                    nameView.setText(contactInfo.name);
                    numberView.setText(contactInfo.number);
                }
            }
        }

        public class InviteViewHolder extends RecyclerView.ViewHolder {
            public InviteViewHolder(View itemView) {
                super(itemView);

            }
        }

        /**
         * The row, its text and its icon share one click handler.
         */
        public class SearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView searchTextView;
            public ImageView addContactIcon;

            public SearchViewHolder(View view) {
                super(view);
                searchTextView = view.findViewById(R.id.tvSearchText);
                addContactIcon = view.findViewById(R.id.ivAddToNewContact);
                LinearLayout ll_row = view.findViewById(R.id.ll_row);
                ll_row.setOnClickListener(this);
                addContactIcon.setOnClickListener(this);
                searchTextView.setOnClickListener(this);
            }


            @Override
            public void onClick(View v) {
                // Opens DirectorySearchActivity with the trimmed query under "search_text". The
                // flag is ORed in, so existing flags on the intent are kept.
                Intent intent = new Intent(getActivity(),
                        DirectorySearchActivity.class);
                intent.putExtra("search_text", searchQuery.trim());
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                getActivity().startActivity(intent);

            }
        }
    }

    /**
     * DELETE_CONTENT asks for confirmation only when something is selected, and with an empty
     * selection nothing happens. CANCEL_SELECTION leaves selection mode, and other request types
     * are ignored.
     */
    @Override
    public void onControlRequest(
            ControlRequestType controlRequestType) {
        if (controlRequestType == ControlRequestType.DELETE_CONTENT) {
            if (selectedKeys.size() > 0) {
                androidx.appcompat.app.AlertDialog.Builder delBuilder = new androidx.appcompat.app.AlertDialog.Builder(
                        getActivity());
                delBuilder.setTitle("Delete Contact");
                delBuilder.setMessage("Are you sure you want to delete "
                        + selectedKeys.size() + " contacts");
                delBuilder.setPositiveButton("Yes", new DeleteContactsClickListener(this));
                delBuilder.setNegativeButton("Never Mind", new RefreshClickListener(this));
                delBuilder.setOnCancelListener(new RefreshCancelListener(this));
                delBuilder.create().show();
            }
        } else if (controlRequestType == ControlRequestType.CANCEL_SELECTION) {
            exitSelectionMode();
        }
    }

    /**
     * Asks the activity to switch back to balance view mode, resets the index column width to
     * standard_32 and clears the selection. It then rebinds so every checkbox is unchecked.
     * getActivity() must be non-null when this runs.
     */
    public void exitSelectionMode() {
        controller
                .onControlRequest(Controllable.ControlRequestType.CHANGE_GUI_TO_BALANCE_VIEW_MODE);
        ViewGroup.LayoutParams params = indexFragmentHolder.getLayoutParams();
        params.width = getActivity().getResources().getDimensionPixelSize(R.dimen.standard_32);
        indexFragmentHolder.setLayoutParams(params);
        selectedKeys.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        getActivity().invalidateOptionsMenu();
    }

    public void updateEmptyView() {
        // While a search is active this does nothing, so the list and the search row are not
        // replaced by the placeholder.
        if(searchQuery.length() != 0){
            return;
        }
        emptyListHolder.setVisibility(View.VISIBLE);
        indexFragmentHolder.setVisibility(View.GONE);


    }

    /**
     * Stores the query for the next load. The restart runs only while the fragment has an
     * activity, so a query set while detached takes effect at the next load.
     */
    @Override
    public void onQueryChanged(String query) {
        searchQuery = query;
        if(getActivity() != null) {
            getLoaderManager().restartLoader(PHONE_BOOK_LOADER_ID, null, PhoneBookFragment.this);
        }
    }

}
