/*
 * Exercises the chat screens for user 100 against a local SwitchServer with parties 200 (bob) and
 * 300 (carol) registered. It covers one-to-one sending, refusal by a blocker, group and broadcast
 * sending with delivery status, group creation and recreation, and row selection, search and
 * drafts. setUp stores the switch address, signs in and opens the message database. It then starts
 * DialerService and waits for registration before the parties register. Tests check results on the
 * wire through each party's received list, and in the database through the rows helper.
 */
package com.elvalio.itelmobiledialer.ims;

import static testsupport.Await.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;


import app.prefs.UserPrefs;
import messaging.MessageDatabase;
import stubs.SwitchServer;

/** The chat screens against the switch stand-in, with a second party. */
@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
    private SwitchServer server;
    private SwitchServer.Party bob, carol;
    /**
     * tearDown destroys this controller before the parties and the server are closed.
     */
    private ServiceController<DialerService> controller;
    private MessageDatabase db;

    @Before
    public void setUp() throws Exception {
        server = new SwitchServer(0);
        server.addUser("100", "secret");
        server.addUser("200", "pw2");
        server.addUser("300", "pw3");
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MobileDialer", 0).edit().putString("switch_ip", "127.0.0.1")
                .putString("switch_port", String.valueOf(server.port())).commit();
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(app);
        db = MessageDatabase.getInstance(app);
        controller = Robolectric.buildService(DialerService.class).create();
        // Messages to 100 can only be routed after both the app and the server see the
        // registration.
        waitFor(() -> SIPProvider.registered && server.bindings.containsKey("100"));
        bob = new SwitchServer.Party(server, "200", "pw2");
        carol = new SwitchServer.Party(server, "300", "pw3");
        // Both parties must register, or every test fails here in setUp.
        assertTrue(bob.register() && carol.register());
    }

    @After
    public void tearDown() {
        controller.destroy();
        bob.close();
        carol.close();
        server.close();
    }

    private long rows(String table, String where) {
        // This counts the rows of a table that match a raw WHERE clause. A null clause counts
        // every row, as in the group_table check.
        return DatabaseUtils.queryNumEntries(db.readDb, table, where);
    }

    @Test
    public void oneToOneChatSendsShowsReplyAndTyping() throws Exception {
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, new Intent()
                .putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", "200")).setup().get();
        MessageFragment chat = (MessageFragment) activity.currentFragment;
        waitFor(() -> chat.messageAdapter.getItemCount() == 2);  // the header row and "no message yet"

        chat.messageInput.setText("   ");  // typing goes out, but blank text is not sent
        waitFor(() -> bob.received.stream().anyMatch(m -> m.contains("X-Msg-Type: TYPING")));
        // A blank text must neither clear the input nor store a row for 200.
        chat.sendButton.performClick();
        assertEquals("   ", chat.messageInput.getText().toString());
        assertEquals(0, rows("messages", "number = '200'"));

        chat.messageInput.setText("hello bob");
        chat.sendButton.performClick();
        waitFor(() -> bob.received.stream().anyMatch(m -> m.endsWith("hello bob")));
        // The input is cleared only after a real send.
        assertEquals("", chat.messageInput.getText().toString());

        bob.message("100", "hi back");
        waitFor(() -> chat.messageAdapter.getItemCount() == 3);  // header row, the sent text and the reply
        // A TYPING notice from bob makes the status line visible with the typing string.
        bob.notice("100", "TYPING", "");
        waitFor(() -> chat.typingStatusView.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(com.babilonm.app.R.string.typing), chat.typingStatusView.getText().toString());
    }

    @Test
    public void messageToUserWhoBlockedUsIsRefusedAndShownFailed() throws Exception {
        // The server treats 200 as having blocked 100, so it refuses messages from 100 to 200.
        server.blocked.put("200", java.util.Set.of("100"));
        MessageFragment chat = (MessageFragment) Robolectric.buildActivity(MessageActivity.class, new Intent()
                .putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", "200")).setup().visible().get().currentFragment;
        chat.messageInput.setText("are you there");
        chat.sendButton.performClick();
        // The refusal is stored on the row as delivery status 404.
        waitFor(() -> rows("messages", "messagecontent = 'are you there' AND deliverystatus = 404") == 1);
        // the list shows the row failed once it has loaded it again after the refusal
        waitFor(() -> chat.messageCursor.getCount() == 1 && row(chat, 1) != null && View.VISIBLE == ((MessageFragment.MessageListAdapter.MessageViewHolder)
                chat.messageList.findViewHolderForAdapterPosition(1)).failedView.getVisibility());
        // Bob must never receive the refused text.
        assertTrue(bob.received.stream().noneMatch(m -> m.endsWith("are you there")));
    }

    @Test
    public void groupMessageReachesMembersAndBroadcastListSendsCopies() throws Exception {
        java.util.ArrayList<String> members = new java.util.ArrayList<>(java.util.List.of("200", "300"));
        // The groupname and selectednumbers extras make the screen create a new group.
        MessageActivity group = Robolectric.buildActivity(MessageActivity.class, new Intent()
                .putExtra("groupname", "Team").putStringArrayListExtra("selectednumbers", members)).setup().get();
        MessageFragmentGroup chat = (MessageFragmentGroup) group.currentFragment;
        // The server's group must reach three members: the two selected numbers and 100 itself.
        waitFor(() -> server.groups.getOrDefault(chat.groupId, java.util.Set.of()).size() == 3);
        chat.messageInput.setText("team news");
        chat.sendMessage();
        waitFor(() -> bob.received.stream().anyMatch(m -> m.endsWith("team news"))
                && carol.received.stream().anyMatch(m -> m.endsWith("team news")));
        // bob's delivery receipt shows in the message's status details, opened by a long press
        String callId = DatabaseUtils.stringForQuery(db.readDb, "SELECT callerid FROM group_messages WHERE messagecontent = 'team news'", null);
        bob.notice("100", "DELIVERED", callId);
        // The receipt lands as a status row for 200 with a delivery time set.
        waitFor(() -> rows("message_status_table", "number = '200' AND delivery_time > 0") == 1);
        android.widget.ListView rowsList = group.findViewById(com.babilonm.app.R.id.message_list);
        // A one-element array lets the lambda record the matching position, since a local variable
        // used in a lambda must be effectively final.
        int[] sent = {-1};
        waitFor(() -> {
            for (int i = 0; i < rowsList.getCount(); i++) {
                android.database.Cursor c = (android.database.Cursor) rowsList.getItemAtPosition(i);
                if (callId.equals(c.getString(c.getColumnIndex("callerid")))) sent[0] = i;
            }
            return sent[0] >= 0;
        });
        // The long press on that row starts the status details screen, which is built from the
        // started intent.
        rowsList.getOnItemLongClickListener().onItemLongClick(rowsList, null, sent[0], 0);
        org.robolectric.android.controller.ActivityController<MessageStatusDetailsActivityGroup> detailsScreen = Robolectric.buildActivity(MessageStatusDetailsActivityGroup.class,
                shadowOf(group).getNextStartedActivity()).setup();
        detailsScreen.recreate();  // as on rotation: still one message bubble
        MessageStatusDetailsActivityGroup details = detailsScreen.get();
        assertEquals(1, details.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getId() == com.babilonm.app.R.id.messageBubbleHolder).count());
        // Bob's receipt is expected as the first delivered entry.
        assertEquals("200", details.deliveredEntries.get(0).number);

        // A second, locally stored group, list1, holds 200 and 300. It is opened with
        // KEY_IS_BROADCAST_GROUP set.
        db.createGroup("list1", "Friends multicast=1", "100", "100", 1, "", 0);
        db.updateGroupNumber("list1", "200;300");
        MessageActivity list = Robolectric.buildActivity(MessageActivity.class, new Intent()
                .putExtra("group_id", "list1").putExtra("KEY_IS_BROADCAST_GROUP", true)).setup().get();
        MessageFragmentGroup broadcast = (MessageFragmentGroup) list.currentFragment;
        broadcast.messageInput.setText("to each");
        broadcast.sendMessage();
        // Each member gets a separate copy. Bob's copy is addressed To his own URI, not to a
        // group.
        waitFor(() -> bob.received.stream().anyMatch(m -> m.endsWith("to each") && m.contains("To: <sip:200"))
                && carol.received.stream().anyMatch(m -> m.endsWith("to each")));
        // A broadcast leaves one messages row per member, 2 here, and a single group_messages row
        // for list1.
        waitFor(() -> rows("messages", "messagecontent = 'to each'") == 2 && rows("group_messages", "groupid = 'list1'") == 1);
    }

    @Test
    public void newGroupStaysOneGroupWhenTheScreenIsRecreated() throws Exception {
        java.util.ArrayList<String> members = new java.util.ArrayList<>(java.util.List.of("200", "300"));
        org.robolectric.android.controller.ActivityController<MessageActivity> screen = Robolectric.buildActivity(MessageActivity.class,
                new Intent().putExtra("groupname", "Team").putStringArrayListExtra("selectednumbers", members)).setup();
        String groupId = ((MessageFragmentGroup) screen.get().currentFragment).groupId;
        // After recreation the same group id must be kept, and group_table must still hold one
        // group.
        screen.recreate();
        assertEquals(groupId, ((MessageFragmentGroup) screen.get().currentFragment).groupId);
        assertEquals(1, rows("group_table", null));
    }

    @Test
    public void newGroupFromNewChatScreenGoesOut() throws Exception {
        org.robolectric.android.controller.ActivityController<NewChatActivity> newChatScreen = Robolectric.buildActivity(NewChatActivity.class).setup();
        NewChatActivity newChat = newChatScreen.get();
        // The new-group entry starts NewMessageActivity, which is built from the started intent.
        newChat.findViewById(com.babilonm.app.R.id.new_group).performClick();
        Intent open = shadowOf(newChat).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<NewMessageActivity> newMessage = Robolectric.buildActivity(NewMessageActivity.class, open).setup();
        newMessage.recreate();  // as on rotation: still one message screen, the one shown
        NewMessageActivity screen = newMessage.get();
        assertEquals(1, screen.getSupportFragmentManager().getFragments().size());
        assertSame(screen.messageFragment, screen.getSupportFragmentManager().findFragmentById(com.babilonm.app.R.id.container));
        ((android.widget.EditText) screen.findViewById(com.babilonm.app.R.id.etNumbers)).setText("200, 300");
        ((android.widget.EditText) screen.findViewById(com.babilonm.app.R.id.etGroupName)).setText("Crew");
        screen.findViewById(com.babilonm.app.R.id.btnCreate).performClick();
        // Create closes this screen and starts the group's MessageActivity.
        assertTrue(screen.isFinishing());
        MessageActivity group = Robolectric.buildActivity(MessageActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        MessageFragmentGroup chat = (MessageFragmentGroup) group.currentFragment;
        // The group made from the entered numbers reaches the server with three members.
        waitFor(() -> server.groups.getOrDefault(chat.groupId, java.util.Set.of()).size() == 3);
        newChatScreen.pause().stop().destroy();  // its list would otherwise redraw from the next test's database
    }

    private MessageFragment openChat(String... texts) throws Exception {
        // Each text becomes a row from 200 with callerId "c"+i and time i. The rows therefore keep
        // the given order, and the first text is c0.
        for (int i = 0; i < texts.length; i++) {
            messaging.MessageEntry m = new messaging.MessageEntry();
            m.number = "200"; m.callerId = "c" + i; m.content = texts[i]; m.time = i;
            db.createMessageLog(m);
        }
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, new Intent()
                .putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", "200")).setup().visible().get();
        MessageFragment chat = (MessageFragment) activity.currentFragment;
        // The adapter holds one header row plus one per text. For two texts it holds 3 items, with
        // the messages at positions 1 and 2.
        waitFor(() -> chat.messageAdapter.getItemCount() == texts.length + 1);
        return chat;
    }

    private android.widget.TextView row(MessageFragment chat, int position) {
        chat.messageList.measure(0, 0);
        // Layout is needed before findViewHolderForAdapterPosition returns a holder. A 4000-pixel
        // height keeps every test row on screen.
        chat.messageList.layout(0, 0, 480, 4000);
        return ((MessageFragment.MessageListAdapter.MessageViewHolder) chat.messageList.findViewHolderForAdapterPosition(position)).messageView;
    }

    @Test
    public void selectedRowsAreCopiedForwardedAndDeleted() throws Exception {
        MessageFragment chat = openChat("first", "second");
        // A long press starts selection mode, and a later plain click adds a row to it. Here both
        // messages are selected.
        row(chat, 1).performLongClick();
        row(chat, 2).performClick();
        chat.copyButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));  // the toolbar resets after 250 ms
        android.content.ClipboardManager clip = (android.content.ClipboardManager) chat.getActivity().getSystemService("clipboard");
        // The selected texts are copied in list order, joined by a newline.
        assertEquals("first\nsecond", clip.getPrimaryClip().getItemAt(0).getText().toString());
        row(chat, 2).performLongClick();
        chat.forwardButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Only the second row was selected this time, so only its text is forwarded.
        assertEquals("second", shadowOf(chat.getActivity()).getNextStartedActivity().getStringExtra("KEY_FORWARD_TEXT"));
        row(chat, 1).performLongClick();
        chat.actionToolbar.findViewById(com.babilonm.app.R.id.action_delete).performClick();
        // Deleting row 1 removes c0 from the database and leaves the header and "second".
        waitFor(() -> chat.messageAdapter.getItemCount() == 2 && rows("messages", "callerid = 'c0'") == 0);
    }

    @Test
    public void searchHighlightsAndJumpsToMatchingRow() throws Exception {
        MessageFragment chat = openChat("apple pie", "banana", "apple tart");
        chat.moreView.performClick();
        // The popup item with id 0 brings up the search bar used below.
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(0, 0);
        // The search ignores case: "APPLE" matches "apple pie", which gets a single highlight
        // span.
        chat.searchEdit.setText("APPLE");
        android.text.Spanned text = (android.text.Spanned) row(chat, 1).getText();
        assertEquals(1, text.getSpans(0, text.length(), android.text.style.BackgroundColorSpan.class).length);
        // Matches sit at positions 1 and 3. Up first jumps to 3, then to 1, and down returns to 3.
        chat.searchUpView.performClick();
        assertEquals(3, chat.highlightPosition);
        chat.searchUpView.performClick();
        assertEquals(1, chat.highlightPosition);
        chat.searchDownView.performClick();
        assertEquals(3, chat.highlightPosition);
    }

    @Test
    public void draftSurvivesLeavingAndReopeningTheChat() throws Exception {
        MessageFragment chat = openChat("hi");
        chat.messageInput.setText("half written");
        // Back closes the chat with text still in the input. Reopening the same chat must restore
        // it.
        chat.getActivity().onBackPressed();
        assertTrue(chat.getActivity().isFinishing());
        assertEquals("half written", openChat("hi").messageInput.getText().toString());
    }
}
