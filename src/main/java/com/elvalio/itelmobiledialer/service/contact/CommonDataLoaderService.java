/*
 * Keeps the shared lookup maps in DataCache filled from the local database and contacts data, and
 * refills them when watched content changes. onCreate builds a main-looper Handler, registers
 * three ContentObservers, and posts the three loaders through loadAll. Each loader clears its own
 * maps, refills them from a cursor, and closes it. The subscriber and contact loaders then post a
 * signal task after a delay. The loading flags are set only around loadAll's runs, and each
 * observer checks its flag before reloading directly on the notifying thread.
 */
package com.elvalio.itelmobiledialer.service.contact;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;

import app.prefs.DataCache;

import messaging.MessageDatabase;

import app.contact.loader.SubscriberInfoSignalTask;
import app.contact.loader.ContactInfoSignalTask;

import com.google.android.gms.internal.firebase_auth_api.bf;
import com.google.android.gms.measurement.internal.ContactCursors;
import com.elvalio.itelmobiledialer.xdatabase.BlockListDao;
import com.elvalio.itelmobiledialer.xdatabase.DatabaseHandles;

import java.util.ArrayList;

public class CommonDataLoaderService extends Service {
	public bf log = new bf( "CommonDataLoaderServiceLog" );
    /**
     * Created in onCreate on the main looper. Every loader posts its signal task through it, so
     * loaders must not run before onCreate.
     */
    public Handler handler;
    /**
     * These flags are true only while a loadAll runnable runs. Reloads from onStartCommand or the
     * observers leave them false.
     */
    public boolean subscriberLoading = false;
    public boolean contactLoading = false;
    public boolean blockedLoading = false;
    
    /**
     * Zero means no load has been attempted yet. Otherwise it holds the start time of the last
     * attempt, used for the 3 s throttle.
     */
    public long lastSubscriberLoadTime = 0;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    public static void loadSubscribers(CommonDataLoaderService c) {
		try {
			// Skips calls less than 3000 ms after the previous start. For example, a last start at
			// 10000 and now 12500 gives a gap of 2500, so it returns; at 13000 it runs.
			if( c.lastSubscriberLoadTime != 0 && System.currentTimeMillis() - c.lastSubscriberLoadTime < 3000 ) {
				return;
			}
			// The time is stamped before the query, so an attempt that later fails still starts a
			// new throttle window.
			c.lastSubscriberLoadTime = System.currentTimeMillis();
			
			c.log.info( "loadSubscriberInfo" );
			// Both maps are emptied first, so a failed query leaves them empty rather than stale.
			DataCache.multiValues.clear();
			DataCache.nameMap.clear();
			Cursor variableCursor = null;

			try {
				// UNION ALL keeps duplicate rows from the two tables. A number listed in both is
				// visited twice.
				variableCursor = DatabaseHandles.readableDatabase.rawQuery(
						"SELECT lookup_key, number FROM subscriber_lookup_table UNION ALL SELECT lookup_key, number FROM subscriber"
								, null );
				// An empty result is closed and nulled here, so the fill loop below is skipped and
				// no open cursor is left.
				if ( variableCursor == null || !variableCursor.moveToFirst() ) {
					if ( variableCursor != null ) {
						variableCursor.close();
					}
					variableCursor = null;
				}
			} catch ( SQLiteException e ) {
				e.printStackTrace();
			}

			if ( variableCursor != null ) {
				if ( variableCursor.moveToFirst() ) {
					do {
						String lookupKey = variableCursor
								.getString( variableCursor
										.getColumnIndex( "lookup_key" ) );

						String s_number = variableCursor.getString( variableCursor
								.getColumnIndex( "number" ) );
						
						// Maps number to lookup key. A later row with the same number overwrites
						// the earlier key.
						DataCache.nameMap.put( s_number , lookupKey );
						
						// Groups numbers by lookup key, creating a list when the key is absent or
						// maps to null. For example, rows (k1,"100") and (k1,"200") give k1 →
						// ["100","200"].
						if(DataCache.multiValues.containsKey( lookupKey )) {
							if(DataCache.multiValues.get( lookupKey ) != null) {
								DataCache.multiValues.get( lookupKey ).add( s_number );
							}else {
								ArrayList<String> val = new ArrayList<String>();
								val.add( s_number );
								DataCache.multiValues.put( lookupKey, val );
							}
						}else {
							ArrayList<String> val = new ArrayList<String>();
							val.add( s_number );
							DataCache.multiValues.put( lookupKey, val );
						}
					} while ( variableCursor.moveToNext() );

					variableCursor.close();
				}
			}
			
			// The signal is posted 3 s later even when no rows were found.
			c.handler.postDelayed( new SubscriberInfoSignalTask( c ), 3000 );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike loadSubscribers, this has no throttle, so every call clears and rebuilds the three
	 * number-keyed maps.
	 */
	public static void loadContacts( CommonDataLoaderService c ) {
		try {
			c.log.info( "loadContactInfo" );
			DataCache.labelMap.clear();
			DataCache.valueMap.clear();
			DataCache.codeMap.clear();

			Cursor variableCursor = ContactCursors.searchAll( "" );
			if ( variableCursor != null ) {
				if ( variableCursor.moveToFirst() ) {
					do {
						String number = variableCursor
								.getString( variableCursor
										.getColumnIndex( "processed_number" ) );

						String name = variableCursor.getString( variableCursor
								.getColumnIndex( "name" ) );
						String key = variableCursor.getString( variableCursor
								.getColumnIndex( "lookup_key" ) );
						String uri = variableCursor.getString( variableCursor
								.getColumnIndex( "photo_uri" ) );

						// For each number, labelMap stores the photo uri, valueMap the lookup key
						// and codeMap the name. A repeated number keeps its last row's values.
						DataCache.labelMap.put( number, uri );
						DataCache.valueMap.put( number, key );
						DataCache.codeMap.put( number, name );

					} while ( variableCursor.moveToNext() );
				}
				variableCursor.close();
			}
			// The contact signal follows after only 100 ms, and on the same handler as the
			// subscriber signal.
			c.handler.postDelayed( new ContactInfoSignalTask( c ), 100 );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds keySet as the set of blocked numbers. If the query throws, the set stays empty, and
	 * no signal task is posted.
	 */
	public static void loadBlockedContacts( CommonDataLoaderService c ) {
		try {
			c.log.info( "loadBlockedContacts" );
			DataCache.keySet.clear();
			
			Cursor cursor = null;
			try {
				// LEFT JOIN with group by block.number gives one row per blocked number, also for a
				// blocked number with no matching contact.
				cursor = BlockListDao.readableDatabase.rawQuery( "SELECT block._id,block.number,contacts.name,contacts.processed_number ,contacts.contact_id,contacts.photo_uri,contacts.lookup_key from block LEFT JOIN contacts ON block.number=contacts.processed_number group by block.number", null );
			} catch ( Exception e ) {
				e.printStackTrace();
			}

			if ( cursor != null ) {
				if ( cursor.moveToFirst() ) {
					do {
						String number = cursor.getString( cursor
								.getColumnIndex( "number" ) );
						
						DataCache.keySet.add( number );
					} while ( cursor.moveToNext() );
				}
				cursor.close();
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The three runnables run one after another on the main thread in the order they are posted.
	 * Each flag is true only for the duration of its own run.
	 */
	public void loadAll(){
		log.info( "loadAll" );
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				subscriberLoading = true;
				loadSubscribers( CommonDataLoaderService.this );
				subscriberLoading = false;
			}
		});
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				contactLoading = true;
				loadContacts( CommonDataLoaderService.this );
				contactLoading = false;
			}
		});
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				blockedLoading = true;
				loadBlockedContacts( CommonDataLoaderService.this );
				blockedLoading = false;
			}
		});
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(getMainLooper());
        ContentResolver cr = getContentResolver();
        // notifyForDescendants is true, so changes to any uri under each of these also trigger a
        // reload.
        cr.registerContentObserver(MessageDatabase.subscriberUri, true, subscriberObserver);
        cr.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);
        cr.registerContentObserver(MessageDatabase.eligibleUri, true, blockedObserver);
        try {
            // loadAll only posts work, so the loaders actually run after onCreate returns.
            loadAll();
        }catch ( Exception e ) {
        	e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        ContentResolver cr = getContentResolver();
        // Unregistering stops the system from calling into this destroyed service on later
        // changes.
        cr.unregisterContentObserver(subscriberObserver);
        cr.unregisterContentObserver(contactObserver);
        cr.unregisterContentObserver(blockedObserver);
        super.onDestroy();
    }

    public final SubscriberObserver subscriberObserver = new SubscriberObserver();

    /**
     * It is built with no Handler, so onChange runs directly on the thread that delivers the
     * notification.
     */
    private final class SubscriberObserver extends ContentObserver{

        SubscriberObserver() {
            super(null);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange( boolean selfChange) {
            try {
                super.onChange( selfChange );
                
                // ++ checking if already loading
                if(subscriberLoading) {
                	return;
                }
                // -- checking if already loading
                
                loadSubscribers( CommonDataLoaderService.this );
            }catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    public final ContactObserver contactObserver = new ContactObserver();

    private final class ContactObserver extends ContentObserver{

        ContactObserver() {
            super(null);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            try {
                super.onChange(selfChange);
                
                // ++ checking if already loading
                if(contactLoading) {
                	return;
                }
                // -- checking if already loading
                
                loadContacts( CommonDataLoaderService.this );
            }catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }
    
    public final BlockedContactObserver blockedObserver = new BlockedContactObserver();

    private final class BlockedContactObserver extends ContentObserver{

    	BlockedContactObserver() {
            super(null);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            try {
                super.onChange(selfChange);
                
                // ++ checking if already loading
                if(blockedLoading) {
                	return;
                }
                // -- checking if already loading
                
                loadBlockedContacts( CommonDataLoaderService.this );
            }catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if(intent != null && intent.getExtras() != null) {
        	// Because of the else-if, an intent carrying both keys reloads only subscribers and
        	// contacts. These posted reloads do not set the loading flags.
        	if(intent.getExtras().containsKey( "RELOAD_CONTACT_DATA" )) {
        		handler.post(new Runnable() {
    				
    				@Override
    				public void run() {
    					loadSubscribers( CommonDataLoaderService.this );
    				}
    			});
    			handler.post(new Runnable() {
    				
    				@Override
    				public void run() {
    					loadContacts( CommonDataLoaderService.this );
    				}
    			});
        	}else if(intent.getExtras().containsKey( "RELOAD_BLOCKED_CONTACT_DATA" )) {
        		handler.post(new Runnable() {
    				
    				@Override
    				public void run() {
    					loadBlockedContacts( CommonDataLoaderService.this );
    				}
    			});
        	}
        }
        
        // START_STICKY asks the system to recreate the service after it is killed, and it may then
        // deliver a null intent, which the check above allows for.
        return START_STICKY;
    }
    
}
