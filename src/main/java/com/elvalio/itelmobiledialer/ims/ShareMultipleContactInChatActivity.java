/*
 * Lets the user pick several contacts and shares each one as a vCard file into a one-to-one chat,
 * a group or a broadcast group. onCreate reads the target from intent extras, sets up a horizontal
 * strip of chosen contacts and adds a contact-selection fragment. onContactSelected and
 * onContactRemoved keep selectedContacts and the adapter in step. Tapping the button writes one
 * .vcf per contact to external storage and routes it to one of four send methods. Each send method
 * logs a MessageEntry in MessageDatabase and then broadcasts a "fileupload" intent through
 * sendIntentMessage. The activity closes after sharing and whenever it is paused.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.base.util.CommonUtils;
import app.prefs.UserPrefs;
import broadcast.LocalBroadcaster;
import app.dialer.main.contacts.ContactSelectionListener;
import app.dialer.main.contacts.SelectionRefreshable;
import messaging.MessageDatabase;
import messaging.MessageEntry;

import com.babilonm.app.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elvalio.itelmobiledialer.dialer.ContactSelectionFragment;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.model.Group;
import com.elvalio.itelmobiledialer.model.Message;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.ImageUtil;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import timber.log.Timber;

public class ShareMultipleContactInChatActivity extends BaseActivity implements ContactSelectionListener
{
    /**
     * One-to-one target from KEY_PHONE_NUMBER. It also becomes msg.number and the suffix of
     * callerId in the one-to-one send methods.
     */
    public String phoneNumber;
    /**
     * Target group from KEY_GROUP_ID, copied into msg.groupId and the broadcast payload by the
     * group send methods.
     */
    public String groupId;
    public ContactAdapter adapter;
    public LinearLayoutManager layoutManager;
    public RecyclerView recyclerView;
    public FloatingActionButton fab;

    /**
     * Selected contacts in selection order. The adapter keeps its own copy, made in setData, and
     * the share loop walks this list.
     */
    public ArrayList<Contact> selectedContacts = new ArrayList<>();

    public Toolbar toolbar;
    /**
     * True only when a group id is given and the broadcast flag is absent or false.
     */
    public boolean isGroupChat = false;
    /**
     * The callerid of the message being quoted. When it is non-null, the share uses the
     * FromMessage send variants, except for broadcast groups.
     */
    public String quoteCallId = null;
    public Fragment contactFragment;
    /**
     * Besides choosing the route, this flag makes sendIntentMessage add KEY_IS_BROADCAST_MESSAGE
     * to every upload intent.
     */
    public boolean isBroadcastGroup = false;
    public Group broadcastGroup = null;

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.contact_share_layout);

        if (getIntent().hasExtra("QUOTE_MESSAGE_CALL_ID")) {
            quoteCallId = getIntent().getStringExtra("QUOTE_MESSAGE_CALL_ID");
        }

        // KEY_PHONE_NUMBER takes precedence over KEY_GROUP_ID. With neither extra, finish() is
        // called, but onCreate does not return, so the views and the fragment are still set up.
        if (getIntent().hasExtra("KEY_PHONE_NUMBER")) {
            phoneNumber = getIntent().getStringExtra("KEY_PHONE_NUMBER");
            isGroupChat = false;
        } else if (getIntent().hasExtra("KEY_GROUP_ID")) {
            groupId = getIntent().getStringExtra("KEY_GROUP_ID");

            if(getIntent().getBooleanExtra("KEY_IS_BROADCAST_GROUP", false)){
                isBroadcastGroup = true;
                Timber.e("is broadcast group " +  isBroadcastGroup);
                // The broadcast group is looked up by MessageFragmentGroup.currentGroupId rather
                // than by the groupId extra, and it is then stored as the current group.
                broadcastGroup = CommonUtils.getGroup(this, MessageFragmentGroup.currentGroupId) ;
                CommonUtils.setCurrentGroup(this, broadcastGroup);
            }else {
                isGroupChat = true;
            }
        }else {
            finish();
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A broadcast group leaves isGroupChat false, so it gets the same shareContactInChat title
        // as a one-to-one chat.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            if (isGroupChat) {
                getSupportActionBar().setTitle(getString(R.string.shareContactInGroup));
            } else {
                getSupportActionBar().setTitle(getString(R.string.shareContactInChat));
            }
        }

        recyclerView = findViewById(R.id.rvSelectedPeople);
        fab = findViewById(R.id.ivShareContact);
        // Horizontal strip of chosen contacts. It starts hidden, and onContactSelected shows it on
        // the first pick.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ContactAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.GONE);

        // Lists all contacts. onContactRemoved casts this fragment to SelectionRefreshable, so it
        // must implement that interface.
        contactFragment = ContactSelectionFragment.newInstance(ContactSelectionFragment.ContactType.ALL) ;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.contactListHolder, contactFragment, "ContactsForInviteFriendsFragmentTag").commit();


        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each contact is handled on its own, so an IOException skips only that contact.
                // The toast below counts only the contacts that were shared.
                int sharedCount = 0;
                for (Contact selectedContact : selectedContacts) {
                    try {
                        // Build a vCard holding the contact's name and number
                        VCard vcard = new VCard();
                        vcard.setFormattedName(selectedContact.name);
                        vcard.addTelephoneNumber(selectedContact.phoneNumber);

                        // Each file sits at the root of external storage and is named after the
                        // number, for example "123" gives "123.vcf". Contacts with the same number
                        // therefore overwrite each other's file.
                        File path = Environment.getExternalStorageDirectory();

                        File file = new File(path, "/" + selectedContact.phoneNumber + ".vcf");
                        // Writes the vCard in version 3.0 format. A write failure throws
                        // IOException, which skips the routing below and leaves sharedCount
                        // unchanged.
                        Ezvcard.write(vcard).version(VCardVersion.V3_0).go(file);

                        // Routing: a group chat uses the quoting or plain group send, and a
                        // broadcast group always uses sendFileToGroup, ignoring any quote. A
                        // one-to-one chat uses sendFileFromMessage or sendFile.
                        if (isGroupChat) {
                            if (quoteCallId != null) {
                                sendFileFromMessageToGroup(ShareMultipleContactInChatActivity.this, quoteCallId, file.getAbsolutePath());
                            } else {
                                sendFileToGroup(ShareMultipleContactInChatActivity.this, file.getAbsolutePath());
                            }
                        } else {

                            if(isBroadcastGroup){
                                //broadcast group
                                sendFileToGroup(ShareMultipleContactInChatActivity.this, file.getAbsolutePath());
                            }else {
                                if (quoteCallId != null) {
                                    sendFileFromMessage(ShareMultipleContactInChatActivity.this, quoteCallId, file.getAbsolutePath());
                                } else {
                                    sendFile(ShareMultipleContactInChatActivity.this, file.getAbsolutePath());
                                }
                            }
                        }
                        sharedCount++;

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The message joins two string resources around the count. For example, 3 selected
                // contacts with one failed write report 2.
                AppLog.showMessage(getString(R.string.shared)+" "+sharedCount+" "+getString(R.string.contact));
                finish();
            }
        });
    }
    @Override
    public void onPause() {
        super.onPause();
        // Finishing on pause means that leaving the screen at all discards the current selection.
        finish();
    }
    /**
     * Logs a group file message that quotes an earlier group message, then broadcasts its upload.
     */
    public static void sendFileFromMessageToGroup(ShareMultipleContactInChatActivity context, String quoteCallId, String path){
        MessageEntry msg = new MessageEntry();

        // The file path is wrapped in a fixed marker string, the same in all four send methods.
        msg.content = "senderSendFILESender:{{{" + path + "}}}";
        msg.number = "";
        msg.time = System.currentTimeMillis();

        msg.type = 0;
        msg.deliveryStatus = 0;
        msg.status = -1;

        // msg.number is empty here, so callerId is just the current time in milliseconds, and ocid
        // gets the same value.
        String tempCallID = msg.callerId = Long.toString(System.currentTimeMillis()) + msg.number;
        msg.filePath = path;
        msg.groupId = context.groupId;
        msg.ocid = tempCallID;

        // The quoted message is looked up in group_messages by its callerid. When no row matches,
        // the quote fields stay unset and the message is still logged and sent.
        Cursor cursor = MessageDatabase.getInstance(context).readDb.rawQuery("SELECT * FROM group_messages WHERE callerid = ?", new String[]{quoteCallId});
        if (cursor != null && cursor.moveToFirst()) {
            Message message = new Message(cursor);
            msg.quoteData = message.content;
            // A quoted message whose phoneNumber equals the current group id is credited to the
            // local user's name. Any other is credited to its phoneNumber.
            if(message.phoneNumber.equals(MessageFragmentGroup.currentGroupId)) {
                msg.quoteFromUser = UserPrefs.getUsername();
            }
            else msg.quoteFromUser = message.phoneNumber;
            msg.quoteMessageFilePath = message.filePath;
            msg.qcid = message.ocid;
        }
        // The cursor is closed whether or not a row was found.
        if (cursor != null) {
            cursor.close();
        }
        MessageDatabase smsProvider = MessageDatabase.getInstance(context);
        smsProvider.createGroupMessageLog(msg);
        // The log entry and the broadcast share msg.callerId, which links the upload to the stored
        // message. The receiver string is empty and the group id is set.
        context.sendIntentMessage("fileupload", "", context.groupId, path, msg.callerId, 1);
    }
    /**
     * Used for both groups and broadcast groups.
     */
    public static void sendFileToGroup(ShareMultipleContactInChatActivity context, String path){
        // Same as the quoting group send, but without the quote lookup and without setting ocid.
        MessageEntry msg = new MessageEntry();
        msg.content = "senderSendFILESender:{{{" + path + "}}}";
        msg.number = "";
        msg.groupId = context.groupId;
        msg.time = System.currentTimeMillis();

        msg.type = 0;
        msg.deliveryStatus = 0;
        msg.status = -1;

        // Because msg.number is empty, this id is only the current time in milliseconds.
        msg.callerId = Long.toString(System.currentTimeMillis()) + msg.number;
        msg.filePath = path;

        MessageDatabase smsProvider = MessageDatabase.getInstance(context);
        smsProvider.createGroupMessageLog(msg);
        context.sendIntentMessage("fileupload", "", context.groupId, path, msg.callerId, 1);
    }
    /**
     * Logs a one-to-one file message that quotes an earlier message from the messages table, then
     * broadcasts its upload.
     */
    public static void sendFileFromMessage(ShareMultipleContactInChatActivity context, String quoteCallId, String path){
        MessageEntry msg = new MessageEntry();

        msg.content = "senderSendFILESender:{{{" + path + "}}}";
        msg.number = context.phoneNumber;
        msg.time = System.currentTimeMillis();

        msg.type = 0;
        msg.deliveryStatus = 0;
        msg.status = -1;

        // Here the number is appended, so a time of 1000 and number "555" give the callerId
        // "1000555". ocid gets the same value.
        String tempCallID = msg.callerId = Long.toString(System.currentTimeMillis()) + msg.number;
        msg.filePath = path;
        msg.ocid = tempCallID;

        Cursor cursor = MessageDatabase.getInstance(context).readDb.rawQuery("SELECT * FROM messages WHERE callerid = ?", new String[]{quoteCallId});
        if (cursor != null && cursor.moveToFirst()) {
            Message message = new Message(cursor);
            msg.quoteData = message.content;
            // Unlike the group variant, the quote is always credited to the quoted message's
            // phoneNumber.
            msg.quoteFromUser = message.phoneNumber;
            msg.quoteMessageFilePath = message.filePath;
            msg.qcid = message.ocid;
        }
        if (cursor != null) {
            cursor.close();
        }
        MessageDatabase smsProvider = MessageDatabase.getInstance(context);
        smsProvider.createMessageLog(msg);
        // The receiver comes from MessageFragment.phoneNumber, not from this activity's
        // phoneNumber.
        context.sendIntentMessage("fileupload", MessageFragment.phoneNumber, "", path, msg.callerId, 1);
    }
    /**
     * Plain one-to-one file send with no quote. Both the log entry and the broadcast use this
     * activity's phoneNumber.
     */
    public static void sendFile(ShareMultipleContactInChatActivity context, String path){
        MessageEntry msg = new MessageEntry();

        msg.content = "senderSendFILESender:{{{" + path + "}}}";
        msg.number = context.phoneNumber;
        msg.time = System.currentTimeMillis();

        msg.type = 0;
        msg.deliveryStatus = 0;
        msg.status = -1;

        msg.callerId = Long.toString(System.currentTimeMillis()) + msg.number;
        msg.filePath = path;

        MessageDatabase smsProvider = MessageDatabase.getInstance(context);
        smsProvider.createMessageLog(msg);
        context.sendIntentMessage("fileupload", context.phoneNumber, "", path, msg.callerId, 1);
    }
    /**
     * The receiver argument is used as the extra's key, "fileupload" in every caller. The value is
     * a six-item array of receiverStr, groupId, path, callId, an empty string and dir as text.
     */
    public final void sendIntentMessage(String receiver, String receiverStr, String groupId, String path, String callId, int dir) {
        Timber.d("File TransfersendIntentMessageFileUploadToDialer");
        Intent handlerIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        handlerIntent.putExtra(receiver, new String[]{receiverStr, groupId, path, callId, "", Integer.toString(dir)});

        // This is an instance method because it reads isBroadcastGroup, which is why the static
        // senders take the activity as a parameter.
        if (isBroadcastGroup) {
            handlerIntent.putExtra("KEY_IS_BROADCAST_MESSAGE", 1);
        }
        LocalBroadcaster.getInstance(this).sendBroadcast(handlerIntent);
    }
    @Override
    public void onContactSelected(Contact contact) {
        // The strip is shown only on the step from zero selections to one.
        if (selectedContacts.size() == 0) {
            recyclerView.setVisibility(View.VISIBLE);
        }
        selectedContacts.add(contact);
        if (adapter != null) {
            adapter.setData(selectedContacts);
        }
    }

    @Override
    public void onContactRemoved(Contact contact) {
         // The check runs before the removal, so the strip hides whenever the list has one item,
         // even if the removed contact is not in it.
         if (selectedContacts.size() == 1) {
            recyclerView.setVisibility(View.GONE);
        }

        // The removal matches by Contact.equals and drops only the first match.
        selectedContacts.remove(contact);
        if (adapter != null) {
            adapter.setData(selectedContacts);
        }
        // Removal can start from the strip's remove button, so the fragment is told to redraw its
        // own selection marks.
        SelectionRefreshable groupListFragment = ((SelectionRefreshable) contactFragment);
        groupListFragment.refreshSelection();
    }

    /**
     * Returns the live list rather than a copy, so callers see later changes.
     */
    @Override
    public ArrayList<Contact> getSelectedContacts() {
        return selectedContacts;
    }

    /**
     * Shows each chosen contact's image with a remove button, using the outer activity's list and
     * callbacks.
     */
    public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public ArrayList<Contact> contacts = new ArrayList<>();
        public Context context;

        public ContactAdapter(Context context){
            this.context = context;
        }

        public class ContactViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageView;

            public ContactViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.ivPhoneContactImage);
            }
        }

        /**
         * Copies the given list, so changes to selectedContacts appear here only after the next
         * setData call.
         */
        public void setData(ArrayList<Contact> contacts){
            this.contacts.clear();
            this.contacts.addAll(contacts);
            notifyDataSetChanged();
        }

        /**
         * Every item has the single view type 5000, so onCreateViewHolder always takes the inflate
         * branch.
         */
        @Override public int getItemViewType(int position) {
            return 5000;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == 5000){

                View view = LayoutInflater.from(context).inflate(R.layout.selected_contact_single_item, parent, false);
                return new ContactViewHolder(view);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            ContactViewHolder holder = (ContactViewHolder) viewHolder;
            // The click handler uses the position captured at bind time and reads from the
            // adapter's copy of the list.
            ImageView ivRemove = holder.itemView.findViewById(R.id.ivRemoveSelection);
            ivRemove.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    onContactRemoved(contacts.get(position));
                }
            });
            // The image is read from selectedContacts, which matches the adapter's copy as long as
            // setData follows every change.
            String img_path =  selectedContacts.get(holder.getAdapterPosition()).imageUri;
            ImageUtil.loadImage(ShareMultipleContactInChatActivity.this, img_path, holder.imageView);

        }

        @Override
        public int getItemCount() {
            // The count comes from the adapter's copy, not from selectedContacts.
            return contacts.size();
        }
    }
}
