package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.Intent;

/**
 * Opens the chat screens. They are named by class name, so this class does not need them to build.
 */
public final class ChatUtil {

    /** Opens the one-to-one chat with the number. */
    public static void openChat(Context context, String number) {
        Intent intent = new Intent().setClassName(context, "com.elvalio.itelmobiledialer.ims.MessageActivity");
        intent.putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", number);
        context.startActivity(intent);
    }

    /** Opens the list of chats to pick one from. */
    public static void openChatList(Context context) {
        context.startActivity(new Intent().setClassName(context, "com.elvalio.itelmobiledialer.ims.NewChatActivity"));
    }
}
