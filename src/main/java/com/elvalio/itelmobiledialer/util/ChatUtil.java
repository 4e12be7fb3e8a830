package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.ims.NewChatActivity;
import com.elvalio.itelmobiledialer.ims.MessageActivity;
import android.content.Context;
import android.content.Intent;

/** Opens the chat screens. */
public final class ChatUtil {

    /** Opens the one-to-one chat with the number. */
    public static void openChat(Context context, String number) {
        Intent intent = new Intent(context, MessageActivity.class);
        intent.putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", number);
        context.startActivity(intent);
    }

    /** Opens the Contacts app's editor of the contact. */
    public static void openContactEditor(Context context, String lookupKey, String contactId) {
        Intent intent = new Intent(Intent.ACTION_EDIT, android.provider.ContactsContract.Contacts.getLookupUri(Long.parseLong(contactId), lookupKey));
        context.startActivity(intent.putExtra("finishActivityOnSaveCompleted", true));
    }

    /** Opens the Contacts app's new-contact screen with the number filled in. */
    public static void openContactCreator(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_INSERT, android.provider.ContactsContract.Contacts.CONTENT_URI);
        context.startActivity(intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, number));
    }

    /** Opens the group chat. */
    public static void openGroupChat(Context context, String groupId) {
        context.startActivity(new Intent(context, MessageActivity.class).putExtra("group_id", groupId));
    }

    /** Opens the list of chats to pick one from. */
    public static void openChatList(Context context) {
        context.startActivity(new Intent(context, NewChatActivity.class));
    }
}
