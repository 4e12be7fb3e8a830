/*
 * Maps each UriType to a content URI from AppContentUris and announces changes on it through the
 * app's ContentResolver, so observers of that URI can requery. init must run before notifyChange,
 * since it fills the map and creates the resolver and logger.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.ContentResolver;
import android.net.Uri;

import messaging.MessageDatabase;

import java.util.HashMap;

@SuppressWarnings("SameParameterValue")
public final class XUriChangeNotifier {
	/**
	 * The map is sized to the enum's value count, and init puts a key for all ten types.
	 */
	public static HashMap<UriType, Uri> uriMap = new HashMap<UriType, Uri>(UriType.values().length);
	public static XLogger logger;
	public static ContentResolver contentResolver;

	public static void init() {
		contentResolver = MessageDatabase.instance.appContext.getContentResolver();
		uriMap.put(UriType.CALL_LOG, AppContentUris.callLogUri);
		uriMap.put(UriType.SMS_LOG, AppContentUris.smsLogUri);
		uriMap.put(UriType.SUBSCRIBER, AppContentUris.subscriberUri);
		uriMap.put(UriType.MESSAGE, AppContentUris.messagesUri);
		uriMap.put(UriType.MESSAGE_HISTORY, AppContentUris.messagesHistoryUri);
		uriMap.put(UriType.TOP_UP_LOG, AppContentUris.topUpLogUri);
		uriMap.put(UriType.RECHARGE, AppContentUris.rechargeUri);
		uriMap.put(UriType.CONTACT, AppContentUris.contactsUri);
		uriMap.put(UriType.BLOCK, AppContentUris.blockUri);
		uriMap.put(UriType.MESSAGE_STATUS, AppContentUris.messageStatusUri);
		logger = new XLogger(XLogger.LogLevel.INFO);
	}

	public static void notifyChange(UriType type) {
		Uri uri = uriMap.get(type);
		// A type with no URI is logged instead of notified, so a null URI is never passed to the
		// resolver.
		if (uri == null) {
			logger.log("Trying to notify a null uri!");
		} else {
			contentResolver.notifyChange(uri, null);
		}
	}

	public enum UriType {
		CALL_LOG, SMS_LOG, SUBSCRIBER, MESSAGE, MESSAGE_HISTORY, TOP_UP_LOG, RECHARGE, CONTACT, BLOCK, MESSAGE_STATUS
	}
}
