/*
 * Builds a picker for starting a chat, showing recent chats and groups above a list of app-user
 * contacts, both filtered by the search text. onCreate sets up the views and adapters, which start
 * without data. onResume starts two loaders, and each search-text change stores searchQuery and
 * restarts both. The loaders read searchQuery at load time, and the adapters read it again while
 * binding rows. onLoadFinished puts each result cursor into its adapter and shows or hides the
 * recent-chat section. Tapping a contact starts an IMS chat with the processed number, while
 * tapping a group opens MessageActivity and closes this screen.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.prefs.DataCache;
import app.prefs.UserPrefs;
import app.ui.CursorAsyncLoader;
import com.babilonm.app.R;
import com.google.android.gms.internal.firebase_auth_api.ChatNumberLookups;
import com.google.android.gms.measurement.internal.SearchHighlight;
import com.google.android.gms.measurement.internal.ContactCursors;
import com.elvalio.itelmobiledialer.customview.NonScrollListView;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.profile.FileTransferTask;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.MimeTypeResolver;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import util.LogFormatter;
import messaging.MessageDatabase;

import java.io.File;
import java.util.regex.Pattern;

public class NewChatActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

  public static final int NO_FLAG = 0;
  public NonScrollListView recentChatList;
  public NonScrollListView mobitanContactList;
  public LinearLayout newGroupButton, recentChatLayout;
  public LinearLayout broadcastButton;
  public MenuItem searchMenuItem;
  public SearchView searchView;
  public ContactAdapter contactAdapter;
  public RecentChatAdapter recentChatAdapter;
  /**
   * Shared filter text: both loaders query with it and both adapters check it while binding. The
   * code here only ever sets it to "" or to a non-empty query, so TextUtils.isEmpty means no
   * filter.
   */
  public String searchQuery = "";

  /**
   * Loader ids; onCreateLoader and onLoadFinished both branch on them, so each id is tied to one
   * adapter.
   */
  private static final int RECENTCHAT_LOADER = 1001;
  private static final int CONTACT_LOADER = 1002;

  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_new_chat);

    final Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_s);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);
      getSupportActionBar().setDisplayShowTitleEnabled(true);
      getSupportActionBar().setTitle(getString(R.string.search));
    }

    recentChatList = findViewById(R.id.recent_chat_list);
    mobitanContactList = findViewById(R.id.mobitan_contact_list);
    newGroupButton = findViewById(R.id.new_group);
    recentChatLayout = findViewById(R.id.recent_chat_layout);
    broadcastButton = findViewById(R.id.broadcast);

    // Both adapters get a null cursor here and stay empty until onLoadFinished hands them data.
    contactAdapter = new ContactAdapter(this);
    recentChatAdapter = new RecentChatAdapter(this);

    recentChatList.setAdapter(recentChatAdapter);
    mobitanContactList.setAdapter(contactAdapter);

    newGroupButton.setOnClickListener(new NewGroupClickListener(this));
    broadcastButton.setOnClickListener(new BroadcastClickListener(this));
  }

  @Override public final boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.dashboard, menu);
    searchMenuItem = menu.findItem(R.id.app_bar_search);
    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    // Reset so that a missing menu item or action view leaves searchView null and skips the
    // listener setup below.
    searchView = null;
    if (searchMenuItem != null) {
      searchView = (SearchView) searchMenuItem.getActionView();
    }
    if (searchView != null) {
      searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
      searchView.setIconifiedByDefault(true);
      searchView.setQueryHint(getString(R.string.search));
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override public final boolean onQueryTextSubmit(String s) {
          // Returning false leaves submission to SearchView's default handling; filtering happens
          // only on text change.
          return false;
        }

        // Restarting drops the previous loaders and runs loadInBackground again with the new
        // searchQuery. The visibility check below still sees the adapter's current cursor, meaning
        // the previous results, and onLoadFinished sets it again once new rows arrive.
        @Override public final boolean onQueryTextChange(String query) {
          if (TextUtils.isEmpty(query)) {
            searchQuery = "";
          } else {
            searchQuery = query;
          }

          getSupportLoaderManager().restartLoader(RECENTCHAT_LOADER, null, NewChatActivity.this);
          getSupportLoaderManager().restartLoader(CONTACT_LOADER, null, NewChatActivity.this);

          if (recentChatAdapter.isEmpty()) {
            recentChatLayout.setVisibility(View.GONE);
          } else {
            recentChatLayout.setVisibility(View.VISIBLE);
          }
          return true;
        }
      });
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override public final boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // Up finishes the screen, the contact-search item only shows a toast, and unhandled items
    // return false so other handlers can take them.
    if (itemId == android.R.id.home) {
      finish();
      return true;
    } else if (itemId == R.id.app_bar_search_contacts) {
      Toast.makeText(this, "search", Toast.LENGTH_SHORT).show();
      return true;
    } else {
      return false;
    }
  }

  @Override public final void onResume() {
    super.onResume();
    // initLoader reuses a loader that already exists for the id and hands back its last result, so
    // coming back to the screen does not restart the query.
    getSupportLoaderManager().initLoader(RECENTCHAT_LOADER, null, NewChatActivity.this);
    getSupportLoaderManager().initLoader(CONTACT_LOADER, null, NewChatActivity.this);

    // hide when empty
    if (recentChatAdapter.isEmpty()) {
      recentChatLayout.setVisibility(View.GONE);
    } else {
      recentChatLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Each loader is an anonymous CursorAsyncLoader that reads searchQuery inside loadInBackground,
   * so a restart picks up the latest text. An unknown id returns null.
   */
  @Override public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
    if (id == CONTACT_LOADER) {
      return new CursorAsyncLoader(NewChatActivity.this) {
        @Override public final Cursor loadInBackground() {

          Cursor cursor = null;
          try {
            // Any exception is logged and leaves the cursor null; onLoadFinished ignores a null
            // contact result, so the old list stays on screen.
            cursor = ContactCursors.searchAppUsers(searchQuery);
          } catch (Exception ex) {
            AppLog.log(ex.getLocalizedMessage());
            ex.printStackTrace();
          }
          // Only a non-null cursor is registered with contactsUri.
          if (cursor != null) registerContentObserver(cursor, MessageDatabase.contactsUri);
          return cursor;
        }
      };
    } else if (id == RECENTCHAT_LOADER) {
      return new CursorAsyncLoader(NewChatActivity.this) {
        @Override public final Cursor loadInBackground() {
          Cursor cursor = null;
          try {
            // A non-empty query searches messages and groups; otherwise the combined message logs
            // are listed. Only SQLException is caught here, so other exceptions are not handled in
            // this method.
            if (!TextUtils.isEmpty(searchQuery)) {
              cursor = MessageDatabase.getInstance(NewChatActivity.this).searchMessagesAndGroups(searchQuery);
            } else {
              cursor = MessageDatabase.getInstance(NewChatActivity.this).getCombinedMessageLogs();
            }
          } catch (SQLException e) {
            e.printStackTrace();
          }

          if (cursor != null) {
            registerContentObserver(cursor, MessageDatabase.groupMessageUri);
          }
          return cursor;
        }
      };
    }
    return null;
  }

  /**
   * Binds rows that have "name" and "number" columns into contact_holder_simple.
   */
  public final class ContactAdapter extends CursorAdapter {

    public LayoutInflater inflater;

    public ContactAdapter(Context context) {
      super(context, null, 0);
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override public final View newView(Context context, Cursor cursor, ViewGroup parent) {
      View itemView = inflater.inflate(R.layout.contact_holder_simple, parent, false);
      return itemView;
    }

    @Override public final void bindView(View view, Context context, Cursor cursor) {
      LinearLayout main_content = view.findViewById(R.id.main_content);
      TextView name = view.findViewById(R.id.name);
      TextView number = view.findViewById(R.id.number);
      ImageView icon = view.findViewById(R.id.ivPhoneContactImage);
      ImageView tick = view.findViewById(R.id.tick);
      String nameString = cursor.getString(cursor.getColumnIndex("name"));
      String numberString = cursor.getString(cursor.getColumnIndex("number"));

      // A null name falls back to the number. With an active query, the shown text is passed
      // through SearchHighlight.boldFirstMatch along with the query.
      if (nameString == null) {
        if (!TextUtils.isEmpty(searchQuery)) {
          name.setText(SearchHighlight.boldFirstMatch(numberString, searchQuery));
        } else {
          name.setText(numberString);
        }
      } else {
        if (!TextUtils.isEmpty(searchQuery)) {
          name.setText(SearchHighlight.boldFirstMatch(nameString, searchQuery));
        } else {
          name.setText(nameString);
        }
      }

      number.setText(numberString);
      String iconImagePath = ChatNumberLookups.profilePicturePath(NewChatActivity.this, numberString);
      name.getText().toString();
      ImageUtil.loadImage(NewChatActivity.this, iconImagePath, icon);


      // The listener is set again on every bind because views are recycled, and each one captures
      // the number of its own row. The number is processed with the user's country code before the
      // IMS intent is sent.
      main_content.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          String number = NetworkUtil.getProcessedNumber(numberString, UserPrefs.getCountryCode());
          IntentUtil.sendStartImsIntent(NewChatActivity.this, number);
        }
      });
    }
  }

  /**
   * Binds rows from the recent-chat cursor; a row with a non-null groupid is treated as a group,
   * and any other row as a single contact.
   */
  public final class RecentChatAdapter extends CursorAdapter {

    public RecentChatAdapter(Context context) {
      super(context, null, 0);
    }

    @Override public final void bindView(View view, Context context, Cursor cursor) {
      String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
      String number = cursor.getString(cursor.getColumnIndex("number"));
      String name = cursor.getString(cursor.getColumnIndex("name"));
      if (TextUtils.isEmpty(name)) {
        TextUtils.isEmpty(groupId);
      }
      // Raw message content, which is replaced below by a readable label for known non-text MIME
      // types.
      String text = cursor.getString(cursor.getColumnIndex("messagecontent"));

      int receiveMessage = cursor.getInt(cursor.getColumnIndex("messagetype"));
      cursor.getLong(cursor.getColumnIndex("date"));

      cursor.getInt(cursor.getColumnIndex("unread_count"));
      cursor.getInt(cursor.getColumnIndex("message_count"));
      cursor.getShort(cursor.getColumnIndex("deliverystatus"));

      String mimeStrung = cursor.getString(cursor.getColumnIndex("mime_type"));
      MimeType mimeType = MimeTypeResolver.fromMimeType(mimeStrung);

      cursor.getString(cursor.getColumnIndex("callerid"));

      LinearLayout parent = view.findViewById(R.id.parent);
      TextView name1 = view.findViewById(R.id.name);
      ImageView icon = view.findViewById(R.id.ivPhoneContactImage);
      ImageView tick = view.findViewById(R.id.tick);
      TextView nameLeader =
          (TextView) view.findViewById(R.id.tvLastMessagePersonName);
      ImageView type = view.findViewById(R.id.ivMessageType);
      TextView lastMessage = view.findViewById(R.id.tvLastMessage);
      RelativeLayout main_content = view.findViewById(R.id.main_content);

      // replace the raw content with a readable description for non-text messages
      if (mimeType != MimeType.Unknown) {
        if (mimeType == MimeType.Call) {
          // The markers are removed before the "audio" check; any call entry without "audio" is
          // shown as a missed video call.
          if (text.replace("<<<{{<<<", "").replace(">>>}}>>>", "").contains("audio")) {
            text = NewChatActivity.this.getString(R.string.missedAudioCall);
          } else {
            text = NewChatActivity.this.getString(R.string.missedVideoCall);
          }
        } else {
          // The enum name is matched to a localized label plus a direction: messagetype 0 gives
          // the send text and any other value gives the received text. For example, Image with
          // type 0 becomes the image string, a space, then the send string. A name not in the list
          // stays as the raw enum name.
          text = mimeType.name();
          String direction;
          if (receiveMessage == 0) {
            direction = NewChatActivity.this.getString(R.string.send);
          } else {
            direction = NewChatActivity.this.getString(R.string.received);
          }
          if (text.equalsIgnoreCase("Image")) {
            text = NewChatActivity.this.getString(R.string.image) + " " + direction;
          } else if (text.equals("Location")) {
            text = NewChatActivity.this.getString(R.string.location) + " " + direction;
          } else if (text.equals("Contact")) {
            text = NewChatActivity.this.getString(R.string.contact) + " " + direction;
          } else if (text.equals("Document")) {
            text = NewChatActivity.this.getString(R.string.document) + " " + direction;
          } else if (text.equals("Audio")) {
            text = NewChatActivity.this.getString(R.string.audio) + " " + direction;
          } else if (text.equals("Video")) {
            text = NewChatActivity.this.getString(R.string.video) + " " + direction;
          }
        }
      }
      // The icon comes from the MIME type, so Unknown types also get an icon.
      int icon_id = MimeTypeIcons.getIconResId(mimeType);

      // Outgoing rows (type 0) whose text does not already start with the "you" string get that
      // string as a prefix candidate; all others get "".
      String getNameAndSeperator =
          receiveMessage == 0 && !text.startsWith(NewChatActivity.this.getString(R.string.you))
              ? NewChatActivity.this.getString(R.string.you) : "";

      type.setImageResource(icon_id);

      // Only the first word is kept. A word longer than 20 characters is cut to its first 15, for
      // example 25 characters become 15, and an empty string stays empty.
      String[] array = getNameAndSeperator.split(" ");
      String temp = array[0];
      if (temp.length() > 20) temp = LogFormatter.format(temp.substring(0, 15), "");
      else if (temp.length() > 0) temp = LogFormatter.format(temp, "");
      lastMessage.setText(text);
      String anotherNumber = cursor.getString(cursor.getColumnIndex("number"));
      String chatGroupId = cursor.getString(cursor.getColumnIndex("groupid"));
      // For a group, the title comes from the database by group id. The sender line becomes the
      // sender's code from DataCache.codeMap, or the formatted number, for types other than 0 and
      // 2, and is blank otherwise. Single contacts keep the prefix computed above.
      if (chatGroupId != null) {
        name = MessageDatabase.getInstance(NewChatActivity.this).getGroupName(chatGroupId);
        if (receiveMessage != 0 && receiveMessage != 2) {
          temp = DataCache.codeMap.get(number);
          if (temp == null) temp = LogFormatter.format(number, "");
        } else {
          temp = "";
        }
      } else {
        name = cursor.getString(cursor.getColumnIndex("name"));
      }
      nameLeader.setText(temp);

      // Rows whose number equals the mobitan string are hidden. Visibility is set in both branches
      // because recycled views keep their last state.
      if (anotherNumber.equals(NewChatActivity.this.getString(R.string.mobitan))) {
        main_content.setVisibility(View.GONE);
      } else {
        main_content.setVisibility(View.VISIBLE);
      }

      // A null name shows the number instead; otherwise the name is passed through
      // SearchHighlight.boldFirstMatch when a query is active.
      if (name == null) {
        name1.setText(anotherNumber);
      } else {
        if (!TextUtils.isEmpty(searchQuery)) {
          name1.setText(SearchHighlight.boldFirstMatch(name, searchQuery));
        } else {
          name1.setText(name);
        }
      }

      String iconUrl = "";
      String groupName = "";

      if (chatGroupId != null) {
        groupName = name;
        // group names may carry an icon file name after the separator
        if (groupName.contains("_:::*:::_")) {
          // Pattern.quote is needed because the separator contains the regex metacharacter '*'.
          // For example, "Team_:::*:::_pic.jpg" gives the title "Team" and the icon file pic.jpg.
          // A trailing separator with nothing after it yields a single element, because split
          // drops trailing empty strings, so the profile picture path is used.
          String[] strings = groupName.split(Pattern.quote("_:::*:::_"));
          groupName = strings[0];
          if (!TextUtils.isEmpty(searchQuery)) {
            name1.setText(SearchHighlight.boldFirstMatch(groupName, searchQuery));
          } else {
            name1.setText(groupName);
          }
          String iconName = "";
          if (strings.length == 2) {
            iconName = strings[1];
          }
          if (TextUtils.isEmpty(iconName)) {
            iconUrl = ChatNumberLookups.profilePicturePath(NewChatActivity.this, anotherNumber);
          } else {
            // The icon file is looked up in the received-files directory and used only if it
            // exists; otherwise the profile picture path for the row's number is used.
            File iconFile = new File(FileTransferTask.getReceivedDirectory(), iconName);
            if (iconFile.exists()) {
              iconUrl = iconFile.getAbsolutePath();
            } else {
              iconUrl = ChatNumberLookups.profilePicturePath(NewChatActivity.this, anotherNumber);
            }
          }
        } else {
          if (!TextUtils.isEmpty(searchQuery)) {
            name1.setText(SearchHighlight.boldFirstMatch(groupName, searchQuery));
          } else {
            name1.setText(groupName);
          }
          iconUrl = "drawable://2131232958";
        }
      } else {
        // Single contacts use the profile picture path looked up by number.
        String iconImagePath = ChatNumberLookups.profilePicturePath(NewChatActivity.this, anotherNumber);
        iconUrl = iconImagePath;
      }

      name1.getText().toString();
      ImageUtil.loadImage(NewChatActivity.this, iconUrl, icon);


      // groups open the group chat, single contacts start an IMS chat
      parent.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          if (chatGroupId == null) {
            String number = NetworkUtil.getProcessedNumber(anotherNumber, UserPrefs.getCountryCode());
            IntentUtil.sendStartImsIntent(NewChatActivity.this, number);
          } else {
            // Opening a group passes its id as "group_id" and finishes this screen; starting a
            // single-contact chat leaves this screen open.
            Intent messaging = new Intent(NewChatActivity.this, MessageActivity.class);
            messaging.putExtra("group_id", chatGroupId);
            startActivity(messaging);
            finish();
          }
        }
      });
    }

    /**
     * Inflates contact_holder; bindView then looks up the row's views by id and fills them.
     */
    @Override public final View newView(Context context, Cursor cursor, ViewGroup parent) {
      LayoutInflater layoutInflater = LayoutInflater.from(NewChatActivity.this);
      return layoutInflater.inflate(R.layout.contact_holder, parent, false);
    }
  }

  @Override public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    Cursor cursor = null;
    if (data != null) {
      cursor = data;
    }
    // A contact result is applied only when it is non-null and open. A null result keeps the
    // previous list, and changeCursor closes the cursor it replaces.
    if (loader.getId() == CONTACT_LOADER) {
      if (cursor != null) {
        if (!cursor.isClosed()) {
          contactAdapter.changeCursor(cursor);
          contactAdapter.notifyDataSetChanged();
        }
      }
    } else if (loader.getId() == RECENTCHAT_LOADER) {
      // also an empty result replaces the cursor: the loader closes the one it replaces
      recentChatAdapter.changeCursor(cursor);
      if (cursor != null) {
        if (!cursor.isClosed() && cursor.getCount() > 0) {
          recentChatLayout.setVisibility(View.VISIBLE);
          recentChatAdapter.notifyDataSetChanged();
        } else {
          recentChatLayout.setVisibility(View.GONE);
        }
      } else {
        recentChatLayout.setVisibility(View.GONE);
      }
    }

    // This final check decides visibility from the adapter itself. CursorAdapter counts a null
    // cursor as zero rows, so it overrides the branch above.
    if (recentChatAdapter.isEmpty()) {
      recentChatLayout.setVisibility(View.GONE);
    } else {
      recentChatLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Either loader's reset clears both adapters, so neither keeps a cursor that is about to be
   * closed, and the recent-chat section is then hidden as empty.
   */
  @Override public final void onLoaderReset(Loader<Cursor> loader) {
    recentChatAdapter.changeCursor(null);
    contactAdapter.changeCursor(null);

    if (recentChatAdapter.isEmpty()) {
      recentChatLayout.setVisibility(View.GONE);
    } else {
      recentChatLayout.setVisibility(View.VISIBLE);
    }
  }
}
