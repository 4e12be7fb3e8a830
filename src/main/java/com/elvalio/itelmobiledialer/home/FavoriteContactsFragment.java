/*
 * Shows the user's favourite contacts in a RecyclerView fed by a loader. onCreateLoader runs
 * MessageDatabase.searchFavourites with filterText on a background thread, and onLoadFinished
 * hands the resulting cursor to FavoriteAdapter. The adapter then binds name, number, photo and
 * presence from the current cursor row. onQueryChanged and setUserVisibleHint change filterText
 * and restart the same loader to requery. A local broadcast receiver rebinds all rows when
 * subscriber info or a profile picture changes, and the adapter's remove asks for confirmation
 * before unstarring a contact in both ContactDao and the system contacts provider.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.babilonm.app.R;
import com.google.android.gms.internal.firebase_auth_api.ChatNumberLookups;
import com.elvalio.itelmobiledialer.testunit.TestType;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.ContactItemDecoration;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.StickyHeaderAdapter;
import com.elvalio.itelmobiledialer.util.StickyHeaderHelper;
import com.elvalio.itelmobiledialer.xdatabase.ContactDao;
import contacts.ContactDetailsOpener;
import app.ui.CursorAsyncLoader;
import messaging.MessageDatabase;
import app.prefs.DataCache;
import presence.PresenceResolver;
import contract.FilterableFragment;
import broadcast.LocalBroadcaster;
import testing.TestEventTracker;


public class FavoriteContactsFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, FilterableFragment {

	/**
	 * One id is shared by initLoader, restartLoader, destroyLoader and the id checks in
	 * onCreateLoader and onLoadFinished; onCreateLoader returns null for any other id.
	 */
	private static final int FAVORITES_LOADER_ID = 50;

	/**
	 * Created in onCreateView; the receiver, onLoadFinished and the remove dialog all reach the
	 * list through it, and onLoadFinished does nothing while it is still null.
	 */
	public FavoriteAdapter adapter;
	/**
	 * The search text is read by loadInBackground on the loader thread, so it has to be assigned
	 * before restartLoader for the new load to see it. It starts empty, and setUserVisibleHint
	 * sets it back to empty.
	 */
	public String filterText = "";

	public RecyclerView recyclerView;
	public LinearLayoutManager layoutManager;

	/**
	 * Its visibility is switched only by FavoriteAdapter.getItemCount, in step with the cursor.
	 */
	public LinearLayout emptyListHolder;

	/**
	 * Listens on the dashboard intent action. Both recognised extras keys lead to a full rebind,
	 * which rereads presence and profile pictures for the visible rows. An intent without extras,
	 * or with neither key, is ignored.
	 */
	public BroadcastReceiver profileChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if(bundle != null) {
				if(bundle.containsKey("TYPE_SUBSCRIBER_INFO_LOADED_SIGNAL")) {
					adapter.notifyDataSetChanged();
				} else if(bundle.containsKey("TYPE_SOMEONE_HAS_CHANGED_PROFILE_PICTURE")) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * Builds the list, attaches the swipe helper and the row decoration, starts the favourites
	 * loader and registers profileChangeReceiver. The receiver is unregistered in onDestroy, while
	 * the loader is destroyed earlier, in onDestroyView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View favoriteContactsFragmentView = inflater.inflate(R.layout.favorite_contacts_layout, container, false);
		recyclerView = favoriteContactsFragmentView.findViewById(R.id.rv);
		emptyListHolder = favoriteContactsFragmentView.findViewById(R.id.llEmptyListHolder);
		TextView emptyListTextView = favoriteContactsFragmentView.findViewById(R.id.tvEmptyListDescription);
		ImageView emptyListIconView = favoriteContactsFragmentView.findViewById(R.id.ivEmptyListIcon);
		// The empty-state text and icon are set once here; getItemCount only toggles the holder's
		// visibility.
		emptyListTextView.setText(getString(R.string.noFavoriteContact));
		emptyListIconView.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_big_favorite));

		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);

		adapter = new FavoriteAdapter(getActivity());
		recyclerView.setAdapter(adapter);

		// swipe a row to remove it from the favourites
		new ItemTouchHelper(new StickyHeaderHelper(getActivity(), adapter)).attachToRecyclerView(recyclerView);

		recyclerView.addItemDecoration(new ContactItemDecoration());

		// Results arrive in onLoadFinished; the loader is removed again in onDestroyView.
		getLoaderManager().initLoader(FAVORITES_LOADER_ID, null, this);

		IntentFilter contactChangeIntentFilter = new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
		LocalBroadcaster.getInstance(getActivity()).registerReceiver(profileChangeReceiver, contactChangeIntentFilter);

		// This key listener consumes nothing; onResume replaces it with the back-key handler.
		favoriteContactsFragmentView.setFocusableInTouchMode(true);
		favoriteContactsFragmentView.requestFocus();
		favoriteContactsFragmentView.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false;
			}
		});
		return favoriteContactsFragmentView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made in onCreateView.
		LocalBroadcaster.getInstance(getActivity()).unregisterReceiver(profileChangeReceiver);
	}
	@Override
	public void onDestroyView(){
		// Destroying the loader before super.onDestroyView means the next onCreateView's
		// initLoader builds a fresh loader through onCreateLoader.
		getLoaderManager().destroyLoader(FAVORITES_LOADER_ID);
		super.onDestroyView();
	}


	@Override
	public void onResume() {
		super.onResume();
		// getView is null when there is no view yet or any more, and then no key handling is
		// installed.
		if (getView() != null) {
			getView().setFocusableInTouchMode(true);
			getView().requestFocus();
			// The back key finishes the host activity; other keys (volume...) keep their own use.
			getView().setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode != KeyEvent.KEYCODE_BACK) {
						return false;
					}
					getActivity().finish();
					return true;
				}
			});
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
		if (loaderId == FAVORITES_LOADER_ID) {

			TestEventTracker.track(TestType.FAVORITES_CONTACT_LOADER);

			return new CursorAsyncLoader(getActivity()) {
				@Override
				public Cursor loadInBackground() {
					// Only a cursor with at least one row is returned. An empty cursor is closed
					// here and null is delivered instead, which getItemCount reads as an empty
					// list; a SQLiteException also ends in null.
					Cursor result = null;
					try {
						Cursor c = MessageDatabase.getInstance(getActivity()).searchFavourites(filterText);
						if (c != null && c.moveToFirst()) {
							// The content observer is registered only for a cursor that is kept.
							registerContentObserver(c, MessageDatabase.contactsUri);
							result = c;
						} else if (c != null) {
							c.close();
						}
					} catch (SQLiteException e) {
						e.printStackTrace();
					}
					return result;
				}
			};

		}

		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == FAVORITES_LOADER_ID) {
			if (adapter != null) {
				// The new cursor replaces the adapter's previous one, and the list jumps back to
				// the top so each result starts at its first row.
				adapter.cursor = cursor;
				adapter.notifyDataSetChanged();
				recyclerView.scrollToPosition(0);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Acts only when a page that is currently shown is being hidden. A non-empty filter is
		// cleared and the loader restarted, so the page lists favourites without the old search
		// when it comes back. An empty filter skips the reload.
		if (isVisible() && !isVisibleToUser) {
			if (!filterText.equals("")) {
				filterText = "";
				getLoaderManager().restartLoader(FAVORITES_LOADER_ID, null, this);
			}
		}
	}

	@Override
	public void onQueryChanged(String query) {
		filterText = query;
		// Every call restarts the loader, even when the query text did not change.
		getLoaderManager().restartLoader(FAVORITES_LOADER_ID, null, this);
	}


	/**
	 * Adapter over the favourites cursor. onCreateViewHolder always builds a FavoriteViewHolder, and every row has view
	 * type 0.
	 */
	public final class FavoriteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyHeaderAdapter {

		/**
		 * Used only to get the LayoutInflater for new rows.
		 */
		public Context context;
		/**
		 * Assigned only by onLoadFinished. It is null before the first load finishes and after a
		 * load that found no rows, and getItemCount then reports 0.
		 */
		public Cursor cursor = null;

		public FavoriteAdapter(Context context) {
			this.context = context;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(context).inflate(R.layout.favorite_contact_single_item, parent, false);
			return new FavoriteViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

			if (holder instanceof EmptyViewHolder) {
				// nothing to bind for the empty view
			} else if (holder instanceof FavoriteViewHolder) {
				final FavoriteViewHolder favoriteViewHolder = (FavoriteViewHolder) holder;

				// The click handler reads the row at the position given to this bind call and
				// opens contact details with that row's lookup key and raw number.
				favoriteViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cursor.moveToPosition(position);
						String lookup = cursor.getString(cursor.getColumnIndex("lookup_key"));
						String number = cursor.getString(cursor.getColumnIndex("number"));

						ContactDetailsOpener.openContactDetails(getActivity(), lookup, number);
					}
				});

				if (cursor != null) {
					try {
						// Row data is read at the holder's own position.
						int position1 = favoriteViewHolder.getAdapterPosition();
						cursor.moveToPosition(position1);

						String name = null;
						String photoUri = null;
						String lookup = null;
						String monoLoginName = null;
						String processedNumber = null;

						if (cursor != null) {

							name = cursor.getString(cursor.getColumnIndex("name"));
							photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
							lookup = cursor.getString(cursor.getColumnIndex("lookup_key"));
							// The number column is shown as it is in the second text line, while
							// processed_number is the key for the presence lookup and the profile
							// picture below.
							monoLoginName = cursor.getString(cursor.getColumnIndex("number"));
							processedNumber = cursor.getString(cursor.getColumnIndex("processed_number"));

						}

						ImageUtil.loadImage(getActivity(), photoUri, favoriteViewHolder.photoView);

						favoriteViewHolder.nameView.setText(name);

						// Presence is drawn only for numbers found in DataCache.nameMap. Both
						// views are set VISIBLE or GONE on every bind, so a recycled row does not
						// keep the previous contact's state. A status outside the four cases keeps
						// whatever background the view already had.
						if (DataCache.nameMap.containsKey(processedNumber)) {
							favoriteViewHolder.statusView.setVisibility(View.VISIBLE);
							favoriteViewHolder.salamIndicatorView.setVisibility(View.VISIBLE);
							switch (PresenceResolver.getStatus(processedNumber)) {
								case Online: {
									favoriteViewHolder.statusView.setBackgroundResource(R.drawable.online_circle_border);
									break;
								}
								case Busy: {
									favoriteViewHolder.statusView.setBackgroundResource(R.drawable.busy_circle_border);
									break;
								}
								case Away: {
									favoriteViewHolder.statusView.setBackgroundResource(R.drawable.away_circle_border);
									break;
								}

								case Offline: {
									favoriteViewHolder.statusView.setBackgroundResource(R.drawable.offline_circle_border);
									break;
								}
							}
						} else {
							favoriteViewHolder.salamIndicatorView.setVisibility(View.GONE);
							favoriteViewHolder.statusView.setVisibility(View.GONE);
						}

						favoriteViewHolder.numberView.setText(monoLoginName);
						// The image from ChatNumberLookups.profilePicturePath takes precedence; if it returns null, photo_uri is
						// loaded again.
						String currentImageUri  = ChatNumberLookups.profilePicturePath(getActivity(),processedNumber);

						currentImageUri = currentImageUri != null ? currentImageUri : photoUri;
						ImageUtil.loadImage(getActivity(), currentImageUri, favoriteViewHolder.photoView);

					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}


		@Override
		public int getItemViewType(int position) {
			// Every row shares view type 0, so any holder can be recycled for any row.
			return 0;
		}

		@Override
		public int getItemCount() {
			// RecyclerView calls this whenever it needs the count, so it also keeps
			// emptyListHolder in step with the cursor. A null or zero-row cursor shows the holder
			// and yields 0; a cursor of 3 rows hides it and yields 3.
			if (cursor != null && cursor.getCount() != 0) {
				emptyListHolder.setVisibility(View.GONE);
				return cursor.getCount();
			} else {
				emptyListHolder.setVisibility(View.VISIBLE);
				return 0;
			}
		}

		/**
		 * Reads the lookup key and name before the dialog opens, so its callbacks act on this row
		 * even if later binds move the cursor. Yes, Never Mind and cancel each call
		 * notifyDataSetChanged, so all rows are rebound from the current cursor whatever the
		 * answer.
		 */
		@Override
		public void remove(int position) {
			cursor.moveToPosition(position);
			final String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
			final String name = cursor.getString(cursor.getColumnIndex("name"));
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle("Remove Favorite Contact");
			dialog.setMessage("Are you sure you want to remove " + name + " from favorite?");
			dialog.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ContactDao.clearFavourite(lookupKey);

					ContentValues values = new ContentValues();
					values.put(ContactsContract.Contacts.STARRED, 0);
					// The update matches on the lookup key, passed as a bound selection argument,
					// so every contact row with that key gets STARRED set to 0.
					getActivity().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts.LOOKUP_KEY + "= ?", new String[]{lookupKey});

					AppLog.showMessage(name + " has been removed from favorite");

					FavoriteAdapter.this.notifyDataSetChanged();
					dialog.dismiss();
				}
			});
			dialog.setNegativeButton("Never Mind", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FavoriteAdapter.this.notifyDataSetChanged();
					dialog.dismiss();
				}
			});

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					adapter.notifyDataSetChanged();
				}
			});
			dialog.create().show();
		}

		/**
		 * Holds the row views, looked up once per inflated favorite_contact_single_item layout so
		 * each bind skips the layout search.
		 */
		public final class FavoriteViewHolder extends RecyclerView.ViewHolder {

			public ImageView photoView;
			public TextView nameView, numberView;
			public ImageView statusView, salamIndicatorView;

			public FavoriteViewHolder(View itemView) {
				super(itemView);

				photoView = itemView.findViewById(R.id.ivPhoneContactImage);
				nameView = itemView.findViewById(R.id.tvNameOfQuotee);
				numberView = (TextView) itemView.findViewById(R.id.tvPhoneNumber);
				statusView = itemView.findViewById(R.id.onlineStatus);
				salamIndicatorView = (ImageView) itemView.findViewById(R.id.ivSalamUserIndicator);
			}
		}

		public final class EmptyViewHolder extends RecyclerView.ViewHolder {

			protected EmptyViewHolder() {
				super(null);
			}
		}
	}
}
