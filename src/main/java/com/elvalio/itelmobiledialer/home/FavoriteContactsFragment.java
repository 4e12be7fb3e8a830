package com.elvalio.itelmobiledialer.home;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.babilonm.app.R;
import com.google.android.gms.internal.firebase_auth_api.l7_2;
import com.elvalio.itelmobiledialer.testunit.TestType;
import com.elvalio.itelmobiledialer.util.App;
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
import search.FilterableFragment;
import testing.TestEventTracker;

import java.util.ArrayList;

/**
 * Lists favourite contacts found by the current filter text. An empty holder is shown instead of
 * rows when the cursor is null or empty.
 */
public class FavoriteContactsFragment extends Fragment
        implements c1.a_2.a_3<Cursor>, FilterableFragment {

	/**
	 * Loader id for the favourites cursor. Loader creation and delivery act only on this id.
	 */
	private static final int FAVORITES_LOADER_ID = 50;

	public FavoriteAdapter adapter;
	/**
	 * An empty string means no filter; setUserVisibleHint reloads only when this is not empty.
	 */
	public String filterText = "";

	public RecyclerView recyclerView;
	public LinearLayoutManager layoutManager;

	public LinearLayout emptyListHolder;

	/**
	 * Only extras with the subscriber-info key or the profile-picture key trigger a refresh; a
	 * null bundle or other keys are ignored.
	 */
	public BroadcastReceiver profileChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if(bundle != null) {
				if(bundle.containsKey("TYPE_SUBSCRIBER_INFO_LOADED_SIGNAL")) {
					adapter.d();
				} else if(bundle.containsKey("TYPE_SOMEONE_HAS_CHANGED_PROFILE_PICTURE")) {
					adapter.d();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View favoriteContactsFragmentView = inflater.inflate(R.layout.favorite_contacts_layout, container, false);
		recyclerView = favoriteContactsFragmentView.findViewById(R.id.rv);
		emptyListHolder = favoriteContactsFragmentView.findViewById(R.id.llEmptyListHolder);
		TextView emptyListTextView = favoriteContactsFragmentView.findViewById(R.id.tvEmptyListDescription);
		ImageView emptyListIconView = favoriteContactsFragmentView.findViewById(R.id.ivEmptyListIcon);
		emptyListTextView.setText(getString(R.string.noFavoriteContact));
		emptyListIconView.setImageDrawable(g0.b_2.c_2.b(getActivity(), R.drawable.ic_big_favorite));

		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);

		adapter = new FavoriteAdapter(getActivity());
		recyclerView.setAdapter(adapter);

		StickyHeaderHelper stickyHeaderHelper = new StickyHeaderHelper(getActivity(), adapter);
		androidx.recyclerview.widget.o_2 stickyHeaderTouchHelper = new androidx.recyclerview.widget.o_2(stickyHeaderHelper);

		// attach the touch helper to the list, detaching it from a previously attached list first
		RecyclerView attachedView = stickyHeaderTouchHelper.r;
		if (attachedView != recyclerView) {
			// Before the helper is moved to the new list, its listeners, pending animations,
			// velocity tracker and gesture detector are released from the old one.
			if (attachedView != null) {
				attachedView.c0(stickyHeaderTouchHelper);
				RecyclerView oldView = stickyHeaderTouchHelper.r;
				RecyclerView.p_2 touchListener = stickyHeaderTouchHelper.A;
				oldView.L.remove(touchListener);
				if (oldView.M == touchListener) {
					oldView.M = null;
				}
				ArrayList attachStateListeners = stickyHeaderTouchHelper.r.a0;
				if (attachStateListeners != null) {
					attachStateListeners.remove(stickyHeaderTouchHelper);
				}
				for (int i = stickyHeaderTouchHelper.p.size() - 1; i >= 0; i--) {
					androidx.recyclerview.widget.o_2.f_2 recoverAnimation = (androidx.recyclerview.widget.o_2.f_2) stickyHeaderTouchHelper.p.get(0);
					recoverAnimation.g.cancel();
					stickyHeaderTouchHelper.m.a(recoverAnimation.e);
				}
				stickyHeaderTouchHelper.p.clear();
				stickyHeaderTouchHelper.w = null;
				stickyHeaderTouchHelper.x = -1;
				VelocityTracker velocityTracker = stickyHeaderTouchHelper.t;
				if (velocityTracker != null) {
					velocityTracker.recycle();
					stickyHeaderTouchHelper.t = null;
				}
				androidx.recyclerview.widget.o_2.e_2 gestureListener = stickyHeaderTouchHelper.z;
				if (gestureListener != null) {
					gestureListener.a = false;
					stickyHeaderTouchHelper.z = null;
				}
				if (stickyHeaderTouchHelper.y != null) {
					stickyHeaderTouchHelper.y = null;
				}
			}
			// Swipe escape velocities and touch slop are read from the new list's resources and
			// context, so they are set only after r points to it.
			stickyHeaderTouchHelper.r = recyclerView;
			if (recyclerView != null) {
				Resources resources = recyclerView.getResources();
				stickyHeaderTouchHelper.f = resources.getDimension(f1.b_2.item_touch_helper_swipe_escape_velocity);
				stickyHeaderTouchHelper.g = resources.getDimension(f1.b_2.item_touch_helper_swipe_escape_max_velocity);
				stickyHeaderTouchHelper.q = ViewConfiguration.get(stickyHeaderTouchHelper.r.getContext()).getScaledTouchSlop();
				stickyHeaderTouchHelper.r.h(stickyHeaderTouchHelper);
				RecyclerView newView = stickyHeaderTouchHelper.r;
				RecyclerView.p_2 touchListener = stickyHeaderTouchHelper.A;
				newView.L.add(touchListener);
				RecyclerView attachTarget = stickyHeaderTouchHelper.r;
				if (attachTarget.a0 == null) {
					attachTarget.a0 = new ArrayList<>();
				}
				attachTarget.a0.add(stickyHeaderTouchHelper);
				stickyHeaderTouchHelper.z = stickyHeaderTouchHelper.new e_2();
				Context context = stickyHeaderTouchHelper.r.getContext();
				androidx.recyclerview.widget.o_2.e_2 gestureListener = stickyHeaderTouchHelper.z;
				stickyHeaderTouchHelper.y = new q0.e_2(context, gestureListener);
			}
		}

		recyclerView.h(new ContactItemDecoration());

		// Results arrive in D; the loader is removed again in onDestroyView.
		getLoaderManager().d(FAVORITES_LOADER_ID, null, this);

		IntentFilter contactChangeIntentFilter = new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
		// Registered here and unregistered only in onDestroy.
		e1.a_2.a(getActivity()).b(profileChangeReceiver, contactChangeIntentFilter);

		favoriteContactsFragmentView.setFocusableInTouchMode(true);
		favoriteContactsFragmentView.requestFocus();
		// This listener consumes no keys; onResume replaces it with one that finishes the
		// activity.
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
		e1.a_2.a(getActivity()).d(profileChangeReceiver);
	}
	@Override
	public void onDestroyView(){
		// The loader is dropped together with the view; the next onCreateView starts it again.
		getLoaderManager().a(FAVORITES_LOADER_ID);
		super.onDestroyView();
	}


	@Override
	public void onResume() {
		super.onResume();
		if (getView() != null) {
			getView().setFocusableInTouchMode(true);
			getView().requestFocus();
			// Any key event, down or up, finishes the host activity and is reported as handled.
			getView().setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					getActivity().finish();
					return true;
				}
			});
		}
	}

	@Override
	public d1.c_2<Cursor> B(int loaderId, Bundle bundle) {
		if (loaderId == FAVORITES_LOADER_ID) {

			TestEventTracker.track(TestType.FAVORITES_CONTACT_LOADER);

			return new CursorAsyncLoader(getActivity()) {
				@Override
				public Cursor m() {
					// A failed query or a cursor with no rows gives null, which the adapter shows
					// as the empty list. An empty result gets no observer on contactsUri.
					Cursor result = null;
					try {
						Cursor c = MessageDatabase.getInstance(getActivity()).searchFavourites(filterText);
						if (c != null && c.moveToFirst()) {
							registerObserver(c, MessageDatabase.contactsUri);
							result = c;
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
	public void D(d1.c_2<Cursor> loader, Cursor cursor) {
		// Swaps in the new cursor and scrolls back to the first row. The previous cursor is not
		// closed here.
		if (loader.a == FAVORITES_LOADER_ID) {
			if (adapter != null) {
				adapter.cursor = cursor;
				adapter.d();
				recyclerView.k0(0);
			}
		}
	}

	@Override
	public void s(d1.c_2<Cursor> loader) {

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Leaving the page while it is shown clears a non-empty filter and reloads, so the full
		// list shows on return.
		if (isVisible() && !isVisibleToUser) {
			if (!filterText.equals("")) {
				filterText = "";
				getLoaderManager().e(FAVORITES_LOADER_ID, null, this);
			}
		}
	}

	@Override
	public void onQueryChanged(String query) {
		// Each query change restarts the loader, so the background query reads the new filterText.
		filterText = query;
		getLoaderManager().e(FAVORITES_LOADER_ID, null, this);
	}


	/**
	 * Adapter over the favourites cursor. f always builds a FavoriteViewHolder, and c reports view
	 * type 0 for every row.
	 */
	public final class FavoriteAdapter extends RecyclerView.Adapter<RecyclerView.z_2> implements StickyHeaderAdapter {

		public Context context;
		public Cursor cursor = null;

		public FavoriteAdapter(Context context) {
			this.context = context;
		}

		@Override
		public RecyclerView.z_2 f(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(context).inflate(R.layout.favorite_contact_single_item, parent, false);
			return new FavoriteViewHolder(view);
		}

		@Override
		public void e(RecyclerView.z_2 holder, final int position) {

			if (holder instanceof EmptyViewHolder) {
				// nothing to bind for the empty view
			} else if (holder instanceof FavoriteViewHolder) {
				final FavoriteViewHolder favoriteViewHolder = (FavoriteViewHolder) holder;

				// The click reads the row at the position captured when this view was bound, not
				// at the holder's current position.
				favoriteViewHolder.a.setOnClickListener(new View.OnClickListener() {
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
						// Row data is read at the holder's own position f().
						int position1 = favoriteViewHolder.f();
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
							monoLoginName = cursor.getString(cursor.getColumnIndex("number"));
							processedNumber = cursor.getString(cursor.getColumnIndex("processed_number"));

						}

						ImageUtil.loadImage(getActivity(), photoUri, favoriteViewHolder.photoView);

						favoriteViewHolder.nameView.setText(name);

						// Presence dot and indicator are shown only for numbers present in
						// DataCache.nameMap; both are hidden otherwise. A status outside the four
						// cases keeps the view's earlier background.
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
						// The image from l7_2.e takes precedence; if it returns null, photo_uri is
						// loaded again.
						String currentImageUri  = l7_2.e(getActivity(),processedNumber);

						currentImageUri = currentImageUri != null ? currentImageUri : photoUri;
						ImageUtil.loadImage(getActivity(), currentImageUri, favoriteViewHolder.photoView);

					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}


		@Override
		public int c(int position) {
			return 0;
		}

		@Override
		public int a() {
			if (cursor != null && cursor.getCount() != 0) {
				emptyListHolder.setVisibility(View.GONE);
				return cursor.getCount();
			} else {
				emptyListHolder.setVisibility(View.VISIBLE);
				return 0;
			}
		}

		@Override
		public void remove(int position) {
			cursor.moveToPosition(position);
			final String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
			final String name = cursor.getString(cursor.getColumnIndex("name"));
			androidx.appcompat.app.f_2.a_2 dialog = new androidx.appcompat.app.f_2.a_2(getActivity());
			// title and message
			dialog.a.d = "Remove Favorite Contact";
			dialog.a.f = "Are you sure you want to remove " + name + " from favorite?";
			dialog.i("Yes",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ContactDao.clearFavourite(lookupKey);

					ContentValues values = new ContentValues();
					// Setting STARRED to 0 unstars every system contact whose lookup key matches.
					values.put(ContactsContract.Contacts.STARRED, 0);
					getActivity().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts.LOOKUP_KEY + "= ?", new String[]{lookupKey});

					App.showInfo(name + " has been removed from favorite");

					FavoriteAdapter.this.d();
					dialog.dismiss();
				}
			});
			dialog.f("Never Mind", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FavoriteAdapter.this.d();
					dialog.dismiss();
				}
			});

			// cancel listener
			dialog.a.n = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					adapter.d();
				}
			};
			dialog.a().show();
		}

		public final class FavoriteViewHolder extends RecyclerView.z_2 {

			public ImageView photoView;
			public TextView nameView, numberView;
			public ImageView statusView, salamIndicatorView;

			public FavoriteViewHolder(View itemView) {
				super(itemView);

				photoView = (ImageView) itemView.findViewById(R.id.ivPhoneContactImage);
				nameView = (TextView) itemView.findViewById(R.id.tvNameOfQuotee);
				numberView = (TextView) itemView.findViewById(R.id.tvPhoneNumber);
				statusView = (ImageView) itemView.findViewById(R.id.onlineStatus);
				salamIndicatorView = (ImageView) itemView.findViewById(R.id.ivSalamUserIndicator);
			}
		}

		public final class EmptyViewHolder extends RecyclerView.z_2 {

			protected EmptyViewHolder() {
				super(null);
			}
		}
	}
}
