/*
 * Lets the system account manager reach this app's account authenticator. onBind hands out the
 * authenticator's binder only for the authenticator action, creating one shared instance on first
 * use. When an account is added, the authenticator returns an intent for the splash activity with
 * action "LOGIN", so the system opens that screen to finish the process. Its other callbacks each
 * return null.
 */
package com.elvalio.itelmobiledialer.service.contact;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;

public class AccountAuthenticatorService extends Service {
	/**
	 * Static and created lazily in onBind, so every binding shares one authenticator. It keeps the
	 * context of the service that created it.
	 */
	public static AccountAuthenticatorImpl sAccountAuthenticator = null;
	public static final class AccountAuthenticatorImpl extends  AbstractAccountAuthenticator{
		public Context context;
		public AccountAuthenticatorImpl( Context context ) {
			super( context );
			this.context = context;
		}
		/**
		 * A result bundle holding KEY_INTENT tells the account manager to launch that activity
		 * rather than treat the account as added. The response is passed along so the activity can
		 * report the outcome back.
		 */
		@Override
		public Bundle addAccount( AccountAuthenticatorResponse response,
				String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options )
				throws NetworkErrorException {
			Bundle reply = new Bundle();
			Intent intent = new Intent( context, SplashScreenActivity.class );
			intent.setAction( "LOGIN" );
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE , response );
			reply.putParcelable( AccountManager.KEY_INTENT, intent );
			return reply;
		}
		/**
		 * These callbacks do no work and return null.
		 */
		@Override
		public Bundle confirmCredentials( AccountAuthenticatorResponse response,
				Account account, Bundle options ) {
			return null;
		}

		@Override
		public Bundle editProperties( AccountAuthenticatorResponse response,
				String accountType ) {
			return null;
		}

		@Override
		public Bundle getAuthToken( AccountAuthenticatorResponse response,
				Account account, String authTokenType, Bundle options )
				throws NetworkErrorException {
			return null;
		}

		@Override
		public String getAuthTokenLabel( String authTokenType ) {
			return null;
		}

		@Override
		public Bundle hasFeatures( AccountAuthenticatorResponse response,
				Account account, String[] features ) throws NetworkErrorException {
			return null;
		}

		@Override
		public Bundle updateCredentials( AccountAuthenticatorResponse response,
				Account account, String authTokenType, Bundle options ) {
			return null;
		}
		
	}
	@Override
	public IBinder onBind( Intent intent ) {
		// The bound intent must carry an action, since equals is called on it directly.
		if ( intent.getAction().equals( android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT ) ){
			if(sAccountAuthenticator == null){
				sAccountAuthenticator = new AccountAuthenticatorImpl( this );
			}
			return sAccountAuthenticator.getIBinder();
		}
		else{
            // Any other action gets no binder, so such a bind yields no interface.
            return null;
		}
	}
}
