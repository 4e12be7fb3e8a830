/*
 * Stores each incoming SMS broadcast in MessageDatabase, marking it read when MessageFragment
 * reports that the chat with that sender is on screen. The PDUs from the intent extras are decoded
 * into SmsMessage objects and passed together in one storeIncomingSms call with an unread flag of
 * 1 or 0.
 */
package com.elvalio.itelmobiledialer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.elvalio.itelmobiledialer.ims.MessageFragment;

import messaging.MessageDatabase;

public class SMSReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent){
        try {
            Context applicationContext = context.getApplicationContext();
            applicationContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
            MessageDatabase message_database = MessageDatabase.getInstance(context);
            String action = intent.getAction();
            if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
                SmsMessage[] messages;

                Bundle bundle = intent.getExtras();
                // The "pdus" extra holds one raw PDU byte array per message part. A long SMS
                // arrives as several parts, decoded here in order.
                Object pdus = (Object[]) bundle.get("pdus");
                messages = new SmsMessage[((Object[]) pdus).length];
                for (int i = 0; i < ((Object[]) pdus).length; i++) {
                    byte[] pdu = (byte[]) ((Object[]) pdus)[i];
                    messages[i] = SmsMessage.createFromPdu(pdu);
                }
                // The sender is read from the first part only. An empty pdus array throws here and
                // is caught below.
                String sender_no = messages[0].getDisplayOriginatingAddress();
                // false only while the conversation with this sender is on screen
                boolean unread = true;
                if (MessageFragment.chatVisible) {
                    // Plus signs are removed before the case-insensitive comparison, so a sender
                    // "+15551234" matches a stored "15551234".
                    if ((sender_no != null) && (sender_no.replaceAll("[+]", "").equalsIgnoreCase(MessageFragment.phoneNumber))) {
                        unread = false;
                    }
                }
                message_database.storeIncomingSms(messages, unread ? 1 : 0);
            }
        }
        catch (Exception e) {
            // An exception thrown before storeIncomingSms means nothing is stored, and it is only
            // logged.
            e.printStackTrace();
        }
    }

}
