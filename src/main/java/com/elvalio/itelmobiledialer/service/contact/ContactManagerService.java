package com.elvalio.itelmobiledialer.service.contact;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;

import app.contact.loader.ContactDataLoadTask;

import com.elvalio.itelmobiledialer.util.AppLog;

import timber.log.Timber;

/**
 * Runs ContactDataLoadTask on a worker thread: at creation, on contact changes and on request.
 * Schedules its own restart when its task is removed.
 */
public class ContactManagerService extends Service {
	/**
	 * volatile so checks from observer callbacks, the main thread and the load thread see the
	 * latest value.
	 */
	public volatile boolean syncing = false;
	public Handler handler;
	private final class ContactChangeObserver extends ContentObserver{

		private ContactChangeObserver (){
			super(null);
		}
		
		@Override
		public boolean deliverSelfNotifications(){
			return true;
		}
		private long tt;
		@Override
		public void onChange(boolean selfChange){
			Timber.i("in on change");
			super.onChange(selfChange);
	        if ( !syncing ) {
	        	tt = System.currentTimeMillis();
	        	startSync( ContactManagerService.this );
	        }
		}
	};
	
	public static void startSync(ContactManagerService c){
		if(!c.syncing){
			// Every call that passes the check starts a new thread.
			new Thread( new ContactDataLoadTask(c) ).start();
		}
	}
	public final ContactChangeObserver contactObserver = new ContactChangeObserver();
	/**
	 * Inherit from Service element. Called while creating a service.
	 */
	@Override
	public void onCreate(){
		super.onCreate();
		
		Timber.d("onCreate()");
		// The no-argument Handler binds to the calling thread's looper, which is the main thread
		// in onCreate.
		handler = new Handler();
		// One observer watches both URIs, so a single edit can call onChange twice. The syncing
		// check limits overlapping syncs.
		this.getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, contactObserver);
        this.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);
		// The first sync runs 100 ms after creation.
		handler.postDelayed(new Runnable(){

			public void run() {
				startSync( ContactManagerService.this );
				
			}

		}, 100);
	}
	/**
	 * Inherit from Service element. Called the service is started and is used
	 * by all components of an app.
	 * 
	 * @param intent
	 *            is the data that is received by the function
	 * @param flags
	 *            is the flag which is pass with the intent.
	 * @param startId
	 *            is the id at which the service is started.
	 * 
	 * @return is restart command.
	 */
	@Override
	public int onStartCommand(Intent intent , int flags , int startId){
		Timber.d("onStartCommand()");
		if (intent != null && intent.getExtras() != null ){
			// Only the "reload_contacts" extra triggers a sync. It runs 1000 ms later, and syncing
			// is checked again at that point.
			if (intent.getExtras().containsKey( "reload_contacts" )) related_contact();
		}
		return START_STICKY;
	}

	private void related_contact(){
		if(!syncing){
			Timber.d( "loading data from onStartCommand()" );
			handler.postDelayed(new Runnable(){

				public void run() {
					ContactManagerService.startSync( ContactManagerService.this );
				}

			}, 1000);
		}
	}
	/**
	 * Destroyer of the service.
	 */
	@Override
	public void onDestroy(){
		AppLog.log( "ContactManagerService destroyed" );
		Timber.d("onDestroy()");
		getContentResolver().unregisterContentObserver(contactObserver);
		Intent broadcastIntent = new Intent( getApplicationContext() , getClass());
        broadcastIntent.setPackage( getPackageName() );
        super.onDestroy();
	}
	/**
	 * Inherit from the service class. Schedules a restart of the service
	 * shortly after its task is removed.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent){
		Timber.d("onTaskRemoved()");
		Intent restartServiceIntent = new Intent( getApplicationContext() , this.getClass());
		restartServiceIntent.setPackage( this.getPackageName() );
		// One-shot intent with request code 1. The alarm fires 100 ms later on the elapsed-time
		// clock, which does not wake the device.
		PendingIntent restartServicePendingIntent = PendingIntent.getService( getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT );
		AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService( Context.ALARM_SERVICE );
		alarmService.set( AlarmManager.ELAPSED_REALTIME , SystemClock.elapsedRealtime() + 100, restartServicePendingIntent);
		super.onTaskRemoved( rootIntent );
	}
	/**
	 * Inherited from Service element. When service is bound to something
	 */
	@Override
	public IBinder onBind(Intent intent){
		return null;
	}
}
