package com.elritia.phoenix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Player;

/**
 * Support is rechecked on construction, on resume, and from update() at most once a minute.
 */
public class DMSocialServicesGoogle extends DMSocialServices implements GameServicesHelper.GameHelperListener
{
	private GameServicesHelper mHelper = null;
	private DTSocialScoresGoogle mDTSocialScores = null;
	private boolean mIsSigningIn = false;
	private boolean mIsSupported = false;
	private int mLastConnectionResult = ConnectionResult.SUCCESS;
	private long mLastCheckTime = 0;
	private boolean mNotifySignInOnUpdate = false;

	private static final String GOOGLE_PLAY_APP_ID_METADATA_NAME = "com.google.android.gms.games.APP_ID";
	/**
	 * Request code passed to the Play Services error dialog; its result comes back through
	 * activityResult().
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	private static final long CONNECTION_RECHECK_WAIT_TIME = 60000; // 1 minute.
	public static final String LAST_ID_KEY_NAME = "GameServices_LastID";

	public DMSocialServicesGoogle()
	{
		super();
		// Creates GameServicesHelper only when Play Services reports SUCCESS. Otherwise mHelper
		// stays null, and the null-checked calls below skip it.
		recheckForSupport();
		mDTSocialScores = new DTSocialScoresGoogle(this);
	}

	/**
	Resume hook
	@param activity activity instance
	*/
	@Override
	public void resume(Activity activity)
	{
		super.resume(activity);
		recheckForSupport();
	}

	/**
	Start hook
	@param activity activity instance
	*/
	@Override
	public void start(Activity activity)
	{
		super.start(activity);
		if (mHelper != null)
		{
			mHelper.onStart(activity);
		}
	}

	/**
	Stop hook
	@param activity activity instance
	*/
	@Override
	public void stop(Activity activity)
	{
		super.stop(activity);
	}

	/**
	Update hook
	@param activity activity instance
	*/
	@Override
	public void update(Activity activity)
	{
		super.update(activity);

		// If we've been notified that sign-in has completed but haven't yet sent out a native
		// callback about this.
		if (mNotifySignInOnUpdate)
		{
			// Cleared before the callback, so the native layer hears about each sign-in once.
			mNotifySignInOnUpdate = false;
			nativeScoringSignedIn();
		}

		// If the last time we checked GPG support was over a minute ago, then we'll recheck it
		// just in case.
		if ((System.currentTimeMillis() - mLastCheckTime) >= CONNECTION_RECHECK_WAIT_TIME)
		{
			// Example: with the last check at time T, the first update() at or after T + 60000 ms
			// rechecks.
			recheckForSupport();
		}
	}

	/**
	Activity result hook
	@param requestCode id of result
	@param resultCode result code
	@param data optional intent
	*/
	@Override
	public void activityResult(int requestCode, int resultCode, Intent data)
	{
		super.activityResult(requestCode, resultCode, data);
		if (mHelper != null)
		{
			mHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	get Google Sign In Client object
	@return google sign in client object
	*/
	public GoogleSignInClient getClient()
	{
		try
		{
			if (mHelper != null)
			{
				return mHelper.getClient();
			}
		}
		catch (Exception exception)
		{
		}
		return null;
	}

	/**
	get Google Sign In Account object
	@return google sign in account
	*/
	public GoogleSignInAccount getAccount()
	{
		try
		{
			if (mHelper != null)
			{
				return mHelper.getAccount();
			}
		}
		catch (Exception exception)
		{
		}
		return null;
	}

	/**
	get current player instance
	@return returns Player set with GameServicesHelper, null if not set
	*/
	public Player getCurrentPlayer()
	{
		try
		{
			if (mHelper != null)
			{
				return mHelper.getPlayer();
			}
		}
		catch (Exception exception)
		{
		}
		return null;
	}

	/**
	returns player's name
	@return players display name
	*/
	@Override
	public String getScoringCurentPlayerDisplayName()
	{
		Player player = getCurrentPlayer();
		if (player != null)
		{
			return player.getDisplayName();
		}
		return "";
	}

	/**
	get current player ID from either playing, or from last stored
	@return unique current player ID
	*/
	@Override
	public String getScoringCurrentPlayerID()
	{
		Player player = getCurrentPlayer();
		if (player != null)
		{
			return player.getPlayerId();
		}
		// Falls back to the ID saved at the last successful sign-in, or "" if none was ever saved.
		return getScoringLastPlayerID();
	}

	/**
	get unique ID of last player
	@return returns last player unique ID
	*/
	@Override
	public String getScoringLastPlayerID()
	{
		SharedPreferences sharedPrefs = DCCore.getInstance().getSharedPreferences();
		return sharedPrefs.getString(LAST_ID_KEY_NAME, "");
	}

	/**
	returns if scoring is supported for the current platform
	@return TRUE if supported
	*/
	@Override
	public boolean isScoringSupported()
	{
		return mIsSupported;
	}

	/**
	get signed-in status of current user
	@return returns TRUE if signed in
	*/
	@Override
	public boolean isScoringSignedIn()
	{
		return mHelper != null && mHelper.isSignedIn();
	}

	/**
	signing in status
	@return TRUE if sign in in progress
	*/
	@Override
	public boolean isScoringSigningIn()
	{
		return mIsSigningIn;
	}

	/**
	open scoring sign in view
	@param userInitiated user-initiated or automated sign-in
	*/
	@Override
	public void scoringSignIn(boolean userInitiated)
	{
		if (mHelper != null)
		{
			// Set before sign-in begins. Only onSignInFailed() or onSignInSucceeded() clears it.
			mIsSigningIn = true;
			if (userInitiated)
			{
				mHelper.beginUserInitiatedSignIn();
			}
			else
			{
				mHelper.beginAutomatedSignIn();
			}
		}
	}

	/**
	sign user out
	*/
	@Override
	public void scoringSignOut()
	{
		if (mHelper != null)
		{
			mHelper.signOut();
		}
	}

	/**
	sign-in failed event
	*/
	@Override
	public void onSignInFailed()
	{
		mDTSocialScores.onSignInFailed();
		mIsSigningIn = false;
	}

	/**
	sign-in succeeded event
	*/
	@Override
	public void onSignInSucceeded()
	{
		mDTSocialScores.onSignInSucceeded();
		mIsSigningIn = false;

		// Keep note of the fact that we signed in so that we can notify the native layer on the
		// next update() call (from the main thread, which we can't guarantee right now).
		mNotifySignInOnUpdate = true;

		// Also store this latest ID. We can still retrieve it between sessions even when we're not signed in.
		SharedPreferences.Editor spEditor = DCCore.getInstance().getSharedPreferences().edit();
		// If no player is available yet, this writes back the previously stored ID, leaving it
		// unchanged.
		spEditor.putString(LAST_ID_KEY_NAME, getScoringCurrentPlayerID());
		spEditor.apply();
	}

	/**
	check for GPG support
	*/
	private void recheckForSupport()
	{
		Application application = DCCore.getInstance().getApplication();
		Activity activity = DCCore.getInstance().getActivity();
		Bundle metaData = DCCore.getInstance().getMetadataBundle();
		if (metaData == null)
		{
			Log.e("Google Play Games", "Cannot query manifest meta-data which is required for Google Play Games integration.");
			mIsSupported = false;
			mLastCheckTime = System.currentTimeMillis();
			// Recording SERVICE_INVALID here means that a later availability check also returning
			// SERVICE_INVALID shows no dialog or report.
			mLastConnectionResult = ConnectionResult.SERVICE_INVALID;
			return;
		}

		// Check Google Play Games app ID is present in manifest.
		if (metaData.getString(GOOGLE_PLAY_APP_ID_METADATA_NAME, "").isEmpty())
		{
			Log.e("Google Play Games", "Expected a meta-data tag called \"" + GOOGLE_PLAY_APP_ID_METADATA_NAME + "\" in manifest data, but could not be found; Google Play Games support will be disabled until this is defined.");
			mIsSupported = false;
			mLastCheckTime = System.currentTimeMillis();
			mLastConnectionResult = ConnectionResult.SERVICE_INVALID;
			return;
		}

		// Check that the Google Play service is available.
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(application);
		switch(status)
		{
			case ConnectionResult.SUCCESS:
				mIsSupported = true;
				// The helper is created once and kept even if a later check fails; mIsSupported
				// alone tracks current support.
				if (mHelper == null)
				{
					mHelper = new GameServicesHelper(activity);
					mHelper.setup(this);
				}
			break;

			default:
				mIsSupported = false;

				// We also want feedback that this has gone wrong, but do not want to spam the logs.
				if (mLastConnectionResult != status)
				{
					// Shown only when the status differs from the previous check. The initial
					// value is ConnectionResult.SUCCESS, so the first failure always shows it.
					GooglePlayServicesUtil.showErrorDialogFragment(status, activity, CONNECTION_FAILURE_RESOLUTION_REQUEST);

					// If this is a silent failure then we won't hear about the error afterwards.
					// However, let's send off an error report so the developer can get as much
					// information about the failure as possible.
					String errorTitle;
					String errorMsg;
					switch(status)
					{
						case ConnectionResult.SERVICE_INVALID:
							errorTitle = "ConnectionResult.SERVICE_INVALID (" + status + ")";
							errorMsg = "Google Play Services is not authentic / invalid, and will need rectifying to an authentic / valid version in order for Google Play Games to work.";
						break;

						case ConnectionResult.SERVICE_MISSING:
							errorTitle = "ConnectionResult.SERVICE_MISSING (" + status + ")";
							errorMsg = "Google Play Services is missing on the device and needs installing in order for Google Play Games to work.";
						break;

						case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
							errorTitle = "ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED (" + status + ")";
							errorMsg = "Google Play Services is old and an update is required before Google Play Games will work.";
						break;

						case ConnectionResult.SERVICE_DISABLED:
							errorTitle = "ConnectionResult.SERVICE_DISABLED (" + status + ")";
							errorMsg = "Google Play Services has been disabled and will need re-enabling in order for Google Play Games to work.";
						break;

						default:
							errorTitle = "<<UNKNOWN>> (" + status + ")";
							errorMsg = "Error code returned by GooglePlayServicesUtil.isGooglePlayServicesAvailable() is not known to the SDK!!";
					}
					// Sent once per change of status, together with the dialog.
					DCCore.getInstance().sendErrorReport(errorTitle, errorMsg);
				}
		}
		mLastCheckTime = System.currentTimeMillis();
		// Stored on every path, so the next check compares against it.
		mLastConnectionResult = status;
	}
}
