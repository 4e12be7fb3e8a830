/*
 * Polls the device's active network on a background Timer and stores a rough classification in the
 * static networkType. onStartCommand reads the poll interval, fetches the TelephonyManager,
 * replaces any earlier Timer and schedules PingTask to start at once. Each PingTask run calls
 * refreshNetworkState, which needs telephonyManager to be set before its mobile branch can run;
 * onStartCommand sets it before scheduling. onDestroy cancels the Timer so polling stops with the
 * service.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class ConnectionService extends Service {

	/**
	 * refreshNetworkState only ever assigns WIFI, UNDEFINED and the two plain operator constants;
	 * the other values are not set anywhere in this file.
	 */
	public static enum NetworkType {
		ETISALAT_WIFI, ETISALAT_3G, ETISALAT_SOCIAL, ETISALAT_FREE, DU_WIFI, DU_3G, DU_SOCIAL, DU_FREE, UNDEFINED, WIFI, ETISALAT, DU
	};

	public TelephonyManager telephonyManager = null;
	/**
	 * Static, so the latest result outlives any one service instance. It is written from the
	 * Timer's thread.
	 */
	public static NetworkType networkType = NetworkType.UNDEFINED;
	/**
	 * Given in seconds and turned into the Timer period at schedule time. It stays 10 when the
	 * start intent is null or has no "interval" extra.
	 */
	public int pingIntervalSeconds = 10;
	public Timer timer = null;

	/**
	 * Returns true whenever there is an active network. On Wi-Fi it sets WIFI. On mobile it sets
	 * the value from the operator name. For any other network type networkType keeps its old
	 * value.
	 */
	public static boolean refreshNetworkState( ConnectionService service )
			throws IOException, JSONException, InterruptedException {

		NetworkInfo activeNetworkInfo = ( ( ConnectivityManager ) service
				.getSystemService( Context.CONNECTIVITY_SERVICE ) )
				.getActiveNetworkInfo();

		boolean isConnected;

		if ( activeNetworkInfo != null ) {
			if ( activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI )
				networkType = NetworkType.WIFI;
			else if ( activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE ) {
				String simName = service.telephonyManager
						.getNetworkOperatorName().toUpperCase();
				int networkId = service.telephonyManager.getNetworkType();
				DialerService.DialerType dt = DialerService.dialerType;
				System.currentTimeMillis();

				// classify the mobile network by its operator name
				simName = simName.toLowerCase();

				// The first check wins, so a name containing both substrings is classed by the
				// first test.
				if ( simName.contains( "etisalat" ) )
					networkType = NetworkType.ETISALAT;
				else if ( simName.contains( "du" ) )
					networkType = NetworkType.DU;
				else
					networkType = NetworkType.UNDEFINED;

			}
			isConnected = true;
		} else {
			isConnected = false;
		}

		// With no active network, the value is reset so an old classification is not left behind.
		if ( !isConnected ) {
			DialerService.DialerType dt = DialerService.dialerType;
			networkType = NetworkType.UNDEFINED;
		}

		return isConnected;
	}

	/**
	 * Catching these exceptions inside run keeps one failed check from ending the Timer's thread,
	 * which would cancel every later run.
	 */
	public final class PingTask extends TimerTask {
		@Override
		public void run() {
			try {
				refreshNetworkState( ConnectionService.this );
			} catch ( SocketException e ) {
				e.printStackTrace();
			} catch ( UnknownHostException e ) {
				e.printStackTrace();
			} catch ( IOException e ) {
				e.printStackTrace();
			} catch ( JSONException e ) {
				e.printStackTrace();
			} catch ( InterruptedException e ) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		if ( timer != null ) {
			timer.cancel();
		}
		super.onDestroy();
	}

	public ConnectionService() {
	}

	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {

		if ( intent != null ) {
			// An interval of 0 or less would make the period below invalid, and Timer.schedule
			// rejects a non-positive period.
			pingIntervalSeconds = intent.getIntExtra( "interval", 10 );
			String url = intent.getStringExtra( "url_ping" );
			String act = intent.getStringExtra( "activity_name" );
		}
		Context context = getApplicationContext();
		telephonyManager = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );

		// A repeated start command cancels the old Timer first, so only one polling loop runs at a
		// time.
		if ( timer != null ) {
			timer.cancel();
			timer = null;
		}

		timer = new Timer();
		// Delay 0 runs the first check at once. An interval of 10 gives a 10000 ms gap between
		// runs.
		timer.schedule( new PingTask(), 0, pingIntervalSeconds * 1000 );

		DialerService.DialerType dt = DialerService.dialerType;

		return super.onStartCommand( intent, flags, startId );
	}
}
