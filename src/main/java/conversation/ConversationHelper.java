package conversation;

import android.content.Context;

import app.e2e.E2EKeyRequests;

/** What opening a conversation starts besides the screen. */
public final class ConversationHelper {

    /** Fetches the buddy's end-to-end keys (E2EKeyRequests skips it when they are stored). */
    public static void onOpen(Context context, String number) {
        E2EKeyRequests.requestBuddyPublicKey(context, number);
    }
}
