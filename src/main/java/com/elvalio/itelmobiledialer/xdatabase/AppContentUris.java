/*
 * Holds the app's content URIs as constants, each joining the same authority with one path, so two
 * constants differ only in their path.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.net.Uri;

/**
 * Every URI shares one authority. Each path is what observers must register against for
 * XUriChangeNotifier to reach them.
 */
public final class AppContentUris {

    /**
     * The paths do not always echo the field names, since callLogUri ends in /log and rechargeUri
     * in /recharge_table, so reuse these constants rather than rebuilding a path.
     */
    public static final Uri callLogUri = Uri.parse("content://com.babilonm.app" + "/log");
    public static final Uri smsLogUri = Uri.parse("content://com.babilonm.app" + "/sms_log");
    public static final Uri subscriberUri = Uri.parse("content://com.babilonm.app" + "/subscriber");
    public static final Uri messagesUri = Uri.parse("content://com.babilonm.app" + "/messages");
    public static final Uri messagesHistoryUri = Uri.parse("content://com.babilonm.app" + "/messages_history");
    public static final Uri topUpLogUri = Uri.parse("content://com.babilonm.app" + "/topuplog");
    public static final Uri rechargeUri = Uri.parse("content://com.babilonm.app" + "/recharge_table");
    public static final Uri contactsUri = Uri.parse("content://com.babilonm.app" + "/contacts");
    public static final Uri blockUri = Uri.parse("content://com.babilonm.app" + "/block");
    public static final Uri messageStatusUri = Uri.parse("content://com.babilonm.app" + "/message_status");
}
